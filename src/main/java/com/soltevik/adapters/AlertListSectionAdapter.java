/*
 * Shows a list of users as one section of a sectioned RecyclerView, each row a profile card with
 * alert and message buttons. The constructor sets the row, header and loading layouts and reads
 * the signed-in user from the application object. updateList swaps in a new backing list and moves
 * the section to its loaded state. onBindItemViewHolder fills an AlertHolder from the user at the
 * given position, hides the request-only info views, starts an asynchronous distance and
 * travel-time lookup, and routes taps to the supplied listeners.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnDistTimeListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.DistanceTime;
import com.soltevik.util.appUtils.GlideApp;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

public class AlertListSectionAdapter extends Section {

    /**
     * Backing rows, replaced whole by updateList; its size is the section's item count.
     */
    private List<User> usersList;
    private Context mContext;
    /**
     * Read once in the constructor, and its location is the origin of every distance lookup made
     * while binding.
     */
    private User currentUser;
    private RequestListSectionAdapter.OnItemClickListener itemClickListener;
    private RequestListSectionAdapter.ConfirmAlertClickListener alertClickListener;
    private RequestListSectionAdapter.MessageClickListener messageClickListener;

    public AlertListSectionAdapter(Context context,
                                   List<User> usersList,
                                   RequestListSectionAdapter.OnItemClickListener clickListener,
                                   RequestListSectionAdapter.ConfirmAlertClickListener alertClickListener,
                                   RequestListSectionAdapter.MessageClickListener messageClickListener) {
        // The section uses the shared request-item layout for its rows, a dedicated alert header,
        // and a loading layout that shows while the section is in its loading state.
        super(new SectionParameters.Builder(R.layout.recycler_request_item)
        .headerResourceId(R.layout.section_header_alert_list)
        .loadingResourceId(R.layout.section_loading)
        .build());

        mContext = context;
        this.usersList = usersList;
        this.itemClickListener = clickListener;
        this.alertClickListener = alertClickListener;
        this.messageClickListener = messageClickListener;
        // The application context must be a MyApplication, or this cast throws.
        currentUser = ((MyApplication) mContext.getApplicationContext()).getCurrentUser();
    }



    @Override
    public int getContentItemsTotal() {
        return usersList.size();
    }


    /**
     * Only the list reference is stored, not a copy. Setting State.LOADED makes the section show
     * its items instead of the loading layout. Nothing here notifies the RecyclerView, so any
     * redraw has to come from the caller.
     */
    public void updateList(List<User> usersList) {
        this.usersList = usersList;
        this.setState(State.LOADED);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new AlertHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AlertHolder itemHolder = (AlertHolder) holder;
        final User user = usersList.get(position);



        // Both the disk and memory caches are bypassed, so each bind fetches the picture from the
        // profile storage reference again and a changed photo shows at once. A failed load falls
        // back to the default user drawable.
        GlideApp.with(mContext).load(user.getProfileStorageRef()).
                diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.user)
                .into(itemHolder.receiverIV);

        //receiver display name
        itemHolder.receiverNameTV.setText("");
        // The text was cleared just above because holders are reused; without that, a user with no
        // display name would keep the previous row's name.
        if (user.getDisplayName()!=null) {
            itemHolder.receiverNameTV.setText(user.getDisplayName());
        }

        //rating
        itemHolder.receiverRating.setRating(user.getRatingFloat());

        itemHolder.requestStatusTV.setText(mContext.getString(R.string.Alert_When_Nearby));
        // These views in the shared layout belong to request rows and are hidden for alert rows.
        itemHolder.eventSizeTV.setVisibility(View.GONE);
        itemHolder.selectedDateTimeTV.setVisibility(View.GONE);
        itemHolder.addressTV.setVisibility(View.GONE);

        itemHolder.alertButton.setText(mContext.getString(R.string.Alert));

        final Location destLocation = user.getLocation();

        // Distance and travel time are computed only when both the current user's and this user's
        // locations are known. Otherwise those two views stay blank.
        itemHolder.distanceTV.setText("");
        itemHolder.travelTimeTV.setText("");
        // The result comes back later through the listener, which writes into the holder captured
        // at bind time.
        if (currentUser.getLocation()!=null && destLocation!=null) {
            DistanceTime distanceTime = new DistanceTime(mContext);
            distanceTime.calculateDistanceTime(currentUser.getLocation(), destLocation, new OnDistTimeListener() {
                @Override
                public void completed(String distance, String travelTime) {
                    itemHolder.distanceTV.setText(distance);
                    itemHolder.travelTimeTV.setText(travelTime);
                }
            });
        }


        // A tap on the row and a tap on the alert button both send this user to itemClickListener,
        // while the message button sends it to messageClickListener.
        itemHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(user);
            }
        });

        itemHolder.alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(user);
            }
        });

        itemHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageClickListener.messageClick(user);
            }
        });

    }


    /**
     * Holds the child views of one request-item row, each found once by id in the constructor, so
     * binding repeats no lookups.
     */
    public class AlertHolder extends RecyclerView.ViewHolder {
        public final ImageView receiverIV;
        public final TextView receiverNameTV;
        public final RatingBar receiverRating;

        //info bar
        public final TextView eventSizeTV;
        public final TextView selectedDateTimeTV;
        public final TextView addressTV;

        //result info
        public final TextView distanceTV;
        public final TextView requestStatusTV;
        public final TextView travelTimeTV;

        public final Button messageButton;
        public final Button alertButton;




        /**
         * Root view of the row, set in the constructor; onBindItemViewHolder uses it to attach the
         * row click handler.
         */
        private View view;

        public AlertHolder(View itemView) {
            super(itemView);

            view = itemView;


            receiverIV = itemView.findViewById(R.id.request_item_receiver_profile_iv);
            receiverNameTV = itemView.findViewById(R.id.request_item_receiver_name_tv);
            receiverRating = itemView.findViewById(R.id.request_item_receiver_rating);

            eventSizeTV = itemView.findViewById(R.id.request_item_event_size_tv);
            selectedDateTimeTV = itemView.findViewById(R.id.request_item_selected_date_time_tv);
            addressTV = itemView.findViewById(R.id.request_item_address_tv);

            requestStatusTV = itemView.findViewById(R.id.request_item_status_size_tv);
            distanceTV = itemView.findViewById(R.id.request_item_distance_tv);
            travelTimeTV = itemView.findViewById(R.id.request_item_travel_time_tv);

            messageButton = itemView.findViewById(R.id.request_item_message_button);
            alertButton = itemView.findViewById(R.id.request_item_confirm_button);


        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

}
