/*
 * Shows the hours of one vendor date as grid cells, each coloured by whether it is blocked. A tap
 * reports the hour to the listener together with a minute value. A customer on a free hour first
 * picks a quarter-hour from a popup, and the chosen menu item id is passed on as the minutes. A
 * blocked hour tapped by a customer, or any hour tapped by a vendor, reports -1. The signed-in
 * user, read once in the constructor, decides which path a tap takes.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.soltevik.BaseActivity;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.util.User;

import java.util.List;

public class VendorBlockedDateRecyclerAdapter extends RecyclerView.Adapter<VendorBlockedDateRecyclerAdapter.BlockedHourHolder> {

    private User currentUser;
    private List<User.VendorBlockedDate.BlockedHour> blockedHourList;

    private Context mContext;
    private final OnItemClickListener listener;

    public VendorBlockedDateRecyclerAdapter(List<User.VendorBlockedDate.BlockedHour> blockedHourList, Context mContext, OnItemClickListener listener) {
        this.blockedHourList = blockedHourList;
        this.mContext = mContext;
        this.listener = listener;

        // This same user object is consulted on every tap to choose between the customer and
        // vendor paths.
        currentUser = ((MyApplication) mContext.getApplicationContext()).getCurrentUser();
    }

    @Override
    public BlockedHourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_hour_item, parent, false);
        return new BlockedHourHolder(view);
    }

    @Override
    public void onBindViewHolder(BlockedHourHolder holder, int position) {
        holder.bind(blockedHourList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position keeps a separate view type, and so a separate holder pool, for
        // every hour cell.
        return position;
    }

    @Override
    public int getItemCount() {
        return blockedHourList.size();
    }

    @Override
    public long getItemId(int position) {
        // The base adapter reports no stable id for any cell.
        return super.getItemId(position);
    }

    public class BlockedHourHolder extends RecyclerView.ViewHolder {
        View view;
        public final TextView gridHourTV;

        public BlockedHourHolder(View v){
            super(v);
            view = v;
           gridHourTV = v.findViewById(R.id.grid_hour_tv);
        }

        public void bind(final User.VendorBlockedDate.BlockedHour blockedHour){
            // The cell text has two lines: the hour from intTo12Hour, then the amPm text for the
            // same hour.
            gridHourTV.setText(
                    BaseActivity.intTo12Hour(blockedHour.getHour()) + "\n" + BaseActivity.amPm(blockedHour.getHour(), mContext));

            // Blocked hours are recoloured; an unblocked hour gets the layout's colours back.
            if (blockedHour.isBlocked()) {
                gridHourTV.setTextColor(mContext.getResources().getColor(R.color.icpLightGray));
                gridHourTV.setBackgroundColor(mContext.getResources().getColor(R.color.icpSkyBlue));
            } else {
                gridHourTV.setTextColor(mContext.getResources().getColor(R.color.icpDarkGray));
                gridHourTV.setBackgroundColor(mContext.getResources().getColor(R.color.icpVeryLightGray));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Customer must select minutes
                    if (currentUser.getUserType().equals("customer")) {
                        //Hour is Available
                        if (!blockedHour.isBlocked()) {
                            PopupMenu popup = new PopupMenu(mContext, itemView);
                            // Builds four items, 15 minutes apart, each using its minute value as
                            // the item id. Hour 14 gives ids 0, 15, 30 and 45, each labelled by
                            // hourMinutes for that hour and minute.
                            int minutes = 0;
                            for (int i = 0; i < 4; i++) {
                                popup.getMenu().add(0, minutes, 0,
                                        BaseActivity.hourMinutes(blockedHour.getHour(), minutes, mContext));
                                minutes += 15;
                            }
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The chosen item's id is the minute offset the listener
                                    // receives.
                                    listener.onItemClick(blockedHour, item.getItemId());
                                    return true;
                                }
                            });

                            popup.show();

                            //Hour is Not Available
                        } else {
                            // -1 tells the listener that no minutes were chosen.
                            listener.onItemClick(blockedHour, -1);
                        }

                    } else if (currentUser.getUserType().equals("vendor")) {
                        // Vendors never see the popup. A user type other than customer or vendor
                        // gets no response to a tap.
                        listener.onItemClick(blockedHour, -1);
                    }

                }
            });
        }
    }


    public interface OnItemClickListener {
        /**
         * minutes is 0, 15, 30 or 45 from the popup, or -1 when no minute choice was offered.
         */
        void onItemClick(User.VendorBlockedDate.BlockedHour blockedHour, int minutes);
    }
}
