/*
 * Holds the Firebase Realtime Database references and the static state that every activity shares,
 * and turns database nodes into User and Request objects. signInHandler must run before anything
 * writes through currentUserRef. It points that reference at users/<uid>, merges the facts this
 * client knows about itself into the node, and attaches one value listener. That listener feeds
 * each new value through parseUser into the User held by MyApplication. verifySubscription chains
 * two callbacks, billing setup and then the inventory query, and reports through the listener it
 * is given. The remaining static helpers format times, dates, pixel sizes and text for the
 * screens.
 */
package com.soltevik;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.firebase.geofire.GeoLocation;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.soltevik.util.Listeners.OnCurrentUserReadyListener;
import com.soltevik.util.Listeners.OnSubsVerifiedListener;
import com.soltevik.util.User;
import com.soltevik.util.iabUtil.IabHelper;
import com.soltevik.util.iabUtil.IabResult;
import com.soltevik.util.iabUtil.Inventory;
import com.soltevik.util.iabUtil.Purchase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base of every activity: the database roots, the shared current user and its live listener,
 * fragment switching, the subscription check and small formatting helpers.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * These static finals are created once, when the class is first loaded. Every child reference
     * below hangs off this root, so all activities and fragments read and write the same tree.
     */
    public static final DatabaseReference DATABASE_REFERENCE = FirebaseDatabase.getInstance().getReference();
    public static final DatabaseReference USERS_REF = DATABASE_REFERENCE.child("users");
    public static final DatabaseReference REQUESTS_REF = DATABASE_REFERENCE.child("requests");
    public static final DatabaseReference LOCATIONS_REF = DATABASE_REFERENCE.child("locations");
    public static final DatabaseReference CHATS_MESSAGES_REF = DATABASE_REFERENCE.child("chatMessages");
    /**
     * Static, so every activity and fragment reaches the same node. It stays null until
     * signInHandler has run, and BaseFragment writes through it directly.
     */
    public static DatabaseReference currentUserRef;
    public static String activeChatId;

    //the one live listener on currentUserRef, replaced on every sign-in
    private static ValueEventListener currentUserListener;

    /**
     * Taken from MyApplication, so it is the same object that every activity and fragment holds.
     * The listener in signInHandler fills this object in place instead of replacing it.
     */
    protected User currentUser;

    /**
     * Created by verifySubscription and disposed either in onDestroy or when a new check starts.
     * The billing callbacks test it for null, so a reply that arrives after onDestroy is dropped.
     */
    public IabHelper mHelper;
    /**
     * Set to the current user's uid each time verifySubscription runs.
     */
    public String payload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language saved by saveUserPrefs is applied before any view is inflated.
        String language = getSharedPreferences("icpPreferences", MODE_PRIVATE).getString("language", null);
        if (language != null) {
            applyLocale(language.toLowerCase());
        }
        super.onCreate(savedInstanceState);
        // Read after super.onCreate from the application object, so the same User instance is kept
        // when moving between activities.
        currentUser = ((MyApplication) getApplication()).getCurrentUser();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing releases the billing connection. Setting the field to null makes any pending
        // callback in verifySubscription return without calling its listener.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setActionBarVisible(boolean isVisible) {
        if (getSupportActionBar() != null) {
            if (isVisible) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Replaces the fragment in this activity's container: fragment_main_layout in MainActivity,
     * fragment_start_layout in StartActivity.
     */
    public void switchFragment(Fragment fragment, boolean addToBackStack) {
        // Picks the container by probing the inflated layout. If fragment_main_layout is present
        // it is used; otherwise the start container is assumed.
        int containerId = findViewById(R.id.fragment_main_layout) != null ? R.id.fragment_main_layout : R.id.fragment_start_layout;
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(containerId, fragment);
        if (addToBackStack) {
            // A null name means the entry is popped by Back, not looked up by name.
            transaction.addToBackStack(null);
        }
        // commit only schedules the replace, so the new fragment is not attached when this method
        // returns.
        transaction.commit();
    }

    /**
     * Points currentUserRef at the signed-in user, stores what this client knows about itself and
     * keeps one live listener that parses the node into the shared currentUser. The ready
     * listener is called once, on the listener's first value.
     */
    public void signInHandler(FirebaseUser firebaseUser, final OnCurrentUserReadyListener onCurrentUserReadyListener) {
        // Removing the previous listener first keeps exactly one live listener across repeated
        // sign-ins. Without this, the earlier user's node would keep overwriting the shared
        // currentUser.
        if (currentUserRef != null && currentUserListener != null) {
            currentUserRef.removeEventListener(currentUserListener);
        }
        currentUserRef = USERS_REF.child(firebaseUser.getUid());

        // Stays null if the package lookup fails. updateChildren then stores null for appVersion,
        // and the Realtime Database treats a null value as removing that child.
        String appVersion = null;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("signInHandler", e.getMessage());
        }

        // updateChildren merges only these five keys and leaves the rest of the node untouched.
        // The FCM token can be null before one has been issued, which likewise removes fcmToken.
        Map<String, Object> map = new HashMap<>();
        map.put("isAnonymous", firebaseUser.isAnonymous());
        map.put("isEmailVerified", firebaseUser.isEmailVerified());
        map.put("email", firebaseUser.getEmail());
        map.put("appVersion", appVersion);
        map.put("fcmToken", FirebaseInstanceId.getInstance().getToken());
        currentUserRef.updateChildren(map);

        currentUserListener = new ValueEventListener() {
            // The flag belongs to each listener instance, so each sign-in gets its own single
            // ready callback. Later changes only refresh currentUser.
            private boolean isReady = false;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The return value is ignored because the user is filled in place. For a node that
                // does not exist, parseUser returns before touching currentUser, yet the ready
                // callback still fires on the first value.
                parseUser(currentUser, dataSnapshot, null);
                if (!isReady) {
                    isReady = true;
                    onCurrentUserReadyListener.currentUserUpdated();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("signInHandler", databaseError.getMessage());
            }
        };
        // The database delivers the node's current value to a newly added listener, and that first
        // delivery triggers the ready callback.
        currentUserRef.addValueEventListener(currentUserListener);
    }

    /**
     * Fills the given user (or a new one) from a users/<uid> node. The location of a geo query
     * hit is set when given; otherwise the user's location is left as it is. Returns null for a
     * node that does not exist or has no userType yet.
     */
    public User parseUser(User user, DataSnapshot dataSnapshot, GeoLocation geoLocation) {
        if (!dataSnapshot.exists()) {
            return null;
        }
        if (user == null) {
            user = new User();
        }
        // Every field is written on each call. A key removed from the node therefore resets the
        // matching field to null, false or 0 instead of keeping its old value.
        user.setUid(dataSnapshot.getKey());
        user.setUserType(stringValue(dataSnapshot, "userType"));
        user.setLanguage(User.Language.fromConst(stringValue(dataSnapshot, "language")));
        user.setFirstName(stringValue(dataSnapshot, "firstName"));
        user.setLastName(stringValue(dataSnapshot, "lastName"));
        user.setPhone(stringValue(dataSnapshot, "phone"));
        user.setEmail(stringValue(dataSnapshot, "email"));
        user.setIsAnonymous(booleanValue(dataSnapshot, "isAnonymous"));
        user.setIsEmailVerified(booleanValue(dataSnapshot, "isEmailVerified"));
        user.setAppVersion(stringValue(dataSnapshot, "appVersion"));
        user.setFcmToken(stringValue(dataSnapshot, "fcmToken"));
        // When the key is missing or not numeric the default 0 is used. The int cast truncates, so
        // a stored 4.9 becomes 4 ratings.
        user.setRating(numberValue(dataSnapshot, "rating", 0));
        user.setNumberOfRatings((int) numberValue(dataSnapshot, "numberOfRatings", 0));
        user.setNewMessageAlert(booleanValue(dataSnapshot, "newMessageAlert"));
        user.setSoundIsOn(booleanValue(dataSnapshot, "soundIsOn"));
        user.setHasAcceptedPolicies(booleanValue(dataSnapshot, "hasAcceptedPolicies"));
        user.setAnyTruckNearbyAlert(booleanValue(dataSnapshot, "anyTruckNearbyAlert"));
        user.setTruckHasArrivedAlert(booleanValue(dataSnapshot, "truckHasArrivedAlert"));
        user.setVendorCompanyName(stringValue(dataSnapshot, "vendorCompanyName"));
        user.setVendorType(stringValue(dataSnapshot, "vendorType"));
        user.setVendorShowOnMap(booleanValue(dataSnapshot, "vendorShowOnMap"));
        user.setTruckIsParked(booleanValue(dataSnapshot, "truckIsParked"));
        user.setHasAppliedVendor(booleanValue(dataSnapshot, "hasAppliedVendor"));
        user.setIsApprovedVendor(booleanValue(dataSnapshot, "isApprovedVendor"));
        user.setVendorSubscriptionType(stringValue(dataSnapshot, "vendorSubscriptionType"));
        user.setNearGreenHandsAlert(booleanValue(dataSnapshot, "nearGreenHandsAlert"));
        user.setNearRedHandsAlert(booleanValue(dataSnapshot, "nearRedHandsAlert"));
        user.setNearCustomersAlert(booleanValue(dataSnapshot, "nearCustomersAlert"));
        user.setCompanyURL(stringValue(dataSnapshot, "companyURL"));
        user.setLicensePlate(stringValue(dataSnapshot, "licensePlate"));
        user.setVehicleMakeModel(stringValue(dataSnapshot, "vehicleMakeModel"));

        List<User.VendorService> services = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.child("vendorServicesOffered").getChildren()) {
            // Each child key names a service, with a boolean as its value. Any value other than a
            // stored true, including the string "true", counts as false.
            services.add(new User.VendorService(child.getKey(), Boolean.TRUE.equals(child.getValue())));
        }
        user.setVendorServicesOffered(services);

        List<User.EventSizeOffered> eventSizes = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.child("vendorEventSizesOffered").getChildren()) {
            eventSizes.add(new User.EventSizeOffered(child.getKey(), Boolean.TRUE.equals(child.getValue())));
        }
        user.setVendorEventSizesOffered(eventSizes);

        List<User.VendorSchedule> schedules = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.child("vendorSchedule").getChildren()) {
            // The child is mapped to the class by the database's object mapping. The day comes
            // from the child key, not from a field inside it.
            User.VendorSchedule schedule = child.getValue(User.VendorSchedule.class);
            if (schedule != null) {
                schedule.setDay(child.getKey());
                schedules.add(schedule);
            }
        }
        user.setVendorScheduleList(schedules);

        List<User.VendorMenuItem> menu = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.child("vendorMenu").getChildren()) {
            User.VendorMenuItem menuItem = child.getValue(User.VendorMenuItem.class);
            if (menuItem != null) {
                menuItem.setId(child.getKey());
                menu.add(menuItem);
            }
        }
        user.setVendorMenu(menu);

        List<User.VendorBlockedDate> blockedDates = new ArrayList<>();
        for (DataSnapshot dateChild : dataSnapshot.child("vendorBlockedDates").getChildren()) {
            List<User.VendorBlockedDate.BlockedHour> blockedHours = new ArrayList<>();
            for (DataSnapshot hourChild : dateChild.getChildren()) {
                // Hour keys must parse as integers. Integer.parseInt throws NumberFormatException
                // for any other key, which ends the whole parse with that exception.
                blockedHours.add(new User.VendorBlockedDate.BlockedHour(Integer.parseInt(hourChild.getKey()), Boolean.TRUE.equals(hourChild.getValue())));
            }
            blockedDates.add(new User.VendorBlockedDate(dateChild.getKey(), blockedHours));
        }
        user.setVendorBlockedDates(blockedDates);

        Map<String, Long> customersLastAlerted = new HashMap<>();
        for (DataSnapshot child : dataSnapshot.child("customersLastAlerted").getChildren()) {
            // Entries whose values are not numbers are skipped instead of being stored as 0.
            if (child.getValue() instanceof Number) {
                customersLastAlerted.put(child.getKey(), ((Number) child.getValue()).longValue());
            }
        }
        user.setCustomersLastAlerted(customersLastAlerted);

        List<User.Request> requests = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.child("requests").getChildren()) {
            // Requests nested under this user are parsed with this user's uid, so each receiverUid
            // names the other party.
            requests.add(parseRequest(child, user.getUid()));
        }
        user.setRequests(requests);

        if (geoLocation != null) {
            user.setLocation(toLocation(geoLocation));
        }

        // A node that holds only the fields written by signInHandler has no userType, so it parses
        // to null. The passed-in object has still been filled by that point.
        return user.getUserType() != null ? user : null;
    }

    static Location toLocation(GeoLocation geoLocation) {
        // The provider string is only a label. The Location carries latitude and longitude only,
        // with no time or accuracy.
        Location location = new Location("geofire");
        location.setLatitude(geoLocation.latitude);
        location.setLongitude(geoLocation.longitude);
        return location;
    }

    /**
     * Parses a request node; receiverUid is the other party relative to ownUid.
     */
    static User.Request parseRequest(DataSnapshot dataSnapshot, String ownUid) {
        User.Request request = new User.Request();
        request.setRequestId(dataSnapshot.getKey());
        request.setCustomerUid(stringValue(dataSnapshot, "customerUid"));
        request.setVendorUid(stringValue(dataSnapshot, "vendorUid"));
        request.setStatus(User.Request.StatusEnum.fromConst(stringValue(dataSnapshot, "status")));
        request.setGooglePlaceId(stringValue(dataSnapshot, "googlePlaceId"));
        request.setAddress(stringValue(dataSnapshot, "address"));
        request.setLat(numberValue(dataSnapshot, "lat", 0));
        request.setLon(numberValue(dataSnapshot, "lon", 0));
        // -1 marks a missing value here, because 0 is a meaningful eater count, hour (midnight) or
        // minute.
        request.setEaters((int) numberValue(dataSnapshot, "eaters", -1));
        request.setRequestedDate(stringValue(dataSnapshot, "requestedDate"));
        request.setRequestedTime((int) numberValue(dataSnapshot, "requestedTime", -1));
        request.setRequestedTimeMins((int) numberValue(dataSnapshot, "requestedTimeMins", -1));
        request.setInstructions(stringValue(dataSnapshot, "instructions"));
        request.setVendorRatedCustomer(numberValue(dataSnapshot, "vendorRatedCustomer", 0));
        request.setCustomerRatedVendor(numberValue(dataSnapshot, "customerRatedVendor", 0));
        // Example: with ownUid "a", customerUid "a" and vendorUid "b", the receiver is "b". Any
        // other ownUid, including null or the vendor's uid, makes the customer the receiver.
        if (ownUid != null && ownUid.equals(request.getCustomerUid())) {
            request.setReceiverUid(request.getVendorUid());
        } else {
            request.setReceiverUid(request.getCustomerUid());
        }
        return request;
    }

    /**
     * Any non-null value is turned into text, so a stored number 5 becomes "5".
     */
    private static String stringValue(DataSnapshot dataSnapshot, String key) {
        Object value = dataSnapshot.child(key).getValue();
        return value != null ? value.toString() : null;
    }

    /**
     * Only a stored boolean true counts as true. A missing value, null or the string "true" all
     * give false.
     */
    private static boolean booleanValue(DataSnapshot dataSnapshot, String key) {
        return Boolean.TRUE.equals(dataSnapshot.child(key).getValue());
    }

    /**
     * The database returns numbers as Long or Double, and both are accepted through Number. Text
     * or a missing value gives the default.
     */
    private static double numberValue(DataSnapshot dataSnapshot, String key, double defaultValue) {
        Object value = dataSnapshot.child(key).getValue();
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    /**
     * Reports (true, "regular" / "premium" / null) from the subscriptions Google Play says this
     * user owns, or (false, null) when Play cannot be reached.
     */
    public void verifySubscription(final OnSubsVerifiedListener onSubsVerifiedListener) {
        // A purchase counts only if it carries this value as its developer payload; see
        // verifyDeveloperPayload.
        payload = currentUser.getUid();
        if (mHelper != null) {
            // The old helper is disposed before it is replaced, so only one billing connection
            // stays open.
            mHelper.dispose();
        }
        mHelper = new IabHelper(this, getString(R.string.billing_public_key));
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // onDestroy sets mHelper to null. Returning here drops the result for a destroyed
                // activity without calling the listener.
                if (mHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    Log.e("Billing", "Setup failed: " + result);
                    onSubsVerifiedListener.completed(false, null);
                    return;
                }
                try {
                    mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (mHelper == null) {
                                return;
                            }
                            if (result.isFailure()) {
                                Log.e("Billing", "Query inventory failed: " + result);
                                onSubsVerifiedListener.completed(false, null);
                                return;
                            }
                            Purchase premium = inventory.getPurchase("vendor_subscription_premium");
                            Purchase regular = inventory.getPurchase("vendor_subscription");
                            // Premium is checked first, so a user who owns both subscriptions is
                            // reported as premium.
                            if (premium != null && verifyDeveloperPayload(premium)) {
                                onSubsVerifiedListener.completed(true, "premium");
                            } else if (regular != null && verifyDeveloperPayload(regular)) {
                                onSubsVerifiedListener.completed(true, "regular");
                            } else {
                                // true means Play answered; a null type means no owned
                                // subscription carried this uid as its payload.
                                onSubsVerifiedListener.completed(true, null);
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e("Billing", "Query inventory in progress: " + e.getMessage());
                    onSubsVerifiedListener.completed(false, null);
                }
            }
        });
    }

    /**
     * A purchase counts only when it was made with this user's uid as developer payload.
     */
    public boolean verifyDeveloperPayload(Purchase purchase) {
        // A null uid never matches, so no purchase counts before the user has a uid.
        return currentUser.getUid() != null && currentUser.getUid().equals(purchase.getDeveloperPayload());
    }

    public ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.Loading));
        // Because it is not cancelable, Back does not close it; the caller must dismiss it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Sets the locale of this activity's and the application's resources, so strings looked up
     * from now on use the given language.
     */
    public void applyLocale(String languageCode) {
        Locale locale = new Locale(languageCode);
        // The JVM default locale also drives formatting, so getTimeAgoFormat and
        // BaseFragment.getDisplayFormatDate follow the new language.
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{getResources(), getApplicationContext().getResources()}) {
            // A copy of each configuration is changed and written back. Both the activity and the
            // application resources are updated, so strings read through the application context
            // match.
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * 12-hour text, e.g. (9, 5) gives "9:05 am" and (21, 30) gives "9:30 pm".
     */
    public static String hourMinutes(int hour, int minutes, Context context) {
        // Minutes are padded to two digits with a US locale so the digits stay ASCII whatever
        // language is applied, e.g. 5 gives "05".
        return intTo12Hour(hour) + ":" + String.format(Locale.US, "%02d", minutes) + " " + amPm(hour, context);
    }

    public static int intTo12Hour(int hour) {
        // Example: 0 gives 12, which is shown as 12 am; 12 gives 12 pm; 13 gives 1.
        int hour12 = hour % 12;
        return hour12 == 0 ? 12 : hour12;
    }

    public static String amPm(int hour, Context context) {
        // Taking the hour modulo 24 makes 24 read as am. 11 gives am and 12 gives pm.
        return context.getString(hour % 24 < 12 ? R.string.am : R.string.pm);
    }

    public static String getTimeAgoFormat(long timestamp, Context context) {
        // Integer division truncates, so 59 seconds is 0 minutes, "just now", and 150 minutes is 2
        // hours. A timestamp in the future gives a negative count and also reads "just now".
        long minutes = (System.currentTimeMillis() - timestamp) / DateUtils.MINUTE_IN_MILLIS;
        if (minutes < 1) {
            return context.getString(R.string.just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.min_ago, minutes);
        } else if (minutes < 24 * 60) {
            return context.getString(R.string.h_ago, minutes / 60);
        }
        // From one full day on, the result is the abbreviated month and day in the default locale,
        // without a year.
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(timestamp));
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Example: 12 dp at density 2.0 gives 24 px. The result is rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String capitalized(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        // Only the first character is uppercased, using the default locale; e.g. "food truck"
        // gives "Food truck".
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * True when the given hour of the "yyyy-MM-dd" date has already begun.
     */
    public static boolean isHourPassed(String date, int hour) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The date is parsed to local midnight. Text that does not match the pattern makes the
            // method return false, as if the hour had not passed.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (ParseException e) {
            Log.e("isHourPassed", e.getMessage());
            return false;
        }
        // Minutes and seconds stay 0 from the parse. Example: for today and hour 14 this returns
        // true from 14:00:00 onward. Because Calendar is lenient by default, an hour above 23
        // rolls into the next day.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis() <= System.currentTimeMillis();
    }
}
