/*
 * Before each test, makes a customer and a vendor account with push tokens tokC and tokV and
 * records how many pushes the stub endpoint on port 8765 already holds, so later checks see only
 * this test's pushes. Requests are stored at the three paths paths() gives; snapshot, messages,
 * message and pushed read the database and the endpoint back for assertions.
 */
package com.soltevik;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.EndpointServer;

/** What the request, alert and chat tests share: a customer, a vendor, their requests, places and messages. */
public abstract class RequestTestBase extends NearbyTestBase {

    protected String customer;
    protected String vendor;

    /**
     * Count of /push bodies the endpoint held before this test; pushed() skips that many.
     */
    private int pushesBefore;

    @Before
    public void customerAndVendor() {
        pushesBefore = EndpointServer.start(8765, null).received("/push").size();
        customer = account("cust@example.com", "customer", "fcmToken", "tokC", "newMessageAlert", true, "anyTruckNearbyAlert", true);
        // The vendor starts with rating 5.0 from 1 rating, which the rating tests add to.
        vendor = account("vend@example.com", "vendor", "fcmToken", "tokV", "newMessageAlert", true,
                "vendorCompanyName", "Frosty Co", "vendorType", "ice_cream_truck", "rating", 5.0, "numberOfRatings", 1);
    }

    /** A request stored as RequestFragment stores it: under requests/ and both users' requests/. */
    protected static void request(String id, String customerUid, String vendorUid, String status) {
        // Each copy gets the same fields; the address is the id followed by Main St, the text list
        // rows are found by.
        for (String path : paths(id, customerUid, vendorUid)) {
            put(path, node("customerUid", customerUid, "vendorUid", vendorUid, "status", status, "address", id + " Main St",
                    "eaters", 6, "requestedDate", "2030-06-01", "requestedTime", 14, "requestedTimeMins", 30, "updatedTimestamp", 1000L));
        }
    }

    protected static String[] paths(String id, String customerUid, String vendorUid) {
        // Order is the shared node, then the customer's copy, then the vendor's.
        return new String[]{"requests/" + id, "users/" + customerUid + "/requests/" + id, "users/" + vendorUid + "/requests/" + id};
    }

    protected static DataSnapshot snapshot(String path) {
        // A one-element array lets the listener hand the snapshot back; it is still null if the
        // read has not completed after idle(100) or was cancelled.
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

    /** Every message stored in every chat. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> messages() {
        List<Map<String, Object>> all = new ArrayList<>();
        // chatMessages holds one map per chat, each mapping message keys to message maps; with no
        // chats the list is empty.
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
            // Returns the first match in the maps' iteration order, or null when no text contains
            // it.
            if (((String) message.get("messageText")).contains(text)) {
                return message;
            }
        }
        return null;
    }

    /** True once a push to the token with the text reached the endpoint during this test. */
    protected boolean pushed(String token, String text) {
        // Tries up to 50 times with idle(100) between tries, so a push that arrives late still
        // counts before false is returned.
        for (int i = 0; i < 50; i++) {
            List<String> bodies = EndpointServer.start(8765, null).received("/push");
            // Only bodies after pushesBefore count, and one body must contain both the token and
            // the text.
            for (String body : bodies.subList(pushesBefore, bodies.size())) {
                if (body.contains(token) && body.contains(text)) {
                    return true;
                }
            }
            idle(100);
        }
        return false;
    }
}
