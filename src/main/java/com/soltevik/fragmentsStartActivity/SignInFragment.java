/*
 * Handles email and password sign-in. Tapping sign in or pressing the keyboard's Go action on the
 * password field runs Saripaar validation. Success calls signInUser, and failure marks the fields.
 * signInUser signs in with Firebase Auth and hands the user to the activity's signInHandler. After
 * currentUser is refreshed, it deletes the records of the anonymous account the user was using,
 * then restarts at SplashActivity or shows an email-not-verified alert. onActivityCreated shows
 * one-time alerts asked for by intent extras. Other buttons open account creation, or the
 * forgot-password screen with the typed email.
 */
package com.soltevik.fragmentsStartActivity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.SplashActivity;
import com.soltevik.util.Listeners.OnCurrentUserReadyListener;
import com.soltevik.util.ValidationRules.MyEmail;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;

public class SignInFragment extends BaseFragment implements View.OnClickListener, Validator.ValidationListener {
    /**
     * The Validator reads these annotations. Email must be non-empty and pass the custom MyEmail
     * rule. Password is only checked for being non-empty.
     */
    @MyEmail(messageResId = R.string.Invalid_email)
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText email;
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText password;
    private Button signInButton, createAccountButton, forgotPasswordButton;
    private Validator validator;

    public SignInFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        email = (EditText) view.findViewById(R.id.email_signin);
        password = (EditText) view.findViewById(R.id.password_signin);
        signInButton = (Button) view.findViewById(R.id.sign_in_signin_button);
        createAccountButton = (Button) view.findViewById(R.id.create_account_signin_button);
        forgotPasswordButton = (Button) view.findViewById(R.id.forgot_password_button);

        validator = new Validator(this);
        // The custom MyEmail annotation must be registered with Saripaar before validate() runs,
        // or the email field's custom rule cannot be processed.
        Validator.registerAnnotation(MyEmail.class);
        validator.setValidationListener(this);
        signInButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action is consumed. Returning false for any other action leaves it
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    validator.validate();
                    handled = true;
                }
                return handled;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Sign_In));

        if(getActivity().getIntent() != null) {
            // Alerts are only for a signed-in, non-anonymous user whose email is unverified. In
            // every other case the extras are ignored and stay on the intent.
            if (FirebaseAuth.getInstance().getCurrentUser() != null && !currentUser.isIsAnonymous() && !currentUser.isIsEmailVerified()) {
                // These are else-if branches, so if both extras are set, only the verification
                // alert shows, and the not-verified extra is left for a later call.
                if (getActivity().getIntent().getBooleanExtra("showEmailVerificationAlert", false)) {
                    showAlertDialog(1);
                    // The extra is removed after showing, so a rebuilt fragment in the same
                    // activity does not show the alert again.
                    getActivity().getIntent().removeExtra("showEmailVerificationAlert");
                } else if (getActivity().getIntent().getBooleanExtra("showEmailNotVerifiedAlert", false)) {
                    showAlertDialog(5);
                    getActivity().getIntent().removeExtra("showEmailNotVerifiedAlert");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_signin_button:
                validator.validate();
                break;
            case R.id.create_account_signin_button:
                parentActivity.switchFragment(new CreateAccountOrGeneralFragment(), true);
                break;
            case R.id.forgot_password_button:
                Fragment forgotPasswordFragment = new ForgotPasswordFragment();
                Bundle bundle = new Bundle();
                // Passes whatever is typed, even though it has not been validated, so the next
                // screen can prefill it.
                bundle.putString("email", email.getText().toString());
                forgotPasswordFragment.setArguments(bundle);
                parentActivity.switchFragment(forgotPasswordFragment, true);
                break;
        }
    }

    private void signInUser() {
        // Captured before signing in, because signInHandler replaces currentUser. Only an
        // anonymous user with a uid leaves an id to clean up.
        final String orphanUid;
        if(currentUser.isIsAnonymous() && currentUser.getUid() != null) {
            orphanUid = currentUser.getUid();
        } else {
            orphanUid = null;
        }

        mAuth.signInWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Only success is handled here. Failures are reported by the failure
                        // listener below.
                        if (task.isSuccessful()) {
                            final FirebaseUser firebaseUser = mAuth.getCurrentUser();
                            ((BaseActivity) getActivity()).signInHandler(firebaseUser, new OnCurrentUserReadyListener() {
                                @Override
                                public void currentUserUpdated() {
                                    // Deletes only when the uid really changed. For example,
                                    // anonymous uid A signs in as account B, so A's nodes under
                                    // USERS_REF and LOCATIONS_REF are removed. If the uid is
                                    // unchanged, nothing is deleted.
                                    if(orphanUid != null && currentUser != null && currentUser.getUid() != null
                                            && !orphanUid.equals(currentUser.getUid())) {
                                        DatabaseReference orphanUserRef = BaseActivity.USERS_REF.child(orphanUid);
                                        DatabaseReference orphanGeoRef = BaseActivity.LOCATIONS_REF.child(orphanUid);
                                        orphanUserRef.removeValue();
                                        orphanGeoRef.removeValue();
                                    }
                                    // A verified user restarts the app at SplashActivity in a new
                                    // task that clears the back stack.
                                    if (firebaseUser.isEmailVerified()) {
                                        Intent intent = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        getActivity().finish();
                                        startActivity(intent);
                                    } else {
                                        // Inside MainActivity, the app restarts at the splash
                                        // screen with the same extra that onActivityCreated
                                        // checks, so the alert can be shown there. Elsewhere the
                                        // alert is shown right away.
                                        if (getActivity() instanceof MainActivity) {
                                            Intent intent = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
                                            intent.putExtra("showEmailNotVerifiedAlert", true);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            getActivity().finish();
                                            startActivity(intent);
                                        } else {
                                            showAlertDialog(5);//not verified alert
                                        }
                                    }
                                }
                            });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The banner text depends on the exception type: unknown account, wrong
                        // password, or else the exception's own localized message.
                        if (e instanceof FirebaseAuthInvalidUserException) {
                            showBanner(2, MyApplication.getContext().getResources().getString(R.string.Incorrect_Email),
                                    MyApplication.getContext().getResources().getString(R.string.Sorry_002c_this_email_does_not_match_any_of_our_records__Please_try_again_),
                                    getActivity());
                        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            showBanner(2, MyApplication.getContext().getResources().getString(R.string.Incorrect_Password),
                                    MyApplication.getContext().getResources().getString(R.string.Sorry_002c_incorrect_password__Please_try_again_),
                                    getActivity());
                        } else {
                            showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error),
                                    e.getLocalizedMessage(), getActivity());
                        }
                    }
                });
    }

    @Override
    public void onValidationSucceeded() {
        signInUser();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            // Each error carries its field. EditTexts get an inline error, and any other view
            // falls back to a banner.
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());
            // Display error messages to EditText Boxes
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                BaseFragment.showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error), message, getActivity());
            }
        }
    }
}
