/*
 * Once started, it stops itself if fine-location permission is missing. Otherwise it requests
 * updates every 10 s from whichever of the GPS and network providers exist, and at once reports
 * the newest last-known fix among them. Each location is sent as a local broadcast under
 * EXTRA_LOCATION, then written with GeoFire under the signed-in user's uid. The service cannot be
 * bound, and its updates end in onDestroy.
 */
package com.soltevik.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.soltevik.BaseActivity;

/**
 * Takes the device's location from the LocationManager, broadcasts each one locally (MapFragment
 * and MainActivity listen) and stores it with GeoFire under locations/<uid> of the signed-in
 * user, so the geo queries of others find this user.
 */
public class LocationUpdatesService extends Service {

    private static final String PACKAGE_NAME = "com.soltevik.services.locationupdatesforegroundservice";
    /**
     * Both strings share one prefix. Receivers filter on ACTION_BROADCAST and read the Location
     * from EXTRA_LOCATION.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";

    /**
     * Passed as the minimum time between updates, with a minimum distance of 0, so no movement
     * threshold applies.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * A provider the device lacks is skipped by the getAllProviders check.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private GeoFire geoFire;

    /**
     * Only onLocationChanged acts; status and enable or disable changes are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        // MainActivity starts this service only once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returning here leaves geoFire and locationManager null, which is why onDestroy
            // checks locationManager.
            stopSelf();
            return;
        }
        geoFire = new GeoFire(BaseActivity.LOCATIONS_REF);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Location lastLocation = null;
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS, 0, locationListener);
                Location location = locationManager.getLastKnownLocation(provider);
                // The newest fix by getTime wins. For example, a GPS fix two minutes old loses to
                // a network fix ten seconds old, and null fixes are ignored.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime()))
                    lastLocation = location;
            }
        }
        // If no provider has a known fix, nothing is sent until the first update arrives.
        if (lastLocation != null) onNewLocation(lastLocation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service is only started, never bound.
        return null;
    }

    private void onNewLocation(Location location) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // The broadcast goes out even when no user is signed in; only the GeoFire write needs a
        // uid.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null)
            geoFire.setLocation(user.getUid(), new GeoLocation(location.getLatitude(), location.getLongitude()));
    }
}
