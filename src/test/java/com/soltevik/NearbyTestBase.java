package com.soltevik;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.soltevik.services.LocationUpdatesService;
import com.soltevik.util.User;

import java.util.HashMap;
import java.util.Map;

/** What the map, list and request tests share: open vendors placed near a point, the phone's location, the map. */
public abstract class NearbyTestBase extends AppTestBase {

    static final double LAT = 40.4168, LNG = -3.7038;

    protected static Map<String, Object> node(Object... keyValues) {
        Map<String, Object> node = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            node.put((String) keyValues[i], keyValues[i + 1]);
        }
        return node;
    }

    /** The same hours every day of the week. */
    protected static Map<String, Object> week(boolean isOpen, int openTime, int closeTime) {
        Map<String, Object> week = new HashMap<>();
        for (User.VendorSchedule.Day day : User.VendorSchedule.Day.values()) {
            week.put(day.getDayConst(), node("isOpen", isOpen, "openTime", openTime, "closeTime", closeTime, "dayOfWeek", day.getDayOfWeek()));
        }
        return week;
    }

    /** An ice cream truck "Frosty Van" open all day every day, shown on the map, some metres north of the point. */
    protected String truck(String email, double metresNorth, Object... keyValues) {
        Object[] all = new Object[12 + keyValues.length];
        System.arraycopy(new Object[]{"vendorType", "ice_cream_truck", "vendorCompanyName", "Frosty Van", "vendorShowOnMap", true,
                "vendorSchedule", week(true, 0, 24), "vendorServicesOffered", node("deliveries", true, "walkup", false, "parties", true),
                "vendorEventSizesOffered", node("quick", true, "small", true, "big", false)}, 0, all, 0, 12);
        System.arraycopy(keyValues, 0, all, 12, keyValues.length);
        String uid = account(email, "vendor", all);
        at(uid, metresNorth);
        return uid;
    }

    protected static void at(String uid, double metresNorth) {
        new GeoFire(BaseActivity.LOCATIONS_REF).setLocation(uid, new GeoLocation(LAT + metresNorth / 111000, LNG));
        idle(100);
    }

    /** The location service's broadcast of the phone's position at the point. */
    protected void locate() {
        Location location = new Location("gps");
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(LocationUpdatesService.ACTION_BROADCAST)
                .putExtra(LocationUpdatesService.EXTRA_LOCATION, location));
        idle(1000);
    }

    /** Shows a screen as the app does, handed the near user under the given argument key. */
    protected static <T extends Fragment> T showWith(MainActivity main, T fragment, String key, String uid) {
        Bundle args = new Bundle();
        args.putParcelable(key, main.nearUsersMap.get(uid));
        fragment.setArguments(args);
        main.switchFragment(fragment, true);
        idle();
        return fragment;
    }

    protected static GoogleMap map(Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle(100);
        return map[0];
    }

    /** The row of the recycler view that shows the text. */
    protected static View row(Activity activity, int recyclerId, String text) {
        RecyclerView recyclerView = laidOut(activity, recyclerId);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (find(recyclerView.getChildAt(i), text) != null) {
                return recyclerView.getChildAt(i);
            }
        }
        return null;
    }

    /** Lays out a list so that its rows exist, as on a phone's screen. */
    protected static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}
