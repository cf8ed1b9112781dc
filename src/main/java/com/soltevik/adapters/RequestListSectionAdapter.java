/*
 * Fills one section of a sectioned list with service requests, using the request item layout and a
 * header layout given to the library's section builder. Each bind first resets every field of the
 * reused holder and then fills it: button label, receiver picture, name and rating, status, event
 * size, date and time, address, and distance and travel time. Receiver details come from the
 * activity's map of nearby users. Failing that, they come from a single database read whose late
 * answer is applied only while the holder is still tagged with the same request. Taps on the row
 * and on both buttons go to listeners supplied by the owner.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnDistTimeListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.DistanceTime;
import com.soltevik.util.appUtils.GlideApp;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class RequestListSectionAdapter extends StatelessSection {

    private Context mContext;
    private User currentUser;
    private List<User.Request> requestList;

    private OnItemClickListener itemClickListener;
    private MessageClickListener messageClickListener;
    private ConfirmAlertClickListener confirmClickListener;


    public RequestListSectionAdapter(Context context, List<User.Request> requestList,
                                     OnItemClickListener itemClickListener,
                                     ConfirmAlertClickListener confirmClickListener,
                                     MessageClickListener messageClickListener) {

        super(new SectionParameters.Builder(R.layout.recycler_request_item)
                .headerResourceId(R.layout.section_header_request_list)
                .build());

        mContext = context;
        this.requestList = requestList;
        this.itemClickListener = itemClickListener;
        this.confirmClickListener = confirmClickListener;
        this.messageClickListener = messageClickListener;

        // The signed-in user is read once here. Its user type picks the button label, and its
        // location is the start point for distance.
        currentUser = ((MyApplication) context.getApplicationContext()).getCurrentUser();
    }

    @Override
    public int getContentItemsTotal() {
        // The section's row count is the list size, so a list swapped in through updateList is
        // counted from then on.
        return requestList.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new RequestHolder(view);
    }

    public void updateList(List<User.Request> requestList) {
        // Only swaps the reference and sends no notification from here, so rows already shown keep
        // their old content until they are bound again.
        this.requestList = requestList;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final RequestHolder requestHolder = (RequestHolder)holder;
        final User.Request request = requestList.get(position);

        if (request == null) return;

        //ButtonText
        if (request.getStatusEnum() != null && request.getStatusEnum() == User.Request.StatusEnum.OPEN &&
                currentUser.getUserType().equals("vendor")) {

            // Only an open request seen by a user of type "vendor" gets the Confirm label. Every
            // other case, including a null status, shows Info. Both labels lead to the same item
            // click listener below.
            requestHolder.confirmButton.setText(mContext.getResources().getString(R.string.Confirm));

        } else {
            requestHolder.confirmButton.setText(mContext.getResources().getString(R.string.Info));
        }

        //Show receiver info if relevant. A reused holder first drops the previous request's
        // receiver and notes which request it now shows.
        GlideApp.with(mContext).clear(requestHolder.receiverProfileIV);
        requestHolder.receiverProfileIV.setImageResource(R.drawable.user);
        requestHolder.receiverNameTV.setText("");
        requestHolder.receiverRating.setRating(0);
        // The tag is the request object itself, which the read callback below compares by
        // identity.
        requestHolder.getView().setTag(request);
        if (request.getReceiverUid() != null) {
            // The context must be a MainActivity here, and a BaseActivity for the read below, or
            // these casts throw.
            User receiverUser = ((MainActivity)mContext).nearUsersMap.get(request.getReceiverUid());
            if (receiverUser != null) {
                request.setReceiverUser(receiverUser);
                updateUserUI(requestHolder, receiverUser);
            } else {
                // Otherwise the user node is read once. The result arrives later and is written
                // into this holder only if it still shows this request and the activity is alive.
                DatabaseReference userRef = BaseActivity.USERS_REF.child(request.getReceiverUid());
                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // An empty node yields no user, so the placeholder picture, blank name and
                        // zero rating set above stay.
                        if (dataSnapshot.getValue() != null) {
                            User receiverUser = ((BaseActivity) mContext).parseUser(null, dataSnapshot, null);
                            if (receiverUser != null) {
                                // The request keeps the parsed user even when the holder now shows
                                // another request; only the view update is skipped.
                                request.setReceiverUser(receiverUser);
                                if (requestHolder.getView().getTag() == request && !((BaseActivity) mContext).isDestroyed())
                                    updateUserUI(requestHolder, receiverUser);
                            }
                        }
                    }

                    // A failed or cancelled read leaves the holder with the placeholder receiver.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }

        //Main Info
        requestHolder.requestStatusTV.setText("");
        if (request.getStatusEnum() != null) {

            requestHolder.requestStatusTV.setText(request.getStatusEnum().getStatusName(mContext));
        }
        requestHolder.eventSizeTV.setText("");
        if (request.getEventSize() != null) {
            // The text is the eater option's display value, a space and the People string; a
            // display value of 10 gives 10 followed by that string.
            requestHolder.eventSizeTV.setText(
                    request.getEaterOption().getDisplay() + " " + mContext.getResources().getString(R.string.People));
        }

        //Date Time
        requestHolder.selectedDateTimeTV.setText("");
        if (request.getRequestedDate() != null) {
            // The stored date is parsed as year-month-day. A value that fails to parse prints a
            // stack trace and leaves the field blank.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                requestHolder.selectedDateTimeTV.setText(
                        BaseFragment.getDisplayFormatDate(formatter.parse(request.getRequestedDate())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // A requested time of -1 or lower means none. Otherwise the hour and minutes are appended
        // after a comma, so when there is no readable date the field starts with ", ".
        if (request.getRequestedTime() > -1) {
            requestHolder.selectedDateTimeTV.setText(
                    requestHolder.selectedDateTimeTV.getText() + ", " +
                    BaseActivity.hourMinutes(request.getRequestedTime(), request.getRequestedTimeMins(), mContext));
        }

        //Location
        requestHolder.addressTV.setText("");
        if (request.getAddress() != null){
            requestHolder.addressTV.setText(request.getAddress());
        }
        Location destLocation = null;
        // A latitude or longitude of exactly zero counts as no location, so such a request shows
        // no distance or travel time.
        if (request.getLat() != 0 && request.getLon() != 0) {
            destLocation = new Location("");
            destLocation.setLatitude(request.getLat());
            destLocation.setLongitude(request.getLon());
        }

        //Dist-Time
        requestHolder.distanceTV.setText("");
        requestHolder.travelTimeTV.setText("");
        // Distance needs both the user's location and the request's. The result arrives through
        // the callback and is written into this holder. If either location is missing, the blanks
        // set just above remain.
        if (currentUser.getLocation() != null && destLocation != null) {
            DistanceTime distanceTime = new DistanceTime(mContext);
            distanceTime.calculateDistanceTime(currentUser.getLocation(), destLocation, new OnDistTimeListener() {
                @Override
                public void completed(String distString, String timeString) {
                    requestHolder.distanceTV.setText(distString);
                    requestHolder.travelTimeTV.setText(timeString);
                }
            });
        }

        //Click Listeners
        requestHolder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Listeners are replaced on every bind, so a recycled holder reports the request
                // it now shows.
                itemClickListener.onItemClick(request);
            }
        });

        requestHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm button reports to the item listener exactly as the row does,
                // whatever its label says.
                itemClickListener.onItemClick(request);
            }
        });

        requestHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageClickListener.messageClick(request);
            }
        });
    }

    private class RequestHolder extends RecyclerView.ViewHolder {
        /**
         * Same object as itemView. Its tag records which request the holder last showed.
         */
        View view;

        final ImageView receiverProfileIV;

        final TextView  receiverNameTV, eventSizeTV, selectedDateTimeTV, addressTV,
                        requestStatusTV, distanceTV, travelTimeTV;

        final Button messageButton, confirmButton;

        final RatingBar receiverRating;

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        RequestHolder(View itemView) {
            super(itemView);

            view = itemView;
            receiverProfileIV = itemView.findViewById(R.id.request_item_receiver_profile_iv);
            receiverNameTV = itemView.findViewById(R.id.request_item_receiver_name_tv);
            receiverRating = itemView.findViewById(R.id.request_item_receiver_rating);
            eventSizeTV = itemView.findViewById(R.id.request_item_event_size_tv);
            selectedDateTimeTV = itemView.findViewById(R.id.request_item_selected_date_time_tv);
            addressTV = itemView.findViewById(R.id.request_item_address_tv);
            requestStatusTV = itemView.findViewById(R.id.request_item_status_size_tv);
            distanceTV = itemView.findViewById(R.id.request_item_distance_tv);
            travelTimeTV = itemView.findViewById(R.id.request_item_travel_time_tv);
            messageButton = itemView.findViewById(R.id.request_item_message_button);
            confirmButton = itemView.findViewById(R.id.request_item_confirm_button);
        }
    }

    /**
     * Fills the receiver part of a holder and is called both after a map hit and from the database
     * callback. The picture loads with both caches skipped and falls back to the default user
     * drawable on error. The name is blanked before a non-null display name is set, and the rating
     * comes from the user's float rating.
     */
    private void updateUserUI(RequestHolder requestHolder, User user) {
        //Profile Pic
        GlideApp.with(mContext)
                .load(user.getProfileStorageRef())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.user)
                .into(requestHolder.receiverProfileIV);

        //Name and rating
        requestHolder.receiverNameTV.setText("");
        if (user.getDisplayName() != null) {
            requestHolder.receiverNameTV.setText(user.getDisplayName());
        }

        requestHolder.receiverRating.setRating(user.getRatingFloat());
    }

    /**
     * Each listener interface has a request form and a user form; this section calls onItemClick
     * and messageClick with a request.
     */
    public interface OnItemClickListener {
        void onItemClick(User.Request request);
        void onItemClick(User user);
    }

    public interface ConfirmAlertClickListener {
        void confirmClick(User.Request request);
        void alertClick(User user);
    }

    public interface MessageClickListener {
        void messageClick(User.Request request);
        void messageClick(User user);
    }
}
