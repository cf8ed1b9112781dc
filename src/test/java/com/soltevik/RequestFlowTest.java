/*
 * Drives the request screens of MainActivity as customer and vendor: the open and closed tabs of
 * the list, accepting, declining and cancelling a request, rating after completion, and nearby
 * alerts sent from the detail screen. Each test stores requests with request(), opens main() for
 * one account's email, taps through the screens, then checks the status held at all three request
 * paths, the stored chat messages and the pushes the endpoint received. The customer and vendor,
 * with tokens tokC and tokV, come from the setup that runs before each test.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.RatingBar;

import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.fragmentsMainActivity.RequestDetailFragment;
import com.soltevik.fragmentsMainActivity.RequestListFragment;

import org.junit.Test;

public class RequestFlowTest extends RequestTestBase {

    /**
     * row returns null when no laid-out row holds the text, so a missing row fails here with a
     * NullPointerException rather than an assertion; idle() then lets the tap's work run before
     * the caller goes on.
     */
    private static void open(MainActivity main, String text) {
        row(main, R.id.orders_recycler_view, text).performClick();
        idle();
    }

    /**
     * A request is kept three times, so a status change counts only once every copy agrees; the
     * path is the assertion message, naming the copy that lags.
     */
    private static void assertStatus(String status, String id, String customerUid, String vendorUid) {
        for (String path : paths(id, customerUid, vendorUid)) {
            assertEquals(path, status, db(path + "/status"));
        }
    }

    @Test
    public void requestListSplitsOpenFromOtherRequestsAndListsCustomersWantingAlerts() {
        // Both are customers, but only fan wants nearby alerts, so only fan may be listed for the
        // vendor.
        String fan = account("fan@example.com", "customer", "anyTruckNearbyAlert", true);
        String quiet = account("quiet@example.com", "customer", "anyTruckNearbyAlert", false);
        // r1 stays open and r2 is cancelled, so they fall on different tabs.
        request("r1", customer, vendor, "open");
        request("r2", customer, vendor, "cancelled");
        MainActivity main = main("cust@example.com");
        click(main, R.id.main_bar_requests);
        // The customer's row shows the vendor's company name from the account made before each
        // test.
        assertNotNull(find(row(main, R.id.orders_recycler_view, "r1 Main St"), "Frosty Co"));
        assertNull(row(main, R.id.orders_recycler_view, "r2 Main St"));
        click(main, R.id.request_list_radio_closed_orders);
        assertNotNull(find(row(main, R.id.orders_recycler_view, "r2 Main St"), "Cancelled"));
        assertNull(row(main, R.id.orders_recycler_view, "r1 Main St"));

        // Both customers are placed 100 metres north of the point and the phone's location is
        // broadcast there before the vendor opens the list.
        main = main("vend@example.com");
        at(fan, 100);
        at(quiet, 100);
        locate();
        click(main, R.id.main_bar_requests);
        // For the vendor an open request offers Confirm; fan gets a row with the Alert When Nearby
        // text, quiet, whose anyTruckNearbyAlert is false, gets none.
        assertNotNull(find(row(main, R.id.orders_recycler_view, "r1 Main St"), "Confirm"));
        assertNotNull(find(row(main, R.id.orders_recycler_view, "fan Test"), main.getString(R.string.Alert_When_Nearby)));
        assertNull(row(main, R.id.orders_recycler_view, "quiet Test"));
    }

    @Test
    public void aReusedRequestRowShowsNoEarlierReceiver() {
        // r3 has no customer, so its row must never show one, while r1's row shows cust Test once
        // its customer is read.
        request("r1", customer, vendor, "open");
        request("r3", null, vendor, "cancelled");
        MainActivity main = main("vend@example.com");
        click(main, R.id.main_bar_requests);
        assertNotNull(find(row(main, R.id.orders_recycler_view, "r1 Main St"), "cust Test"));
        click(main, R.id.request_list_radio_closed_orders);
        assertNull(find(row(main, R.id.orders_recycler_view, "r3 Main St"), "cust Test"));
        // the row is reused for r3 before the read of r1's customer comes back
        main.findViewById(R.id.request_list_radio_open_orders).performClick();
        laidOut(main, R.id.orders_recycler_view);
        main.findViewById(R.id.request_list_radio_closed_orders).performClick();
        laidOut(main, R.id.orders_recycler_view);
        // A late answer for r1 must not write its customer into the row that now shows r3.
        idle();
        assertNull(find(row(main, R.id.orders_recycler_view, "r3 Main St"), "cust Test"));
    }

    @Test
    public void vendorAcceptsThenCancelsOneRequestAndDeclinesAnother() {
        // r1 is accepted and later cancelled; r2 is declined with the same cancel button.
        request("r1", customer, vendor, "open");
        request("r2", customer, vendor, "open");
        MainActivity main = main("vend@example.com");
        click(main, R.id.main_bar_requests);
        open(main, "r1 Main St");
        // Accepting sets every copy to accepted and stores a requestRelated chat message linked to
        // r1.
        click(main, R.id.request_detail_yes_button);
        assertStatus("accepted", "r1", customer, vendor);
        assertEquals("r1", message("has confirmed your request").get("relatedRequestId"));
        assertEquals("requestRelated", message("has confirmed your request").get("messageType"));
        assertTrue(shows(main, R.string.You_have_confirmed_this_order_with_the_customer_));

        // On an accepted request the cancel button cancels, and the message names the vendor as
        // sender.
        click(main, R.id.request_detail_cancel_button);
        assertStatus("cancelled", "r1", customer, vendor);
        assertEquals(vendor, message("Frosty Co has cancelled this request").get("senderUid"));
        assertTrue(shows(main, "You have cancelled this request."));

        click(main, R.id.main_bar_requests);
        open(main, "r2 Main St");
        // On an open request the cancel button declines, storing rejected, and r1 keeps its
        // cancelled status.
        click(main, R.id.request_detail_cancel_button);
        assertStatus("rejected", "r2", customer, vendor);
        assertStatus("cancelled", "r1", customer, vendor);
        assertNotNull(message("has rejected this request"));
    }

    /** The customer opens request r1, stored in the given status, from the closed requests. */
    private MainActivity openClosed(String status) {
        // Accepted and completed requests are listed on the closed tab, so the customer reaches r1
        // there.
        request("r1", customer, vendor, status);
        MainActivity main = main("cust@example.com");
        click(main, R.id.main_bar_requests);
        click(main, R.id.request_list_radio_closed_orders);
        open(main, "r1 Main St");
        return main;
    }

    @Test
    public void customerCancelsAnAcceptedRequest() {
        // The customer may cancel an accepted request; the message then names the customer as
        // sender.
        MainActivity main = openClosed("accepted");
        assertTrue(shows(main, R.string.Cancel_Request));
        click(main, R.id.request_detail_cancel_button);
        assertStatus("cancelled", "r1", customer, vendor);
        assertEquals(customer, message("cust Test has cancelled this request").get("senderUid"));
        assertTrue(shows(main, "You have cancelled this request."));
    }

    @Test
    public void customerRatesTheVendorAfterACompletedRequest() {
        MainActivity main = openClosed("completed");
        ((RatingBar) main.findViewById(R.id.request_detail_to_rate_rating_bar)).setRating(3f);
        click(main, R.id.request_detail_yes_button);
        // The vendor starts at 5.0 from 1 rating, so a 3 gives (5.0 × 1 + 3) / 2 = 4.0 over 2
        // ratings, and the 3 is also kept on each copy of the request.
        assertEquals(4.0, ((Number) db("users/" + vendor + "/rating")).doubleValue(), 0.001);
        assertEquals(2L, db("users/" + vendor + "/numberOfRatings"));
        for (String path : paths("r1", customer, vendor)) {
            assertEquals(3.0, ((Number) db(path + "/customerRatedVendor")).doubleValue(), 0.001);
        }
        assertTrue(shows(main, R.string.Your_rating_has_been_successfully_saved_));
    }

    @Test
    public void ratingAddsToTheRatingsStoredSinceTheScreenOpened() {
        MainActivity main = openClosed("completed");
        // The rating must be built on the values stored when yes is tapped: 4.0 over 3 ratings
        // means (3.5 × 2 + 5) / 3, while the values present when the screen opened would have
        // given 5.0 over 2.
        put("users/" + vendor + "/rating", 3.5);
        put("users/" + vendor + "/numberOfRatings", 2);
        click(main, R.id.request_detail_yes_button);
        assertEquals(4.0, ((Number) db("users/" + vendor + "/rating")).doubleValue(), 0.001);
        assertEquals(3L, db("users/" + vendor + "/numberOfRatings"));
    }

    /** A request left before its receiver is read or its acceptance saved, and the list's tabs when setup found no signed-in user. */
    @Test
    public void leavingARequestEarlyAndTabsWithoutASignedInUserCrashNothing() {
        request("r1", customer, vendor, "open");
        MainActivity main = main("vend@example.com");
        Bundle args = new Bundle();
        args.putParcelable("request", BaseActivity.parseRequest(snapshot("users/" + vendor + "/requests/r1"), vendor));
        RequestDetailFragment detail = new RequestDetailFragment();
        detail.setArguments(args);
        main.switchFragment(detail, true);
        // executePendingTransactions shows the screen at once and popBackStackImmediate removes it
        // at once, so whatever read it started returns after it has left; nothing may crash then.
        main.getFragmentManager().executePendingTransactions();
        main.getFragmentManager().popBackStackImmediate();
        idle();
        // left before the acceptance is saved: it is saved and the customer told all the same
        click(main, R.id.main_bar_requests);
        row(main, R.id.orders_recycler_view, "r1 Main St").performClick();
        idle();
        // The back stack is popped right after the tap, with no idle between them.
        main.findViewById(R.id.request_detail_yes_button).performClick();
        main.getFragmentManager().popBackStackImmediate();
        idle();
        assertStatus("accepted", "r1", customer, vendor);
        assertTrue(pushed("tokC", "has confirmed your request"));

        // After signing out, switching tabs back and forth must keep the list screen shown.
        FirebaseAuth.getInstance().signOut();
        click(main, R.id.main_bar_requests);
        click(main, R.id.request_list_radio_closed_orders);
        click(main, R.id.request_list_radio_open_orders);
        assertTrue(shown(main) instanceof RequestListFragment);
    }

    /**
     * Hands the detail screen a nearby customer under the user key, where tapping yes sends that
     * customer a nearby alert.
     */
    private static void alert(MainActivity main, String uid) {
        showWith(main, new RequestDetailFragment(), "user", uid);
    }

    @Test
    public void vendorAlertsACustomerOnceInTheCoolDownAndNotOneWithoutAlerts() {
        // quiet starts wanting alerts and has its own token tokQ, so it is near and reachable like
        // the customer.
        String quiet = account("quiet@example.com", "customer", "anyTruckNearbyAlert", true, "fcmToken", "tokQ");
        MainActivity main = main("vend@example.com");
        at(customer, 100);
        at(quiet, 100);
        locate();
        alert(main, customer);
        // The first alert stores a nearbyAlertFromVendor message and the alert time, as a Long,
        // under the vendor's customersLastAlerted.
        click(main, R.id.request_detail_yes_button);
        assertEquals("nearbyAlertFromVendor", message("Ice Cream Vendor is nearby").get("messageType"));
        assertTrue(db("users/" + vendor + "/customersLastAlerted/" + customer) instanceof Long);
        assertTrue(shows(main, R.string.Alert_Sent));

        // A second try within the cool-down shows Cool Down and stores no further message.
        click(main, R.id.request_detail_send_message_button);
        assertTrue(shows(main, R.string.Cool_Down));
        assertNull(message("will be nearby today"));

        // With quiet's alerts turned off before its screen opens, the alert is refused: the chats
        // still hold only the first alert and no push reaches tokQ.
        put("users/" + quiet + "/anyTruckNearbyAlert", false);
        alert(main, quiet);
        click(main, R.id.request_detail_yes_button);
        assertTrue(shows(main, R.string.No_Alerts));
        assertEquals(1, messages().size());
        assertFalse(pushed("tokQ", "nearby"));
    }
}
