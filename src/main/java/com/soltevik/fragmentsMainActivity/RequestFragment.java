/*
 * Builds a customer's visit request to one vendor, passed in as the "vendorUser" argument, and
 * sends it to the realtime database. Buttons fill newRequest step by step: popup menus choose an
 * order type and an eater count from the vendor's offered sizes, a place-autocomplete screen
 * supplies address and coordinates, and a date/time fragment returns the chosen slot through
 * onActivityResult. Sending stamps customer, vendor and OPEN status onto the request, checks the
 * required fields, then writes the same data under the shared requests node and under both users
 * in one multi-path update. On success it shows a banner, may play a sound, messages the vendor
 * and moves to the request list.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ServerValue;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.GlideApp;
import com.soltevik.util.appUtils.SendChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class RequestFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These codes let onActivityResult tell the autocomplete result from the date/time fragment's
     * result; they only need to differ from each other.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 420;
    private static final int PICK_DATE_TIME_REQUEST_CODE = 545;

    private User vendorUser = null;
    /**
     * Filled gradually by the UI callbacks; nothing is written to the database until
     * isValidRequest passes.
     */
    private User.Request newRequest = new User.Request();
    ImageView vendorProfileIV;
    TextView vendorDisplayName;
    Button pickAddressBtn, eventSizeBtn, eatersBtn, pickDateTimeBtn, sendRequestBtn;
    EditText instructionsET;
    /**
     * Created only when the jingle plays after a successful send, and released in onStop.
     */
    private MediaPlayer mediaPlayer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before inflating so that updateUI, run from onActivityCreated, can fill the header
        // from it.
        if (getArguments() != null && getArguments().getParcelable("vendorUser") != null) {
            vendorUser = getArguments().getParcelable("vendorUser");
        }

        View view = inflater.inflate(R.layout.fragment_request, container, false);
        vendorProfileIV = (ImageView) view.findViewById(R.id.request_profile_iv);
        vendorDisplayName = (TextView) view.findViewById(R.id.request_vendor_display_name);
        pickAddressBtn = (Button) view.findViewById(R.id.request_pick_address);
        pickDateTimeBtn = (Button) view.findViewById(R.id.request_pick_date_time);
        sendRequestBtn = (Button) view.findViewById(R.id.request_send_request);
        instructionsET = (EditText) view.findViewById(R.id.request_instructions_et);
        eventSizeBtn = view.findViewById(R.id.request_event_size_btn);
        eatersBtn = view.findViewById(R.id.request_ice_cream_eaters_btn);

        // The appended down-pointing triangle marks both buttons as dropdowns; the same suffix is
        // added each time their text is updated.
        eventSizeBtn.setText(getString(R.string.Order_Type_003a) + " \u25BC");
        eatersBtn.setText(getString(R.string.Ice_Cream_Eaters_003a) + " \u25BC");

        pickAddressBtn.setOnClickListener(this);
        eventSizeBtn.setOnClickListener(this);
        eatersBtn.setOnClickListener(this);
        pickDateTimeBtn.setOnClickListener(this);
        sendRequestBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity)getActivity()).setActionBarTitle(getString(R.string.Request_Visit));
        updateUI();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer != null) {mediaPlayer.release();}
    }

    private void updateUI() {

        // Load main profile Photo with Glide
        GlideApp.with(getActivity()).load(vendorUser.getProfileStorageRef()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.user).into(vendorProfileIV);

        vendorDisplayName.setText("");
        if (vendorUser.getDisplayName() != null) {vendorDisplayName.setText(vendorUser.getDisplayName());}

        // Defaults the order type to the first size the vendor offers, which also sets eaters to
        // that size's first option.
        if (vendorUser.getVendorEventSizesOffered() != null) {updateEventSize(vendorUser.getVendorEventSizesOffered().get(0).getEventSize());}

        if (newRequest.getEventSize() != null) {updateEaters(newRequest.getEventSize().getEaterOptions()[0].getLower());}
    }

    private void updateEventSize(User.Request.EventSize selectedEventSize) {

        // Choosing a size resets the eater count to the lower bound of that size's first option,
        // so a count picked for an earlier size is not carried over.
        newRequest.setEaters(selectedEventSize.getEaterOptions()[0].getLower());
        eventSizeBtn.setText(getString(R.string.Order_Type_003a) + " " + selectedEventSize.getName(getActivity()) + " \u25BC");
        updateEatersButton();
    }

    private void updateEaters(int selectedEaterOptionLower) {
        newRequest.setEaters(selectedEaterOptionLower);
        updateEatersButton();
    }

    private void updateEatersButton() {
        // The label comes from newRequest.getEaterOption(), so setEaters has to run before this
        // call, as both callers do.
        eatersBtn.setText(getString(R.string.Ice_Cream_Eaters_003a)  + " " + newRequest.getEaterOption().getDisplay() + " \u25BC");
    }

    @Override
    public void onClick(View v) {
        LatLngBounds autocompleteBounds = null;
        Intent intent = null;
        PlaceAutocomplete.IntentBuilder intentBuilder;
        PopupMenu popup;

        switch (v.getId()) {
            case R.id.request_event_size_btn:

                popup = new PopupMenu(getActivity(), eventSizeBtn); //Instantiate a popup
                for (User.EventSizeOffered eSizeOffered : vendorUser.getVendorEventSizesOffered()) {
                    // Each menu item id is the size's orderBy value; the listener maps it back
                    // through EventSize.getEventSize, and an id with no match leaves the selection
                    // unchanged.
                    popup.getMenu().add(0, eSizeOffered.getEventSize().getOrderBy(), 0, eSizeOffered.getEventSize().getName(getActivity()));
                }

                // Setup menu item selection
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        User.Request.EventSize selectedEventSize = User.Request.EventSize.getEventSize(item.getItemId());
                        if (selectedEventSize != null) {
                            updateEventSize(selectedEventSize);
                        }

                        return true;
                    }
                });

                //Show the popup Menu
                popup.show();

                break;
            case R.id.request_ice_cream_eaters_btn:
                popup = new PopupMenu(getActivity(), eatersBtn); //Instantiate a popup

                for(User.Request.EventSize.Eaters eater : newRequest.getEventSize().getEaterOptions()) {
                    // The item id is the option's lower bound, so the click handler can pass
                    // getItemId straight to updateEaters; an option with lower bound 20 sets
                    // eaters to 20.
                    popup.getMenu().add(0, eater.getLower(), 0, eater.getDisplay());
                }

                // Setup menu item selection
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        updateEaters(item.getItemId());
                        return true;
                    }
                });

                //Show the popup Menu
                popup.show();

                break;

            case R.id.request_pick_address:
                try {
                    // Restrict to autocomplete in the area
                    if (currentUser.getLocation() != null) {
                        // Set the bounds for autocomplete search
                        double lat = currentUser.getLocation().getLatitude();
                        double lon = currentUser.getLocation().getLongitude();
                        // The box extends 0.025 degrees of latitude each way, and the longitude
                        // offset is scaled by cos(latitude) so the box is roughly as wide on the
                        // ground as it is tall. At latitude 60, cos is 0.5, so longitude spreads
                        // 0.0125 degrees each side. Without a known location no bounds bias is
                        // applied to the search.
                        double degOff = .025;
                        double latDegOffMax = lat + degOff;
                        double latDegOffMin = lat - degOff;

                        double lonDegOffDiff = degOff * Math.cos(lat * Math.PI / 180);
                        double lonDegOffMax = lon + lonDegOffDiff;
                        double lonDegOffMin = lon - lonDegOffDiff;

                        LatLng southwest = new LatLng(latDegOffMin, lonDegOffMin);
                        LatLng northeast = new LatLng(latDegOffMax, lonDegOffMax);
                        autocompleteBounds = new LatLngBounds(southwest, northeast);
                    }

                    intentBuilder = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN);
                    if (autocompleteBounds != null) {intentBuilder.setBoundsBias(autocompleteBounds);}
                    intent = intentBuilder.build(getActivity());
                    // The chosen place comes back in onActivityResult under
                    // PLACE_AUTOCOMPLETE_REQUEST_CODE.
                    startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                } catch (GooglePlayServicesRepairableException e) {
                    // Both Play services failures are reported the same way, as an error banner
                    // with the exception's message.
                    showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
                } catch (GooglePlayServicesNotAvailableException e) {
                    showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
                }
                break;
            case R.id.request_pick_date_time:

                // Without a vendor uid this button does nothing.
                if (vendorUser != null && vendorUser.getUid() != null) {
                    // Show the block date time fragment on top of this one
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("requestVendorUser", vendorUser);
                    BlockDateTimeFragment blockDateTimeFragment = new BlockDateTimeFragment();
                    blockDateTimeFragment.setArguments(bundle);
                    // The target fragment lets BlockDateTimeFragment deliver its choice to this
                    // fragment's onActivityResult with PICK_DATE_TIME_REQUEST_CODE; it is added on
                    // top of this one rather than replacing it, and the back stack entry lets back
                    // return here.
                    blockDateTimeFragment.setTargetFragment(this, PICK_DATE_TIME_REQUEST_CODE);

                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().addToBackStack(null).add(R.id.fragment_main_layout, blockDateTimeFragment).commit();
                }

                break;
            case R.id.request_send_request:
                // Customer, vendor and status are set on every tap, before validation, so they
                // hold current values on each attempt.
                newRequest.setCustomerUid(currentUser.getUid());
                newRequest.setVendorUid(vendorUser.getUid());
                newRequest.setStatus(User.Request.StatusEnum.OPEN);
                // Instructions are optional; empty text does not set them.
                if (!instructionsET.getText().toString().isEmpty()){newRequest.setInstructions(instructionsET.getText().toString());}
                if (isValidRequest()) {
                    saveToFirebase(); // Send request to firebase real time database

                } else {
                    // Only the first missing item is reported: address first, then date, and
                    // otherwise a generic message covering the remaining fields.
                    if (newRequest.getAddress() == null) {
                        showBanner(2, getString(R.string.Missing_Address), getString(R.string.Please_pick_an_address__002f_location_to_continue_), getActivity());
                    } else if (newRequest.getRequestedDate() == null) {
                        showBanner(2, getString(R.string.Missing_Date), getString(R.string.Please_pick_date__002f_time_to_continue_), getActivity());
                    } else {
                        showBanner(2, getString(R.string.Missing_Info), getString(R.string.Please_fill_all_information_to_continue__), getActivity());
                    }
                }
                break;
            default:
                break;
        }

    }

    private boolean isValidRequest() {

        // Zero coordinates and -1 time values are treated as unset, and eaters must be zero or
        // more; every listed field has to pass for the request to be sent.
        if (newRequest.getCustomerUid() != null
                && newRequest.getVendorUid() != null
                && newRequest.getGooglePlaceId() != null
                && newRequest.getAddress() != null
                && newRequest.getLat() != 0
                && newRequest.getLon() != 0
                && newRequest.getEaters() > -1
                && newRequest.getRequestedDate() != null
                && newRequest.getRequestedTime() != -1
                && newRequest.getRequestedTimeMins() != -1) {
            return true;
        }

        return false;
    }

    private void saveToFirebase() {
        // Create a key for request and then create request as child in database

        final String key = BaseActivity.REQUESTS_REF.push().getKey();

        Map<String, Object> postValues = newRequest.toMap();
        // ServerValue.TIMESTAMP is a placeholder the database replaces with its own time on write,
        // so both timestamps come from the server clock, not the device.
        postValues.put("createdTimestamp", ServerValue.TIMESTAMP);
        postValues.put("updatedTimestamp", ServerValue.TIMESTAMP);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("requests/"+ key, postValues);

        childUpdates.put("users/"+ currentUser.getUid() + "/requests/" + key, postValues);
        childUpdates.put("users/"+ vendorUser.getUid() + "/requests/" + key, postValues);

        // updateChildren applies all three paths as one atomic update, so the request appears
        // under the shared node and both users together or not at all.
        BaseActivity.DATABASE_REFERENCE.updateChildren(childUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // created child.
                showBanner(1, getString(R.string.Done), getString(R.string.Request_has_been_successfully_sent), getActivity());
                playJingle();
                final SendChatMessage sendChatMessage = new SendChatMessage(getActivity());
                // The message is linked to the new request by the "requestRelated" type and the
                // key; its completion result is not acted on.
                sendChatMessage.sendChatMessage(getChatId(vendorUser), currentUser.getUid(), "New Order from " + currentUser.getDisplayName(), "You have received a new order. Tap to see details.", vendorUser.getUid(), vendorUser.getFcmToken(), vendorUser.isIsAnonymous(), vendorUser.isNewMessageAlert() ,"requestRelated", key, new OnCompletedListener() {
                    @Override
                    public void completed(boolean isSuccessful) {

                    }
                });

                // After a successful write the screen moves to the request list.
                parentActivity.switchFragment(new RequestListFragment(),false);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the screen stays as it is, with all entered data still in newRequest.
                showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Retrieve the data by using getPlace() method.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                pickAddressBtn.setText(place.getAddress());
                newRequest.setGooglePlaceId(place.getId());
                newRequest.setAddress(place.getAddress().toString());
                newRequest.setLat(place.getLatLng().latitude);
                newRequest.setLon(place.getLatLng().longitude);

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(getActivity(), data);

                showBanner(2, getString(R.string.Error), status.getStatusMessage(), getActivity());
            }
        } else if (requestCode == PICK_DATE_TIME_REQUEST_CODE) {
            // Selected date/time returned from BlockDateTimeFragment
            if (resultCode == Activity.RESULT_OK) {
                String requestDate = data.getStringExtra("requestedDate");
                // Missing time extras fall back to 0.
                int requestTime = data.getIntExtra("requestedTime", 0);
                int requestTimeMins = data.getIntExtra("requestedTimeMins", 0);
                Log.e("requestDate", requestDate);

                try {
                    // Minutes are zero-padded, so 5 becomes "05"; a parse failure only skips this
                    // label update, and the request fields below are still set.
                    pickDateTimeBtn.setText(getDisplayFormatDate(sdf.parse(requestDate)) + " @ " + BaseActivity.intTo12Hour(requestTime) +":"+String.format("%02d",requestTimeMins) + " "+BaseActivity.amPm(requestTime, getActivity()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                newRequest.setRequestedDate(requestDate);
                newRequest.setRequestedTime(requestTime);
                newRequest.setRequestedTimeMins(requestTimeMins);

            }
        }
    }

    private void playJingle(){
        if (currentUser.isSoundIsOn()) {
            // The sound is looked up by the raw resource name "icecream" at run time, and it plays
            // only when the current user's sound setting is on.
            int iceCreamSound = getResources().getIdentifier("icecream", "raw", getActivity().getPackageName());
            mediaPlayer = MediaPlayer.create(getActivity(), iceCreamSound);
            mediaPlayer.start();
        }
    }

    public interface OnSelectedDateTime {
        public void onSelected();
    }

}
