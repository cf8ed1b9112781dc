/*
 * Edits one vendor menu item's name, price and picture, either for an existing item passed in the
 * arguments or for a new one. onCreateView binds views, a price input filter and a Saripaar
 * Validator. onActivityCreated then runs updateUI, which builds vendorMenuItem, so every later
 * handler depends on that order. Save runs validation, and only onValidationSucceeded writes the
 * item under vendorMenu in the current user's record, updates the cached currentUser and pops
 * back. Picked or captured images go through the shared target, which uploads a scaled bitmap to
 * the item's storage reference and reloads it.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.GlideApp;
import com.soltevik.util.appUtils.PriceInputFilter;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuDetailFragment extends BaseFragment implements View.OnClickListener, Validator.ValidationListener
{
    /**
     * Built in updateUI. Its id is the database key that save and delete use, and it also
     * determines the item's image storage reference.
     */
    User.VendorMenuItem vendorMenuItem;
    private ImageView menuItemEditIV, menuItemImage;
    /**
     * addNewItem is read once from the arguments; hasItemImage is written only by
     * updateItemImage's callbacks and chooses which image dialog the edit icon opens.
     */
    private boolean hasItemImage = false, addNewItem;
    private Validator validator;

    /**
     * Saripaar checks these annotated fields when validator.validate() runs; an empty name or
     * price stops saveItem from running.
     */
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText itemNameEditText;
    @NotEmpty(messageResId = R.string.This_field_is_required)
    private EditText itemPriceEditText;
    private Button deleteButton, saveButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_menu_item_detail, container, false);

        // Missing arguments, or a missing or false flag, leave addNewItem at false, so the
        // fragment treats the item as existing.
        if (getArguments() != null && getArguments().getBoolean("addNewItem", false))
            addNewItem = getArguments().getBoolean("addNewItem", false);

        menuItemEditIV = (ImageView) view.findViewById(R.id.menu_item_detail_edit_iv);
        menuItemImage = (ImageView) view.findViewById(R.id.image_menu_item_detail);
        itemNameEditText = (EditText) view.findViewById(R.id.name_menu_item_detail);
        itemPriceEditText = (EditText) view.findViewById(R.id.price_menu_item_detail);
        saveButton = (Button) view.findViewById(R.id.save_button_menu_item_detail);
        deleteButton = (Button) view.findViewById(R.id.delete_button_menu_item_detail);
        // The filter limits what can be typed as a price before saveItem parses the text with
        // Double.valueOf.
        itemPriceEditText.setFilters(new InputFilter[]{new PriceInputFilter(10, 2)});

        menuItemEditIV.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Validation results come back through onValidationSucceeded or onValidationFailed on this
        // fragment.
        validator = new Validator(this);
        validator.setValidationListener(this);
        return view;
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        updateUI();
    }

    /**
     * Rebuilds vendorMenuItem from scratch each time it runs.
     */
    private void updateUI()
    {
        // A new item gets a fresh push key under vendorMenu. push().getKey() writes nothing, so
        // the key is stored only when saveItem calls updateChildren. Delete is hidden because
        // nothing has been saved yet, and no image is loaded, so hasItemImage stays false.
        if (addNewItem)
        {
            ((BaseActivity)getActivity()).setActionBarTitle(getString(R.string.New_Menu_Item));
            deleteButton.setVisibility(View.GONE);
            vendorMenuItem = new User.VendorMenuItem();
            vendorMenuItem.setId(BaseActivity.currentUserRef.child("vendorMenu").push().getKey());
            vendorMenuItem.setEnabled(true);
        }
        else if (getArguments() != null)
        {
            // An existing item is read from the menuItem Parcelable; its image is then loaded and
            // its name and price fill the fields.
            vendorMenuItem = getArguments().getParcelable("menuItem");

            if (vendorMenuItem.getName() != null)
                ((BaseActivity)getActivity()).setActionBarTitle(vendorMenuItem.getName());

            updateItemImage();
            itemNameEditText.setText(vendorMenuItem.getName());
            itemPriceEditText.setText(vendorMenuItem.getPriceString());
        }
    }


    /**
     * Same two-step pattern as MeFragment.updateProfileImage: resolve the download URL, then load
     * it with Picasso. transparent_cone is the fallback both for a missing object and for a failed
     * image load.
     */
    private void updateItemImage()
    {
        StorageReference itemImageRef = vendorMenuItem.getMenuItemStorageRef(currentUser);
        itemImageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>()
        {
            @Override
            public void onSuccess(Uri uri)
            {
                Picasso.with(getActivity()).load(uri).error(R.drawable.transparent_cone).into(menuItemImage, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {hasItemImage = true;}

                    @Override
                    public void onError()
                    {hasItemImage = false;}
                });
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                menuItemImage.setImageResource(R.drawable.transparent_cone);
                hasItemImage = false;
            }
        });
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.delete_button_menu_item_detail:
                // Only saved items can be deleted. The database child is removed first, and the
                // cached menu is changed only after Firebase confirms the removal.
                if (!addNewItem)
                {
                    DatabaseReference menuItemRef = BaseActivity.currentUserRef.child("vendorMenu").child(vendorMenuItem.getId());
                    if (menuItemRef != null)
                    {
                        menuItemRef.removeValue().addOnSuccessListener(new OnSuccessListener<Void>()
                        {
                            @Override
                            public void onSuccess(Void aVoid)
                            {
                                currentUser.removeFromVendorMenu(vendorMenuItem);
                                showBanner(0, getString(R.string.Deleted), getString(R.string.Menu_item_has_been_deleted), getActivity());
                                // Returns to the previous screen once the item is gone.
                                getActivity().getFragmentManager().popBackStack();
                            }
                        }).addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
                            }
                        });
                    }
                }break;

            case R.id.menu_item_detail_edit_iv:
                // the dialog type depends on whether an item image is already set
                if (hasItemImage)
                    showAlertDialog(13);
                else showAlertDialog(14);break;

            case R.id.save_button_menu_item_detail:
                // saveItem runs only from onValidationSucceeded, never directly from this click.
                validator.validate();break;
        }
    }

    /**
     * Copies the field values into vendorMenuItem, then writes only name, price and isEnabled with
     * updateChildren, so other children under the item's key are left as they are. For example, a
     * typed 4.5 is stored as the double 4.5. For a new item isEnabled is the true set in updateUI.
     */
    private void saveItem()
    {
        String name = itemNameEditText.getText().toString();
        double price = Double.valueOf(itemPriceEditText.getText().toString());
        vendorMenuItem.setName(name);
        vendorMenuItem.setPrice(price);

        DatabaseReference menuItemRef = BaseActivity.currentUserRef.child("vendorMenu").child(vendorMenuItem.getId());
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", vendorMenuItem.getName());
        map.put("price", vendorMenuItem.getPrice());
        map.put("isEnabled", vendorMenuItem.isIsEnabled());

        menuItemRef.updateChildren(map).addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                // The cached user's menu is changed only after the database write succeeds, so it
                // stays in step with Firebase.
                currentUser.addOrUpdateToVendorMenu(vendorMenuItem);
                showBanner(1, getString(R.string.Saved), getString(R.string.Menu_item_has_been_saved), getActivity());
                getActivity().getFragmentManager().popBackStack();
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
            }
        });
    }



    @Override
    public void onValidationSucceeded()
    {
        saveItem();
    }


    /**
     * Shared by both request codes in onActivityResult. It uploads the decoded bitmap to this
     * item's image path, which for a new item uses the key created in updateUI.
     */
    private SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap bitmap,
                                    @Nullable Transition<? super Bitmap> transition)
        {
            uploadToFirebaseStorage(vendorMenuItem.getMenuItemStorageRef(currentUser), bitmap, new OnCompletedListener()
            {
                @Override
                public void completed(boolean isSuccessful)
                {
                    if (isSuccessful)
                        updateItemImage();
                    else
                        showBanner(2, getString(R.string.Error),
                                getString(R.string.There_was_an_error_saving_the_image_002c_please_try_again_), getActivity());
                }
            });
        }
    };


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
                // As in MeFragment, both Glide caches are skipped and the size is capped at 512
                // before the bitmap goes to target.
                GlideApp.with(getActivity())
                        .asBitmap()
                        .load(mCurrentPhoto)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .override(512)
                        .into(target);
            }

            // 135: image picked, returned as the intent's data
            else if (requestCode == 135)
            {
                // A null intent carries no image URI, so nothing is loaded.
                if (data != null)
                {
                    GlideApp.with(getActivity())
                            .asBitmap()
                            .load(data.getData())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .override(512)
                            .into(target);
                }
            }
        }
        //if resultCode is not OK, then do nothing
    }



    /**
     * Each failed rule puts its collated message on the EditText it belongs to; errors on any
     * other kind of view are shown as a banner instead.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors)
    {
        for (ValidationError error : errors)
        {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());

            if (view instanceof EditText)
                ((EditText) view).setError(message);
            else showBanner(2, getString(R.string.Error), message, getActivity());
        }
    }

    @Override
    protected void photoDeleteClicked(int photoType)
    {
        // photoType is not checked here: every delete request removes this item's image object,
        // after which updateItemImage falls back to transparent_cone.
        vendorMenuItem.getMenuItemStorageRef(currentUser).delete().addOnSuccessListener(new OnSuccessListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                // Only the image is reloaded, as after an upload, so the item keeps its key and
                // unsaved name and price edits are kept.
                updateItemImage();
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                showBanner(2, getString(R.string.Error),
                        getString(R.string.There_was_an_error_deleting_the_image_002c_please_try_again_), getActivity());
            }
        });
    }
}
