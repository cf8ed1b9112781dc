/*
 * Lists the current vendor's menu items from a Firebase query and lets each item be switched on or
 * off in place. Binding turns the item's storage reference into a download URL, loads the image
 * with Picasso, and shows the name, a dollar price and the enabled state. Toggling the checkbox
 * writes only the isEnabled field under the vendor's menu node. Once the server confirms, it
 * updates the item and the copy held by the current user and shows a saved banner; if the write
 * fails, it shows an error banner.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.AnimCheckBox;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class MenuItemsFirebaseRecyclerAdapter extends FirebaseRecyclerAdapter<User.VendorMenuItem, MenuItemsFirebaseRecyclerAdapter.VendorMenuHolder> {

    private Context mContext;
    private final OnItemClickListener listener;
    User currentUser;


    public MenuItemsFirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<User.VendorMenuItem> options,Context context,OnItemClickListener listener) {
        super(options);
        mContext = context;
        this.listener = listener;
        // The application context must be a MyApplication. The user read here supplies the image
        // storage reference and receives confirmed menu changes.
        currentUser = ((MyApplication) mContext.getApplicationContext()).getCurrentUser();
    }

    @Override
    public VendorMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recycler_vendor_menu_item, parent, false);
        return new VendorMenuHolder(view);
    }

    /**
     * Each position is its own view type, so holders are reused only at the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Positions map straight to the query's order, with no reordering.
     */
    @NonNull
    @Override
    public User.VendorMenuItem getItem(int position) {

        return super.getItem(position);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();


        // Every batch of data changes ends with a full rebind of all rows.
        notifyDataSetChanged();
    }

    @Override
    protected void onBindViewHolder(@NonNull final VendorMenuHolder holder, int position, @NonNull final User.VendorMenuItem vendorMenuItem) {
        // The download URL is fetched on every bind. On success Picasso loads it with the cone
        // drawable as its error image; if the URL itself can't be fetched, the same drawable is
        // set directly.
        vendorMenuItem.getMenuItemStorageRef(currentUser).getDownloadUrl().
                addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
            public void onSuccess(Uri downloadUri) {
                Picasso.with(mContext).
                        load(downloadUri).
                        error(R.drawable.transparent_cone).
                        into(holder.itemImageView);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                holder.itemImageView.setImageResource(R.drawable.transparent_cone);
            }
        });
        if (vendorMenuItem.getName()!=null) {
            holder.itemName.setText(vendorMenuItem.getName());
        }

        // The price string is shown after a literal dollar sign.
        holder.itemPrice.setText("$"+vendorMenuItem.getPriceString());
        holder.itemIsEnabled.setChecked(vendorMenuItem.isIsEnabled(),false);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(vendorMenuItem);
            }
        });

        holder.itemIsEnabled.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox view, final boolean isChecked) {

                // The path is vendorMenu/<item id> under the current user's node, and
                // updateChildren changes only isEnabled, leaving the item's other fields as they
                // are.
                DatabaseReference menuItemRef = BaseActivity.currentUserRef.child("vendorMenu").child(vendorMenuItem.getId());

                Map<String,Object> map = new HashMap<String, Object>();
                map.put("isEnabled",isChecked);

                menuItemRef.updateChildren(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // Local state changes only after the server confirms, so the item and
                        // currentUser's menu match what was written. mContext must be an
                        // AppCompatActivity for either banner.
                        if (databaseError==null) {

                            vendorMenuItem.setEnabled(isChecked);
                            currentUser.addOrUpdateToVendorMenu(vendorMenuItem);


                            BaseFragment.showBanner(1,mContext.getResources().getString(R.string.Saved),mContext.getResources().getString(R.string.Menu_update_has_been_saved_successfully_),(AppCompatActivity)mContext);
                            } else {
                            BaseFragment.showBanner(2,mContext.getResources().getString(R.string.Error),mContext.getResources().getString(R.string.There_was_an_error_updating_the_menu_002c_please_try_again_),(AppCompatActivity)mContext);
                        }

                    }
                });

            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(vendorMenuItem);
            }
        });

    }

    /**
     * Holds the image, name, price and enabled-checkbox views of one menu row, each found once by
     * id.
     */
    public class VendorMenuHolder extends RecyclerView.ViewHolder {
        public final ImageView itemImageView;
        public final TextView itemName;
        public final TextView itemPrice;
        public final AnimCheckBox itemIsEnabled;


        public VendorMenuHolder(View itemView) {
            super(itemView);

            itemImageView = itemView.findViewById(R.id.image_menu_item_recycler);
            itemName = itemView.findViewById(R.id.name_menu_item_recycler);
            itemPrice = itemView.findViewById(R.id.price_menu_item_recycler);
            itemIsEnabled = itemView.findViewById(R.id.enabled_checkbox_menu_item_recycler);


        }


    }

    public interface OnItemClickListener {
        void onItemClick(User.VendorMenuItem item);
    }

}
