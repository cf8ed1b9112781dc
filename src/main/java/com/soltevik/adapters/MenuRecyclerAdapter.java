/*
 * Shows a vendor's menu as a list of rows, each with a picture, a name and a price. The adapter
 * keeps the item list and the vendor user passed to the constructor. Each bind loads the picture
 * from the storage reference the item builds from that vendor, then writes the name and the price
 * text.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soltevik.R;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.GlideApp;

import java.util.List;

public class MenuRecyclerAdapter extends RecyclerView.Adapter<MenuRecyclerAdapter.ViewHolder> {

    private List<User.VendorMenuItem> vendorMenuItemList;
    private Context mContext;
    private User vendorUser;

    public MenuRecyclerAdapter(List<User.VendorMenuItem> vendorMenuItems, Context context, User vendorUser){
        vendorMenuItemList = vendorMenuItems;
        mContext = context;
        this.vendorUser = vendorUser;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_vendor_detail_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(vendorMenuItemList.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView only hands a
        // recycled holder back to the same position. onCreateViewHolder ignores the type and
        // inflates the same layout for all rows.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Defers to the base adapter, which reports no stable id for any row.
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return vendorMenuItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView menuItemIV;
        public final TextView  menuItemNameTV, menuItemPriceTV;

        public ViewHolder(View itemView) {
            super(itemView);
            menuItemIV = itemView.findViewById(R.id.vendor_detail_menu_item_iv);
            menuItemNameTV = itemView.findViewById(R.id.vendor_detail_menu_item_name_tv);
            menuItemPriceTV = itemView.findViewById(R.id.vendor_detail_menu_item_price_tv);
        }

        public void bind(User.VendorMenuItem vendorMenuItem, int position) {
            // Both the disk cache and the memory cache are skipped, so the picture is loaded from
            // its source again each time the row is bound, for example whenever it scrolls back
            // into view.
            GlideApp.with(mContext)
                    .load(vendorMenuItem.getMenuItemStorageRef(vendorUser))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .fitCenter()
                    .into(menuItemIV);

            menuItemNameTV.setText(vendorMenuItem.getName());
            // The currency sign is added here, so a price string of 12.50 shows as $12.50.
            menuItemPriceTV.setText("$" + vendorMenuItem.getPriceString());
        }
    }
}
