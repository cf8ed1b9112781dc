/*
 * Exercises the customer's side of the main screen: the vendor list, a vendor's detail screen and
 * the alert offered when no trucks are near. Trucks and accounts are seeded first, then
 * MainActivity is opened for the signed-in customer and locate is called. Rows are found by their
 * text in a RecyclerView, and stored values are read back with db.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.storage.FirebaseStorage;
import com.soltevik.fragmentsMainActivity.VendorDetailFragment;
import com.soltevik.fragmentsMainActivity.VendorListFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class VendorBrowseTest extends NearbyTestBase {

    @Test
    public void customerListsTheTruckNearbyAndOpensIt() {
        // The truck seeded with no name override is listed as Frosty Van; the second truck is
        // closed every day of the week.
        truck("van@x.com", 300);
        truck("shut@x.com", 200, "vendorCompanyName", "Shut Van", "vendorSchedule", week(false, 0, 24));
        account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        locate();

        click(main, R.id.map_bottom_button);
        assertTrue(shown(main) instanceof VendorListFragment);
        String available = main.getString(R.string.Truck_is_avaiable_to_make_deliveries_today);
        // The availability line is looked up inside each row: it is absent for the closed truck
        // and present for the open one.
        assertNull(find(row(main, R.id.vendor_list_recycler_view, "Shut Van"), available));
        assertNotNull(find(row(main, R.id.vendor_list_recycler_view, "Frosty Van"), available));
        // Clicking the row opens the detail screen for that truck.
        row(main, R.id.vendor_list_recycler_view, "Frosty Van").performClick();
        idle();
        assertTrue(shown(main) instanceof VendorDetailFragment);
        assertTrue(shows(main, "Frosty Van"));
    }

    @Test
    public void listOpenedBeforeTheQueryLoadsShowsTheParlourLaterAndSkipsAVendorWithoutType() {
        truck("shop@x.com", 300, "vendorType", "ice_cream_parlour", "vendorCompanyName", "Cone Shop");
        truck("new@x.com", 200, "vendorType", null, "vendorCompanyName", "No Type Yet");
        account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        // The list opens before locate, so the parlour row has to arrive while the list is already
        // on screen.
        click(main, R.id.map_bottom_button);
        locate();
        assertNotNull(row(main, R.id.vendor_list_recycler_view, "Cone Shop"));
        // Going to the map and back must still show the parlour in the list.
        click(main, R.id.main_bar_map);
        click(main, R.id.map_bottom_button);
        assertNotNull(row(main, R.id.vendor_list_recycler_view, "Cone Shop"));
        // A vendor whose vendorType is null is left out of the list.
        assertNull(row(main, R.id.vendor_list_recycler_view, "No Type Yet"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vendorDetailShowsItsPictureServicesAndOnlyEnabledMenuItems() throws Exception {
        // One enabled item at 2.5 and one disabled item at 4; only the enabled item may show.
        String truck = truck("van@x.com", 300, "vendorMenu", node(
                "m1", node("name", "Cone", "price", 2.5, "isEnabled", true),
                "m2", node("name", "Sundae", "price", 4, "isEnabled", false)));
        // A 20x10 solid blue PNG is drawn with AWT and uploaded as the truck's profile.jpg, so the
        // detail picture can be checked by its colour.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage blue = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = blue.getGraphics();
        paint.setColor(java.awt.Color.BLUE);
        paint.fillRect(0, 0, 20, 10);
        ImageIO.write(blue, "png", png);
        FirebaseStorage.getInstance().getReference().child("users/" + truck + "/profile.jpg").putBytes(png.toByteArray());
        account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        locate();

        // The truck's uid goes in as the vendorUser argument.
        showWith(main, new VendorDetailFragment(), "vendorUser", truck);
        // Laying out the menu list makes its rows exist before the text checks.
        laidOut(main, R.id.vendor_detail_menu_item_rcv);
        assertTrue(shows(main, "Frosty Van"));
        // The offered services appear as one line joined by a comma and a space.
        assertTrue(shows(main, main.getString(R.string.Deliveries) + ", " + main.getString(R.string.Parties__002f_Events)));
        assertTrue(shows(main, "Cone"));
        // The price 2.5 is shown with a dollar sign and two decimals.
        assertTrue(shows(main, "$2.50"));
        assertFalse(shows(main, "Sundae"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vendor_detail_request_visit_btn).getVisibility());
        final ImageView picture = main.findViewById(R.id.vendor_detail_profile_iv);
        waitFor(() -> showsColor(picture, Color.BLUE));
        assertTrue(showsColor(picture, Color.BLUE));
    }

    @Test
    public void customerWithoutTrucksNearbyAsksToBeAlerted() {
        String customer = account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        locate();
        // With no trucks near, a dialog appears on the map. It is declined so that the list's own
        // alert button can be tested.
        Dialog onMap = dialog();
        press(DialogInterface.BUTTON_NEGATIVE);

        click(main, R.id.map_bottom_button);
        laidOut(main, R.id.vendor_list_recycler_view);
        assertTrue(shows(main, BaseActivity.capitalized(main.getString(R.string.sorry_002c_no_trucks_in_your_area))));
        click(main, R.id.section_empty_alert_button);
        // The button opens a new dialog, not the one from the map.
        assertNotSame(onMap, dialog());
        assertEquals(main.getString(R.string.Sorry_002c_no_trucks_in_your_area__Would_you_like_to_be_alerted_when_a_truck_is_nearby_003f), dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting sets anyTruckNearbyAlert on the customer's node and confirms the choice on
        // screen.
        assertEquals(true, db("users/" + customer + "/anyTruckNearbyAlert"));
        assertTrue(shows(main, R.string.You_will_be_alerted_when_a_truck_is_nearby_));
    }
}
