/*
 * Shows the user's profile screen: picture, name, rating and a set of buttons whose labels and
 * visibility depend on whether the cached user is a vendor, a customer or an anonymous customer.
 * onCreateView binds the views and sends every click to onClick. onActivityCreated then fills the
 * screen through updateUI once the inherited currentUser, BaseActivity.currentUserRef and the
 * Firebase Auth user all exist. Clicks open another fragment through parentActivity, toggle
 * parking, sign in or out, or open an image dialog. A photo returned in onActivityResult is
 * scaled, uploaded to the user's profile storage reference and followed by another updateUI.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.StorageReference;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.fragmentsStartActivity.CreateAccountOrGeneralFragment;
import com.soltevik.fragmentsStartActivity.SignInFragment;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.appUtils.GlideApp;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class MeFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Written only by updateProfileImage's asynchronous callbacks, so it stays false until the
     * download finishes, and a tap on the edit icon before then opens the no-image dialog.
     */
    private boolean hasProfileImage = false;

    ImageView profileIV, profileEditIV;
    TextView userNameTV;
    RatingBar ratingBar;
    Button topLeft, signInOut, generalInfo, settings, myAvailability;
    TextView termsButton, privacyButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        profileIV = (ImageView) view.findViewById(R.id.me_profile_iv);
        profileEditIV = (ImageView) view.findViewById(R.id.me_profile_edit_iv);
        userNameTV = (TextView) view.findViewById(R.id.user_name_tv);
        ratingBar = (RatingBar) view.findViewById(R.id.user_rating_me);
        topLeft = (Button) view.findViewById(R.id.top_left_button_me);
        signInOut = (Button) view.findViewById(R.id.sign_in_out_button_me);
        generalInfo = (Button) view.findViewById(R.id.general_info);
        settings = (Button) view.findViewById(R.id.settings);
        myAvailability = (Button) view.findViewById(R.id.my_availability);
        termsButton = (TextView) view.findViewById(R.id.me_terms_tv);
        privacyButton = (TextView) view.findViewById(R.id.me_privacy_tv);

        // All eight clickable views share this fragment as their listener, and onClick tells them
        // apart by view id.
        profileEditIV.setOnClickListener(this);
        topLeft.setOnClickListener(this);
        signInOut.setOnClickListener(this);
        generalInfo.setOnClickListener(this);
        settings.setOnClickListener(this);
        myAvailability.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Me));

        // All three must be present because updateUI reads currentUser fields and its customer
        // branch queries mAuth; if any is missing, the views keep their layout defaults.
        if (currentUser != null && BaseActivity.currentUserRef != null && FirebaseAuth.getInstance().getCurrentUser() != null)
            updateUI();
    }


    /**
     * Sets name, button labels and visibility for the user type and starts the image load. It also
     * reruns after a park toggle, an image upload or an image delete, so each step writes its view
     * state again rather than assuming a fresh layout.
     */
    private void updateUI()
    {
        updateProfileImage();
        // Cleared first so that a null user type, or one that is neither vendor nor customer,
        // shows an empty name instead of stale text from an earlier run.
        userNameTV.setText("");
        if (currentUser.getUserType() != null)
        {
            if (currentUser.getUserType().equals("vendor"))
                userNameTV.setText(currentUser.getDisplayName());
            else if (currentUser.getUserType().equals("customer"))
                userNameTV.setText(currentUser.getFirstLastName());
        }

        // Hidden by default and shown again only by the vendor branch or the anonymous-customer
        // branch, so a signed-in customer does not keep the button after a rerun.
        topLeft.setVisibility(View.GONE);

        // Putting the constant first keeps this test null-safe when getUserType returns null.
        if ("vendor".equals(currentUser.getUserType()))
        {
            topLeft.setVisibility(View.VISIBLE);
            signInOut.setText(MyApplication.getContext().getResources().getString(R.string.Sign_Out));
            // The label offers the opposite of the truck's current state: a parked truck shows
            // Unpark Truck.
            if (currentUser.isTruckIsParked())
                topLeft.setText(MyApplication.getContext().getResources().getString(R.string.Unpark_Truck));
            else topLeft.setText(MyApplication.getContext().getResources().getString(R.string.Park_Truck));

            generalInfo.setText(MyApplication.getContext().getResources().getString(R.string.General_Info__002f_My_Menu));
        }

        else if ("customer".equals(currentUser.getUserType()))
        {
            // An anonymous Firebase user is offered Sign In and Create Account instead of Sign
            // Out; a null Auth user leaves signInOut's text unchanged.
            FirebaseUser firebaseUser = mAuth.getCurrentUser();
            if (firebaseUser != null)
            {
                if (firebaseUser.isAnonymous())
                {
                    signInOut.setText(MyApplication.getContext().getResources().getString(R.string.Sign_In));
                    topLeft.setVisibility(View.VISIBLE);
                    topLeft.setText(MyApplication.getContext().getResources().getString(R.string.Create_Account));
                }
                else
                    signInOut.setText(MyApplication.getContext().getResources().getString(R.string.Sign_Out));
            }
            // The availability button is hidden for every customer, anonymous or not.
            myAvailability.setVisibility(View.GONE);
        }

        ratingBar.setRating(currentUser.getRatingFloat());

        // Uses the cached user's own anonymous flag, not FirebaseUser.isAnonymous, to hide image
        // editing, the rating and general info.
        if (currentUser.isIsAnonymous())
        {
            profileEditIV.setVisibility(View.INVISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
            generalInfo.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Resolves the image's download URL in Firebase Storage, then loads it with Picasso. A missing
     * object or any URL failure falls back to the default user drawable. Both steps are
     * asynchronous, so profileIV and hasProfileImage change after updateUI has returned.
     */
    private void updateProfileImage()
    {
        StorageReference userImageRef = currentUser.getProfileStorageRef();
        userImageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
        {
            @Override
            public void onSuccess(Uri uri)
            {
                // error() shows the same fallback when the URL resolved but the image itself could
                // not be fetched or decoded, and onError then records that no image is present.
                Picasso.with(getActivity()).load(uri).error(R.drawable.user).into(profileIV, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {hasProfileImage = true;}

                    @Override
                    public void onError()
                    {hasProfileImage = false;}
                });
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                profileIV.setImageResource(R.drawable.user);
                hasProfileImage = false;
            }
        });
    }


    @Override
    public void onClick(View v)
    {
        // fragment and bundle are used only by the navigation cases; an id not listed in the
        // switch does nothing.
        Fragment fragment = null;
        Bundle bundle = new Bundle();

        switch (v.getId())
        {
            case R.id.me_terms_tv:
                // Hands the web address to whichever app handles ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/terms")));break;

            case R.id.me_privacy_tv:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/privacy")));break;

            case R.id.me_profile_edit_iv:
                // the dialog type depends on whether a profile image is already set
                if (hasProfileImage)
                    showAlertDialog(13);
                else showAlertDialog(14);break;

            case R.id.top_left_button_me:

                // For vendors the button toggles parking, and labels refresh only if the toggle
                // succeeded. Customers see this button only when anonymous, so it leads to account
                // creation.
                if (currentUser.getUserType().equals("vendor"))
                {
                    switchParkUnpark(new OnCompletedListener()
                    {
                        @Override
                        public void completed(boolean isSuccessful)
                        {
                            if (isSuccessful)
                                updateUI();
                        }
                    });
                }
                else if (currentUser.getUserType().equals("customer"))
                {
                    parentActivity.switchFragment(new CreateAccountOrGeneralFragment(), true);
                }break;


            case R.id.sign_in_out_button_me:

                // Vendors and signed-in customers are signed out; anonymous customers are sent to
                // the sign-in screen instead.
                if ("vendor".equals(currentUser.getUserType()))
                    signOut();
                else if ("customer".equals(currentUser.getUserType()))
                {
                    final FirebaseUser firebaseUser = mAuth.getCurrentUser();
                    if (firebaseUser != null)
                    {
                        if (firebaseUser.isAnonymous())
                        {
                            parentActivity.switchFragment(new SignInFragment(), true);
                        }
                        else signOut();
                    }
                }break;


            case R.id.general_info:
                // The same fragment class the customer's Create Account button opens gets
                // isFragmentGeneral=true here, a flag that path does not set.
                bundle.putBoolean("isFragmentGeneral", true);
                fragment = new CreateAccountOrGeneralFragment();
                fragment.setArguments(bundle);

                parentActivity.switchFragment(fragment, true);
                break;

            case R.id.settings:
                fragment = new SettingsFragment();
                parentActivity.switchFragment(fragment, true);
                break;

            case R.id.my_availability:
                fragment = new ScheduleFragment();
                parentActivity.switchFragment(fragment, true);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed camera and picker results are ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            // 124: photo taken into mCurrentPhoto
            if (requestCode == 124)
            {
                // Both Glide caches are skipped, so a new photo written to the same mCurrentPhoto
                // is read fresh each time. override(512) requests a 512 by 512 target, so the
                // bitmap is downsampled before upload.
                GlideApp.with(getActivity())
                        .asBitmap()
                        .load(mCurrentPhoto)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .override(512)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap,
                                                        @Nullable Transition<? super Bitmap> transition)
                            {
                                // The scaled bitmap replaces the object at the user's profile
                                // storage reference; on success updateUI reloads it through
                                // updateProfileImage.
                                uploadToFirebaseStorage(currentUser.getProfileStorageRef(), bitmap, new OnCompletedListener()
                                {
                                    @Override
                                    public void completed(boolean isSuccessful)
                                    {
                                        if (isSuccessful)
                                            updateUI();
                                        else
                                            showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error),
                                                    MyApplication.getContext().getResources().getString(R.string.There_was_an_error_saving_the_image_002c_please_try_again_), getActivity());
                                    }
                                });
                            }
                        });
            }

            // 135: image picked, returned as the intent's data
            else if (requestCode == 135)
            {
                // data.getData() carries the picked image's URI; with a null intent there is
                // nothing to load.
                if (data != null)
                {
                    GlideApp.with(getActivity())
                            .asBitmap()
                            .load(data.getData())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .override(512)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap,
                                                            @Nullable Transition<? super Bitmap> transition)
                                {
                                    uploadToFirebaseStorage(currentUser.getProfileStorageRef(), bitmap, new OnCompletedListener()
                                    {
                                        @Override
                                        public void completed(boolean isSuccessful)
                                        {
                                            if (isSuccessful)
                                                updateUI();
                                            else
                                                showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error),
                                                        MyApplication.getContext().getResources().getString(R.string.There_was_an_error_saving_the_image_002c_please_try_again_), getActivity());
                                        }
                                    });
                                }
                            });
                }
            }
        }
        //if resultCode is not OK, then do nothing
    }

    /**
     * Any photo type other than the two handled leaves storageReference null, so nothing is
     * deleted. After a successful delete, updateUI reruns, and the failed download-URL lookup in
     * updateProfileImage resets the picture to the default.
     */
    @Override
    protected void photoDeleteClicked(int photoType)
    {
        StorageReference storageReference = null;

        // 13: profile image, 15: truck image
        if (photoType == 13)
            storageReference = currentUser.getProfileStorageRef();
        else if (photoType == 15)
            storageReference = currentUser.getTruckStorageRef();


        if (storageReference != null)
        {
            storageReference.delete().addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    updateUI();
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(@NonNull Exception e)
                {
                    showBanner(2, MyApplication.getContext().getResources().getString(R.string.Error),
                            MyApplication.getContext().getResources().getString(R.string.There_was_an_error_deleting_the_image_002c_please_try_again_), getActivity());
                }
            });
        }
    }
}
