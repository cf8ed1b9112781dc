package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class MeTest extends AppTestBase {

    private MainActivity me(String email) {
        MainActivity activity = main(email);
        click(activity, R.id.main_bar_me);
        return activity;
    }

    private static void pick(String text) {
        ListView list = ((AlertDialog) dialog()).getListView();
        int item = 0;
        while (!text.equals(list.getAdapter().getItem(item))) {
            item++;
        }
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    private static boolean stored(String path) {
        Task<Uri> url = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        idle(100);
        return url.isSuccessful();
    }

    @Test
    public void profilePictureFromTheGalleryIsUploadedThenDeleted() throws Exception {
        String uid = account("cara@example.com", "customer");
        MainActivity activity = me("cara@example.com");
        final ImageView photo = activity.findViewById(R.id.me_profile_iv);
        final Drawable none = photo.getDrawable();
        click(activity, R.id.me_profile_edit_iv);
        pick(activity.getString(R.string.Gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File png = File.createTempFile("picked", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && photo.getDrawable() != none);
        assertTrue(stored("users/" + uid + "/profile.jpg"));

        click(activity, R.id.me_profile_edit_iv);
        pick(activity.getString(R.string.Delete));
        assertFalse(stored("users/" + uid + "/profile.jpg"));
    }

    @Test
    public void vendorParksAndUnparksTheTruck() {
        String uid = account("vic@example.com", "vendor", "vendorType", "ice_cream_truck");
        MainActivity activity = me("vic@example.com");
        Button parkButton = activity.findViewById(R.id.top_left_button_me);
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
        click(activity, R.id.settings_quick_delivery_tv);
        click(activity, R.id.settings_save_btn);
        assertTrue(shows(activity, R.string.Please_select_at_least_one_event_size_to_continue_));
        assertEquals(false, db("users/" + uid + "/newMessageAlert"));

        click(activity, R.id.settings_small_party_tv);
        RecyclerView languages = activity.findViewById(R.id.settings_language_rcv);
        languages.measure(0, 0);
        languages.layout(0, 0, 1000, 200);
        languages.findViewHolderForAdapterPosition(1).itemView.performClick();
        click(activity, R.id.settings_save_btn);
        assertEquals(true, db("users/" + uid + "/newMessageAlert"));
        assertEquals("ES", db("users/" + uid + "/language"));
        assertEquals(false, db("users/" + uid + "/vendorEventSizesOffered/quick"));
        assertEquals(true, db("users/" + uid + "/vendorEventSizesOffered/small"));
        assertTrue(shows(activity, "Ajustes guardados correctamente."));
        assertNull(activity.findViewById(R.id.settings_save_btn));
    }
}
