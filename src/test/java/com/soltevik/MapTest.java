/*
 * Exercises the map screen against the test database. The tests cover which trucks, alert-seeking
 * customers and open requests become markers, and the popup that a marker click opens. They also
 * cover live changes to a vendor's visibility and parking, the vendor's own show/hide button
 * limited by open hours, and the location service feeding both the camera and the stored GeoFire
 * entry. Users are placed near LAT and LNG by truck and at, and locate lets the map load them.
 * Markers are matched to the data they stand for through their tags.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.soltevik.fragmentsMainActivity.MapFragment;
import com.soltevik.services.LocationUpdatesService;
import com.soltevik.util.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapTest extends NearbyTestBase {

    /** The markers on the map keyed by the uid or request id they stand for. */
    private static Map<String, Marker> markers(MainActivity main) {
        // A marker tagged with neither a User nor a Request is left out; user uids and request ids
        // share one map.
        Map<String, Marker> markers = new HashMap<>();
        for (Marker marker : map(main).getMarkers()) {
            Object tag = marker.getTag();
            if (tag instanceof User) markers.put(((User) tag).getUid(), marker);
            if (tag instanceof User.Request) markers.put(((User.Request) tag).getRequestId(), marker);
        }
        return markers;
    }

    @Test
    public void customerSeesTheOpenTruckNearbyAndItsPopup() {
        String truck = truck("van@x.com", 300);
        String hidden = truck("hidden@x.com", 200, "vendorShowOnMap", false);
        at(account("cus@x.com", "customer"), 0);
        MainActivity main = main("cus@x.com");
        locate();

        // Both trucks are loaded as nearby users, but the one with vendorShowOnMap false gets no
        // marker.
        assertTrue(main.nearUsersMap.containsKey(truck));
        assertTrue(main.nearUsersMap.containsKey(hidden));
        assertFalse(markers(main).containsKey(hidden));
        assertTrue(popupShows(main, truck, "Frosty Van"));
    }

    /** Clicks the user's marker and tells whether the popup that opens shows the text. */
    private static boolean popupShows(MainActivity main, String uid, String text) {
        ((MapFragment) shown(main)).onMarkerClick(markers(main).get(uid));
        idle(1500);
        boolean popup = false;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            popup |= view != main.getWindow().getDecorView() && find(view, text) != null;
        }
        return popup;
    }

    @Test
    public void mapCopesWithAVendorLeavingWhileTheCameraMovesAndTapsBeforeTheMapIsReady() {
        String truck = truck("van@x.com", 300);
        account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        locate();
        // the vendor drives off while the camera moves to its marker
        ((MapFragment) shown(main)).onMarkerClick(markers(main).get(truck));
        // The truck moves to 50000 while the camera is still moving to its marker; the map must
        // drop it from the nearby users without a crash.
        at(truck, 50000);
        idle(1500);
        assertFalse(main.nearUsersMap.containsKey(truck));

        // the map tab again: the crosshair and a location come before the new map is ready
        main.findViewById(R.id.main_bar_map).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.crosshair).performClick();
        Location location = new Location("gps");
        location.setLatitude(LAT + 0.01);
        location.setLongitude(LNG);
        // The location arrives as the service's local broadcast, sent synchronously, so it is
        // handled before any idle.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(LocationUpdatesService.ACTION_BROADCAST)
                .putExtra(LocationUpdatesService.EXTRA_LOCATION, location));
        idle();
        // Once idle has run, the camera still ends on the broadcast position, 0.01 degrees north
        // of LAT.
        assertEquals(LAT + 0.01, map(main).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void customerSeesTheVendorShowHideAndParkLive() {
        String truck = truck("van@x.com", 300, "vendorShowOnMap", false);
        account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        locate();
        assertFalse(markers(main).containsKey(truck));

        // Each change is written straight to the truck's users node, and the open map must follow
        // it live.
        put("users/" + truck + "/vendorShowOnMap", true);
        assertTrue(popupShows(main, truck, main.getString(R.string.Truck_is_avaiable_to_make_deliveries_today)));
        put("users/" + truck + "/truckIsParked", true);
        assertTrue(popupShows(main, truck, main.getString(R.string.Truck_is_parked_for_walk_up_bsuiness_but_you_can_still_request_to_book_them_ofr_a_party)));
        put("users/" + truck + "/vendorShowOnMap", false);
        assertFalse(markers(main).containsKey(truck));
    }

    @Test
    public void vendorSeesCustomersWantingAlertsAndOpenRequests() {
        String truck = truck("van@x.com", 0);
        String customer = account("cus@x.com", "customer", "anyTruckNearbyAlert", true);
        at(customer, 400);
        // An open request placed 0.003 degrees south of LAT; its marker is keyed by the request id
        // r1.
        put("users/" + truck + "/requests/r1", node("customerUid", customer, "vendorUid", truck, "status", "open",
                "lat", LAT - 0.003, "lon", LNG, "eaters", 6, "requestedDate", "2030-01-01", "requestedTime", 15, "requestedTimeMins", 0));
        MainActivity main = main("van@x.com");
        locate();

        Map<String, Marker> markers = markers(main);
        // A customer wanting nearby-truck alerts and an open request each get their own icon on
        // the vendor's map.
        assertEquals(R.drawable.alert_customer, markers.get(customer).getIcon().resourceId);
        assertEquals(R.drawable.red_hand_with_dollar, markers.get("r1").getIcon().resourceId);
    }

    @Test
    public void vendorShowsAndHidesItselfOnlyInOpenHours() {
        String truck = truck("van@x.com", 0, "vendorShowOnMap", false);
        MainActivity main = main("van@x.com");

        // The first tap shows the vendor and the second hides it, each with its banner; in
        // between, the button reads Hide Me on Map.
        click(main, R.id.map_bottom_button);
        assertEquals(true, db("users/" + truck + "/vendorShowOnMap"));
        assertTrue(shows(main, R.string.You_are_now_showing_your_locaton_on_map_to_customers_));
        assertEquals(main.getString(R.string.Hide_Me_on_Map), ((Button) main.findViewById(R.id.map_bottom_button)).getText().toString());
        click(main, R.id.map_bottom_button);
        assertEquals(false, db("users/" + truck + "/vendorShowOnMap"));
        assertTrue(shows(main, R.string.Your_locaton_is_now_hidden_on_map_from_customers_));

        // With the schedule replaced by week(false, 0, 24), the tap is refused, the flag stays
        // false, and the open-hours message shows.
        put("users/" + truck + "/vendorSchedule", week(false, 0, 24));
        click(main, R.id.map_bottom_button);
        assertEquals(false, db("users/" + truck + "/vendorShowOnMap"));
        assertTrue(shows(main, R.string.You_can_only_appear_on_the_map_during_open_hours__Edit_hours_if_you_wish_to_appear_on_the_map_now));
    }

    @Test
    public void locationServiceSharesThePositionWithTheMapAndGeoFire() {
        String customer = account("cus@x.com", "customer");
        // The permission is granted before main, because the service start is looked for right
        // after it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = main("cus@x.com");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdatesService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test creates it and runs its start
        // command itself.
        Robolectric.buildService(LocationUpdatesService.class, started).create().startCommand(0, 1);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        // A fix from the shadowed location manager goes through the service to the map camera and
        // to the locations node.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(1000);

        LatLng target = map(main).getCameraPosition().target;
        assertEquals(LAT, target.latitude, 1e-6);
        assertEquals(LNG, target.longitude, 1e-6);
        Map<?, ?> stored = (Map<?, ?>) db("locations/" + customer);
        // GeoFire stores a 10-character geohash under g and the latitude and longitude, in that
        // order, under l.
        assertEquals(10, ((String) stored.get("g")).length());
        assertEquals(LAT, ((Number) ((List<?>) stored.get("l")).get(0)).doubleValue(), 1e-9);
        assertEquals(LNG, ((Number) ((List<?>) stored.get("l")).get(1)).doubleValue(), 1e-9);
    }
}
