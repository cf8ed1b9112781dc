/*
 * Shows a Google Map of nearby users and, for vendors, markers for their own requests, and opens a
 * popup when a marker is tapped. The map arrives asynchronously through onMapReady, and location
 * fixes arrive as local broadcasts from LocationUpdatesService. Changes to nearby users arrive as
 * EventBus events, and their handlers add, replace or animate markers stored on the User objects
 * in the activity's nearUsersMap. For vendors, a Firebase child listener on the user's "requests"
 * node fills requestsMarkersMap; it is attached in onStart and detached in onStop, where those
 * markers are also removed. updateUI sets the legends, the bottom button and the self marker
 * according to user type, and it runs again after permission results, map readiness and
 * show-on-map toggles.
 */
package com.soltevik.fragmentsMainActivity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.R;
import com.soltevik.services.LocationUpdatesService;
import com.soltevik.util.EventBus.InitialQueryLoaded;
import com.soltevik.util.EventBus.LocationPermissionResult;
import com.soltevik.util.EventBus.OnKeyMoved;
import com.soltevik.util.EventBus.OnKeyUpdated;
import com.soltevik.util.Listeners.OnDistTimeListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.DistanceTime;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the map callbacks and View.OnClickListener itself, so this one instance receives
 * marker taps, map taps, camera-move starts and clicks on its own views. currentUser, mainActivity
 * and parentActivity are not declared here; they are inherited fields used throughout.
 */
public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener {

    /**
     * Hosts the map. Its lifecycle methods are forwarded from this fragment's lifecycle.
     */
    private MapView mapView;
    /**
     * Stays null until onMapReady runs, so updateUI, initializeMap and centerMap check it before
     * touching it.
     */
    private GoogleMap map;
    /**
     * Marker for the vendor's own position. updateUI replaces it, and MyReceiver moves it when a
     * new fix arrives.
     */
    private Marker selfMarker;
    /**
     * Reset in onCreateView, so a recreated view centers once more on the first known location.
     */
    private boolean initialCentered = false;
    /**
     * Cleared in onStart before the geo query restarts, so the empty-result dialog in
     * onInitialQueryLoaded can fire only on the first load after each start.
     */
    private boolean initialQueryLoaded = false;
    /**
     * The most recently shown marker popup. It is dismissed on map taps, camera moves and onPause.
     */
    private PopupWindow popupWindow;
    /**
     * Their text and top drawables are chosen per user type in updateUI, and their tooltip text
     * per user type in onClick.
     */
    private TextView legend1Icon, legend2Icon, legend3Icon;
    private Button mapBottomButton;
    private ImageView crosshair;
    /**
     * Remembers the last legend tooltip, so the next click on any of this fragment's views can
     * remove it before doing anything else.
     */
    private Tooltip.TooltipView legendTooltipView;

    //for receiving location from service in foreground
    private MyReceiver myReceiver;

    //requests markers
    private Query requestsQuery;
    /**
     * Built in onActivityCreated, attached in onStart and removed in onStop, in both cases only
     * for vendors.
     */
    private ChildEventListener requestsQueryListener;
    /**
     * Request id to request, holding only requests that got a marker. createRequestMarker fills
     * it, onMarkerClicked reads it, and onStop empties it after removing the markers.
     */
    private HashMap<String, User.Request> requestsMarkersMap = new HashMap<>();

    //constants
    private static final int ZOOM_LEVEL = 13;

    /**
     * Optional request passed in the arguments. It is checked after each request child is added,
     * so it is focused once its marker exists.
     */
    private User.Request toFocusRequest;
    /**
     * Optional user passed in the arguments. It is focused when the first geo query result arrives
     * in onInitialQueryLoaded.
     */
    private User toFocusUser;

    /**
     * EventBus subscriber that rebuilds the marker of the user whose uid is in the event, so the
     * icon matches that user's new state.
     */
    @Subscribe
    public void onKeyUpdated(OnKeyUpdated onKeyUpdated) {
        updateMarker(onKeyUpdated.uidUpdated);
    }

    /**
     * EventBus subscriber that glides the marker carried by the event to the event's GeoLocation
     * over three seconds.
     */
    @Subscribe
    public void onKeyMoved(OnKeyMoved onKeyMoved) {
        animateMarkerTo(onKeyMoved.marker, onKeyMoved.location);
    }

    /**
     * EventBus subscriber for the end of the activity's initial nearby query. It may show the
     * empty-result dialog and then focuses the user passed in the arguments.
     */
    @Subscribe
    public void onInitialQueryLoaded(InitialQueryLoaded initialQueryLoaded) {

        //check if customer any filtered
        if (currentUser.getUserType().equals("customer")) {
            // Requires the host to be MainActivity. For customers, an empty "nearVendorsMobile"
            // list on the first load since onStart shows dialog 2.
            List<User> nearMobileVendors = ((MainActivity) getActivity()).getNearFiltered("nearVendorsMobile");
            if (nearMobileVendors.isEmpty() && !this.initialQueryLoaded)
                showAlertDialog(2);
        }
        // Set after the check, so later loads before the next onStart do not show the dialog
        // again.
        this.initialQueryLoaded = true;

        //focus the user passed in the arguments, if it is on the map
        if (toFocusUser != null) {
            // The user is looked up by uid in the activity's map rather than taken from the
            // parceled toFocusUser, because only the map entry carries the marker.
            User focusUser = ((MainActivity) getActivity()).nearUsersMap.get(toFocusUser.getUid());
            // The marker is null when createMarker produced no MarkerOptions for this user,
            // meaning no location or no icon for the pairing; in that case nothing is focused.
            if (focusUser != null && focusUser.getMarker() != null) {
                onMarkerClicked(focusUser.getMarker());
            }
        }
    }

    /**
     * Runs updateUI again once permission is granted, so the my-location layer or the self marker
     * can be turned on now that the checkLocationPermissions guards pass.
     */
    @Override
    public void onLocationPermissionResult(LocationPermissionResult locationPermissionResult) {
        super.onLocationPermissionResult(locationPermissionResult);
        if (locationPermissionResult.isGranted) {
            updateUI();
        }
    }


    /*--------------------------------------- android -------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to container.
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        //set args
        if (getArguments() != null) {
            // Each key is read only when present; absent keys leave the focus fields null, and
            // then no marker is focused.
            if (getArguments().getParcelable("toFocusRequest") != null) {
                toFocusRequest = getArguments().getParcelable("toFocusRequest");
            }
            if (getArguments().getParcelable("toFocusUser") != null) {
                toFocusUser = getArguments().getParcelable("toFocusUser");
            }
        }

        //receiver for location updates
        myReceiver = new MyReceiver();

        mapView = (MapView) view.findViewById(R.id.map_view);
        // MapView needs its lifecycle forwarded: onCreate here, then onResume, onPause, onDestroy
        // (with this view, in onDestroyView) and onLowMemory below. getMapAsync calls onMapReady
        // later.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        legend1Icon = (TextView) view.findViewById(R.id.legend_1_icon);
        legend2Icon = (TextView) view.findViewById(R.id.legend_2_icon);
        legend3Icon = (TextView) view.findViewById(R.id.legend_3_icon);
        crosshair = (ImageView) view.findViewById(R.id.crosshair);
        mapBottomButton = (Button) view.findViewById(R.id.map_bottom_button);

        // All five views send clicks to this fragment's onClick, which branches on the view id.
        legend1Icon.setOnClickListener(this);
        legend2Icon.setOnClickListener(this);
        legend3Icon.setOnClickListener(this);
        crosshair.setOnClickListener(this);
        mapBottomButton.setOnClickListener(this);

        // Cleared here so the new view centers once on the first location it sees.
        initialCentered = false;
        return view;
    }

    /**
     * The requests query, the first updateUI and the listener are set up only when the app user,
     * currentUserRef and a Firebase-authenticated user all exist. Otherwise requestsQuery and
     * requestsQueryListener stay null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (currentUser != null && BaseActivity.currentUserRef != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Child "requests" under the current user's database node. It is the source of the
            // vendor's request markers.
            requestsQuery = BaseActivity.currentUserRef.child("requests");
            updateUI();
            setRequestsQueryListener();
        }
    }

    /**
     * setMyLocationEnabled is only reached after mainActivity.checkLocationPermissions() passes at
     * runtime, which lint cannot see; the annotation silences that warning.
     */
    @SuppressLint("MissingPermission")
    private void updateUI() {
        // The action bar is hidden while the map shows and is made visible again in onStop.
        parentActivity.setActionBarVisible(false);
        if (currentUser != null) {
            // Both tooltip texts start empty and stay empty for a user type other than "customer"
            // or "vendor".
            String legend1TooltipText = "", buttonTooltipText = "";

            if (currentUser.getUserType().equals("customer")) {
                legend1TooltipText = BaseActivity.capitalized(getString(R.string.Tap_Icons_To_See_Info_And_Order_A_Truck));
                buttonTooltipText = BaseActivity.capitalized(getString(R.string.Tap_To_see_A_List_Of_Trucks));
                legend1Icon.setText(getString(R.string.Truck));
                legend1Icon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_truck_icp_red), null, null);
                legend2Icon.setText(getString(R.string.Parlour));
                legend2Icon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_shop_icp_red), null, null);
                legend3Icon.setText(getString(R.string.Push_Cart));
                legend3Icon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_ice_cream_cart_icp_red_30dp), null, null);
                mapBottomButton.setText(getString(R.string.Find_a_Truck));
                // The blue my-location dot needs the map and the permission. If either is missing
                // now, a later updateUI call from onMapReady or from the permission result turns
                // it on.
                if (map != null && mainActivity != null && mainActivity.checkLocationPermissions())
                    map.setMyLocationEnabled(true);
            } else if (currentUser.getUserType().equals("vendor")) {
                legend1TooltipText = BaseActivity.capitalized(getString(R.string.Tap_map_key_to_see_what_icons_mean));
                buttonTooltipText = BaseActivity.capitalized(getString(R.string.Tap_to_show_002fhide_your_location_on_map));
                legend1Icon.setText(getString(R.string.Alert_When_Nearby));
                legend1Icon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.alert_customer), null, null);
                legend2Icon.setText(getString(R.string.Open_Request));
                legend2Icon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.request_customer), null, null);
                legend3Icon.setText(getString(R.string.Previously_Seen));
                legend3Icon.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.inactive_customer), null, null);

                // Vendors whose category is "non_mobile" get no bottom button, and the visibility
                // check further down then skips its tooltip.
                if (currentUser.getVendorTypeEnum().getVendorCategory().equals("non_mobile"))
                    mapBottomButton.setVisibility(View.GONE);
                else mapBottomButton.setVisibility(View.VISIBLE);

                // Vendors are drawn on the map only when both show-on-map and the schedule allow
                // it. The self marker uses the vendor's own icon at zIndex 10, above request
                // markers (5) and near-user markers (the default 0).
                if (currentUser.isVendorShowOnMap() && currentUser.isVendorAvailableBySchedule()) {
                    mapBottomButton.setText(getString(R.string.Hide_Me_on_Map));
                    if (map != null && mainActivity != null && mainActivity.checkLocationPermissions() && currentUser.getLocation() != null) {
                        //avoid leaving a stale self marker behind on repeated updates
                        if (selfMarker != null) selfMarker.remove();
                        selfMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(currentUser.getLocation().getLatitude(), currentUser.getLocation().getLongitude()))
                                .icon(getBitmapDescriptor(currentUser.getVendorTypeEnum().getMarkerIconResourceId()))
                                .zIndex(10)
                        );
                        // The blue dot is turned off because the self marker already shows the
                        // vendor's position.
                        map.setMyLocationEnabled(false);
                    }
                } else {
                    // This branch covers a hidden vendor or one outside scheduled hours. The
                    // button offers to show the vendor, and any self marker is removed in favour
                    // of the blue dot.
                    mapBottomButton.setText(getString(R.string.Show_Me_on_Map));
                    if (map != null && mainActivity != null && mainActivity.checkLocationPermissions()) {
                        if (selfMarker != null) selfMarker.remove();
                        map.setMyLocationEnabled(true);
                    }
                }
            }

            //show tooltips
            SharedPreferences sharedPref = getActivity().getSharedPreferences("icpPreferences", Context.MODE_PRIVATE);
            // Only closing the legend 1 tooltip or the bottom-button tooltip by hand sets this
            // flag, in getTooltipView's callback. Until then, every updateUI call shows the
            // tooltips again.
            boolean isTooltipsShown = sharedPref.getBoolean("isNewTooltipsShown", false);
            if (!isTooltipsShown) {
                legendTooltipView = getTooltipView(legend1Icon, Tooltip.Gravity.BOTTOM, legend1TooltipText);
                legendTooltipView.show();
                if (mapBottomButton.getVisibility() == View.VISIBLE)
                    getTooltipView(mapBottomButton, Tooltip.Gravity.TOP, buttonTooltipText).show();
            }
        }
    }

    /**
     * Stores the map, turns off the built-in my-location button (the crosshair view recenters
     * instead), disables rotate and tilt gestures, and routes marker, map-tap and camera-start
     * events to this fragment.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnCameraMoveStartedListener(this);

        // Runs again here because the call from onActivityCreated may have come before the map
        // existed, when the my-location and self-marker steps were skipped.
        updateUI();

        initializeMap();
    }

    /**
     * Restarts the activity's geo query and clears the first-load flag. For vendors it reattaches
     * the requests listener; Firebase then calls onChildAdded for every existing child, which
     * rebuilds the markers that onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mainActivity != null) {
            initialQueryLoaded = false;
            mainActivity.startGeoQueryListener();
        }
        if (currentUser.getUserType().equals("vendor"))
            requestsQuery.addChildEventListener(requestsQueryListener);
    }

    /**
     * The map view is resumed before super. The location receiver listens only between onResume
     * and onPause, so location fixes reach the map only while the fragment is in front.
     */
    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();

        parentActivity.setActionBarVisible(false);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myReceiver,
                new IntentFilter(LocationUpdatesService.ACTION_BROADCAST));
    }

    /**
     * Unregisters first, so no broadcast arrives while the map is paused, and closes any open
     * popup so it does not outlive the visible map.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myReceiver);
        super.onPause();
        mapView.onPause();
        dismissPopupWindow();
    }

    /**
     * Shows the action bar again and detaches the vendor's requests listener. All request markers
     * are removed and the map is emptied, so that the listener attached again in onStart rebuilds
     * them without duplicates.
     */
    @Override
    public void onStop() {
        super.onStop();
        parentActivity.setActionBarVisible(true);
        if (currentUser.getUserType().equals("vendor"))
            requestsQuery.removeEventListener(requestsQueryListener);

        //remove request markers
        for (Map.Entry<String, User.Request> requestEntry : requestsMarkersMap.entrySet()) {
            User.Request request = requestEntry.getValue();
            Marker marker = request.getMarker();
            if (marker != null) {
                marker.remove();
            }
        }
        requestsMarkersMap.clear();
    }

    /**
     * The map view is destroyed together with this fragment's view, matching the onCreate call in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /*--------------------------------------- android -------------------------------------------*/


    /*--------------------------------------- map -----------------------------------------------*/

    private void initializeMap() {
        // The map centers once per view, on the first known location once the map is ready. Later
        // updates only move the self marker.
        if (map != null && !initialCentered && currentUser.getLocation() != null) {
            // After this, only the self marker follows new fixes; the camera does not move again
            // until the crosshair is tapped.
            centerMap();
            initialCentered = true;
        }
    }

    /**
     * Animates the camera to currentUser's location at ZOOM_LEVEL. It does nothing while the map
     * or the location is missing.
     */
    private void centerMap() {
        if (map != null && currentUser.getLocation() != null) {
            // Clears the top padding that onMarkerClicked adds, so the user's location lands at
            // the true center of the map.
            map.setPadding(0, 0, 0, 0);
            LatLng latLng = new LatLng(currentUser.getLocation().getLatitude(), currentUser.getLocation().getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(ZOOM_LEVEL).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }

    /**
     * Builds options from the user's near type. When no options come back, no marker is added and
     * the user's marker reference is left as it was. The tag lets onMarkerClicked tell user
     * markers from request markers.
     */
    private void createMarker(User user) {
        MarkerOptions markerOptions = getMarkerOptions(user, getNearUserType(user));
        if (markerOptions != null) {
            Marker marker = map.addMarker(markerOptions);
            marker.setTag(user);
            user.setMarker(marker);
        }
    }

    //called when an OnKeyUpdated event is received
    public void updateMarker(String uidUpdated) {
        // The cast requires the hosting activity to be MainActivity.
        HashMap<String, User> nearUserMap = ((MainActivity) getActivity()).nearUsersMap;
        for (User user : nearUserMap.values()) {
            if (user.getUid().equals(uidUpdated)) {
                //remove old vendor marker
                Marker marker = user.getMarker();
                if (marker != null) {
                    marker.remove();
                    createMarker(user);
                } else
                    createMarker(user);
                break;
            }
        }

    }

    /**
     * Returns null when there is no user, no location or no icon, so createMarker adds nothing.
     * This is how vendors unavailable to the viewer stay off the map.
     */
    private MarkerOptions getMarkerOptions(User user, String nearUserType) {
        if (user != null && user.getLocation() != null) {
            //create a new MarkerOptions
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(user.getLocation().getLatitude(), user.getLocation().getLongitude()));

            BitmapDescriptor bitmapDescriptor = getMarkerIcon(user, nearUserType);
            if (bitmapDescriptor != null) {
                options.icon(bitmapDescriptor);
                return options;
            }
        }
        return null;
    }

    /**
     * The icon depends on who is looking. Customers only see "nearVendors": mobile vendors need
     * show-on-map, the schedule and the blocked hours all to allow it, while non_mobile vendors
     * need only the last two. Vendors see customers: the alert types get alert_customer when
     * isCustomerCool is true and greed_hand_with_exclamation otherwise, and previously seen
     * customers get inactive_customer. Every other pairing returns null. For example, a customer
     * looking at a mobile vendor with vendorShowOnMap false gets null, so no marker is drawn.
     */
    private BitmapDescriptor getMarkerIcon(User user, String nearUserType) {
        if (nearUserType != null) {
            if (currentUser.getUserType().equals("customer")) {
                switch (nearUserType) {
                    case "nearVendors":
                        if (user.getVendorTypeEnum() != null && user.getVendorTypeEnum().getVendorCategory().equals("mobile")) {
                            if (user.isVendorShowOnMap() && user.isVendorAvailableBySchedule() && user.isVendorAvailableByBlockedHours()) {
                                return getBitmapDescriptor(user.getVendorTypeEnum().getMarkerIconResourceId());
                            }
                        } else if (user.getVendorTypeEnum() != null && user.getVendorTypeEnum().getVendorCategory().equals("non_mobile")) {
                            if (user.isVendorAvailableBySchedule() && user.isVendorAvailableByBlockedHours()) {
                                return getBitmapDescriptor(user.getVendorTypeEnum().getMarkerIconResourceId());
                            }

                        }
                        break;
                }
            } else if (currentUser.getUserType().equals("vendor")) {
                switch (nearUserType) {
                    case "nearCustomersWantAlertV3":
                    case "nearCustomersWantAlert":
                        if (currentUser.isCustomerCool(user))
                            return BitmapDescriptorFactory.fromResource(getResources().getIdentifier("alert_customer", "drawable", getActivity().getPackageName()));
                        return BitmapDescriptorFactory.fromResource(getResources().getIdentifier("greed_hand_with_exclamation", "drawable", getActivity().getPackageName()));
                    case "nearCustomersPreviouslySeen":
                        return BitmapDescriptorFactory.fromResource(getResources().getIdentifier("inactive_customer", "drawable", getActivity().getPackageName()));

                }
            }
        }
        return null;
    }

    /**
     * Classifies a user for icon and popup choices. A customer with the nearby alert on and an app
     * version gives "nearCustomersWantAlertV3"; with the alert on and no app version,
     * "nearCustomersWantAlert"; with the alert off, "nearCustomersPreviouslySeen". Vendors give
     * "nearVendors", and a null or other user type gives null.
     */
    public static String getNearUserType(User user) {
        if (user.getUserType() != null) {
            if (user.getUserType().equals("customer")) {
                if (user.isAnyTruckNearbyAlert() && user.getAppVersion() != null) {
                    return "nearCustomersWantAlertV3";
                } else if (user.isAnyTruckNearbyAlert()) {
                    return "nearCustomersWantAlert";
                } else if (!user.isAnyTruckNearbyAlert()) {
                    return "nearCustomersPreviouslySeen";
                }
            } else if (user.getUserType().equals("vendor")) {
                return "nearVendors";
            }
        }

        return null;
    }

    /**
     * Moves the marker in frames 16 ms apart over 3000 ms, with accelerate-decelerate easing. The
     * Handler is bound to the thread that calls this method, and the frames run on that thread.
     */
    private void animateMarkerTo(final Marker marker, GeoLocation location) {
        final double lat = location.latitude;
        final double lng = location.longitude;

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 3000;

        // Read once, so every frame interpolates from the same origin rather than from where the
        // previous frame left the marker.
        final LatLng startPosition = marker.getPosition();
        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // Fraction of the duration elapsed. For example, 1500 ms in gives t = 0.5, and the
                // interpolator's cos((t+1)π)/2 + 0.5 gives v = 0.5, so the marker is halfway.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                // Latitude and longitude are each interpolated linearly between start and target
                // by the eased fraction v.
                double currentLat = (lat - startPosition.latitude) * v + startPosition.latitude;
                double currentLng = (lng - startPosition.longitude) * v + startPosition.longitude;
                marker.setPosition(new LatLng(currentLat, currentLng));

                // Repeat till progress is complete
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /*----------------------------------- request markers ---------------------------------------*/

    private void setRequestsQueryListener() {
        // Only builds the listener; onStart attaches it, and only for vendors.
        requestsQueryListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Snapshots for which requestParser returns null are ignored.
                User.Request request = requestParser(dataSnapshot);
                if (request != null) {
                    createRequestMarker(request);
                    // Request children arrive one at a time, so the focus check runs after each
                    // one and succeeds once the target's marker exists.
                    if (toFocusRequest != null) {
                        User.Request thisRequest = requestsMarkersMap.get(toFocusRequest.getRequestId());
                        if (thisRequest != null && thisRequest.getMarker() != null) {
                            onMarkerClicked(thisRequest.getMarker());
                        }
                    }
                }
            }

            // An edited request gets its marker rebuilt, so the icon follows status changes.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                User.Request request = requestParser(dataSnapshot);
                if (request != null) {
                    updateRequestMarker(request);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * The marker's tag is the Request, and the request goes into the map only when an icon exists,
     * so requests with other statuses get neither a marker nor an entry. A second put with the
     * same id replaces the earlier entry.
     */
    private void createRequestMarker(User.Request request) {
        MarkerOptions markerOptions = getMarkerOptions(request);
        if (markerOptions != null) {
            Marker marker = map.addMarker(markerOptions);
            request.setMarker(marker);
            marker.setTag(request);
            requestsMarkersMap.put(request.getRequestId(), request);
        }
    }

    //called when a request changes in the requests query
    private void updateRequestMarker(User.Request updatedRequest) {
        // Only requests already in requestsMarkersMap are updated here; a changed request whose id
        // is not there gets no marker from this method.
        for (User.Request request : requestsMarkersMap.values()) {
            if (request.getRequestId().equals(updatedRequest.getRequestId())) {
                //remove old marker
                Marker marker = request.getMarker();
                if (marker != null) {
                    marker.remove();
                    // Through put, createRequestMarker replaces the map entry for this id with the
                    // updated request.
                    createRequestMarker(updatedRequest);
                    Log.e("RequestMarker", "updating icon");
                } else
                    createRequestMarker(updatedRequest);
                break;
            }
        }
    }

    /**
     * Request markers sit at zIndex 5, above near-user markers and below the self marker at 10.
     * Returns null when the status has no icon.
     */
    private MarkerOptions getMarkerOptions(User.Request request) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(request.getLat(), request.getLon()));
        markerOptions.zIndex(5);
        BitmapDescriptor bitmapDescriptor = getMarkerIcon(request);
        if (bitmapDescriptor != null) {
            markerOptions.icon(bitmapDescriptor);
        } else {
            markerOptions = null;
        }
        return markerOptions;
    }

    /**
     * OPEN maps to red_hand_with_dollar and ACCEPTED to request_customer; a null request, a null
     * status or any other status yields null.
     */
    private BitmapDescriptor getMarkerIcon(User.Request request) {
        if (request != null && request.getStatusEnum() != null) {
            switch (request.getStatusEnum()) {
                case OPEN:
                    return BitmapDescriptorFactory.fromResource(getResources().getIdentifier("red_hand_with_dollar", "drawable", getActivity().getPackageName()));
                case ACCEPTED:
                    return BitmapDescriptorFactory.fromResource(getResources().getIdentifier("request_customer", "drawable", getActivity().getPackageName()));
            }
        }
        return null;
    }

    /*----------------------------------- request markers ---------------------------------------*/

    private BitmapDescriptor getBitmapDescriptor(int id) {

        // Draws the drawable into an ARGB_8888 bitmap of its intrinsic size, for example 48×48 to
        // 48×48, so that drawable resources that are not plain bitmaps can serve as marker icons.
        Drawable vectorDrawable = ContextCompat.getDrawable(getActivity(), id);
        int h = vectorDrawable.getIntrinsicHeight();
        int w = vectorDrawable.getIntrinsicWidth();
        // A Drawable draws into its bounds, so the bounds must cover the bitmap before draw is
        // called.
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);

    }

    /*--------------------------------------- map -----------------------------------------------*/


    @Override
    public void onClick(View v) {
        // Every click first closes a visible legend tooltip, so at most one legend tooltip shows
        // at a time.
        if (legendTooltipView != null && legendTooltipView.isShown()) legendTooltipView.remove();
        switch (v.getId()) {
            // Recenters on the user and clears the padding left by a marker focus.
            case R.id.crosshair:
                centerMap();
                break;
            // Each legend icon shows an explanation tooltip for the viewer's type. Users who are
            // neither customers nor vendors get nothing.
            case R.id.legend_1_icon:
                if (currentUser.getUserType().equals("customer")) {
                    legendTooltipView = getTooltipView(legend1Icon, Tooltip.Gravity.BOTTOM, getString(R.string.Ice_cream_trucks_0021_Tap_icons_for_more_info_and_to_request_a_visit));
                    legendTooltipView.show();
                } else if (currentUser.getUserType().equals("vendor")) {
                    legendTooltipView = getTooltipView(legend1Icon, Tooltip.Gravity.BOTTOM, getString(R.string.These_customers_want_you_to_alert_them_when_you_are_going_to_their_neighborhood__Tap_icons_for_more_info));
                    legendTooltipView.show();
                }
                break;

            case R.id.legend_2_icon:
                if (currentUser.getUserType().equals("customer")) {
                    legendTooltipView = getTooltipView(legend2Icon, Tooltip.Gravity.BOTTOM, getString(R.string.Ice_cream_parlours_0021_Tap_icons_for_more_info));
                    legendTooltipView.show();
                } else if (currentUser.getUserType().equals("vendor")) {
                    legendTooltipView = getTooltipView(legend2Icon, Tooltip.Gravity.BOTTOM, getString(R.string.These_customers_are_requesting_a_visit_for_delivery_or_to_book_event__Tap_icons_for_more_info));
                    legendTooltipView.show();
                }
                break;

            case R.id.legend_3_icon:
                if (currentUser.getUserType().equals("customer")) {
                    legendTooltipView = getTooltipView(legend3Icon, Tooltip.Gravity.BOTTOM, getString(R.string.Ice_cream_carts_0021_Tap_icons_for_more_info_and_to_send_message));
                    legendTooltipView.show();
                } else if (currentUser.getUserType().equals("vendor")) {
                    legendTooltipView = getTooltipView(legend3Icon, Tooltip.Gravity.BOTTOM, getString(R.string.These_are_customers_that_are_not_active_now_but_have_been_in_the_past__Clusters_of_these_show_areas_of_high_interest));
                    legendTooltipView.show();
                }
                break;

            // Customers open the vendor list. Vendors toggle vendorShowOnMap: hiding is allowed at
            // any time, while showing needs isVendorAvailableBySchedule. The flipped value is
            // written to Firebase, and the local flag and the UI change only in the completion
            // callback when the write succeeds. For example, shown true writes false, and after
            // success the button reads "Show Me on Map".
            case R.id.map_bottom_button:
                if (currentUser.getUserType().equals("customer")) {
                    parentActivity.switchFragment(new VendorListFragment(), true);
                } else if (currentUser.getUserType().equals("vendor")) {
                    // Captured before the asynchronous write, so the callback flips the value as
                    // it was at click time.
                    final boolean vendorShowOnMap = currentUser.isVendorShowOnMap();
                    if (vendorShowOnMap || currentUser.isVendorAvailableBySchedule()) {
                        BaseActivity.currentUserRef.child("vendorShowOnMap").setValue(!vendorShowOnMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    currentUser.setVendorShowOnMap(!vendorShowOnMap);
                                    updateUI();
                                    if (currentUser.isVendorShowOnMap())
                                        showBanner(1, getString(R.string.Updated), getString(R.string.You_are_now_showing_your_locaton_on_map_to_customers_), getActivity());
                                    else
                                        showBanner(1, getString(R.string.Updated), getString(R.string.Your_locaton_is_now_hidden_on_map_from_customers_), getActivity());
                                } else
                                    showBanner(2, getString(R.string.Error), getString(R.string.Error_changing_status_002c_Please_try_again_), getActivity());
                            }
                        });
                    } else {
                        showBanner(2, getString(R.string.Show_on_Map), getString(R.string.You_can_only_appear_on_the_map_during_open_hours__Edit_hours_if_you_wish_to_appear_on_the_map_now), getActivity());
                    }
                }
                break;
        }
    }


    /**
     * Builds a Tooltip anchored to view with the given gravity and text, at most 200 dp wide, with
     * an arrow and no overlay.
     */
    private Tooltip.TooltipView getTooltipView(final View view, Tooltip.Gravity gravity, String tipText) {
        return Tooltip.make(getActivity(),
                new Tooltip.Builder(101)
                        .anchor(view, gravity)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(false, false), 0)
                        .activateDelay(0)
                        .showDelay(0)
                        .text(tipText)
                        .maxWidth(BaseActivity.convertDpToPixel(200, getActivity()))
                        .withArrow(true)
                        .withOverlay(false)
                        .withStyleId(R.style.MyToolTip)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .withCallback(new Tooltip.Callback() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch) {
                                // Only a close by the user on the legend 1 or bottom-button
                                // tooltip marks the tooltips as seen, which stops updateUI from
                                // showing them again.
                                if (fromUser) {
                                    if (view == legend1Icon || view == mapBottomButton) {
                                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("icpPreferences", Context.MODE_PRIVATE);
                                        sharedPreferences.edit().putBoolean("isNewTooltipsShown", true).apply();
                                    }
                                }
                            }

                            @Override
                            public void onTooltipFailed(Tooltip.TooltipView tooltipView) {

                            }

                            @Override
                            public void onTooltipShown(Tooltip.TooltipView tooltipView) {

                            }

                            @Override
                            public void onTooltipHidden(Tooltip.TooltipView tooltipView) {

                            }
                        })
                        .build());
    }

    /**
     * Returning true consumes the tap, so the map skips its default camera move and info window;
     * onMarkerClicked moves the camera itself.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        onMarkerClicked(marker);
        return true;
    }

    /**
     * Tapping the map away from markers closes the popup.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        dismissPopupWindow();
    }

    /**
     * Any camera move closes the popup. This includes the animation started by onMarkerClicked, so
     * an old popup closes before the new one opens.
     */
    @Override
    public void onCameraMoveStarted(int i) {
        dismissPopupWindow();
    }

    /**
     * Adds top padding of 70% of the map height, which shifts the camera target into the lower
     * part of the map, then animates to the marker. For example, with a 1000 px map on a 1200 px
     * screen, markerY = 700, and popupY = 1200 − 700 − 80 = 420 px measured up from the bottom of
     * the screen.
     */
    private void onMarkerClicked(final Marker marker) {
        final int markerY = (int) (mapView.getHeight() * 0.7);
        // The padding stays until centerMap resets it.
        map.setPadding(0, markerY, 0, 0);
        LatLng latLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(ZOOM_LEVEL).build();
        CameraUpdate center = CameraUpdateFactory.newCameraPosition(cameraPosition);
        // The popup opens only when the 1000 ms animation finishes. If the animation is cancelled,
        // for example by a drag, onCancel does nothing and no popup appears.
        map.animateCamera(center, 1000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int popupY = screenHeight - markerY - ((int) (mapView.getHeight() * 0.08));
                HashMap<String, User> nearUsersMap = ((MainActivity) getActivity()).nearUsersMap;
                // The marker tag tells user markers from request markers. The user is looked up
                // again by uid so the popup shows the current entry from the activity's map, and
                // none opens for a user who left it meanwhile.
                if (marker.getTag() instanceof User) {
                    User clickedUser = (User) marker.getTag();
                    User user = nearUsersMap.get(clickedUser.getUid());
                    if (user != null) showPopup(user, null, 0, popupY);
                } else if (marker.getTag() instanceof User.Request) {
                    final User.Request clickedRequest = (User.Request) marker.getTag();
                    final User.Request request = requestsMarkersMap.get(clickedRequest.getRequestId());
                    // The request's receiver is taken from nearUsersMap when it is present there.
                    // Otherwise it is read once from USERS_REF by uid and parsed before the popup
                    // opens.
                    User receiverUser = nearUsersMap.get(request.getReceiverUid());
                    if (receiverUser != null) {
                        request.setReceiverUser(receiverUser);
                        showPopup(null, request, 0, popupY);
                    } else {
                        DatabaseReference ref = BaseActivity.USERS_REF.child(request.getReceiverUid());
                        ref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // If parsing yields null, no popup opens.
                                User receiverUser = ((BaseActivity) getActivity()).parseUser(null, dataSnapshot, null);
                                if (receiverUser != null) {
                                    request.setReceiverUser(receiverUser);
                                    showPopup(null, request, 0, popupY);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });

    }

    /**
     * Callers pass either a user or a request, with the other null. The shown profile is
     * clickedUser, or else the request's receiver. Contents depend on whether the viewer is a
     * customer or a vendor.
     */
    private void showPopup(final User clickedUser, final User.Request request, int x, int y) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.marker_popup, null);

        final ImageView profileIV = (ImageView) view.findViewById(R.id.marker_popup_profile_iv);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.marker_popup_rating_bar);
        final TextView headerTV = (TextView) view.findViewById(R.id.marker_popup_header);
        final TextView displayNameTV = (TextView) view.findViewById(R.id.marker_popup_display_name_tv);
        TextView textView1 = (TextView) view.findViewById(R.id.marker_popup_textview_1);
        TextView textView2 = (TextView) view.findViewById(R.id.marker_popup_textview_2);
        TextView textView3 = (TextView) view.findViewById(R.id.marker_popup_textview_3);
        final TextView distanceTV = (TextView) view.findViewById(R.id.marker_popup_distance);
        final TextView travelTimeTV = (TextView) view.findViewById(R.id.marker_popup_travel_time);
        LinearLayout distanceTimeLayout = (LinearLayout) view.findViewById(R.id.marker_popup_distance_time_layout);

        Button leftButton = (Button) view.findViewById(R.id.marker_popup_left_btn);
        Button rightButton = (Button) view.findViewById(R.id.marker_popup_right_btn);
        Button bottomButton = (Button) view.findViewById(R.id.marker_popup_bottom_btn);

        User user = null;
        if (clickedUser != null) {
            user = clickedUser;
        } else if (request != null) {
            user = request.getReceiverUser();
        }

        // load the profile picture from storage
        user.getProfileStorageRef().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                // The image loads only after the storage download URL resolves; Picasso falls back
                // to R.drawable.user on a load error.
                Picasso.with(getActivity()).load(uri).error(R.drawable.user).into(profileIV);
            }
        });

        ratingBar.setRating(user.getRatingFloat());
        displayNameTV.setText("");
        if (user.getDisplayName() != null) displayNameTV.setText(user.getDisplayName());

        // Optional rows start hidden, and the branches below reveal the ones that apply.
        headerTV.setVisibility(View.GONE);
        textView3.setVisibility(View.GONE);
        distanceTimeLayout.setVisibility(View.GONE);

        String toolTipText = null;

        if (currentUser.getUserType().equals("customer")) {
            // For customers, a mobile vendor with a delivery status shows that status as a header
            // with a tooltip that depends on isTruckIsParked. Non_mobile vendors lose the left
            // button.
            if (clickedUser.getVendorTypeEnum().getVendorCategory().equals("mobile")) {
                if (clickedUser.getVendorAvailableDeliveryStatus(getActivity()) != null) {
                    headerTV.setVisibility(View.VISIBLE);
                    headerTV.setText(clickedUser.getVendorAvailableDeliveryStatus(getActivity()));
                    if (clickedUser.isTruckIsParked())
                        toolTipText = getString(R.string.Truck_is_parked_for_walk_up_bsuiness_but_you_can_still_request_to_book_them_ofr_a_party);
                    else
                        toolTipText = getString(R.string.Truck_is_avaiable_to_make_deliveries_today);
                }
            } else if (clickedUser.getVendorTypeEnum().getVendorCategory().equals("non_mobile")) {
                leftButton.setVisibility(View.GONE);
            }
            // The left button is also hidden when the vendor offers no deliveries or parties, or
            // is not valid for requests.
            if (!clickedUser.isVendorOfferDeliveriesOrParties() || !clickedUser.isVendorValidForRequests())
                leftButton.setVisibility(View.GONE);

            textView1.setText("");
            if (clickedUser.getVendorTypeEnum() != null)
                textView1.setText(clickedUser.getVendorTypeEnum().getVendorTypeName(getActivity()));
            textView2.setText("");
            if (clickedUser.getVendorServicesString(getActivity()) != null)
                textView2.setText(getString(R.string.Services_003a) + " " + clickedUser.getVendorServicesString(getActivity()));
        } else if (currentUser.getUserType().equals("vendor")) {
            rightButton.setText(getString(R.string.Orders));

            Location destLocation = null;

            if (request != null) {
                textView1.setText(getString(R.string.Request__) + request.getEventSize().getName(getActivity()));
                // The requested date is stored in yyyy-MM-dd format. If it fails to parse, the
                // stack trace is printed and textView2 keeps its layout text.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    textView2.setText(getDisplayFormatDate(formatter.parse(request.getRequestedDate())) + " - " + BaseActivity.hourMinutes(request.getRequestedTime(), request.getRequestedTimeMins(), getActivity()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                textView3.setVisibility(View.VISIBLE);
                textView3.setText("");
                if (request.getStatusEnum() != null)
                    textView3.setText(request.getStatusEnum().getStatusName(getActivity()));

                //left button
                leftButton.setText(getString(R.string.Respond));

                //distance time
                if (request.getLat() != 0D && request.getLon() != 0D) {
                    // A latitude or longitude of exactly 0 counts as no location, and then no
                    // distance row is shown.
                    destLocation = new Location("");
                    destLocation.setLatitude(request.getLat());
                    destLocation.setLongitude(request.getLon());
                }
            } else if (clickedUser != null) {
                String nearUserType = getNearUserType(clickedUser);
                if (nearUserType != null) {
                    switch (nearUserType) {
                        case "nearCustomersWantAlertV3":
                        case "nearCustomersWantAlert":
                            textView1.setVisibility(View.GONE);
                            textView2.setText(getString(R.string.Alert_When_Nearby));
                            textView3.setVisibility(View.GONE);
                            leftButton.setText(getString(R.string.Alert_Customer));
                            break;
                        case "nearCustomersPreviouslySeen":
                            textView1.setVisibility(View.GONE);
                            textView2.setText(getString(R.string.Previously_Seen));
                            textView3.setVisibility(View.GONE);
                            leftButton.setVisibility(View.GONE);
                            break;
                    }
                    // A customer without an app version is shown by phone number, with all three
                    // buttons hidden.
                    if (clickedUser.getAppVersion() == null) {
                        displayNameTV.setText(clickedUser.getPhone());
                        textView1.setVisibility(View.VISIBLE);
                        textView1.setText(getString(R.string.Customer_from_previous_app_version));
                        leftButton.setVisibility(View.GONE);
                        rightButton.setVisibility(View.GONE);
                        bottomButton.setVisibility(View.GONE);
                    }
                }

                // May be null, in which case the distance row stays hidden.
                destLocation = clickedUser.getLocation();
            }

            // The distance and travel-time row shows only when both locations are known. Its texts
            // fill in asynchronously when DistanceTime calls completed.
            if (currentUser.getLocation() != null && destLocation != null) {
                distanceTimeLayout.setVisibility(View.VISIBLE);
                DistanceTime distanceTime = new DistanceTime(getActivity());
                distanceTime.calculateDistanceTime(currentUser.getLocation(), destLocation, new OnDistTimeListener() {

                    @Override
                    public void completed(String distanceText, String timeText) {
                        distanceTV.setText(distanceText);
                        travelTimeTV.setText(timeText);
                    }
                });
            }
        }

        // Copied to a final local so the anonymous click listener can read it.
        final String finalToolTipText = toolTipText;
        if (finalToolTipText != null) {
            headerTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getTooltipView(headerTV, Tooltip.Gravity.TOP, finalToolTipText).show();
                }
            });
        }

        // Customers open VendorDetailFragment with "vendorUser". Vendors open
        // RequestDetailFragment with either "request" or "user", depending on which one the popup
        // was built from.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUser.getUserType().equals("customer")) {
                    Fragment vendorDetailFragment = new VendorDetailFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("vendorUser", clickedUser);
                    vendorDetailFragment.setArguments(args);
                    parentActivity.switchFragment(vendorDetailFragment, true);
                } else if (currentUser.getUserType().equals("vendor")) {
                    if (request != null) {
                        Fragment requestDetailFragment = new RequestDetailFragment();
                        Bundle args = new Bundle();
                        args.putParcelable("request", request);
                        requestDetailFragment.setArguments(args);
                        parentActivity.switchFragment(requestDetailFragment, true);
                    } else if (clickedUser != null) {
                        Fragment requestDetailFragment = new RequestDetailFragment();
                        Bundle args = new Bundle();
                        args.putParcelable("user", clickedUser);
                        requestDetailFragment.setArguments(args);
                        parentActivity.switchFragment(requestDetailFragment, true);
                    }
                }
            }
        });

        // Customers also open vendor details from this button; vendors open the request list.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUser.getUserType().equals("customer")) {
                    Fragment vendorDetailFragment = new VendorDetailFragment();
                    Bundle args = new Bundle();
                    args.putParcelable("vendorUser", clickedUser);
                    vendorDetailFragment.setArguments(args);
                    parentActivity.switchFragment(vendorDetailFragment, true);
                } else if (currentUser.getUserType().equals("vendor")) {
                    Fragment requestListFragment = new RequestListFragment();
                    parentActivity.switchFragment(requestListFragment, true);
                }
            }
        });

        // Anonymous users get dialog 4 instead of a chat. Otherwise the chat opens with the
        // request's receiver or with the tapped user.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentUser.isIsAnonymous()) {
                    if (request != null) {
                        goToChat(request.getReceiverUser());
                    } else if (clickedUser != null) {
                        goToChat(clickedUser);
                    }
                } else {
                    showAlertDialog(4);
                }
            }
        });

        // The popup wraps its content, but its width is then fixed at 65% of the screen width, for
        // example 702 px on a 1080 px screen. It is placed at the screen bottom with y as the
        // upward offset, and mapBottomButton only provides the window to attach to.
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.65);
        popupWindow.setWidth(width);
        popupWindow.showAtLocation(mapBottomButton, Gravity.BOTTOM, x, y);

        //show tip the first time
        SharedPreferences sharedPref = getActivity().getSharedPreferences("icpPreferences", Context.MODE_PRIVATE);
        // toolTipText is set only in the customer branch above. This tip shows once, and the flag
        // is saved as soon as it is shown, unlike the legend tooltips, which wait for a user
        // close.
        boolean isVendorTooltipShown = sharedPref.getBoolean("isVendorTooltipShown", false);
        if (!isVendorTooltipShown && toolTipText != null) {
            getTooltipView(headerTV, Tooltip.Gravity.TOP, toolTipText).show();
            sharedPref.edit().putBoolean("isVendorTooltipShown", true).apply();
        }
    }

    /**
     * Safe to call when no popup was ever created or it is already closed.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }


    //receiver for location
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service broadcasts the fix under EXTRA_LOCATION; intents without one are
            // ignored.
            Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);

            if (location != null) {
                // Stored on currentUser, so centerMap, updateUI and the distance row use the
                // newest fix.
                currentUser.setLocation(location);
                // Centers the map if this is the first location since the view was created; later
                // calls change nothing.
                initializeMap();

                if (selfMarker != null)
                    selfMarker.setPosition(new LatLng(currentUser.getLocation().getLatitude(), currentUser.getLocation().getLongitude()));
            }
        }
    }

}
