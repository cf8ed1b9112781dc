package com.soltevik;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.services.LocationUpdatesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.EndpointServer;

/** What the request, alert and chat tests share: a customer, a vendor, their requests, places and messages. */
public abstract class RequestTestBase extends AppTestBase {

    protected String customer;
    protected String vendor;

    protected void customerAndVendor() {
        customer = account("cust@example.com", "customer", "fcmToken", "tokC", "newMessageAlert", true, "anyTruckNearbyAlert", true);
        vendor = account("vend@example.com", "vendor", "fcmToken", "tokV", "newMessageAlert", true,
                "vendorCompanyName", "Frosty Co", "vendorType", "ice_cream_truck", "rating", 5.0, "numberOfRatings", 1);
    }

    /** A request stored as RequestFragment stores it: under requests/ and both users' requests/. */
    protected static void request(String id, String customerUid, String vendorUid, String status) {
        Map<String, Object> node = new HashMap<>();
        node.put("customerUid", customerUid);
        node.put("vendorUid", vendorUid);
        node.put("status", status);
        node.put("address", id + " Main St");
        node.put("eaters", 6);
        node.put("requestedDate", "2030-06-01");
        node.put("requestedTime", 14);
        node.put("requestedTimeMins", 30);
        node.put("updatedTimestamp", 1000L);
        for (String path : paths(id, customerUid, vendorUid)) {
            put(path, node);
        }
    }

    protected static String[] paths(String id, String customerUid, String vendorUid) {
        return new String[]{"requests/" + id, "users/" + customerUid + "/requests/" + id, "users/" + vendorUid + "/requests/" + id};
    }

    protected static DataSnapshot snapshot(String path) {
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle(100);
        return snapshot[0];
    }

    /** The users stand at the given place (GeoFire) and the phone reports it for the one signed in. */
    protected void near(String... uids) {
        for (String uid : uids) {
            new GeoFire(BaseActivity.LOCATIONS_REF).setLocation(uid, new GeoLocation(40.7, -74.0));
        }
        Location location = new Location("gps");
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(LocationUpdatesService.ACTION_BROADCAST).putExtra(LocationUpdatesService.EXTRA_LOCATION, location));
        idle(1500);
    }

    /** Every message stored in every chat. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> messages() {
        List<Map<String, Object>> all = new ArrayList<>();
        Map<String, Object> chats = (Map<String, Object>) db("chatMessages");
        if (chats != null) {
            for (Object chat : chats.values()) {
                all.addAll(((Map<String, Map<String, Object>>) chat).values());
            }
        }
        return all;
    }

    /** The stored message whose text contains the given text. */
    protected static Map<String, Object> message(String text) {
        for (Map<String, Object> message : messages()) {
            if (((String) message.get("messageText")).contains(text)) {
                return message;
            }
        }
        return null;
    }

    /** The row of the recycler view that shows the text. */
    protected static View row(android.app.Activity activity, int recyclerId, String text) {
        RecyclerView recyclerView = activity.findViewById(recyclerId);
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 2000);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (find(recyclerView.getChildAt(i), text) != null) {
                return recyclerView.getChildAt(i);
            }
        }
        return null;
    }

    /** True once a push containing the text reached the endpoint. */
    protected static boolean pushed(String text) {
        for (int i = 0; i < 50; i++) {
            for (String body : EndpointServer.start(8765, null).received("/push")) {
                if (body.contains(text)) {
                    return true;
                }
            }
            idle(100);
        }
        return false;
    }
}
