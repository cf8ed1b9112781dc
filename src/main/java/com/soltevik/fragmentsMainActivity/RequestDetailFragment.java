/*
 * Shows one of two things on a single screen: a booking request, with its receiver's profile,
 * date, address and instructions, or a nearby user to alert (the alert-when-nearby mode).
 * onCreateView reads the "request" or "user" argument and binds the views. onActivityCreated makes
 * sure the request's receiver user is loaded, then calls updateUI. updateUI fills the views and
 * picks button labels and visibility from the current user's type and the request status. It also
 * switches into rating mode for a completed request that has not been rated yet. onClick reads the
 * same request, toAlertUser and fragmentRatingAsked state to choose between saving a rating,
 * accepting, rejecting or cancelling, navigating, chatting, or sending a nearby alert. Each
 * request change is written to three copies of the request.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.Listeners.OnDistTimeListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.DistanceTime;
import com.soltevik.util.appUtils.GlideApp;
import com.soltevik.util.appUtils.SendChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * All four buttons share one onClick that switches on the view id. The same button ids mean
 * different actions depending on whether request or toAlertUser was supplied, and whether rating
 * mode is on.
 */
public class RequestDetailFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "RequestDetail";

    /**
     * Filled from the "request" argument. When it is non-null it takes priority over toAlertUser
     * in both updateUI and onClick, so the alert mode only runs when no request was passed.
     */
    private User.Request request;
    /**
     * Filled from the "user" argument and used only when request is null, for sending this user a
     * nearby alert or showing them on the map.
     */
    private User toAlertUser;

    /**
     * Hidden in onCreateView and shown only in rating mode. Its value at the moment Save is
     * clicked is the rating written to the database.
     */
    private RatingBar toRateRatingBar;

    private ScrollView scrollView;

    private ImageView receiverProfileIV;
    private TextView receiverNameTV;
    private RatingBar receiverRatingBar;

    private TextView requestStatusTV, eventSizeTV, selectedDateTimeTV, distanceTV, travelTimeTV, addressTV, instrutionsTV;
    private Button sendMessageButton, directionsButton, cancelButton, yesButton;

    /**
     * Set true by updateUI only for a COMPLETED request whose stored rating from the current
     * user's side is 0. Nothing in this class sets it back to false. While it is true, onClick
     * handles only Save (yes) and Cancel.
     */
    private boolean fragmentRatingAsked = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_request_detail, container, false);

        // Each parcelable is assigned only when present, so a missing argument leaves its field
        // null, and the null checks in onActivityCreated and onClick choose the mode.
        if(getArguments() != null){
            if(getArguments().getParcelable("request") != null){
                request = getArguments().getParcelable("request");
            }

            if(getArguments().getParcelable("user") != null){
                toAlertUser = getArguments().getParcelable("user");
            }

        }

        // Every view is looked up once here. The rest of the class writes into these fields, so
        // onActivityCreated must run after this method for updateUI to have views to fill.
        scrollView = (ScrollView) view.findViewById(R.id.request_detail_scrollview);

        toRateRatingBar = (RatingBar) view.findViewById(R.id.request_detail_to_rate_rating_bar);

        receiverProfileIV = (ImageView) view.findViewById(R.id.request_detail_profile_iv);
        receiverNameTV = (TextView)view.findViewById(R.id.request_detail_receiver_displayname);
        receiverRatingBar = (RatingBar) view.findViewById(R.id.request_detail_receiver_rating);

        requestStatusTV = (TextView) view.findViewById(R.id.request_detail_status);
        eventSizeTV = (TextView) view.findViewById(R.id.request_detail_event_size);
        selectedDateTimeTV = (TextView) view.findViewById(R.id.request_detail_selected_datetime);
        distanceTV = (TextView) view.findViewById(R.id.request_detail_distance);
        travelTimeTV = (TextView) view.findViewById(R.id.request_detail_travel_time);
        addressTV = (TextView)view.findViewById(R.id.request_detail_address);
        instrutionsTV = (TextView) view.findViewById(R.id.request_detail_instructions);

        yesButton = (Button) view.findViewById(R.id.request_detail_yes_button);
        sendMessageButton = (Button) view.findViewById(R.id.request_detail_send_message_button);
        directionsButton = (Button) view.findViewById(R.id.request_detail_directions_button);
        cancelButton = (Button) view.findViewById(R.id.request_detail_cancel_button);

        // Starts hidden so that only updateUI, in rating mode, can reveal it.
        toRateRatingBar.setVisibility(View.GONE);

        yesButton.setOnClickListener(this);
        sendMessageButton.setOnClickListener(this);
        directionsButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Lets the instructions text scroll inside its own bounds, separately from the outer
        // ScrollView.
        instrutionsTV.setMovementMethod(new ScrollingMovementMethod());

        // Touching the page outside the instructions gives scrolling control back to the outer
        // ScrollView. Returning false leaves the event to normal handling.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                instrutionsTV.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Touching the instructions asks the ancestors not to intercept, so a drag scrolls the
        // text instead of the whole page. Returning false still lets the TextView handle the touch
        // itself.
        instrutionsTV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                instrutionsTV.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Three cases: a request with its receiver already attached, a request whose receiver must
        // be found first, or an alert user. If neither argument was passed, nothing is filled in.
        if(request != null){
            if(request.getReceiverUser() == null){
                //if the receiver uid is one of the users nearby, then use that, or fetch user
                // Cast needs the host to be MainActivity. Users already loaded as nearby are
                // reused to skip a database read.
                User user = ((MainActivity) getActivity()).nearUsersMap.get(request.getReceiverUid());

                if(user == null){
                    // A single-value read delivers one result and then stops listening, so later
                    // changes to this user do not re-render the screen.
                    DatabaseReference ref = BaseActivity.USERS_REF.child(request.getReceiverUid());
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A read that returns after the user has left the screen is dropped.
                            if(getActivity() == null){
                                return;
                            }
                            // The receiver is parsed from the snapshot and attached to the request
                            // before updateUI. updateUI reads getReceiverUser() without a null
                            // check.
                            User user = ((BaseActivity)getActivity()).parseUser(null, dataSnapshot, null);
                            request.setReceiverUser(user);
                            updateUI();
                        }

                        // On a cancelled read only an error banner shows, because updateUI is never
                        // called.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showBanner(2,MyApplication.getContext().getResources().getString(R.string.Error),databaseError.getMessage(),getActivity());
                        }
                    });
                }
                else {
                    // A nearby user that is already loaded is attached directly and the screen is
                    // filled at once, with no database wait.
                    request.setReceiverUser(user);
                    updateUI();
                }

            }
            else {
                // The receiver came inside the parcelled request, so no lookup is needed.
                updateUI();
            }
        }
        else if(toAlertUser != null){
            updateUI();
        }



    }

    /**
     * Fills every view from request, or from toAlertUser when there is no request. It is called
     * from onActivityCreated and again after an accept or cancel write succeeds. Visibility set to
     * GONE in one call stays that way unless a later branch sets it again. For example, after an
     * accept, the ACCEPTED branch hides yesButton. The destination chosen on the way is used at
     * the end for the distance and travel-time lookup.
     */
    private void updateUI(){

        // Stays null when there is no usable destination, and then the distance lookup at the end
        // is skipped.
        Location destLocation = null;
        if(request != null){
            //if the request has been completed then - call on rating depending on user type
            if(request.getStatusEnum() == User.Request.StatusEnum.COMPLETED){
                // A stored rating of 0 means not yet rated. A vendor rates the customer and a
                // customer rates the vendor, so each side checks its own field. Any other user
                // type never enters rating mode.
                if(currentUser.getUserType().equals("vendor") && request.getVendorRatedCustomer() == 0){
                    fragmentRatingAsked = true;
                }
                else if(currentUser.getUserType().equals("customer") && request.getCustomerRatedVendor() == 0){
                    fragmentRatingAsked = true;
                }
            }

            // Both the disk cache and the memory cache are bypassed, so the profile picture is
            // fetched fresh on every render. The bundled user drawable shows if loading fails.
            GlideApp.with(getActivity())
                    .load(request.getReceiverUser().getProfileStorageRef())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.user)
                    .into(receiverProfileIV);

            // Every text field is cleared before its optional value is set, so a re-render never
            // leaves text from an earlier call when a value has become null.
            receiverNameTV.setText("");
            if(request.getReceiverUser().getDisplayName() != null){
                receiverNameTV.setText(request.getReceiverUser().getDisplayName());
            }

            receiverRatingBar.setRating(request.getReceiverUser().getRatingFloat());

            requestStatusTV.setText("");
            if(request.getStatusEnum() != null){
                requestStatusTV.setText(request.getStatusEnum().getStatusName(getActivity()));
            }

            eventSizeTV.setText("");
            if(request.getEventSize() != null){
                // Shown only when an event size is present. The displayed count comes from
                // getEaterOption().getDisplay(), between the localized prefix and the "People"
                // word.
                eventSizeTV.setText(MyApplication.getContext().getResources().getString(R.string.Request__) + request.getEaterOption().getDisplay() + " " + MyApplication.getContext().getResources().getString(R.string.People));
            }

            selectedDateTimeTV.setText("");
            // The stored date must match yyyy-MM-dd. It is parsed to a Date and shown through
            // getDisplayFormatDate. If parsing fails, the stack trace is printed and the date text
            // stays empty.
            if(request.getRequestedDate() != null){
                //convert to date object
                SimpleDateFormat requestedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    selectedDateTimeTV.setText(getDisplayFormatDate(requestedDateFormat.parse(request.getRequestedDate())));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // A negative requested time means no time was chosen. Otherwise ", " and the formatted
            // hour and minutes are appended to whatever the date step left. If the date was empty,
            // the text then starts with ", ".
            if(request.getRequestedTime() > -1){
                selectedDateTimeTV.setText(selectedDateTimeTV.getText() + ", " + BaseActivity.hourMinutes(request.getRequestedTime(), request.getRequestedTimeMins(), getActivity()) );
            }

            addressTV.setText("");
            if(request.getAddress() != null){
                addressTV.setText(request.getAddress());
            }

            // Both coordinates must be non-zero to count as a location. A request sitting exactly
            // on the equator or the prime meridian gets no distance or travel time.
            if(request.getLat() != 0 && request.getLon() != 0) {
                destLocation = new Location("");
                destLocation.setLatitude(request.getLat());
                destLocation.setLongitude(request.getLon());
            }

            instrutionsTV.setText("");
            if(request.getInstructions() != null){
                instrutionsTV.setText(request.getInstructions());
            }

            // Vendor layout. The title reflects rating mode, and the buttons reflect the request
            // status. The rating-mode block further down overrides these button choices.
            if(currentUser.getUserType().equals("vendor")){

                if(fragmentRatingAsked){
                    ((BaseActivity) getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Rate_this_Customer));
                }
                else {
                    ((BaseActivity) getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Order_Details));
                }

                // Open invitation. The vendor can accept with yes, look at the spot on the in-app
                // map, or decline. onClick maps decline on an OPEN request to REJECTED.
                if(request.getStatusEnum() == User.Request.StatusEnum.OPEN){
                    yesButton.setText(MyApplication.getContext().getResources().getString(R.string.Yes___I_am_Going));
                    directionsButton.setText(MyApplication.getContext().getResources().getString(R.string.See_Location_On_Map));
                    cancelButton.setText(MyApplication.getContext().getResources().getString(R.string.Decline_Invite));
                }
                else if(request.getStatusEnum() == User.Request.StatusEnum.ACCEPTED){
                    // Already accepted, so yes is hidden. The directions button now launches
                    // turn-by-turn navigation, and cancel maps to CANCELLED in onClick.
                    yesButton.setVisibility(View.GONE);
                    directionsButton.setText(MyApplication.getContext().getResources().getString(R.string.Directions));
                    cancelButton.setText(MyApplication.getContext().getResources().getString(R.string.Cancel_Order));
                }
                else if(request.getStatusEnum() == User.Request.StatusEnum.REJECTED ||
                        request.getStatusEnum() == User.Request.StatusEnum.CANCELLED ||
                        request.getStatusEnum() == User.Request.StatusEnum.EXPIRED ||
                        request.getStatusEnum() == User.Request.StatusEnum.COMPLETED){
                    // Final states offer no actions, so all three action buttons are hidden and
                    // only send message stays.
                    yesButton.setVisibility(View.GONE);
                    directionsButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                }


            }
            else if(currentUser.getUserType().equals("customer")){

                // Customer layout. All three action buttons are hidden first, then only the one
                // that fits the status is shown again.
                if(fragmentRatingAsked){
                    ((BaseActivity) getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Rate_this_Vendor));
                }
                else {
                    ((BaseActivity) getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Request_Details));
                }

                yesButton.setVisibility(View.GONE);
                directionsButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                // A customer can withdraw an OPEN or ACCEPTED request. onClick turns that into
                // REJECTED for OPEN and CANCELLED for ACCEPTED.
                if(request.getStatusEnum() == User.Request.StatusEnum.OPEN ||
                        request.getStatusEnum() == User.Request.StatusEnum.ACCEPTED){
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(MyApplication.getContext().getResources().getString(R.string.Cancel_Request));
                }
                else if(request.getStatusEnum() == User.Request.StatusEnum.REJECTED ||
                        request.getStatusEnum() == User.Request.StatusEnum.CANCELLED ||
                            request.getStatusEnum() == User.Request.StatusEnum.EXPIRED
                        ){
                    cancelButton.setVisibility(View.GONE);
                }
                else if(request.getStatusEnum() == User.Request.StatusEnum.COMPLETED){
                    // On a completed request the directions button is reused to book the same
                    // vendor again. onClick sends a customer's directions click to
                    // RequestFragment.
                    directionsButton.setVisibility(View.VISIBLE);
                    directionsButton.setText(MyApplication.getContext().getResources().getString(R.string.Schedule_Another_Visit));
                }

            }

            // Rating mode replaces the normal layout. It shows the star bar, defaulting to 5
            // whole-star steps, plus Save and Cancel, and hides the send-message, directions and
            // receiver-rating views.
            if(fragmentRatingAsked){

                toRateRatingBar.setVisibility(View.VISIBLE);

                toRateRatingBar.setRating(5f);
                toRateRatingBar.setStepSize(1f);

                toRateRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Any change below 1 star is pushed back to 1, so the saved rating is
                        // never below 1 and, with a step of 1, is always a whole number.
                        if(rating < 1){
                            ratingBar.setRating(1f);
                        }
                    }
                });

                // yesButton is made visible again even if a status branch above hid it, because it
                // now acts as Save.
                yesButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.GONE);
                directionsButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

                receiverRatingBar.setVisibility(View.GONE);
                // With the rating bar hidden, the name is centered.
                receiverNameTV.setGravity(Gravity.CENTER);

                yesButton.setText(MyApplication.getContext().getResources().getString(R.string.Save));
                cancelButton.setText(MyApplication.getContext().getResources().getString(R.string.Cancel));
            }

        }
        else if(toAlertUser != null){

            ((BaseActivity) getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Alert_When_Nearby));

            // Alert mode. The same profile loading and caching rules apply as for a request
            // receiver.
            GlideApp.with(getActivity())
                    .load(toAlertUser.getProfileStorageRef())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.user)
                    .into(receiverProfileIV);

            receiverNameTV.setText("");
            if(toAlertUser.getDisplayName() != null){
                receiverNameTV.setText(toAlertUser.getDisplayName());
            }

            receiverRatingBar.setRating(toAlertUser.getRatingFloat());

            // Request-only fields are hidden. The distance and travel-time views stay, and they
            // are filled from toAlertUser's location.
            requestStatusTV.setVisibility(View.GONE);
            eventSizeTV.setVisibility(View.GONE);
            selectedDateTimeTV.setVisibility(View.GONE);

            addressTV.setVisibility(View.GONE);
            // The destination is the alert user's own location, which may be null. In that case
            // the distance lookup is skipped.
            destLocation = toAlertUser.getLocation();

            // In this mode yes sends the "nearby now" alert, send message sends the "nearby today"
            // alert, directions opens the in-app map, and cancel goes back.
            yesButton.setText(MyApplication.getContext().getResources().getString(R.string.Tell_Customer_Im_Nearby_Now));
            sendMessageButton.setText(MyApplication.getContext().getResources().getString(R.string.Tell_Customer_Ill_Be_Nearby_Today));
            directionsButton.setText(MyApplication.getContext().getResources().getString(R.string.See_Location_On_Map));
            cancelButton.setText(MyApplication.getContext().getResources().getString(R.string.Cancel));
        }

        // Cleared first so a re-render without locations shows nothing. The lookup is
        // asynchronous, and its callback fills both views when it finishes.
        distanceTV.setText("");
        travelTimeTV.setText("");
        if(currentUser.getLocation() != null && destLocation != null){
            DistanceTime distanceTime = new DistanceTime(getActivity());
            distanceTime.calculateDistanceTime(currentUser.getLocation(), destLocation, new OnDistTimeListener() {
                @Override
                public void completed(String distance, String time) {
                    distanceTV.setText(distance);
                    travelTimeTV.setText(time);
                }
            });
        }


    }

    /**
     * Dispatches button clicks. Request mode splits on fragmentRatingAsked. Alert mode is used
     * only when there is no request. Every database change is written with one updateChildren call
     * across several paths, so all the copies change together or not at all.
     */
    @Override
    public void onClick(View v) {

        if(request != null){
            // The same request is stored in three places: the shared requests node and the request
            // lists of both users. Every write below targets all three so they stay in step. The
            // paths end in "/" so a field name can be appended.
            final String requestRef = "/requests/" + request.getRequestId() + "/";
            final String myRequestRef = "/users/" + currentUser.getUid() + "/requests/" + request.getRequestId() + "/";
            final String receiverRequestRef = "/users/" + request.getReceiverUid() + "/requests/" + request.getRequestId() + "/";

            // In rating mode only Save (yes) and Cancel are visible, so only those two ids are
            // handled.
            if(fragmentRatingAsked){
                switch(v.getId()){
                    case R.id.request_detail_yes_button:
                        // Read from the star bar at click time. The clamp listener keeps it at 1
                        // or more.
                        double ratingGiven = toRateRatingBar.getRating();

                        Map<String, Object> ratingUpdates = new HashMap<String, Object>();

                        // ServerValue.TIMESTAMP is replaced by the database's own clock when the
                        // write is applied, so all three copies get the same server time.
                        ratingUpdates.put(requestRef + "updatedTimestamp", ServerValue.TIMESTAMP);
                        ratingUpdates.put(myRequestRef + "updatedTimestamp", ServerValue.TIMESTAMP);
                        ratingUpdates.put(receiverRequestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        // The field written depends on who is rating. For any other user type only
                        // the timestamps are written, and no rating field is.
                        if(currentUser.getUserType().equals("vendor")){
                            ratingUpdates.put(requestRef + "vendorRatedCustomer", ratingGiven);
                            ratingUpdates.put(myRequestRef + "vendorRatedCustomer", ratingGiven);
                            ratingUpdates.put(receiverRequestRef + "vendorRatedCustomer", ratingGiven);
                        }
                        else if(currentUser.getUserType().equals("customer")){
                            ratingUpdates.put(requestRef + "customerRatedVendor", ratingGiven);
                            ratingUpdates.put(myRequestRef + "customerRatedVendor", ratingGiven);
                            ratingUpdates.put(receiverRequestRef + "customerRatedVendor", ratingGiven);
                        }

                        BaseActivity.DATABASE_REFERENCE.updateChildren(ratingUpdates)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {

                                        // Once the request copies hold the rating, it is added to
                                        // the receiver's stored count and average in one
                                        // transaction, so ratings saved since this screen opened
                                        // are kept. This is a running average. Example: rating 4.0
                                        // over 3 ratings, new 5 gives (3 * 4.0 + 5) / 4 = 4.25 over
                                        // 4 ratings. With 0 previous ratings, the result is just
                                        // the new rating.
                                        BaseActivity.USERS_REF.child(request.getReceiverUid()).runTransaction(new Transaction.Handler() {
                                            @Override
                                            public Transaction.Result doTransaction(MutableData mutableData) {
                                                // The handler can run more than once. If no value is
                                                // known yet it receives null, and returning the data
                                                // unchanged lets the database run it again with the
                                                // stored value.
                                                Map<String, Object> receiver = (Map<String, Object>) mutableData.getValue();
                                                if(receiver == null){
                                                    return Transaction.success(mutableData);
                                                }
                                                // A missing or non-numeric field counts as 0, so a
                                                // receiver with no history ends up with count 1 and
                                                // an average equal to the new rating.
                                                double previousRating = receiver.get("rating") instanceof Number ? ((Number) receiver.get("rating")).doubleValue() : 0;
                                                int previousNumberOfRatings = receiver.get("numberOfRatings") instanceof Number ? ((Number) receiver.get("numberOfRatings")).intValue() : 0;

                                                int newNumberOfRatings = previousNumberOfRatings + 1;
                                                double newAverageRating = ((previousNumberOfRatings * previousRating) + ratingGiven) / newNumberOfRatings;

                                                // The whole receiver map is written back with only
                                                // the two rating fields changed. If another client
                                                // changed the node at the same moment, the
                                                // transaction reruns on the newer data.
                                                receiver.put("numberOfRatings", newNumberOfRatings);
                                                receiver.put("rating", newAverageRating);
                                                mutableData.setValue(receiver);
                                                return Transaction.success(mutableData);
                                            }

                                            @Override
                                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                                            }
                                        });

                                        // The banner and the pop happen as soon as the request
                                        // copies are saved, without waiting for the average-rating
                                        // transaction to finish.
                                        showBanner(1,MyApplication.getContext().getResources().getString(R.string.Rated),MyApplication.getContext().getResources().getString(R.string.Your_rating_has_been_successfully_saved_),getActivity());

                                        // The screen is left only after a successful write, unless
                                        // the user has left it already. On failure it stays open so
                                        // the user can try again.
                                        if(getFragmentManager() != null) getFragmentManager().popBackStack();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        showBanner(2,MyApplication.getContext().getResources().getString(R.string.Error),e.getLocalizedMessage(),getActivity());
                                    }
                                });
                        break;
                    case R.id.request_detail_cancel_button:
                        // Leaves rating mode without writing anything. Because the stored rating
                        // stays 0, the request will ask for a rating again the next time it is
                        // opened.
                        getFragmentManager().popBackStack();
                        break;
                }
            }
            else {
                switch(v.getId()){
                    case R.id.request_detail_yes_button:
                        // Accepting writes the ACCEPTED status constant and a server timestamp
                        // into all three request copies in one update.
                        Map<String, Object> acceptedUpdates = new HashMap<String, Object>();

                        acceptedUpdates.put(requestRef + "status", User.Request.StatusEnum.ACCEPTED.getStatusConst());
                        acceptedUpdates.put(requestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        acceptedUpdates.put(myRequestRef + "status", User.Request.StatusEnum.ACCEPTED.getStatusConst());
                        acceptedUpdates.put(myRequestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        acceptedUpdates.put(receiverRequestRef + "status", User.Request.StatusEnum.ACCEPTED.getStatusConst());
                        acceptedUpdates.put(receiverRequestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        BaseActivity.DATABASE_REFERENCE.updateChildren(acceptedUpdates)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {

                                        // Local status is updated only after the server write
                                        // succeeds. The re-render, while the screen is still shown,
                                        // then applies the ACCEPTED button layout.
                                        request.setStatus(User.Request.StatusEnum.ACCEPTED);
                                        // request.setStatus runs even if the screen is gone. The
                                        // re-render only happens when the fragment is still
                                        // attached to an activity.
                                        if(getActivity() != null) updateUI();

                                        // The notification needs the receiver's token and flags,
                                        // so it is sent only when a receiver user is attached. Its
                                        // completion result is not used.
                                        if(request.getReceiverUser() != null){
                                            //proceed to send fcm
                                            SendChatMessage sendChatMessage = new SendChatMessage(MyApplication.getContext());
                                            sendChatMessage.sendChatMessage(
                                                    getChatId(request.getReceiverUser()),
                                                    currentUser.getUid(),
                                                    "Request Confirmed",
                                                    currentUser.getDisplayName() + " has confirmed your request, tap to see details.",
                                                    request.getReceiverUid(),
                                                    request.getReceiverUser().getFcmToken(),
                                                    request.getReceiverUser().isIsAnonymous(),
                                                    request.getReceiverUser().isNewMessageAlert(),
                                                    "requestRelated", request.getRequestId(),
                                                    new OnCompletedListener() {
                                                        @Override
                                                        public void completed(boolean isSuccessful) {

                                                        }
                                                    });

                                        }

                                        showBanner(1,MyApplication.getContext().getResources().getString(R.string.Confirmed),MyApplication.getContext().getResources().getString(R.string.You_have_confirmed_this_order_with_the_customer_),getActivity());
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        showBanner(2,MyApplication.getContext().getResources().getString(R.string.Error),e.getLocalizedMessage(),getActivity());
                                    }
                                });
                        break;
                    case R.id.request_detail_send_message_button:
                        // Opens the chat with the request's receiver. goToChat receives the
                        // receiver object as attached by onActivityCreated.
                        goToChat(request.getReceiverUser());
                        break;
                    case R.id.request_detail_directions_button:

                        // A vendor with an ACCEPTED request gets outside navigation to the
                        // coordinates. In any other status the vendor gets the in-app map focused
                        // on this request.
                        if(currentUser.getUserType().equals("vendor")){
                            if(request.getStatusEnum() == User.Request.StatusEnum.ACCEPTED){
                                // Uses the google.navigation: URI with latitude and longitude
                                // separated by a comma, aimed at the Google Maps app through
                                // setPackage.
                                Uri gmmIntentUri = Uri.parse("google.navigation:q="+request.getLat()+","+request.getLon());
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                // Attempt to start an activity that can handle the Intent
                                if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }
                                else {
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse("http://maps.google.com/maps?daddr="
                                                    + request.getLat() + "," + request.getLon()));
                                    startActivity(intent);
                                }
                            }
                            else {
                                // The request is passed as "toFocusRequest" so MapFragment can
                                // center on it. The true argument is passed to switchFragment, as
                                // in the other screen switches here.
                                Fragment fragment = new MapFragment();

                                Bundle bundle = new Bundle();
                                bundle.putParcelable("toFocusRequest", request);

                                fragment.setArguments(bundle);

                                parentActivity.switchFragment(fragment,true);
                            }
                        }
                        else if(currentUser.getUserType().equals("customer")) {

                            // A customer reaches this only from a completed request, where the
                            // button reads as scheduling another visit. The receiver vendor is
                            // passed as "vendorUser" to start a new request.
                            Fragment fragment = new RequestFragment();

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("vendorUser", request.getReceiverUser());

                            fragment.setArguments(bundle);

                            parentActivity.switchFragment(fragment,true);
                        }


                        break;
                    case R.id.request_detail_cancel_button:
                        //decide which value to update to

                        User.Request.StatusEnum newStatus = User.Request.StatusEnum.REJECTED;

                        //check current status
                        if(request.getStatusEnum() == User.Request.StatusEnum.OPEN){
                            newStatus = User.Request.StatusEnum.REJECTED;
                        }
                        else if(request.getStatusEnum() == User.Request.StatusEnum.ACCEPTED){
                            newStatus = User.Request.StatusEnum.CANCELLED;
                        }


                        Map<String, Object> childUpdates = new HashMap<String, Object>();

                        // The new status goes into all three copies, with a server timestamp, in
                        // one atomic update.
                        childUpdates.put(requestRef + "status", newStatus.getStatusConst());
                        childUpdates.put(requestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        childUpdates.put(myRequestRef + "status", newStatus.getStatusConst());
                        childUpdates.put(myRequestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        childUpdates.put(receiverRequestRef + "status", newStatus.getStatusConst());
                        childUpdates.put(receiverRequestRef + "updatedTimestamp", ServerValue.TIMESTAMP);

                        // Copied into an effectively final local so the success callback can read
                        // it.
                        User.Request.StatusEnum finalNewStatus = newStatus;
                        BaseActivity.DATABASE_REFERENCE.updateChildren(childUpdates)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {

                                        request.setStatus(finalNewStatus);
                                        // As with accept, the local status changes first, and the
                                        // screen is re-rendered only if it is still attached, so
                                        // the buttons match the new status.
                                        if(getActivity() != null) updateUI();

                                        // The raw status constant appears in the notification body
                                        // and the banner text. Its capitalized form is used as the
                                        // title.
                                        String status = finalNewStatus.getStatusConst();
                                        String capitalizedStatus = getCapitalizeFirstLetter(status);

                                        SendChatMessage sendChatMessage = new SendChatMessage(MyApplication.getContext());

                                        sendChatMessage.sendChatMessage(
                                                getChatId(request.getReceiverUser()),
                                                currentUser.getUid(),
                                                MyApplication.getContext().getResources().getString(R.string.Request) + " " + capitalizedStatus,
                                                currentUser.getDisplayName() + " has " + status + " this request. Tap to see details.",
                                                request.getReceiverUid(),
                                                request.getReceiverUser().getFcmToken(),
                                                request.getReceiverUser().isIsAnonymous(),
                                                request.getReceiverUser().isNewMessageAlert(),
                                                "requestRelated", request.getRequestId(),
                                                new OnCompletedListener() {
                                                    @Override
                                                    public void completed(boolean isSuccessful) {

                                                    }
                                                });

                                        // Banner text is built as "You have" + status constant +
                                        // "this request" from localized pieces, with the
                                        // capitalized constant as the title.
                                        showBanner(1,capitalizedStatus,MyApplication.getContext().getResources().getString(R.string.You_have) + " "+ status + " " + MyApplication.getContext().getResources().getString(R.string.this_request_),getActivity());
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        showBanner(2,MyApplication.getContext().getResources().getString(R.string.Error),e.getLocalizedMessage(),getActivity());
                                    }
                                });
                        break;
                }
            }




        }
        //alert when nearby - send automatic alert msg
        else if(toAlertUser != null){

            // Alert mode. Both alert buttons go through the same opt-in and cool-down checks and
            // differ only in the message text.
            switch(v.getId()){
                case R.id.request_detail_yes_button:
                    checkCoolAndSendFcm("Ice Cream Vendor is nearby. Tap to see details.");
                    break;
                case R.id.request_detail_send_message_button:
                    checkCoolAndSendFcm("Ice Cream Vendor will be nearby today. Tap to see details.");
                    break;
                case R.id.request_detail_directions_button:
                    // Opens the in-app map centered on the alert user, passed as "toFocusUser".
                    Fragment fragment = new MapFragment();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("toFocusUser", toAlertUser);

                    fragment.setArguments(bundle);

                    parentActivity.switchFragment(fragment,true);
                    break;
                case R.id.request_detail_cancel_button:
                    // Leaves without sending anything.
                    getFragmentManager().popBackStack();
                    break;
            }

        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is. An empty string makes
     * substring(0,1) throw, so callers must pass at least one character.
     */
    private String getCapitalizeFirstLetter(String string){
        return string.substring(0,1).toUpperCase() + string.substring(1);
    }

    /**
     * Runs the checks in order. First it tests whether the receiver accepts alerts, then the
     * cool-down decided by currentUser.isCustomerCool, and only then it sends. Each refusal shows
     * its own banner and sends nothing.
     */
    private void checkCoolAndSendFcm(String message){

        //check if user is accepting alert

        if(!toAlertUser.isAnyTruckNearbyAlert()){
            showBanner(0,MyApplication.getContext().getResources().getString(R.string.No_Alerts),MyApplication.getContext().getResources().getString(R.string.This_user_has_disabled_alerts_for_now_),getActivity());
        }
        else {
            //check the cool down for this customer
            if(currentUser.isCustomerCool(toAlertUser)){

                SendChatMessage sendChatMessage = new SendChatMessage(getActivity());

                // The message type is "nearbyAlertFromVendor" and the request id is null, because
                // this alert is not tied to any request.
                sendChatMessage.sendChatMessage(getChatId(toAlertUser),
                        currentUser.getUid(),
                        "Ice Cream Alert from " + currentUser.getDisplayName(),
                        message,
                        toAlertUser.getUid(),
                        toAlertUser.getFcmToken(),
                        toAlertUser.isIsAnonymous(),
                        toAlertUser.isNewMessageAlert(),
                        "nearbyAlertFromVendor", null,
                        new OnCompletedListener() {
                            @Override
                            public void completed(boolean isSuccessful) {

                                if(isSuccessful){
                                    // The last-alerted time for this customer is stored under the
                                    // current user, using server time, only after a successful
                                    // send. A failed send leaves it unchanged.
                                    BaseActivity.currentUserRef.child("customersLastAlerted").child(toAlertUser.getUid()).setValue(ServerValue.TIMESTAMP);

                                    showBanner(1,MyApplication.getContext().getResources().getString(R.string.Alert_Sent),MyApplication.getContext().getResources().getString(R.string.Customer_has_been_alerted_002c_successfully),getActivity());
                                }
                                else {
                                    showBanner(2,MyApplication.getContext().getResources().getString(R.string.Error),MyApplication.getContext().getResources().getString(R.string.There_was_an_error_sending_the_alert__Please_tray_again_),getActivity());
                                }
                            }
                        });

            }
            else {
                // Shown when isCustomerCool returns false. Nothing is sent, and the stored
                // last-alerted time is left as it was.
                showBanner(0,getString(R.string.Cool_Down),getString(R.string.You_have_recently_send_an_alert_to_this_customer__Please_wait_a_while_before_sending_another_alert_),getActivity());
            }
        }

    }
}
