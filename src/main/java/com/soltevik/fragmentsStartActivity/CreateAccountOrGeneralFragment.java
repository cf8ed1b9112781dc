/*
 * Runs either a sign-up form or, when the "isFragmentGeneral" argument is true, an edit-profile
 * form for the signed-in user. Submit triggers the saripaar Validator. On success, profile mode
 * writes the form through updateUser and pops the back stack. Sign-up mode creates or links a
 * Firebase email account, after which signInHandler calls onCurrentUserReadyListener, which runs
 * updateUser and then sendVerificationEmail. The customer/vendor radio group drives updateUI, and
 * isFragmentGeneral, read once in onCreateView, picks the branch in most methods.
 */
package com.soltevik.fragmentsStartActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ServerValue;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.R;
import com.soltevik.SplashActivity;
import com.soltevik.fragmentsMainActivity.MenuListFragment;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.Listeners.OnCurrentUserReadyListener;
import com.soltevik.util.ValidationRules.MyEmail;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Length;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountOrGeneralFragment extends BaseFragment
        implements View.OnClickListener, Validator.ValidationListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Built in onCreateView with this fragment as its source, so the saripaar annotations on the
     * fields below are what validate() checks.
     */
    private Validator validator;
    private SegmentedGroup segmentedGroup;
    private RadioButton customerRB;
    private RadioButton vendorRB;
    private EditText vendorReferralCode;
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText vendorCompanyName;
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText firstName;
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText lastName;
    /**
     * min and max are both 10, so only exactly ten characters pass: "5551234567" passes, while
     * nine or eleven digits fail.
     */
    @Length(min = 10, max = 10, messageResId = R.string.Enter_a_valid_10_digit_phone_number)
    private EditText phone;
    @MyEmail(messageResId = R.string.Invalid_email)
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText email;
    @Password(min = 6, messageResId = R.string.Must_be_at_least_6_characters)
    private EditText password;
    @ConfirmPassword(messageResId = R.string.Passwords_do_not_match)
    private EditText retypePassword;
    Button submitButton;
    Button alreadyOrMenuButton;

    ImageView editEmailIV;
    ImageView editPasswordIV;

    /**
     * Handed to signInHandler once an account is created or linked; its callback chains the
     * profile write and the verification email.
     */
    private OnCurrentUserReadyListener onCurrentUserReadyListener;

    /**
     * Stays false when no arguments are given, so the default is the sign-up form.
     */
    boolean isFragmentGeneral = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments without the key also yield false through getBoolean's default.
        if (getArguments() != null) {
            isFragmentGeneral = getArguments().getBoolean("isFragmentGeneral");
        }

        View v = inflater.inflate(R.layout.fragment_create_account, container, false);

        segmentedGroup = (SegmentedGroup) v.findViewById(R.id.create_account_segment_group);
        customerRB = (RadioButton) v.findViewById(R.id.create_account_radio_customer);
        vendorRB = (RadioButton) v.findViewById(R.id.create_account_radio_vendor);

        firstName = (EditText) v.findViewById(R.id.first_name);
        lastName = (EditText) v.findViewById(R.id.last_name);
        vendorCompanyName = (EditText) v.findViewById(R.id.vendor_company_name);
        phone = (EditText) v.findViewById(R.id.phone);

        email = (EditText) v.findViewById(R.id.email);
        password = (EditText) v.findViewById(R.id.password);
        retypePassword = (EditText) v.findViewById(R.id.retype_password);
        vendorReferralCode = (EditText) v.findViewById(R.id.vendor_referral_code);

        editEmailIV = (ImageView) v.findViewById(R.id.general_edit_email_iv);
        editPasswordIV = (ImageView) v.findViewById(R.id.general_edit_password_iv);

        submitButton = (Button) v.findViewById(R.id.submit_create_account);
        alreadyOrMenuButton = (Button) v.findViewById(R.id.already_account_or_edit_menu);

        // This fragment implements both listener interfaces, so all clicks arrive in onClick and
        // radio changes arrive in onCheckedChanged, both dispatched by view id.
        segmentedGroup.setOnCheckedChangeListener(this);
        editEmailIV.setOnClickListener(this);
        editPasswordIV.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        alreadyOrMenuButton.setOnClickListener(this);

        // Email/password edit icons are hidden until the General state shows them
        editEmailIV.setVisibility(View.GONE);
        editPasswordIV.setVisibility(View.GONE);

        // Setup Validator
        validator = new Validator(this);
        // The custom MyEmail rule must be registered before validate() runs, or the annotation on
        // email would not be recognised.
        Validator.registerAnnotation(MyEmail.class);
        validator.setValidationListener(this);

        // The email step runs on either outcome of updateUser; only a successful
        // sendVerificationEmail leads to navigation, and a failure leaves the user on this screen.
        onCurrentUserReadyListener = new OnCurrentUserReadyListener() {
            @Override
            public void currentUserUpdated() {
                updateUser(new OnCompletedListener() {
                    @Override
                    public void completed(boolean isSuccessful) {
                        sendVerificationEmail(new OnCompletedListener() {
                            @Override
                            public void completed(boolean isSuccessful) {
                                if (isSuccessful) {
                                    // Inside MainActivity the app restarts at SplashActivity in a
                                    // fresh task, with the flag asking it to show the verification
                                    // alert; from any other activity it switches to SignInFragment
                                    // instead.
                                    if (getActivity() instanceof MainActivity) {
                                        Intent intent = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
                                        intent.putExtra("showEmailVerificationAlert", true);
                                        intent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        getActivity().finish();
                                        startActivity(intent);
                                    } else {
                                        parentActivity.switchFragment(new SignInFragment(), true);
                                        showAlertDialog(1);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        };

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title tells the two modes apart: General for editing, Create_Account for sign-up.
        if (isFragmentGeneral) {
            ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.General));
        } else {
            ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Create_Account));
        }

        // Prefill happens only when the app user, its database reference and a Firebase auth user
        // all exist; otherwise updateUI is not called here and the layout keeps its initial
        // visibility until a radio changes.
        if (currentUser != null && BaseActivity.currentUserRef != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Update Segmented Group if necessary
            if (currentUser.getUserType() != null) {
                // A userType other than "customer" or "vendor" leaves both radio buttons
                // unchecked.
                if (currentUser.getUserType().equals("customer")) {
                    customerRB.setChecked(true);
                } else if (currentUser.getUserType().equals("vendor")) {
                    vendorRB.setChecked(true);
                }
            }

            // Update UI based on whether RB selected = vendor
            updateUI();
        }
    }

    /**
     * Visibility is set first by the radio choice. The general-mode block then overrides some of
     * it, so vendorReferralCode ends up hidden for vendors too. General mode reads currentUser
     * directly and needs it non-null.
     */
    private void updateUI() {
        if (customerRB.isChecked()) {
            vendorCompanyName.setVisibility(View.GONE);
            vendorReferralCode.setVisibility(View.GONE);

            // In profile mode a customer gets no menu button, because that button becomes
            // Edit_Menu_Items below.
            if (isFragmentGeneral) {
                alreadyOrMenuButton.setVisibility(View.GONE);
            }
        } else if (vendorRB.isChecked()) {
            vendorCompanyName.setVisibility(View.VISIBLE);
            vendorReferralCode.setVisibility(View.VISIBLE);
        }

        if (isFragmentGeneral) {
            // If this is currentUser's general fragment, populate the data
            firstName.setText(currentUser.getFirstName());
            lastName.setText(currentUser.getLastName());
            vendorCompanyName.setText(currentUser.getVendorCompanyName()); // Will be invisible if isFragmentGeneral and Customer
            phone.setText(currentUser.getPhone());

            email.setText(currentUser.getEmail());
            // Email and password can't be focused for typing; changes go through the edit icons'
            // dialogs instead.
            email.setFocusable(false);
            email.setBackground(getResources().getDrawable(R.drawable.icp_null_bg_light_gray_border_button));

            password.setFocusable(false);
            password.setBackground(getResources().getDrawable(R.drawable.icp_null_bg_light_gray_border_button));
            // The placeholder is seven characters long, so it meets the @Password minimum of 6.
            password.setText("*******");

            // The account type can't be changed in profile mode, which is why updateUser writes
            // userType only on sign-up.
            segmentedGroup.setVisibility(View.GONE);

            alreadyOrMenuButton.setText(getString(R.string.Edit_Menu_Items));

            editEmailIV.setVisibility(View.VISIBLE);
            editPasswordIV.setVisibility(View.VISIBLE);

            retypePassword.setVisibility(View.GONE);
            vendorReferralCode.setVisibility(View.GONE);

            submitButton.setText(getString(R.string.Save));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.already_account_or_edit_menu:
                // The same button leads to menu editing in profile mode and to sign-in in sign-up
                // mode.
                if (isFragmentGeneral) {
                    parentActivity.switchFragment(new MenuListFragment(), true);
                } else {
                    parentActivity.switchFragment(new SignInFragment(), true);
                }
                break;
            case R.id.general_edit_email_iv:
                showAlertDialog(17);
                break;
            case R.id.general_edit_password_iv:
                showAlertDialog(18);
                break;
            case R.id.submit_create_account:
                // validate() reports back through onValidationSucceeded or onValidationFailed.
                validator.validate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onValidationSucceeded() {
        if (isFragmentGeneral) {
            updateUser(new OnCompletedListener() {
                @Override
                public void completed(boolean isSuccessful) {
                    if (isSuccessful) {
                        BaseFragment.showBanner(1, getString(R.string.Saved),
                                getString(R.string.Your_profile_has_been_successfully_updated_), getActivity());
                        // After a successful save, the fragment leaves the screen by popping back
                        // to the previous fragment.
                        getActivity().getFragmentManager().popBackStack();
                    } else {
                        BaseFragment.showBanner(2, getString(R.string.Error),
                                getString(R.string.There_was_an_error_updating_your_profile_002c_please_try_again_), getActivity());
                    }
                }
            });
        } else {
            createUserFirebase();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Each failing rule is shown inline on its EditText; failures on any other kind of view
        // show as an error banner instead.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                BaseFragment.showBanner(2, getString(R.string.Error), message, getActivity());
            }
        }
    }

    /**
     * An anonymous Firebase user gets the email credential linked to it, so it keeps its uid.
     * Otherwise, or when no user exists, a new email account is created. Both paths then hand the
     * user to signInHandler.
     */
    private void createUserFirebase() {
        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();

        final FirebaseUser firebaseUser = mAuth.getCurrentUser();
        // Captured as final so the completion callback can pass the same user object to
        // signInHandler.
        if (firebaseUser != null && firebaseUser.isAnonymous()) {
            AuthCredential credential = EmailAuthProvider.getCredential(emailString, passwordString);

            mAuth.getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                ((BaseActivity) getActivity()).signInHandler(firebaseUser, onCurrentUserReadyListener);
                            } else if (task.getException() != null) {
                                BaseFragment.showBanner(2, getString(R.string.Error),
                                        task.getException().getLocalizedMessage(), getActivity());
                            }
                        }
                    });
        } else {
            mAuth.createUserWithEmailAndPassword(emailString, passwordString)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                ((BaseActivity) getActivity()).signInHandler(mAuth.getCurrentUser(), onCurrentUserReadyListener);
                            } else if (task.getException() != null) {
                                BaseFragment.showBanner(2, getString(R.string.Error),
                                        task.getException().getLocalizedMessage(), getActivity());
                            }
                        }
                    });
        }
    }

    /**
     * Builds a partial update for currentUserRef. Empty text fields are left out, so a blank field
     * keeps its stored value rather than becoming "". Sign-up also adds default alerts and
     * counters. The listener receives true after a successful write and false after a failure.
     */
    private void updateUser(final OnCompletedListener onCompletedListener) {
        String firstNameString = firstName.getText().toString();
        String lastNameString = lastName.getText().toString();
        String vendorCompanyNameString = vendorCompanyName.getText().toString();
        String phoneString = phone.getText().toString();
        String vendorReferralCodeString = vendorReferralCode.getText().toString();

        Map<String, Object> updatesMap = new HashMap<>();

        // On sign-up, the checked radio sets the type both locally and in the map; with neither
        // radio checked, getUserType() below must already hold a type.
        if (!isFragmentGeneral) {
            if (customerRB.isChecked()) {
                currentUser.setUserType("customer");
                updatesMap.put("userType", "customer");

            } else if (vendorRB.isChecked()) {
                currentUser.setUserType("vendor");
                updatesMap.put("userType", "vendor");
            }
        }

        if (!firstNameString.equals("")) updatesMap.put("firstName", firstNameString);
        if (!lastNameString.equals("")) updatesMap.put("lastName", lastNameString);
        if (!phoneString.equals("")) updatesMap.put("phone", phoneString);

        // Firebase replaces this placeholder with the server's own time when it applies the write.
        updatesMap.put("userUpdatedAt", ServerValue.TIMESTAMP);

        // The company name is written only for vendors, even when the field holds text for a
        // customer.
        if (currentUser.getUserType().equals("vendor")) {
            if (!vendorCompanyNameString.equals("")) updatesMap.put("vendorCompanyName", vendorCompanyNameString);
        }

        // Defaults that only a new account receives: a zero rating, the creation time and alerts
        // switched on for its user type.
        if (!isFragmentGeneral) {
            updatesMap.put("rating", (double) 0);
            updatesMap.put("userCreatedAt", ServerValue.TIMESTAMP);
            updatesMap.put("newMessageAlert", true);

            if (currentUser.getUserType().equals("vendor")) {
                updatesMap.put("nearGreenHandsAlert", true);
                updatesMap.put("nearRedHandsAlert", true);
                updatesMap.put("nearCustomersAlert", true);

                updatesMap.put("vendorShowOnMap", true);
                currentUser.setVendorShowOnMap(true);

                if (!vendorReferralCodeString.equals("")) updatesMap.put("vendorReferralCode", vendorReferralCodeString);

                // The mailing-list request is sent before the database write and does not wait for
                // its result.
                addToMailchimp(email.getText().toString(), vendorCompanyNameString,
                        getString(R.string.mailing_list_base_url) + "/3.0/lists/VENDOR_LIST_ID/members/");
            } else if (currentUser.getUserType().equals("customer")) {
                updatesMap.put("anyTruckNearbyAlert", true);
                updatesMap.put("truckHasArrivedAlert", true);

                addToMailchimp(email.getText().toString(), firstNameString + " " + lastNameString,
                        getString(R.string.mailing_list_base_url) + "/3.0/lists/CUSTOMER_LIST_ID/members/");
            }
        }

        // updateChildren changes only the keys in the map and leaves the user's other children as
        // they are.
        BaseActivity.currentUserRef.updateChildren(updatesMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onCompletedListener.completed(true);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The failure banner appears here, so callers only need the boolean to decide on
                // navigation.
                BaseFragment.showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
                onCompletedListener.completed(false);
            }
        });
    }

    /**
     * Posts {"email_address", "status":"subscribed", "merge_fields":{"NAME"}} as JSON to the given
     * list endpoint, without blocking the caller. The outcome is only logged, and callers get
     * nothing back.
     */
    private void addToMailchimp(String emailAddress, String name, String endPointURL) {
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("email_address", emailAddress);
        jsonMap.put("status", "subscribed");

        Map<String, String> mergeFieldsMap = new HashMap<>();
        mergeFieldsMap.put("NAME", name);

        jsonMap.put("merge_fields", mergeFieldsMap);

        // JSONObject turns the nested mergeFieldsMap into a nested JSON object.
        RequestBody body = RequestBody.create(JSON, new JSONObject(jsonMap).toString());
        Log.e("mailchimp", body.toString());

        Request request = new Request.Builder()
                .url(endPointURL)
                .header("Content-Type", "application/json")
                .header("Authorization", "apiKey: " + "YOUR_MAILCHIMP_API_KEY")
                .post(body)
                .build();

        // enqueue runs the call off the main thread, so these callbacks should not touch views.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("mailchimp", "okhttp call failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("mailchimp", "okhttp call:   " + response.code() + "  " + response.message());

                try {
                    // The body can be read only once. get() throws JSONException when a key is
                    // absent, so a missing "title" skips the later status and detail logs.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.e("mailchimp title", jsonObject.get("title").toString());
                    Log.e("mailchimp status", jsonObject.get("status").toString());
                    Log.e("mailchimp detail", jsonObject.get("detail").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio ids lead to updateUI, which reads the checked state itself; any other id is
        // ignored.
        switch (checkedId) {
            case R.id.create_account_radio_customer:
                updateUI();
                break;
            case R.id.create_account_radio_vendor:
                updateUI();
                break;
            default:
                break;
        }
    }
}
