/*
 * Hosts a bottom bar that swaps the map, requests, inbox and me fragments, and keeps the set of
 * nearby users that those screens read. Each location broadcast by LocationUpdatesService updates
 * currentUser and then either creates a GeoFire query of GEO_QUERY_RADIUS_KM or moves its centre.
 * Every key that enters the query gets a value listener on its users/<uid> record, and each read
 * fills nearUsersMap and posts OnKeyUpdated. InitialQueryLoaded is posted once the query reports
 * ready and every entered key's first read has finished. onDestroy unregisters the receiver, stops
 * the service and removes the query and per-user listeners.
 */
package com.soltevik;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.fragmentsMainActivity.InboxFragment;
import com.soltevik.fragmentsMainActivity.MapFragment;
import com.soltevik.fragmentsMainActivity.MeFragment;
import com.soltevik.fragmentsMainActivity.RequestListFragment;
import com.soltevik.services.LocationUpdatesService;
import com.soltevik.util.EventBus.InitialQueryLoaded;
import com.soltevik.util.EventBus.LocationPermissionResult;
import com.soltevik.util.EventBus.OnKeyMoved;
import com.soltevik.util.EventBus.OnKeyUpdated;
import com.soltevik.util.User;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the map, requests, inbox and me screens, and keeps the users near the current user
 * (a GeoFire query around the location the LocationUpdatesService broadcasts).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    //users found by the geo query, keyed by uid
    public HashMap<String, User> nearUsersMap = new HashMap<>();
    /**
     * Becomes true in one place only, checkInitialQueryLoaded, and is never reset. A later call to
     * startGeoQueryListener therefore reposts InitialQueryLoaded directly instead of waiting for a
     * new load.
     */
    public boolean initialGeoQueryLoaded = false;

    //lists handed out by getNearFiltered, kept so they are refilled before InitialQueryLoaded
    private HashMap<String, List<User>> nearFilteredLists = new HashMap<>();

    /**
     * Stays null until a location arrives while currentUser exists. Once created it is only
     * recentred and never replaced, so at most one query and one set of listeners exist.
     */
    private GeoQuery geoQuery;
    /**
     * Set by onGeoQueryReady. It gates the initial load together with pendingUserReads reaching
     * zero.
     */
    private boolean geoQueryReady = false;
    /**
     * Counts entered keys whose first users/<uid> read has not yet come back. For example, three
     * keys enter before ready, giving 3; after their three first reads it is 0, and the load
     * completes if the query is ready.
     */
    private int pendingUserReads = 0;
    //a value listener on users/<uid> of each user in the query, keyed by uid
    private HashMap<String, ValueEventListener> nearUserListeners = new HashMap<>();

    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private LocationReceiver locationReceiver;

    //constants
    private static final double GEO_QUERY_RADIUS_KM = 16;
    /**
     * onRequestPermissionsResult matches this code, so only the answer to this request starts the
     * service.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 34;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        findViewById(R.id.main_bar_map).setOnClickListener(this);
        findViewById(R.id.main_bar_requests).setOnClickListener(this);
        findViewById(R.id.main_bar_inbox).setOnClickListener(this);
        findViewById(R.id.main_bar_me).setOnClickListener(this);

        // The first fragment is chosen only on a fresh start; on recreation the fragment manager
        // restores the shown one. A "goTo" extra equal to "inbox" opens the inbox. Any other
        // value, or a missing extra, opens the map, and the literal-first equals handles a null
        // extra.
        if (savedInstanceState == null) {
            if ("inbox".equals(getIntent().getStringExtra("goTo")))
                switchFragment(new InboxFragment(), false);
            else
                switchFragment(new MapFragment(), false);
        }

        // Registered before startService, so the receiver is already listening when the service
        // broadcasts its last known location from onCreate.
        locationReceiver = new LocationReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));

        // If permission is missing, checkLocationPermissions has already asked for it, and the
        // service is then started from onRequestPermissionsResult.
        if (checkLocationPermissions())
            startService(new Intent(this, LocationUpdatesService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        // Stopping the service ends its location updates and GeoFire writes along with this
        // screen.
        stopService(new Intent(this, LocationUpdatesService.class));
        if (geoQuery != null) geoQuery.removeAllListeners();
        // Each listener is removed from the same users/<uid> child it was added to, using the uid
        // key it was stored under.
        for (Map.Entry<String, ValueEventListener> entry : nearUserListeners.entrySet())
            USERS_REF.child(entry.getKey()).removeEventListener(entry.getValue());
    }

    @Override
    public void onClick(View v) {
        // Each tap shows a new fragment instance, even when that screen is already shown.
        switch (v.getId()) {
            case R.id.main_bar_map:
                switchFragment(new MapFragment(), false);
                break;
            case R.id.main_bar_requests:
                switchFragment(new RequestListFragment(), false);
                break;
            case R.id.main_bar_inbox:
                switchFragment(new InboxFragment(), false);
                break;
            case R.id.main_bar_me:
                switchFragment(new MeFragment(), false);
                break;
        }
    }

    //the bar's labels follow a change of language, as the screens above it do; onCreate's call comes before the bar
    @Override
    public void applyLocale(String languageCode) {
        super.applyLocale(languageCode);
        if (findViewById(R.id.main_bar_map) == null) return;
        ((Button) findViewById(R.id.main_bar_map)).setText(R.string.Map);
        ((Button) findViewById(R.id.main_bar_requests)).setText(R.string.Requests);
        ((Button) findViewById(R.id.main_bar_inbox)).setText(R.string.Inbox);
        ((Button) findViewById(R.id.main_bar_me)).setText(R.string.Me);
    }

    /*--------------------------------------- location ------------------------------------------*/

    public boolean checkLocationPermissions() {
        // Returns true when fine location is already granted. Otherwise it starts the system
        // request and returns false, and the answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isGranted)
                startService(new Intent(this, LocationUpdatesService.class));
            // Posted whether or not permission was granted, so subscribers learn the outcome
            // either way.
            EventBus.getDefault().post(new LocationPermissionResult(isGranted));
        }
    }

    //keeps the current user's location and the query's centre up to date
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
            // Broadcasts without a location, or before there is a current user, are dropped. The
            // first usable one creates the query, and later ones only move its centre.
            if (location != null && currentUser != null) {
                currentUser.setLocation(location);
                if (geoQuery == null)
                    startGeoQueryListener();
                else
                    geoQuery.setCenter(new GeoLocation(location.getLatitude(), location.getLongitude()));
            }
        }
    }

    /*--------------------------------------- geo query -----------------------------------------*/

    /**
     * Starts the one query around the current user's location. Called again (by a map fragment
     * that starts), it recentres the query and announces the users already found and the loaded
     * query once more, so the new map gets its markers.
     */
    public void startGeoQueryListener() {
        // There is no query until a location is known; currentUser's location is set by
        // LocationReceiver before it calls this.
        if (currentUser == null || currentUser.getLocation() == null) return;
        GeoLocation center = new GeoLocation(currentUser.getLocation().getLatitude(), currentUser.getLocation().getLongitude());

        if (geoQuery != null) {
            geoQuery.setCenter(center);
            // The Handler posts the loop to the main thread's queue, so the events go out after
            // the current caller returns. The keys are copied first, so subscribers that change
            // nearUsersMap during delivery do not break the iteration.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for (String uid : new ArrayList<>(nearUsersMap.keySet()))
                        EventBus.getDefault().post(new OnKeyUpdated(uid));
                    if (initialGeoQueryLoaded) postInitialQueryLoaded();
                }
            });
            return;
        }

        // Queries LOCATIONS_REF, the same reference LocationUpdatesService writes each user's
        // position to.
        geoQuery = new GeoFire(LOCATIONS_REF).queryAtLocation(center, GEO_QUERY_RADIUS_KM);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(final String key, final GeoLocation location) {
                // The user's own key is skipped, so it never counts as pending and never enters
                // nearUsersMap.
                if (key.equals(currentUser.getUid())) return;
                pendingUserReads++;
                //followed while in the query, so a change of the user reaches its marker and lists
                ValueEventListener listener = new ValueEventListener() {
                    // A value listener fires on every later change as well, so this flag ensures
                    // each key decrements pendingUserReads at most once.
                    private boolean isFirstRead = true;

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User existing = nearUsersMap.get(key);
                        // On the first read, when there is no User yet, the location the key
                        // entered at is passed. Later reads pass the existing object and null.
                        User user = parseUser(existing, dataSnapshot, existing == null ? location : null);
                        // A null result leaves the map untouched but still counts as the first
                        // read.
                        if (user != null) {
                            nearUsersMap.put(key, user);
                            EventBus.getDefault().post(new OnKeyUpdated(key));
                        }
                        firstReadDone();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("GeoQuery", databaseError.getMessage());
                        // A cancelled read is still counted, so one failing user cannot block
                        // InitialQueryLoaded.
                        firstReadDone();
                    }

                    private void firstReadDone() {
                        if (isFirstRead) {
                            isFirstRead = false;
                            pendingUserReads--;
                            checkInitialQueryLoaded();
                        }
                    }
                };
                // Stored by uid so that onKeyExited and onDestroy can remove this exact listener.
                nearUserListeners.put(key, listener);
                USERS_REF.child(key).addValueEventListener(listener);
            }

            @Override
            public void onKeyExited(String key) {
                ValueEventListener listener = nearUserListeners.remove(key);
                if (listener != null) USERS_REF.child(key).removeEventListener(listener);
                // The user is dropped and its marker removed. OnKeyUpdated is then posted for a
                // uid that is now absent from nearUsersMap.
                User user = nearUsersMap.remove(key);
                if (user != null) {
                    if (user.getMarker() != null) user.getMarker().remove();
                    EventBus.getDefault().post(new OnKeyUpdated(key));
                }
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                User user = nearUsersMap.get(key);
                if (user != null) {
                    // Only users already read are moved. OnKeyMoved carries the marker and the new
                    // GeoLocation, and it is posted only when a marker exists.
                    user.setLocation(toLocation(location));
                    if (user.getMarker() != null)
                        EventBus.getDefault().post(new OnKeyMoved(user.getMarker(), location));
                }
            }

            @Override
            public void onGeoQueryReady() {
                geoQueryReady = true;
                // Ready can arrive before the pending reads finish, and the check passes only when
                // both are done.
                checkInitialQueryLoaded();
            }
        });
    }

    //the initial query is loaded once the query is ready and the users it found are read
    private void checkInitialQueryLoaded() {
        // The !initialGeoQueryLoaded test makes the event fire once, even if later reads bring
        // pendingUserReads back to 0.
        if (geoQueryReady && pendingUserReads == 0 && !initialGeoQueryLoaded) {
            initialGeoQueryLoaded = true;
            postInitialQueryLoaded();
        }
    }

    private void postInitialQueryLoaded() {
        // Every list already handed out is refilled before the event, so holders see current
        // contents when they are notified.
        for (String filterKey : nearFilteredLists.keySet()) getNearFiltered(filterKey);
        EventBus.getDefault().post(new InitialQueryLoaded());
    }

    /**
     * The near users of one type (the types of MapFragment's getNearUserType, plus
     * "nearVendorsMobile": the vendors of the mobile category). The same list object is returned
     * for a key each time and refilled, here and before InitialQueryLoaded is posted.
     */
    public List<User> getNearFiltered(String filterKey) {
        // A list is created the first time a key is asked for and kept, so later calls and
        // postInitialQueryLoaded refill that same object.
        List<User> filteredList = nearFilteredLists.get(filterKey);
        if (filteredList == null) {
            filteredList = new ArrayList<>();
            nearFilteredLists.put(filterKey, filteredList);
        }
        // Cleared and rebuilt from nearUsersMap on each call. The order follows HashMap iteration
        // and is not fixed.
        filteredList.clear();
        for (User user : nearUsersMap.values()) {
            String nearUserType = MapFragment.getNearUserType(user);
            if (filterKey.equals(nearUserType)) {
                // Take "nearVendorsMobile" as an example. A user whose type is "nearVendors" and
                // whose vendor category is "mobile" is added, while a vendor with a null vendor
                // type enum is skipped.
                filteredList.add(user);
            } else if (filterKey.equals("nearVendorsMobile") && "nearVendors".equals(nearUserType)
                    && user.getVendorTypeEnum() != null && user.getVendorTypeEnum().getVendorCategory().equals("mobile")) {
                filteredList.add(user);
            }
        }
        return filteredList;
    }
}
