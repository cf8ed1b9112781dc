/*
 * Covers a verified vendor's application and an approved vendor's subscription purchase. The first
 * test fills the application form, attaches two camera photos and submits. It then checks the
 * stored vendor fields and that one more request reached the /email endpoint. The second test
 * drives both buy buttons through a Play purchase that fails, and checks that nothing is stored
 * and no screen follows.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;

import com.soltevik.fragmentsStartActivity.VendorAppRcvdFragment;
import com.soltevik.fragmentsStartActivity.VendorApplicationFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import stubserver.EndpointServer;

public class VendorApplicationTest extends AppTestBase {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVerifiedVendorAppliesWithPhotosAndAdminIsEmailed() throws Exception {
        // A vendor account with nothing applied yet opens on the application form.
        String uid = account("van@example.com", "vendor");
        StartActivity start = start("van@example.com");
        assertTrue(shown(start) instanceof VendorApplicationFragment);
        // The server runs on the same port and folder as the host setup in StartApp. The /email
        // count is taken first, so the final check needs only one more request, whatever earlier
        // tests sent.
        EndpointServer endpoint = EndpointServer.start(8765, new File("target/endpoint"));
        int emails = endpoint.received("/email").size();
        type(start, R.id.vendor_app_street1, "1 Main St");
        type(start, R.id.vendor_app_city, "Springfield");
        type(start, R.id.vendor_app_state, "IL");
        type(start, R.id.vendor_app_zip, "62701");
        // After this single tap, the stored services have walkup false while deliveries and
        // parties are true.
        click(start, R.id.vendor_app_walk_up_tv);
        final ImageView profile = start.findViewById(R.id.vendor_app_profile_iv);
        final ImageView truck = start.findViewById(R.id.vendor_app_truck_imageview);
        // Each photo is taken through the Camera option with a solid colour, and waitFor polls
        // until the view shows that colour.
        photo(start, R.id.vendor_app_profile_edit_iv, R.string.Camera, Color.RED);
        waitFor(() -> showsColor(profile, Color.RED));
        photo(start, R.id.vendor_app_truck_edit_iv, R.string.Camera, Color.BLUE);
        waitFor(() -> showsColor(truck, Color.BLUE));
        assertTrue(showsColor(profile, Color.RED) && showsColor(truck, Color.BLUE));
        click(start, R.id.vendor_app_submit_btn);
        // The submit finishes asynchronously. The loop allows up to 100 rounds, each a 50 ms real
        // sleep plus 100 ms of looper time, about 5 s of wall time, before the assert below fails.
        for (int i = 0; i < 100 && !(shown(start) instanceof VendorAppRcvdFragment); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(shown(start) instanceof VendorAppRcvdFragment);
        assertEquals(true, db("users/" + uid + "/hasAppliedVendor"));
        assertEquals("ice_cream_truck", db("users/" + uid + "/vendorType"));
        Map<String, Object> services = new HashMap<>();
        services.put("deliveries", true);
        services.put("walkup", false);
        services.put("parties", true);
        assertEquals(services, db("users/" + uid + "/vendorServicesOffered"));
        // The test never sets Monday open or Sunday closed, so both come from what the submit
        // writes.
        assertEquals(true, db("users/" + uid + "/vendorSchedule/monday/isOpen"));
        assertEquals(false, db("users/" + uid + "/vendorSchedule/sunday/isOpen"));
        assertEquals(emails + 1, endpoint.received("/email").size());
    }

    @Test
    public void anApprovedVendorWithoutSubscriptionIsSentToBuyOneAndPlayRefuses() throws Exception {
        String uid = account("van@example.com", "vendor", "hasAppliedVendor", true, "isApprovedVendor", true);
        start("van@example.com");
        SubscriptionActivity subs = follow();
        // For each plan, the IntentSender request the button made is replayed: its request code
        // and the purchase screen's result go back through onActivityResult.
        for (int button : new int[]{R.id.buy_regular_button, R.id.buy_premium_button}) {
            click(subs, button);
            ShadowActivity.IntentSenderRequest req = shadowOf(subs).getLastIntentSenderRequest();
            Activity buy = follow();
            shadowOf(subs).callOnActivityResult(req.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
            idle();
            assertTrue(shows(subs, R.string.There_was_an_error_while_connecting_to_Google_Play__Please_try_again_));
            // 3000 ms of looper time pass between the two purchases.
            idle(3000);
        }
        assertNull(db("users/" + uid + "/vendorSubscriptionType"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
