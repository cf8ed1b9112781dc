/*
 * Collects a vendor application from the signed-in user and writes it to that user's Firebase
 * record. Inflation wires every clickable view to one click handler and sets up a Saripaar
 * validator over the annotated text fields. Submitting runs validation, and only a passing result
 * reaches updateUser, which builds one multi-path update, then sends a notification email and
 * switches to a confirmation screen. Profile and vehicle photos follow a separate loop: Glide
 * decodes a picked or captured image into one of two targets, the target uploads it to Storage,
 * and updateImage downloads it again. updateImage also keeps the hasProfileImage and hasTruckImage
 * flags, which decide which photo dialog the edit icons open.
 */
package com.soltevik.fragmentsStartActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.StorageReference;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.fragmentsMainActivity.MenuListFragment;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.User;
import com.soltevik.util.ValidationRules.DomainOrEmpty;
import com.soltevik.util.ValidationRules.MyEmail;
import com.soltevik.util.appUtils.AnimCheckBox;
import com.soltevik.util.appUtils.GlideApp;
import com.soltevik.util.appUtils.SendEmail;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener and validation listener, so onClick and both validation callbacks
 * work on the same view fields that onCreateView assigns.
 */
public class VendorApplicationFragment extends BaseFragment implements View.OnClickListener, Validator.ValidationListener {
    private Button vendorTypeBtn;
    private ImageView profileIV, profileEditIV;
    private AnimCheckBox deliveriesCB, walkUpCB, partiesEventsCB;
    private TextView deliveriesTV, walkUpTV, partiesEventsTV;
    /**
     * Copies of the three service checkboxes, written in onStop and pushed back in onStart; the
     * true defaults mean every service starts checked on first display.
     */
    private boolean deliveriesState = true, walkUpState = true, partiesEventState = true;
    /**
     * Saripaar reads these annotations from the fragment's fields, and the annotation covers all
     * four fields in the declaration; street2 and the vehicle fields carry no rule and may be
     * submitted empty.
     */
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText street1, city, state, zip;
    private EditText street2;
    /**
     * A custom rule class registered in onCreateView; its failures are reported through
     * onValidationFailed like the built-in NotEmpty rule.
     */
    @DomainOrEmpty(messageResId = R.string.Invalid_domain_name)
    private EditText companyURL;
    private Button editMenuButton;
    private EditText licensePlate, vehicleMakeModel, vendorDrivethroughZipCodes;
    private Button submitButton;
    private ImageView truckIV, truckEditIV;
    /**
     * Built once per view creation with this fragment as the annotated source and as the listener,
     * so validate() ends in onValidationSucceeded or onValidationFailed.
     */
    private Validator validator;
    /**
     * Set only inside updateImage callbacks, so both stay false until a download succeeds; tapping
     * an edit icon before that opens the no-image dialog variant.
     */
    private boolean hasProfileImage = false, hasTruckImage = false;
    /*Defaults to ice cream truck*/
    private User.VendorType selectedVendorType = User.VendorType.ICE_CREAM_TRUCK;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vendor_application, container, false);
        // Every lookup must finish before the listener and validator setup below, since the
        // listeners dereference these fields and the validator reads their values.
        vendorTypeBtn = view.findViewById(R.id.vendor_app_vendor_type_btn);
        profileIV = view.findViewById(R.id.vendor_app_profile_iv);
        profileEditIV = view.findViewById(R.id.vendor_app_profile_edit_iv);
        deliveriesCB = view.findViewById(R.id.vendor_app_deliveries_cb);
        walkUpCB = view.findViewById(R.id.vendor_app_walk_up_cb);
        partiesEventsCB = view.findViewById(R.id.vendor_app_parties_events_cb);
        deliveriesTV = view.findViewById(R.id.vendor_app_deliveries_tv);
        walkUpTV = view.findViewById(R.id.vendor_app_walk_up_tv);
        partiesEventsTV = view.findViewById(R.id.vendor_app_parties_events_tv);
        street1 = view.findViewById(R.id.vendor_app_street1);
        street2 = view.findViewById(R.id.vendor_app_street2);
        city = view.findViewById(R.id.vendor_app_city);
        state = view.findViewById(R.id.vendor_app_state);
        zip = view.findViewById(R.id.vendor_app_zip);
        companyURL = view.findViewById(R.id.vendor_app_company_url);
        editMenuButton = view.findViewById(R.id.vendor_app_edit_menu_btn);
        licensePlate = view.findViewById(R.id.vendor_app_license_plate);
        vehicleMakeModel = view.findViewById(R.id.vendor_app_vehicle_make_model);
        vendorDrivethroughZipCodes = view.findViewById(R.id.vendor_app_drive_zip_codes);
        truckIV = view.findViewById(R.id.vendor_app_truck_imageview);
        truckEditIV = view.findViewById(R.id.vendor_app_truck_edit_iv);
        submitButton = view.findViewById(R.id.vendor_app_submit_btn);

        // The text labels, not the checkboxes themselves, are registered here; tapping a label
        // toggles the matching checkbox in onClick.
        profileEditIV.setOnClickListener(this);
        truckEditIV.setOnClickListener(this);
        deliveriesTV.setOnClickListener(this);
        walkUpTV.setOnClickListener(this);
        partiesEventsTV.setOnClickListener(this);
        editMenuButton.setOnClickListener(this);
        vendorTypeBtn.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        //Register Validator
        validator = new Validator(this);
        // These calls are static, so they register the custom rule classes for the Validator class
        // as a whole rather than for this one instance.
        Validator.registerAnnotation(MyEmail.class);
        Validator.registerAnnotation(DomainOrEmpty.class);
        validator.setValidationListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the image views and the vendor type button already exist
        // when the downloads and the label update below use them.
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Vendor_Application));
        // 13: profile image, 15: vehicle image
        updateImage(13);
        // Each call starts its own asynchronous Storage lookup, so the two images can appear in
        // either order.
        updateImage(15);
        /*Shows the default vendor type (ICE_CREAM_TRUCK) on the button*/
        updateVendorTypeButton();
    }

    /*Update the vendor type button with the string representing the selected vendor type*/
    private void updateVendorTypeButton() {
        // With the field's non-null default this check always passes on first display; later
        // assignments only come from a non-null menu lookup.
        if (selectedVendorType != null) {
            // Builds the label, a space, the type name, a space and a down-pointing triangle; for
            // example, a type named Taco shows as the label followed by " Taco ▼", hinting that
            // the button opens a menu.
            vendorTypeBtn.setText(getString(R.string.Vendor_Type_003a) + " "
                    + selectedVendorType.getVendorTypeName(getActivity())
                    + " \u25BC");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores the states captured in onStop, so a view inflated again after returning from
        // another fragment shows the user's earlier choices instead of the layout defaults.
        deliveriesCB.setChecked(deliveriesState, false);
        walkUpCB.setChecked(walkUpState, false);
        partiesEventsCB.setChecked(partiesEventState, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Captured here because the checkbox views can be destroyed while the fragment is
        // replaced, whereas these fields stay with the fragment instance.
        deliveriesState = deliveriesCB.isChecked();
        walkUpState = walkUpCB.isChecked();
        partiesEventState = partiesEventsCB.isChecked();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; an id with no case is ignored.
        switch (v.getId()) {
            case R.id.vendor_app_profile_edit_iv:
                // 13: existing profile image, 14: no profile image yet
                if (hasProfileImage) {
                    // Which dialog opens depends on whether a downloaded image is already shown,
                    // according to the flag kept by updateImage.
                    showAlertDialog(13);
                } else {
                    showAlertDialog(14);
                }
                break;
            case R.id.vendor_app_truck_edit_iv:
                // 15: existing vehicle image, 16: no vehicle image yet
                if (hasTruckImage) {
                    showAlertDialog(15);
                } else {
                    showAlertDialog(16);
                }
                break;
            case R.id.vendor_app_deliveries_tv:
                deliveriesCB.toggle();
                break;
            case R.id.vendor_app_walk_up_tv:
                walkUpCB.toggle();
                break;
            case R.id.vendor_app_parties_events_tv:
                partiesEventsCB.toggle();
                break;
            case R.id.vendor_app_submit_btn:
                // Does not submit directly; the validator calls back into onValidationSucceeded,
                // which is the only path to updateUser.
                validator.validate();
                break;
            case R.id.vendor_app_edit_menu_btn:
                // The second argument here differs from the one passed after a successful
                // submission in updateUser.
                parentActivity.switchFragment(new MenuListFragment(), true);
                break;
            /*Let the user pick a vendor type and update the button text for the selection*/
            case R.id.vendor_app_vendor_type_btn:
                // The menu is rebuilt from the enum on each tap, so a new VendorType constant
                // appears here with no other change.
                User.VendorType[] vendorTypes = User.VendorType.values();

                PopupMenu popupMenu = new PopupMenu(getActivity(), vendorTypeBtn);
                for (User.VendorType vendorType : vendorTypes) {
                    // Each item's id is the type's own id, which onMenuItemClick maps back to the
                    // enum; all items share group 0 and order 0, so they keep the enum's order.
                    popupMenu.getMenu().add(0, vendorType.getId(), 0, vendorType.getVendorTypeName(getActivity()));
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A null result, for an id that matches no type, leaves both the current
                        // selection and the button text unchanged.
                        User.VendorType vendorType = User.VendorType.getVendorType(item.getItemId());
                        if (vendorType != null) {
                            selectedVendorType = vendorType;
                            updateVendorTypeButton();
                        }
                        return true;
                    }
                });
                // Returning true in the listener marks the click as handled; the popup is anchored
                // to the vendor type button.
                popupMenu.show();
                break;
        }
    }

    /**
     * Gets the download URL for one stored image and loads it into the matching view with Picasso,
     * setting the has-image flag from the outcome; 13 selects the profile image and 15 the vehicle
     * image, and any other value does nothing because storageReference stays null.
     */
    private void updateImage(final int pictureType) {
        StorageReference storageReference = null;
        final ImageView targetIV;
        final int errorResourceId;
        if (pictureType == 13) {
            storageReference = currentUser.getProfileStorageRef();
            targetIV = profileIV;
            errorResourceId = R.drawable.user;
        } else if (pictureType == 15) {
            storageReference = currentUser.getTruckStorageRef();
            targetIV = truckIV;
            errorResourceId = R.drawable.ic_truck_icp_black;
        } else {
            // Assigned so the final locals are definitely set on every path; this branch never
            // reaches the listeners because storageReference is still null.
            targetIV = null;
            errorResourceId = 0;
        }
        // A null reference from currentUser also skips the load, leaving the view and the flag as
        // they were.
        if (storageReference != null) {
            // Two asynchronous stages follow, the Storage URL lookup and then Picasso's fetch; a
            // failure in either ends with the fallback drawable and a false flag.
            storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // error() makes Picasso show the fallback drawable on a failed load; the
                    // callback below sets it again and clears the flag.
                    Picasso.with(getActivity()).load(uri).error(errorResourceId).into(targetIV, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (pictureType == 13) {
                                hasProfileImage = true;
                            } else if (pictureType == 15) {
                                hasTruckImage = true;
                            }
                        }

                        @Override
                        public void onError() {
                            // Reached when the URL resolved but the image could not be loaded or
                            // decoded.
                            targetIV.setImageResource(errorResourceId);
                            if (pictureType == 13) {
                                hasProfileImage = false;
                            } else if (pictureType == 15) {
                                hasTruckImage = false;
                            }
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Reached when no URL can be obtained, as after photoDeleteClicked removes the
                    // object, so the placeholder returns and the edit icon switches to its
                    // no-image dialog.
                    targetIV.setImageResource(errorResourceId);
                    if (pictureType == 13) {
                        hasProfileImage = false;
                    } else if (pictureType == 15) {
                        hasTruckImage = false;
                    }
                }
            });
        }
    }

    /**
     * Kept in a field, so the same target receives every profile bitmap Glide delivers from
     * onActivityResult; each delivery is uploaded and the view is then refreshed from Storage
     * rather than from the local bitmap.
     */
    private SimpleTarget<Bitmap> targetProfile = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull final Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
            StorageReference storageReference = currentUser.getProfileStorageRef();
            // Uploads to the same reference that updateImage reads, so a successful upload
            // followed by updateImage(13) shows the stored copy and sets hasProfileImage.
            uploadToFirebaseStorage(storageReference, bitmap, new OnCompletedListener() {
                @Override
                public void completed(boolean isSuccessful) {
                    // On failure the view keeps its previous image and its flag.
                    if (isSuccessful) {
                        updateImage(13);
                    } else {
                        // 2: error banner
                        BaseFragment.showBanner(2,
                                getString(R.string.Error),
                                getString(R.string.There_was_an_error_saving_the_image_002c_please_try_again_),
                                getActivity());
                    }
                }
            });
        }
    };
    /**
     * Same flow as targetProfile, but with the vehicle reference, refreshing through
     * updateImage(15) after the upload.
     */
    private SimpleTarget<Bitmap> targetTruck = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull final Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
            StorageReference storageReference = currentUser.getTruckStorageRef();
            uploadToFirebaseStorage(storageReference, bitmap, new OnCompletedListener() {
                @Override
                public void completed(boolean isSuccessful) {
                    if (isSuccessful) {
                        updateImage(15);
                    } else {
                        BaseFragment.showBanner(2,
                                getString(R.string.Error),
                                getString(R.string.There_was_an_error_saving_the_image_002c_please_try_again_),
                                getActivity());
                    }
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            // 124 / 128: load mCurrentPhoto as the profile / vehicle image
            if (requestCode == 124 || requestCode == 128) {
                if (requestCode == 124) {
                    // With no disk or memory cache, mCurrentPhoto is read again on every capture
                    // even when the same file is reused; override(512) asks Glide to size the
                    // bitmap for a 512 by 512 target before it reaches the upload.
                    GlideApp.with(getActivity()).asBitmap().load(mCurrentPhoto).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(512).into(targetProfile);
                } else if (requestCode == 128) {
                    GlideApp.with(getActivity()).asBitmap().load(mCurrentPhoto).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(512).into(targetTruck);
                }
            // 135 / 139: load the returned image URI as the profile / vehicle image
            } else if ((requestCode == 135 || requestCode == 139) && data != null) {
                // These two codes take the content URI from the returned intent, which is why data
                // must be non-null above; the other two codes read mCurrentPhoto instead.
                if (requestCode == 135) {
                    GlideApp.with(getActivity()).asBitmap().load(data.getData()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(512).into(targetProfile);
                } else if (requestCode == 139) {
                    GlideApp.with(getActivity()).asBitmap().load(data.getData()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(512).into(targetTruck);
                }
            }
        }
    }

    @Override
    protected void photoDeleteClicked(final int photoType) {
        // Only 13 and 15 map to a reference; any other type leaves it null, and the delete is
        // skipped without feedback.
        StorageReference storageReference = null;
        if (photoType == 13) {
            storageReference = currentUser.getProfileStorageRef();
        } else if (photoType == 15) {
            storageReference = currentUser.getTruckStorageRef();
        }
        if (storageReference != null) {
            // On success the image is reloaded rather than cleared directly; the URL lookup then
            // fails, so updateImage shows the placeholder and clears the flag.
            storageReference.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    updateImage(photoType);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    BaseFragment.showBanner(2,
                            getString(R.string.Error),
                            getString(R.string.There_was_an_error_deleting_the_image_002c_please_try_again_),
                            getActivity());
                }
            });
        }
    }

    @Override
    public void onValidationSucceeded() {
        updateUser();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Saripaar groups failures by view, so each entry collates the messages of every rule that
        // failed on one field.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());

            // Text fields show the message inline; any other view type falls back to a banner.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                // Uses banner type 2, the type the existing comment on the image upload calls the
                // error banner.
                showBanner(2, getString(R.string.Error), message, getActivity());
            }
        }
    }

    private void updateUser() {
        //Fetch data for vendor application
        String vendorType = selectedVendorType.getVendorTypeConst();
        boolean deliveries = deliveriesCB.isChecked();
        boolean walkup = walkUpCB.isChecked();
        boolean parties = partiesEventsCB.isChecked();
        String street1 = this.street1.getText().toString();
        // Fields without a rule are stored exactly as entered, including the empty string.
        String street2 = this.street2.getText().toString();
        String city = this.city.getText().toString();
        String state = this.state.getText().toString();
        String zip = this.zip.getText().toString();
        String companyURL = this.companyURL.getText().toString();
        String licensePlate = this.licensePlate.getText().toString();
        String vehicleMakeModel = this.vehicleMakeModel.getText().toString();
        String vendorDrivethroughZipCodes = this.vendorDrivethroughZipCodes.getText().toString();

        //Update the user's Firebase data
        Map<String, Object> map = new HashMap<>();
        // updateChildren applies every key in this map as one atomic update; a plain key replaces
        // that child of the user node whole, so the nested maps below overwrite any earlier
        // services or event sizes.
        map.put("hasAppliedVendor", true);
        map.put("vendorType", vendorType);
        Map<String, Object> vendorServicesMap = new HashMap<>();
        vendorServicesMap.put("deliveries", deliveries);
        vendorServicesMap.put("walkup", walkup);
        vendorServicesMap.put("parties", parties);
        // Stored as one nested object, so all three service flags are replaced together.
        map.put("vendorServicesOffered", vendorServicesMap);
        map.put("street1", street1);
        map.put("street2", street2);
        map.put("city", city);
        map.put("state", state);
        map.put("zip", zip);
        map.put("companyURL", companyURL);
        map.put("licensePlate", licensePlate);
        map.put("vehicleMakeModel", vehicleMakeModel);
        map.put("vendorDrivethroughZipCodes", vendorDrivethroughZipCodes);
        // All four sizes are written as true on every submission; the form has no controls for
        // them.
        Map<String, Object> eventSizesMap = new HashMap<>();
        eventSizesMap.put("quick", true);
        eventSizesMap.put("small", true);
        eventSizesMap.put("big", true);
        eventSizesMap.put("large", true);
        map.put("vendorEventSizesOffered", eventSizesMap);
        //Below is a default schedule
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.SUNDAY.getDayConst(), new User.VendorSchedule(false, 9, 17, User.VendorSchedule.Day.SUNDAY.getDayOfWeek()));
        // Keys starting with a slash are paths, so only each day's child under vendorSchedule is
        // replaced and any other children there stay; Sunday and Saturday get false as the first
        // argument, the weekdays true, and every day gets the same 9 and 17.
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.MONDAY.getDayConst(), new User.VendorSchedule(true, 9, 17, User.VendorSchedule.Day.MONDAY.getDayOfWeek()));
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.TUESDAY.getDayConst(), new User.VendorSchedule(true, 9, 17, User.VendorSchedule.Day.TUESDAY.getDayOfWeek()));
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.WEDNESDAY.getDayConst(), new User.VendorSchedule(true, 9, 17, User.VendorSchedule.Day.WEDNESDAY.getDayOfWeek()));
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.THURSDAY.getDayConst(), new User.VendorSchedule(true, 9, 17, User.VendorSchedule.Day.THURSDAY.getDayOfWeek()));
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.FRIDAY.getDayConst(), new User.VendorSchedule(true, 9, 17, User.VendorSchedule.Day.FRIDAY.getDayOfWeek()));
        map.put("/vendorSchedule/" + User.VendorSchedule.Day.SATURDAY.getDayConst(), new User.VendorSchedule(false, 9, 17, User.VendorSchedule.Day.SATURDAY.getDayOfWeek()));
        // Firebase replaces this placeholder with the server's time when the write is applied, so
        // the stored time does not depend on the device clock.
        map.put("vendorApplicationSubmittedAt", ServerValue.TIMESTAMP);
        // The email goes out only after the database write succeeds, and the confirmation screen
        // appears only after the email succeeds; if the email fails, the application is already
        // saved and the user stays on this form with an error banner.
        BaseActivity.currentUserRef.updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                //Notify admin
                SendEmail sendEmail = new SendEmail(getActivity());
                String from = "NoReply@vendor-shop.example";
                String replyTo = "NoReply@vendor-shop.example";
                String to = "Support@vendor-shop.example";
                String subject = "New Vendor Application";
                String body = "You have received a new vendor application. Please click on below link to respond.\n\nhttp://www.vendor-shop.example/admin/vendorApplications";
                // Sender, recipient, subject and body are fixed; nothing from the form goes into
                // the message.
                sendEmail.sendEmail(from, replyTo, to, subject, body, new OnCompletedListener() {
                    @Override
                    public void completed(boolean isSuccessful) {
                        if (isSuccessful) {
                            //Load VendorAppRcvdFragment to show the user that their application has been received
                            parentActivity.switchFragment(new VendorAppRcvdFragment(), false);
                        } else {
                            //Tell user that there was an error sending email
                            showBanner(2, getString(R.string.Error), getString(R.string.There_was_an_error_sending_the_email__Please_try_again_), getActivity());
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            // The write failed, so neither the email nor the fragment switch happens, and the
            // exception's own message is shown.
            @Override
            public void onFailure(@NonNull Exception e) {
                //Tell user that there was an error. Show them the error message
                showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
            }
        });
    }
}
