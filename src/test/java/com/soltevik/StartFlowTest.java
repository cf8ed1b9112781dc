/*
 * Walks a first-time visitor through the start screens under Robolectric. The splash signs in
 * anonymously, and the language screen stores the chosen code on the user's node. The terms dialog
 * records acceptance, and the role picker either opens a tutorial or refuses a role. Stored values
 * are checked through db with a path under users/<uid>, where uid is the current FirebaseAuth
 * user; screens are checked through shown, shows and dialogText. The pickScreen helper replays the
 * language and terms steps, so the role tests begin at the picker.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.fragmentsStartActivity.LanguageFragment;
import com.soltevik.fragmentsStartActivity.PickFragment;
import com.soltevik.fragmentsStartActivity.VendorAppRcvdFragment;

import org.junit.Test;

public class StartFlowTest extends AppTestBase {

    @Test
    public void splashSignsInAnonymouslyThenShowsTheLanguageScreen() throws Exception {
        StartActivity start = startAnonymous();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The anonymous flag is read from the node keyed by the signed-in uid and must be the
        // Boolean true.
        assertEquals(true, db("users/" + uid + "/isAnonymous"));
        assertTrue(shown(start) instanceof LanguageFragment);
    }

    @Test
    public void spanishIsStoredAndShownAndAcceptingTheTermsLeadsToTheRolePicker() throws Exception {
        StartActivity start = startAnonymous();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ((RadioButton) start.findViewById(R.id.language_spanish_rb)).setChecked(true);
        // The radio button is checked before next is clicked, so Spanish is the choice stored as
        // ES, and the terms dialog that follows is already in Spanish.
        click(start, R.id.language_next_button);
        assertEquals("ES", db("users/" + uid + "/language"));
        assertTrue(dialogText().startsWith("Lee y acepta nuestros Términos de uso"));
        // Accepting the terms writes hasAcceptedPolicies and moves the screen on to the role
        // picker.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, db("users/" + uid + "/hasAcceptedPolicies"));
        assertTrue(shown(start) instanceof PickFragment);
        // The picker's own label is in Spanish as well, so the language choice reaches the screens
        // after it.
        assertTrue(shows(start, "Quiero helado"));
    }

    @Test
    public void theFirstRolePickIsStoredAndOpensTheCustomerTutorial() throws Exception {
        StartActivity start = pickScreen();
        // want_button is the customer choice, and the first pick writes userType customer.
        click(start, R.id.want_button);
        assertEquals("customer", db("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/userType"));
        // The tutorial must be the next activity started, and it must show the customer page text.
        TutorialActivity tutorial = follow();
        assertTrue(shows(tutorial, R.string.use_the_map_or_list_to_find_vendors_nearby));
    }

    @Test
    public void aSignedInVendorIsRefusedTheCustomerRole() {
        String uid = account("van@example.com", "vendor", "hasAppliedVendor", true);
        StartActivity start = start("van@example.com");
        assertTrue(shown(start) instanceof VendorAppRcvdFragment);
        start.getFragmentManager().popBackStackImmediate(); // the back key (Robolectric's onBackPressed only finishes)
        // A snapshot of the whole user node, so that the refusal can be checked as writing nothing
        // at all.
        Object before = db("users/" + uid);
        click(start, R.id.want_button);
        assertEquals(start.getString(R.string.This_account_cannot_switch_between_customer_and_vendor__Please_sign_out_and_create_a_new_account_), dialogText());
        assertEquals(before, db("users/" + uid));
        // A refusal also starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theVendorTutorialShowsVendorPagesAndSkipMarksItSeen() throws Exception {
        StartActivity start = pickScreen();
        click(start, R.id.sell_button);
        TutorialActivity tutorial = follow();
        assertTrue(shows(tutorial, R.string.get_requests_and_alert_customers_when_nearby));
        assertFalse(shows(tutorial, R.string.use_the_map_or_list_to_find_vendors_nearby));
        ((ViewPager) tutorial.findViewById(R.id.view_pager)).setCurrentItem(2);
        idle();
        assertTrue(shows(tutorial, R.string.change_menu_002c_schedule_and_settings));
        assertEquals(tutorial.getString(R.string.OK), ((Button) tutorial.findViewById(R.id.skip_button)).getText().toString());
        click(tutorial, R.id.skip_button);
        // Skipping stores tutorialSeen in the icpPreferences file and finishes the tutorial.
        assertTrue(app.getSharedPreferences("icpPreferences", Context.MODE_PRIVATE).getBoolean("tutorialSeen", false));
        assertTrue(tutorial.isFinishing());
    }

    /** A new visitor who has not seen the tutorial, at the role picker. */
    private StartActivity pickScreen() throws Exception {
        // commit writes at once, unlike apply, so the false flag is in place before the app
        // starts, whatever an earlier test left there.
        app.getSharedPreferences("icpPreferences", Context.MODE_PRIVATE).edit().putBoolean("tutorialSeen", false).commit();
        StartActivity start = startAnonymous();
        ((RadioButton) start.findViewById(R.id.language_english_rb)).setChecked(true);
        // English is picked and the terms are accepted, which leaves the role picker showing.
        click(start, R.id.language_next_button);
        press(DialogInterface.BUTTON_POSITIVE);
        return start;
    }
}
