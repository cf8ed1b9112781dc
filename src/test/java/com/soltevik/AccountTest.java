/*
 * Drives the start and main screens through the account journeys: signing in and its error
 * messages, password reset, creating customer and vendor accounts, editing the profile, e-mail and
 * password, and signing out. Each test seeds or creates an account and works the UI by view id. It
 * then checks the screen shown, the messages, the current FirebaseAuth user, the entries under
 * users/<uid> and the mailing-list requests recorded by the endpoint stub on port 8765. The
 * private helpers at the end open the sign-in screen, fill in forms and answer the e-mail and
 * password dialogs.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.soltevik.fragmentsMainActivity.MeFragment;
import com.soltevik.fragmentsStartActivity.CreateAccountOrGeneralFragment;
import com.soltevik.fragmentsStartActivity.ForgotPasswordFragment;
import com.soltevik.fragmentsStartActivity.LanguageFragment;
import com.soltevik.fragmentsStartActivity.SignInFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import stubserver.EndpointServer;

public class AccountTest extends AppTestBase {

    @Test
    public void aVerifiedUserSignsInAndReachesTheMainScreen() throws Exception {
        account("ana@example.com", "customer");
        StartActivity start = signInScreen();
        // The anonymous visitor's uid is taken before signing in, so the last check can look at
        // that visitor's users/ entry after the signed-in account has become the current user.
        String visitorUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        signInWith(start, "ana@example.com", "secret1");
        follow();
        idle(2500);
        follow();
        assertTrue(follow() instanceof MainActivity);
        // The anonymous visitor's own users/ entry is expected to be null once the real account is
        // signed in.
        assertNull(db("users/" + visitorUid));
    }

    @Test
    public void signInTellsAnUnknownEmailAWrongPasswordAndAnEmptyField() throws Exception {
        account("ana@example.com", "customer");
        StartActivity start = signInScreen();
        // Three attempts on the same screen: an address with no account, a known address with the
        // wrong password, and an empty password, which is flagged on the field itself and not by a
        // message.
        signInWith(start, "bob@example.com", "secret1");
        assertTrue(shows(start, R.string.Incorrect_Email));
        signInWith(start, "ana@example.com", "wrong1");
        assertTrue(shows(start, R.string.Incorrect_Password));
        signInWith(start, "ana@example.com", "");
        assertEquals(start.getString(R.string.This_field_is_required), ((EditText) start.findViewById(R.id.password_signin)).getError().toString());
        // After all three failures the sign-in form is still the fragment shown.
        assertTrue(shown(start) instanceof SignInFragment);
    }

    @Test
    public void forgotPasswordSendsTheResetEmailToAKnownAddressOnly() throws Exception {
        account("ana@example.com", "customer");
        StartActivity start = signInScreen();
        // The address typed on the sign-in form is expected to carry over into the forgot-password
        // field.
        type(start, R.id.email_signin, "ana@example.com");
        click(start, R.id.forgot_password_button);
        assertTrue(shown(start) instanceof ForgotPasswordFragment);
        assertEquals("ana@example.com", ((TextView) start.findViewById(R.id.forgot_password_email_et)).getText().toString());
        click(start, R.id.forgot_password_send_btn);
        assertTrue(shows(start, R.string.Check_your_inbox_for_a_link_to_reset_your_password_));
        // For the unknown address the message is checked as literal text, not as a string
        // resource.
        type(start, R.id.forgot_password_email_et, "bob@example.com");
        click(start, R.id.forgot_password_send_btn);
        assertTrue(shows(start, "No account has this e-mail address."));
    }

    /** A visitor fills in the create-account form as a customer or vendor and submits it. */
    private StartActivity createAccount(int role, String email) throws Exception {
        StartActivity start = startAnonymous();
        start.switchFragment(new CreateAccountOrGeneralFragment(), true);
        idle();
        // role is the id of the customer or vendor radio button, clicked like any other view.
        click(start, role);
        type(start, R.id.first_name, "Ana");
        type(start, R.id.last_name, "Lee");
        // The company name is typed for both roles; only the vendor test expects it, as the list
        // NAME and in vendorCompanyName.
        type(start, R.id.vendor_company_name, "Frosty Co");
        type(start, R.id.phone, "5551234567");
        type(start, R.id.email, email);
        type(start, R.id.password, "secret1");
        type(start, R.id.retype_password, "secret1");
        click(start, R.id.submit_create_account);
        idle();
        return start;
    }

    /** The sign-ups the mailing list has received, oldest first. */
    private static List<String> signUps(String listId) {
        // Asks the stub on port 8765 for the bodies sent to that list's members path; for
        // CUSTOMER_LIST_ID the path is /3.0/lists/CUSTOMER_LIST_ID/members/.
        return EndpointServer.start(8765, null).received("/3.0/lists/" + listId + "/members/");
    }

    /** The one sign-up the mailing list receives after the given count: its e-mail address, status and NAME. */
    private static String signUp(String listId, int before) throws Exception {
        // Waits until the list has grown past the count taken before the action, then asserts it
        // grew by exactly one. With before = 2 it waits for a third body, requires size 3 and
        // parses bodies.get(2).
        waitFor(() -> signUps(listId).size() > before);
        List<String> bodies = signUps(listId);
        assertEquals(before + 1, bodies.size());
        JSONObject member = new JSONObject(bodies.get(before));
        return member.get("email_address") + " " + member.get("status") + " " + member.getJSONObject("merge_fields").get("NAME");
    }

    @Test
    public void aVisitorCreatesACustomerAccountKeepingItsUid() throws Exception {
        // The list size is taken before submitting so signUp looks only at the body this
        // submission adds.
        int signUps = signUps("CUSTOMER_LIST_ID").size();
        StartActivity start = createAccount(R.id.create_account_radio_customer, "ana@example.com");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // For a customer the NAME is the first and last name joined: Ana Lee.
        assertEquals("ana@example.com subscribed Ana Lee", signUp("CUSTOMER_LIST_ID", signUps));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The uid read right after submitting must still be the current user's once the sign-up
        // has arrived, now with the new e-mail attached.
        assertEquals(uid, user.getUid());
        assertEquals("ana@example.com", user.getEmail());
        assertEquals("customer", db("users/" + uid + "/userType"));
        assertEquals(false, db("users/" + uid + "/isAnonymous"));
        assertEquals("Ana", db("users/" + uid + "/firstName"));
        assertEquals("5551234567", db("users/" + uid + "/phone"));
        assertEquals(true, db("users/" + uid + "/anyTruckNearbyAlert"));
        // The verification-email dialog is shown and the form is back on sign-in.
        assertEquals(start.getString(R.string.A_verification_email_has_been_sent__Please_verify_your_email_and_then_sign_in_), dialogText());
        assertTrue(shown(start) instanceof SignInFragment);
    }

    @Test
    public void aVisitorCreatesAVendorAccountOnTheVendorsList() throws Exception {
        int signUps = signUps("VENDOR_LIST_ID").size();
        createAccount(R.id.create_account_radio_vendor, "van@example.com");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A vendor's sign-up goes to VENDOR_LIST_ID with the company name, not the person's name,
        // as NAME.
        assertEquals("van@example.com subscribed Frosty Co", signUp("VENDOR_LIST_ID", signUps));
        assertEquals("vendor", db("users/" + uid + "/userType"));
        assertEquals("Frosty Co", db("users/" + uid + "/vendorCompanyName"));
    }

    @Test
    public void generalInfoSavesNameAndPhone() throws Exception {
        // The returned uid is used for the users/ paths checked below.
        String uid = account("ana@example.com", "customer", "phone", "5551234567");
        MainActivity main = generalInfo("ana@example.com");
        type(main, R.id.first_name, "Anna");
        type(main, R.id.phone, "5559876543");
        click(main, R.id.submit_create_account);
        assertEquals("Anna", db("users/" + uid + "/firstName"));
        assertEquals("5559876543", db("users/" + uid + "/phone"));
        assertTrue(shows(main, R.string.Your_profile_has_been_successfully_updated_));
        assertTrue(shown(main) instanceof MeFragment);
    }

    @Test
    public void generalInfoChangesEmailAndPasswordGivenTheCurrentPassword() throws Exception {
        String uid = account("ana@example.com", "customer", "phone", "5551234567");
        MainActivity main = generalInfo("ana@example.com");
        click(main, R.id.general_edit_email_iv);
        // The first field takes the current password, the second the new e-mail.
        answerDialog("secret1", "anna@example.com");
        assertEquals("anna@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("anna@example.com", db("users/" + uid + "/email"));
        click(main, R.id.general_edit_password_iv);
        // The same dialog helper changes the password: current secret1, new secret2.
        answerDialog("secret1", "secret2");
        assertTrue(shows(main, R.string.Your_password_has_been_updated_));
        // Signing out and back in with the new e-mail and password shows both changes reached the
        // auth account and not just the screen.
        FirebaseAuth.getInstance().signOut();
        Task<?> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "secret2");
        idle(100);
        assertTrue(signIn.isSuccessful());
    }

    @Test
    public void signingOutStartsOverAsANewVisitor() throws Exception {
        String uid = account("ana@example.com", "customer");
        MainActivity main = main("ana@example.com");
        click(main, R.id.main_bar_me);
        click(main, R.id.sign_in_out_button_me);
        // Signing out finishes the main activity.
        assertTrue(main.isFinishing());
        follow();
        idle(2500);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(user.isAnonymous());
        // A fresh anonymous user with a different uid is expected, not the account that signed
        // out.
        assertNotEquals(uid, user.getUid());
        assertTrue(shown(follow()) instanceof LanguageFragment);
    }

    private StartActivity signInScreen() throws Exception {
        StartActivity start = startAnonymous();
        start.switchFragment(new SignInFragment(), true);
        idle();
        return start;
    }

    private static void signInWith(StartActivity start, String email, String password) {
        type(start, R.id.email_signin, email);
        type(start, R.id.password_signin, password);
        click(start, R.id.sign_in_signin_button);
    }

    private MainActivity generalInfo(String email) {
        MainActivity main = main(email);
        click(main, R.id.main_bar_me);
        click(main, R.id.general_info);
        return main;
    }

    /** Types the current password and the new value into dialog 17 or 18 and saves. */
    private static void answerDialog(String currentPassword, String newValue) {
        // Finds the dialog's first EditText and takes its parent, taking the current-password and
        // new-value fields to be that parent's first two children.
        ViewGroup fields = (ViewGroup) firstEditText(dialog().getWindow().getDecorView()).getParent();
        ((EditText) fields.getChildAt(0)).setText(currentPassword);
        ((EditText) fields.getChildAt(1)).setText(newValue);
        // The positive button submits; the same helper serves the e-mail and the password dialog.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search of the view tree in child order, returning the first EditText found or
     * null when there is none; a view that is not a ViewGroup fails the loop condition at once.
     */
    private static View firstEditText(View view) {
        if (view instanceof EditText) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
