/*
 * Checks two pieces of request logic with no screen involved. A request written with toMap() and
 * stored is read back with BaseActivity.parseRequest from each side and for each status, and every
 * field must survive. isCustomerCool must turn true only once the cool-down has passed since the
 * customer was last alerted.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevik.util.User;
import com.soltevik.util.User.Request.StatusEnum;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class RequestRulesTest extends RequestTestBase {

    @Test
    public void aRequestStoredFromToMapParsesBackForEachSideAndStatus() {
        // Every status round-trips, and toMap stores it as the lowercase enum name.
        for (StatusEnum status : StatusEnum.values()) {
            User.Request request = new User.Request();
            request.setCustomerUid("cust");
            request.setVendorUid("vend");
            request.setStatus(status);
            request.setGooglePlaceId("place1");
            request.setAddress("1 Main St");
            request.setLat(40.5);
            request.setLon(-74.25);
            request.setEaters(26);
            request.setRequestedDate("2030-06-01");
            request.setRequestedTime(14);
            request.setRequestedTimeMins(45);
            request.setInstructions("Ring twice");
            Map<String, Object> node = request.toMap();
            assertEquals(status.name().toLowerCase(), node.get("status"));
            put("requests/r1", node);
            for (String side : new String[]{"cust", "vend"}) {
                // The request id comes from the key r1, and the receiver is the other side: the
                // vendor when read as the customer, the customer when read as the vendor.
                User.Request parsed = BaseActivity.parseRequest(snapshot("requests/r1"), side);
                assertEquals("r1", parsed.getRequestId());
                assertEquals("cust", parsed.getCustomerUid());
                assertEquals("vend", parsed.getVendorUid());
                assertEquals(side.equals("cust") ? "vend" : "cust", parsed.getReceiverUid());
                assertEquals(status, parsed.getStatusEnum());
                assertEquals("place1", parsed.getGooglePlaceId());
                assertEquals("1 Main St", parsed.getAddress());
                // A delta of 0 demands the exact coordinates back.
                assertEquals(40.5, parsed.getLat(), 0);
                assertEquals(-74.25, parsed.getLon(), 0);
                assertEquals(26, parsed.getEaters());
                assertEquals(User.Request.EventSize.SMALL, parsed.getEventSize());
                assertEquals("2030-06-01", parsed.getRequestedDate());
                assertEquals(14, parsed.getRequestedTime());
                assertEquals(45, parsed.getRequestedTimeMins());
                assertEquals("Ring twice", parsed.getInstructions());
            }
        }
    }

    @Test
    public void aCustomerIsCoolAgainOnlyOnceTheCoolDownHasPassed() {
        User vendor = new User();
        User customer = new User();
        customer.setUid("cust");
        // A vendor with no customersLastAlerted map treats every customer as cool.
        assertTrue(vendor.isCustomerCool(customer));
        Map<String, Long> lastAlerted = new HashMap<>();
        vendor.setCustomersLastAlerted(lastAlerted);
        long now = System.currentTimeMillis();
        // One minute ago and one minute short of the cool-down are both inside it; one minute past
        // it is cool again, so the boundary lies within those two minutes.
        lastAlerted.put("cust", now - 60000);
        assertFalse(vendor.isCustomerCool(customer));
        lastAlerted.put("cust", now - User.CUSTOMER_ALERT_COOL_DOWN_MILLIS + 60000);
        assertFalse(vendor.isCustomerCool(customer));
        lastAlerted.put("cust", now - User.CUSTOMER_ALERT_COOL_DOWN_MILLIS - 60000);
        assertTrue(vendor.isCustomerCool(customer));
    }
}
