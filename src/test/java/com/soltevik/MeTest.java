/*
 * Drives the Me tab of the main screen. The tests cover profile pictures from the gallery and the
 * camera being uploaded and deleted, a profile whose user has no type, the vendor's park button,
 * and the settings screen's checks and its save in Spanish. Each test creates an account, enters
 * main signed in and taps the Me bar button. Results are read back from the database or from the
 * storage reference.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.soltevik.fragmentsMainActivity.MeFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

public class MeTest extends AppTestBase {

    private MainActivity me(String email) {
        MainActivity activity = main(email);
        click(activity, R.id.main_bar_me);
        return activity;
    }

    /**
     * A download address resolves only for a file that exists, so its success tells whether the
     * picture is in storage; the wait lets the task finish.
     */
    private static boolean stored(String path) {
        Task<Uri> url = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        idle(100);
        return url.isSuccessful();
    }

    /**
     * Native graphics give real bitmaps, whose centre pixel showsColor can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profilePictureFromTheGalleryThenTheCameraEachShowsThenIsDeleted() throws Exception {
        String uid = account("cara@example.com", "customer");
        MainActivity activity = me("cara@example.com");
        galleryThenCameraPhotoShow(activity, R.id.me_profile_edit_iv, R.id.me_profile_iv);
        assertTrue(stored("users/" + uid + "/profile.jpg"));

        click(activity, R.id.me_profile_edit_iv);
        pick(activity.getString(R.string.Delete));
        // Choosing Delete from the same edit dialog removes profile.jpg from storage.
        assertFalse(stored("users/" + uid + "/profile.jpg"));
    }

    @Test
    public void profileOfAUserWithoutATypeOpensAndTheSignOutButtonDoesNoHarm() {
        // A null type leaves the user's node without a userType.
        account("una@example.com", null);
        startSignedIn("una@example.com");
        MainActivity activity = launch(MainActivity.class, new Intent().putExtra("goTo", "inbox"));
        click(activity, R.id.main_bar_me);
        // The sign-out tap must leave the Me fragment shown, and a user with no type gets no park
        // button.
        click(activity, R.id.sign_in_out_button_me);
        assertTrue(shown(activity) instanceof MeFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.top_left_button_me).getVisibility());
    }

    @Test
    public void vendorParksAndUnparksTheTruck() {
        String uid = account("vic@example.com", "vendor", "vendorType", "ice_cream_truck");
        MainActivity activity = me("vic@example.com");
        Button parkButton = activity.findViewById(R.id.top_left_button_me);
        // Each tap flips truckIsParked, and the button text switches between Unpark Truck and Park
        // Truck.
        click(activity, R.id.top_left_button_me);
        assertEquals(true, db("users/" + uid + "/truckIsParked"));
        assertEquals(activity.getString(R.string.Unpark_Truck), parkButton.getText().toString());
        click(activity, R.id.top_left_button_me);
        assertEquals(false, db("users/" + uid + "/truckIsParked"));
        assertEquals(activity.getString(R.string.Park_Truck), parkButton.getText().toString());
    }

    @Test
    public void vendorSettingsNeedAnEventSizeThenAreSavedInSpanish() {
        Map<String, Object> services = new HashMap<>();
        services.put("deliveries", true);
        Map<String, Object> sizes = new HashMap<>();
        sizes.put("quick", true);
        String uid = account("val@example.com", "vendor", "vendorType", "ice_cream_truck", "newMessageAlert", false,
                "vendorServicesOffered", services, "vendorEventSizesOffered", sizes, "vendorSubscriptionType", "premium");
        MainActivity activity = me("val@example.com");
        click(activity, R.id.settings);
        assertTrue(shows(activity, activity.getString(R.string.Subscription_Type_003a) + " Premium"));
        click(activity, R.id.settings_new_message_tv);
        // Turning quick delivery off leaves no event size chosen, so save is refused and the
        // new-message toggle is not written either.
        click(activity, R.id.settings_quick_delivery_tv);
        click(activity, R.id.settings_save_btn);
        assertTrue(shows(activity, R.string.Please_select_at_least_one_event_size_to_continue_));
        assertEquals(false, db("users/" + uid + "/newMessageAlert"));

        click(activity, R.id.settings_small_party_tv);
        RecyclerView languages = activity.findViewById(R.id.settings_language_rcv);
        // The language list is measured and laid out by hand so that its view holders exist;
        // position 1 is the language saved as ES.
        languages.measure(0, 0);
        languages.layout(0, 0, 1000, 200);
        languages.findViewHolderForAdapterPosition(1).itemView.performClick();
        click(activity, R.id.settings_save_btn);
        assertEquals(true, db("users/" + uid + "/newMessageAlert"));
        assertEquals("ES", db("users/" + uid + "/language"));
        assertEquals(false, db("users/" + uid + "/vendorEventSizesOffered/quick"));
        assertEquals(true, db("users/" + uid + "/vendorEventSizesOffered/small"));
        // After the save, the banner and the bottom bar's labels are already in Spanish, and the
        // settings screen is gone.
        assertTrue(shows(activity, "Ajustes guardados correctamente."));
        String bar = "";
        for (int id : new int[]{R.id.main_bar_map, R.id.main_bar_requests, R.id.main_bar_inbox, R.id.main_bar_me}) {
            bar += ((Button) activity.findViewById(id)).getText() + " ";
        }
        assertEquals("Mapa Solicitudes Mensajes Yo ", bar);
        assertNull(activity.findViewById(R.id.settings_save_btn));
    }
}
