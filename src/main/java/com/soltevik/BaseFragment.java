/*
 * Base for the app's fragments. onAttach caches the host activity, the host as MainActivity when
 * it is one, the application-wide User and FirebaseAuth, and these fields stay shared with the
 * host. The fragment is registered on the EventBus only between onStart and onStop, and subclasses
 * override the empty hooks to react. showAlertDialog builds each dialog from a numeric code.
 * Several of its buttons write to BaseActivity.currentUserRef and update currentUser together, so
 * signInHandler must already have run. The photo choosers start the camera or gallery, and results
 * return to this fragment under the request codes picked there.
 */
package com.soltevik;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soltevik.fragmentsMainActivity.ChatFragment;
import com.soltevik.fragmentsStartActivity.CreateAccountOrGeneralFragment;
import com.soltevik.fragmentsStartActivity.PickFragment;
import com.soltevik.fragmentsStartActivity.SignInFragment;
import com.soltevik.util.EventBus.LocationPermissionResult;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Base of every screen fragment: the host activity, the shared current user, EventBus
 * registration, banners, the numbered alert dialogs and the helpers the screens share.
 */
public class BaseFragment extends Fragment {

    /**
     * Milliseconds each banner stays on screen: 3 seconds.
     */
    private static final int BANNER_TIME = 3000;

    protected BaseActivity parentActivity;
    protected MainActivity mainActivity;
    protected User currentUser;
    protected FirebaseAuth mAuth;
    protected OkHttpClient okHttpClient = new OkHttpClient();
    //the camera writes the photo into this file (request codes 124 and 128)
    protected File mCurrentPhoto;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = (BaseActivity) activity;
        // Null when the host is another activity, such as StartActivity, so subclasses must check
        // it before use.
        mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        // The same instance as the host's BaseActivity.currentUser, so a change made on either
        // side is seen by both.
        currentUser = ((MyApplication) activity.getApplication()).getCurrentUser();
        mAuth = FirebaseAuth.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLocationPermissionResult(LocationPermissionResult locationPermissionResult) {
    }

    /**
     * Called with dialog code 13 or 15 when Delete is picked. It does nothing here and is meant to
     * be overridden.
     */
    protected void photoDeleteClicked(int photoType) {
    }

    /**
     * Shows the title and message at the top of the activity's content for a few seconds.
     * Type 0 info (blue), 1 success (green), 2 error (red).
     */
    public static void showBanner(int type, String title, String message, Activity activity) {
        if (activity == null) {
            return;
        }
        // The banner is added on top of the activity's content frame. With TOP gravity it covers
        // the top of the screen rather than pushing content down.
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Any type other than 1 or 2 falls back to blue.
        int color = type == 1 ? R.color.icpGreen : type == 2 ? R.color.icpRed : R.color.icpSkyBlue;
        int padding = BaseActivity.convertDpToPixel(12, activity);

        final LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(padding, padding, padding, padding);
        banner.setBackgroundColor(ContextCompat.getColor(activity, color));
        // An elevation equal to the padding (12 dp) lifts the banner above the content; elevation
        // takes effect from API 21.
        ViewCompat.setElevation(banner, padding);

        TextView titleTV = new TextView(activity);
        titleTV.setText(title);
        titleTV.setTextColor(ContextCompat.getColor(activity, R.color.icpWhite));
        titleTV.setTypeface(Typeface.DEFAULT_BOLD);
        titleTV.setTextSize(16);
        banner.addView(titleTV);

        TextView messageTV = new TextView(activity);
        messageTV.setText(message);
        messageTV.setTextColor(ContextCompat.getColor(activity, R.color.icpWhite));
        messageTV.setTextSize(14);
        banner.addView(messageTV);

        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The removal targets this banner object, so several banners can be shown at once and each
        // disappears after its own 3 seconds.
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(banner);
            }
        }, BANNER_TIME);
    }

    /**
     * 0 terms and privacy, 1 verification e-mail sent, 2 no trucks nearby, 3 alert me when
     * trucks are nearby, 4 sign in or create an account, 5 e-mail not verified, 13-16 photo
     * choosers (13 and 15 with delete; 13/14 profile or menu item, 15/16 truck), 17 change
     * e-mail, 18 change password, 19 role switch refused.
     */
    public void showAlertDialog(final int code) {
        // A code not listed in the switch reaches show with nothing set on the builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (code) {
            case 0:
                // Not cancelable, so only Accept or Cancel closes this dialog.
                builder.setTitle(R.string.Terms_and_Privacy)
                        .setMessage(R.string.Please_read_and_accept_our_terms_of_use_and_privacy_policy_to_continue_)
                        .setCancelable(false)
                        .setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The node and the in-memory user are both updated, so the local
                                // flag is already true before the live listener's next value
                                // arrives. PickFragment then replaces this screen without a back
                                // stack entry.
                                Map<String, Object> map = new HashMap<>();
                                map.put("hasAcceptedPolicies", true);
                                BaseActivity.currentUserRef.updateChildren(map);
                                currentUser.setHasAcceptedPolicies(true);
                                parentActivity.switchFragment(new PickFragment(), false);
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null);
                break;
            case 1:
                builder.setTitle(R.string.Verify_Your_Email)
                        .setMessage(R.string.A_verification_email_has_been_sent__Please_verify_your_email_and_then_sign_in_)
                        .setPositiveButton(R.string.OK, null);
                break;
            case 2:
            case 3:
                // Codes 2 and 3 share the same Yes action; only the message differs.
                builder.setMessage(code == 2 ? R.string.Sorry_002c_no_trucks_in_your_area__Would_you_like_to_be_alerted_when_a_truck_is_nearby_003f
                        : R.string.Would_you_like_to_be_alerted_when_trucks_are_nearby_003f)
                        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity is captured now because the success callback may
                                // run after the fragment detaches, when getActivity would return
                                // null.
                                final Activity activity = getActivity();
                                Map<String, Object> map = new HashMap<>();
                                map.put("anyTruckNearbyAlert", true);
                                BaseActivity.currentUserRef.updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The local flag is set only after the write succeeds. A
                                        // failed write shows nothing.
                                        currentUser.setAnyTruckNearbyAlert(true);
                                        showBanner(1, activity.getString(R.string.Saved), activity.getString(R.string.You_will_be_alerted_when_a_truck_is_nearby_), activity);
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.No, null);
                break;
            case 4:
                builder.setMessage(R.string.Please_sign_in_or_create_an_account_to_continue_)
                        .setPositiveButton(R.string.Sign_In, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Added to the back stack so Back returns to the screen that
                                // showed this dialog.
                                parentActivity.switchFragment(new SignInFragment(), true);
                            }
                        })
                        .setNeutralButton(R.string.Create_Account, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                parentActivity.switchFragment(new CreateAccountOrGeneralFragment(), true);
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null);
                break;
            case 5:
                builder.setTitle(R.string.Email_Not_Verified)
                        .setMessage(R.string.Your_email_has_not_been_verified__Please_check_your_inbox_for_the_verification_email_)
                        .setPositiveButton(R.string.OK, null)
                        .setNeutralButton(R.string.Resend, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Activity activity = getActivity();
                                sendVerificationEmail(new OnCompletedListener() {
                                    @Override
                                    public void completed(boolean isSuccessful) {
                                        if (isSuccessful) {
                                            showBanner(1, activity.getString(R.string.Email_Sent), activity.getString(R.string.A_verification_email_has_been_sent_), activity);
                                        } else {
                                            showBanner(2, activity.getString(R.string.Error), activity.getString(R.string.There_was_an_error_sending_the_email__Please_try_again_), activity);
                                        }
                                    }
                                });
                            }
                        });
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                // Codes 13 and 14 use 124 for the camera and 135 for the gallery; 15 and 16 use
                // 128 and 139. For example, code 15 starts the camera with 128 and also offers
                // Delete.
                final int cameraRequestCode = code <= 14 ? 124 : 128;
                final int galleryRequestCode = code <= 14 ? 135 : 139;
                String[] items = (code == 13 || code == 15)
                        ? new String[]{getString(R.string.Camera), getString(R.string.Gallery), getString(R.string.Delete)}
                        : new String[]{getString(R.string.Camera), getString(R.string.Gallery)};
                builder.setTitle(R.string.Choose_Photo)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // The external cache is preferred, with the internal cache
                                    // used when external storage is unavailable. The file name is
                                    // fixed, so each capture overwrites the previous one.
                                    File folder = getActivity().getExternalCacheDir() != null ? getActivity().getExternalCacheDir() : getActivity().getCacheDir();
                                    mCurrentPhoto = new File(folder, "photo.jpg");
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera app writes into mCurrentPhoto through a content
                                    // Uri from FileProvider. The authority string must match the
                                    // one the app's FileProvider is registered with.
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.soltevik.fileprovider", mCurrentPhoto));
                                    startActivityForResult(intent, cameraRequestCode);
                                } else if (which == 1) {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, galleryRequestCode);
                                } else {
                                    // Only index 2 reaches this branch, and that item exists only
                                    // for codes 13 and 15.
                                    photoDeleteClicked(code);
                                }
                            }
                        });
                break;
            case 17:
            case 18:
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                int padding = BaseActivity.convertDpToPixel(20, getActivity());
                layout.setPadding(padding, 0, padding, 0);
                final EditText currentPasswordET = new EditText(getActivity());
                currentPasswordET.setHint(R.string.Current_Password);
                currentPasswordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                layout.addView(currentPasswordET);
                final EditText newValueET = new EditText(getActivity());
                newValueET.setHint(code == 17 ? R.string.New_Email : R.string.New_Password);
                // An e-mail keyboard is used for code 17 and masked password input for code 18.
                newValueET.setInputType(InputType.TYPE_CLASS_TEXT
                        | (code == 17 ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                layout.addView(newValueET);
                builder.setTitle(code == 17 ? R.string.Change_Email : R.string.Change_Password)
                        .setView(layout)
                        .setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both fields are read when Save is tapped; all checks happen in
                                // changeEmailOrPassword.
                                changeEmailOrPassword(code == 17, currentPasswordET.getText().toString(), newValueET.getText().toString());
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null);
                break;
            case 19:
                builder.setMessage(R.string.This_account_cannot_switch_between_customer_and_vendor__Please_sign_out_and_create_a_new_account_)
                        .setPositiveButton(R.string.OK, null);
                break;
        }
        builder.show();
    }

    /**
     * Re-authenticates with the current password, then changes the e-mail (also stored in the
     * user's node) or the password. Each outcome shows a banner.
     */
    private void changeEmailOrPassword(final boolean isEmail, String currentPassword, final String newValue) {
        final Activity activity = getActivity();
        final FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser == null) {
            // With no signed-in Firebase user the method returns without any banner.
            return;
        }
        // A new password shorter than 6 characters, e.g. "abc", is refused before any network
        // call, as is text that does not match the platform's e-mail pattern.
        if (isEmail ? !Patterns.EMAIL_ADDRESS.matcher(newValue).matches() : newValue.length() < 6) {
            showBanner(2, activity.getString(R.string.Error),
                    activity.getString(isEmail ? R.string.Invalid_email : R.string.Must_be_at_least_6_characters), activity);
            return;
        }
        // Firebase requires a recent sign-in before changing the e-mail or password, so
        // reauthentication with the typed password runs first. The update starts only after it
        // succeeds.
        firebaseUser.reauthenticate(EmailAuthProvider.getCredential(firebaseUser.getEmail(), currentPassword))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            showBanner(2, activity.getString(R.string.Error), task.getException().getLocalizedMessage(), activity);
                            return;
                        }
                        Task<Void> updateTask = isEmail ? firebaseUser.updateEmail(newValue) : firebaseUser.updatePassword(newValue);
                        updateTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    showBanner(2, activity.getString(R.string.Error), task.getException().getLocalizedMessage(), activity);
                                    return;
                                }
                                if (isEmail) {
                                    // Only an e-mail change is mirrored into the user's node and
                                    // the in-memory user; a password has no copy there.
                                    BaseActivity.currentUserRef.child("email").setValue(newValue);
                                    currentUser.setEmail(newValue);
                                }
                                showBanner(1, activity.getString(R.string.Updated),
                                        activity.getString(isEmail ? R.string.Your_email_has_been_updated_ : R.string.Your_password_has_been_updated_), activity);
                            }
                        });
                    }
                });
    }

    public static String getDisplayFormatDate(Date date) {
        // Uses the default locale, so day and month names follow the language set by applyLocale.
        return new SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(date);
    }

    /**
     * Stores the current user's language, which BaseActivity applies on the next start.
     */
    public void saveUserPrefs(Activity activity) {
        // Uses the same preferences file and key that BaseActivity.onCreate reads. apply writes in
        // the background.
        activity.getSharedPreferences("icpPreferences", Context.MODE_PRIVATE).edit()
                .putString("language", currentUser.getLanguage()).apply();
    }

    public void setLocale(String languageCode) {
        // Only strings looked up after this call use the new language; views already showing text
        // keep it.
        parentActivity.applyLocale(languageCode);
    }

    public void goToChat(User receiver) {
        // A null receiver opens nothing.
        if (receiver == null) {
            return;
        }
        User.Chat chat = new User.Chat();
        // The id is derived from both uids, so opening the chat from either side yields the same
        // id.
        chat.setChatId(getChatId(receiver));
        chat.setReceiverUid(receiver.getUid());
        chat.setReceiverUser(receiver);
        goToChat(chat);
    }

    public void goToChat(User.Chat chat) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        // The chat travels to ChatFragment as a Parcelable argument under the key "chat".
        bundle.putParcelable("chat", chat);
        chatFragment.setArguments(bundle);
        parentActivity.switchFragment(chatFragment, true);
    }

    /**
     * The same id for both users of a pair: the two uids in sorted order, joined with "_".
     */
    public String getChatId(User other) {
        String uid = currentUser.getUid();
        String otherUid = other.getUid();
        // Example: uids "b7" and "a3" give "a3_b7" from either side. compareTo orders by character
        // values, so uppercase letters sort before lowercase.
        return uid.compareTo(otherUid) < 0 ? uid + "_" + otherUid : otherUid + "_" + uid;
    }

    public User.Request requestParser(DataSnapshot dataSnapshot) {
        // Passing the own uid makes each request's receiverUid name the other party.
        return BaseActivity.parseRequest(dataSnapshot, currentUser.getUid());
    }

    public void uploadToFirebaseStorage(StorageReference storageReference, Bitmap bitmap, final OnCompletedListener onCompletedListener) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole bitmap is compressed to JPEG at quality 90 in memory and uploaded as one byte
        // array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        storageReference.putBytes(outputStream.toByteArray()).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                // Only the success flag is passed on; the task's result and error are not.
                onCompletedListener.completed(task.isSuccessful());
            }
        });
    }

    public void switchParkUnpark(final OnCompletedListener onCompletedListener) {
        // The target state is computed from the in-memory flag, e.g. parked true writes false.
        final boolean truckIsParked = !currentUser.isTruckIsParked();
        BaseActivity.currentUserRef.child("truckIsParked").setValue(truckIsParked).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The local flag changes only after the write succeeds, so it stays in step
                    // with the node.
                    currentUser.setTruckIsParked(truckIsParked);
                }
                onCompletedListener.completed(task.isSuccessful());
            }
        });
    }

    /**
     * Signs out and restarts at SplashActivity in a new task, which signs in a new anonymous user.
     */
    public void signOut() {
        // Signing out first means SplashActivity starts with no user signed in.
        mAuth.signOut();
        Intent intent = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to a
        // signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // finish only schedules the activity's destruction, so the fragment is still attached when
        // startActivity runs just after.
        getActivity().finish();
        startActivity(intent);
    }

    public void sendVerificationEmail(final OnCompletedListener onCompletedListener) {
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser == null) {
            // With no signed-in user, failure is reported immediately, in the same call.
            onCompletedListener.completed(false);
            return;
        }
        firebaseUser.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                onCompletedListener.completed(task.isSuccessful());
            }
        });
    }
}
