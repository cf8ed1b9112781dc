package tmpmaincheck;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.BaseActivity;
import com.soltevik.MainActivity;
import com.soltevik.MyApplication;
import com.soltevik.services.LocationUpdatesService;
import com.soltevik.util.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainGeoCheckTest {
    @Test
    public void geo() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User cu = app.getCurrentUser();
        cu.setUid(me); cu.setUserType("customer");
        BaseActivity.currentUserRef = BaseActivity.USERS_REF.child(me);
        Map<String, Object> v = new HashMap<>();
        v.put("userType", "vendor"); v.put("vendorType", "ice_cream_truck"); v.put("vendorShowOnMap", true);
        BaseActivity.USERS_REF.child("v1").setValue(v);
        Map<String, Object> c = new HashMap<>();
        c.put("userType", "customer"); c.put("anyTruckNearbyAlert", true); c.put("appVersion", "1");
        BaseActivity.USERS_REF.child("c1").setValue(c);
        GeoFire gf = new GeoFire(BaseActivity.LOCATIONS_REF);
        gf.setLocation("v1", new GeoLocation(40.01, -3.0));
        gf.setLocation("c1", new GeoLocation(40.02, -3.0));
        gf.setLocation("far", new GeoLocation(45, -3.0));
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ac.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started service: " + shadowOf(app).getNextStartedService());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.0); l.setLongitude(-3.0); l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        ServiceController<LocationUpdatesService> sc = Robolectric.buildService(LocationUpdatesService.class).create().startCommand(0, 1);
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loc " + cu.getLocation() + " near " + a.nearUsersMap.keySet() + " loaded " + a.initialGeoQueryLoaded);
        System.out.println("stored own: " + BaseActivity.LOCATIONS_REF.child(me));
        assertTrue(a.initialGeoQueryLoaded);
        assertEquals(1, a.getNearFiltered("nearVendors").size());
        assertEquals(1, a.getNearFiltered("nearVendorsMobile").size());
        assertEquals(1, a.getNearFiltered("nearCustomersWantAlertV3").size());
        System.out.println("marker " + a.nearUsersMap.get("v1").getMarker());
        gf.setLocation("v1", new GeoLocation(40.015, -3.0));
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.015, a.nearUsersMap.get("v1").getLocation().getLatitude(), 1e-9);
        gf.setLocation("v1", new GeoLocation(46, -3.0));
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.nearUsersMap.containsKey("v1"));
        Location l2 = new Location(LocationManager.GPS_PROVIDER);
        l2.setLatitude(45.0); l2.setLongitude(-3.0); l2.setTime(System.currentTimeMillis()+1000);
        shadowOf(lm).simulateLocation(l2);
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after move near " + a.nearUsersMap.keySet() + " myloc " + cu.getLocation());
        sc.destroy();
        ac.pause().stop().destroy();
    }
}
