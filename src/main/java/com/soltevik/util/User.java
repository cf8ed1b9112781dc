/*
 * Holds one app user, customer or vendor, with profile fields, alert flags and vendor data:
 * services, event sizes, weekly schedule, menu, blocked dates, last alert times per customer and
 * requests. The derived methods read several of these together. The delivery status, for example,
 * needs the vendor type's category, an offered deliveries entry, today's schedule entry and
 * today's blocked hours, all judged against the device clock. Nested types map stored text
 * constants to enums and string resources. User, VendorMenuItem, Chat and Request travel through
 * Android Parcels, where each reader must consume values in exactly the order its writer wrote
 * them.
 */
package com.soltevik.util;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.Exclude;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.soltevik.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A user of the app (customer or vendor) as read from users/<uid>. Filled by hand by
 * BaseActivity.parseUser and handed between screens as a Parcelable. The Marker is never parcelled.
 */
public class User implements Parcelable {

    /**
     * A vendor may alert the same customer again only after this much time since the last alert.
     */
    public static final long CUSTOMER_ALERT_COOL_DOWN_MILLIS = 3 * 60 * 60 * 1000L;

    /**
     * Key of this user's record and the folder segment of every storage path built below;
     * isCustomerCool uses a customer's uid as the key into a vendor's customersLastAlerted map.
     */
    private String uid;
    /**
     * Only the exact value "vendor" is tested, in getDisplayName.
     */
    private String userType;
    /**
     * Holds the language const, not the enum; setLanguage converts on the way in and
     * getLanguageEnum converts back, giving null for an unknown const.
     */
    private String language;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private boolean isAnonymous;
    private boolean isEmailVerified;
    private String appVersion;
    private String fcmToken;
    /**
     * Average rating kept as a double; getRatingFloat narrows it for callers that need a float.
     */
    private double rating;
    private int numberOfRatings;
    private boolean newMessageAlert;
    private boolean soundIsOn;
    private boolean hasAcceptedPolicies;
    private boolean anyTruckNearbyAlert;
    private boolean truckHasArrivedAlert;
    private String vendorCompanyName;
    private String vendorType;
    private boolean vendorShowOnMap;
    private boolean truckIsParked;
    private boolean hasAppliedVendor;
    private boolean isApprovedVendor;
    private String vendorSubscriptionType;
    private boolean nearGreenHandsAlert;
    private boolean nearRedHandsAlert;
    private boolean nearCustomersAlert;
    private String companyURL;
    private String licensePlate;
    private String vehicleMakeModel;
    /**
     * Android Location, parcelled as a nested Parcelable; may be null.
     */
    private Location location;
    private Marker marker;
    /**
     * Every collection starts empty rather than null, so the loops below and the Parcel
     * constructor can add to it at once; the setters may replace it with any list.
     */
    private List<VendorService> vendorServicesOffered = new ArrayList<>();
    /**
     * Keeps every stored entry, offered or not, in stored order; getVendorEventSizesOffered
     * filters and reorders on each call.
     */
    private List<EventSizeOffered> vendorEventSizesOffered = new ArrayList<>();
    /**
     * The availability check uses only the first entry whose day matches today.
     */
    private List<VendorSchedule> vendorScheduleList = new ArrayList<>();
    private List<VendorMenuItem> vendorMenu = new ArrayList<>();
    private List<VendorBlockedDate> vendorBlockedDates = new ArrayList<>();
    /**
     * Customer uid mapped to the epoch milliseconds of this vendor's last alert to that customer;
     * within this class only isCustomerCool reads it.
     */
    private Map<String, Long> customersLastAlerted = new HashMap<>();
    /**
     * Requests linked to this user; each may carry its own receiver User when parcelled.
     */
    private List<Request> requests = new ArrayList<>();

    public User() {
    }

    /*----------------------------------- derived values ----------------------------------------*/

    /**
     * The company name for vendors, first and last name otherwise (or when no company name is set).
     */
    public String getDisplayName() {
        // Calling equals on the literal means a null userType simply fails the test; an empty
        // company name counts as unset.
        if ("vendor".equals(userType) && vendorCompanyName != null && !vendorCompanyName.isEmpty()) {
            return vendorCompanyName;
        }
        // Customers, and vendors without a company name, land here, and the result can be null.
        return getFirstLastName();
    }

    public String getFirstLastName() {
        // Null only when both parts are missing; a single present part is returned as is, without
        // trimming.
        if (firstName == null && lastName == null) return null;
        if (firstName == null) return lastName;
        if (lastName == null) return firstName;
        // trim drops the joining space when a part is empty, e.g. "Ana" and "" give "Ana" rather
        // than "Ana ".
        return (firstName + " " + lastName).trim();
    }

    public float getRatingFloat() {
        // Narrowing cast to float; a value such as 4.25 is kept exactly.
        return (float) rating;
    }

    public Language getLanguageEnum() {
        // Null for a null or unknown const, so callers must check before use.
        return Language.fromConst(language);
    }

    public VendorType getVendorTypeEnum() {
        // Null when vendorType is null or matches no VendorType const.
        return VendorType.fromConst(vendorType);
    }

    public StorageReference getProfileStorageRef() {
        // Builds a new reference on each call from the default FirebaseStorage instance.
        return FirebaseStorage.getInstance().getReference().child("users/" + uid + "/profile.jpg");
    }

    public StorageReference getTruckStorageRef() {
        // Same folder as the profile photo, file name truck.jpg.
        return FirebaseStorage.getInstance().getReference().child("users/" + uid + "/truck.jpg");
    }

    /**
     * Open now by the weekly schedule: today's entry is open and openTime <= hour < closeTime.
     */
    public boolean isVendorAvailableBySchedule() {
        // Uses the device's default time zone and clock, so the result follows the phone's local
        // time.
        Calendar now = Calendar.getInstance();
        // HOUR_OF_DAY runs 0-23, the same scale as openTime and closeTime.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        for (VendorSchedule schedule : vendorScheduleList) {
            // The first entry for today decides and the loop ends there, so a later entry for the
            // same day is never read.
            if (schedule.getCalendarDayOfWeek() == now.get(Calendar.DAY_OF_WEEK)) {
                // The close hour is exclusive: with openTime 11 and closeTime 20, hour 19 is open
                // and hour 20 is closed. When closeTime is not above openTime, no hour passes.
                return schedule.isIsOpen() && schedule.getOpenTime() <= hour && hour < schedule.getCloseTime();
            }
        }
        // No entry for today, including an empty schedule, counts as closed.
        return false;
    }

    /**
     * False when the current hour of today is among the vendor's blocked hours.
     */
    public boolean isVendorAvailableByBlockedHours() {
        Calendar now = Calendar.getInstance();
        // Locale.US keeps ASCII digits so the text matches stored yyyy-MM-dd dates; some locales
        // format digits differently.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime());
        // Taken from the same Calendar as the date, so date and hour cannot straddle midnight
        // between two clock reads.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Every entry for today is checked, so several entries for one date all take effect.
        for (VendorBlockedDate blockedDate : vendorBlockedDates) {
            if (today.equals(blockedDate.getBlockedDate())) {
                for (VendorBlockedDate.BlockedHour blockedHour : blockedDate.getBlockedHours()) {
                    // An hour that is listed but not blocked leaves the vendor available;
                    // hasRequest and scheduleOff play no part here.
                    if (blockedHour.getHour() == hour && blockedHour.isBlocked()) {
                        return false;
                    }
                }
            }
        }
        // No blocked entry for the current hour, including an empty list, counts as available.
        return true;
    }

    /**
     * For mobile vendors who offer deliveries: parked, or available for deliveries today when
     * open now by the schedule and not in a blocked hour. Null otherwise.
     */
    public String getVendorAvailableDeliveryStatus(Context context) {
        // The null check must run before getVendorCategory, otherwise the second lookup would
        // throw. Non-mobile types and vendors without an offered deliveries entry get null.
        if (getVendorTypeEnum() == null || !getVendorTypeEnum().getVendorCategory().equals("mobile")
                || !isServiceOffered(VendorService.VendorServiceEnum.DELIVERIES)) {
            return null;
        }
        // Parked wins over the schedule: a parked truck gets this message even outside its opening
        // hours.
        if (truckIsParked) {
            return context.getString(R.string.Truck_is_parked_for_walk_up_bsuiness_but_you_can_still_request_to_book_them_ofr_a_party);
        }
        // The weekly schedule and today's blocked hours must both allow the current hour.
        if (isVendorAvailableBySchedule() && isVendorAvailableByBlockedHours()) {
            return context.getString(R.string.Truck_is_avaiable_to_make_deliveries_today);
        }
        return null;
    }

    /**
     * The offered services joined with ", ", e.g. "Deliveries, Walk-up, Parties". Null if none.
     */
    public String getVendorServicesString(Context context) {
        // Order follows the VendorServiceEnum declaration, not the stored list, and a service
        // listed twice appears once.
        StringBuilder services = new StringBuilder();
        for (VendorService.VendorServiceEnum serviceEnum : VendorService.VendorServiceEnum.values()) {
            if (isServiceOffered(serviceEnum)) {
                // Separator only between names, so a single service gives no leading or trailing
                // comma.
                if (services.length() > 0) services.append(", ");
                services.append(serviceEnum.getVendorServiceName(context));
            }
        }
        // Null rather than an empty string when nothing is offered.
        return services.length() > 0 ? services.toString() : null;
    }

    private boolean isServiceOffered(VendorService.VendorServiceEnum serviceEnum) {
        // Any one matching entry marked offered is enough; an entry with an unknown const maps to
        // a null enum and never matches.
        for (VendorService vendorService : vendorServicesOffered) {
            if (vendorService.getVendorServiceEnum() == serviceEnum && vendorService.isOffered()) {
                return true;
            }
        }
        return false;
    }

    public boolean isVendorOfferDeliveriesOrParties() {
        // Walk-up alone does not count.
        return isServiceOffered(VendorService.VendorServiceEnum.DELIVERIES) || isServiceOffered(VendorService.VendorServiceEnum.PARTIES);
    }

    /**
     * Requests need deliveries or parties and at least one offered event size.
     */
    public boolean isVendorValidForRequests() {
        // Uses the filtered list, so sizes that are stored but not offered do not qualify.
        return isVendorOfferDeliveriesOrParties() && !getVendorEventSizesOffered().isEmpty();
    }

    /**
     * True when this vendor has not alerted the customer within the cool-down time.
     */
    public boolean isCustomerCool(User customer) {
        // A customer never alerted has no entry and is cool at once.
        Long lastAlerted = customersLastAlerted.get(customer.getUid());
        // Strictly more than three hours (10,800,000 ms): after an alert at 12:00 the customer is
        // cool again only after 15:00, not at exactly 15:00.
        return lastAlerted == null || System.currentTimeMillis() - lastAlerted > CUSTOMER_ALERT_COOL_DOWN_MILLIS;
    }

    /**
     * Only the offered sizes, in EventSize order.
     */
    public List<EventSizeOffered> getVendorEventSizesOffered() {
        // New list on each call; changing it leaves vendorEventSizesOffered untouched.
        List<EventSizeOffered> offered = new ArrayList<>();
        // The outer loop over EventSize fixes the order QUICK, SMALL, BIG, LARGE whatever the
        // stored order.
        for (Request.EventSize eventSize : Request.EventSize.values()) {
            for (EventSizeOffered eventSizeOffered : vendorEventSizesOffered) {
                // An entry with an unknown const maps to a null size and never matches.
                if (eventSizeOffered.getEventSize() == eventSize && eventSizeOffered.isOffered()) {
                    offered.add(eventSizeOffered);
                    // The first offered entry per size wins, so no size appears twice.
                    break;
                }
            }
        }
        return offered;
    }

    /**
     * Calendar.DAY_OF_WEEK values of the days the schedule keeps closed.
     */
    public List<Integer> getCalendarClosedDays() {
        // Values run 1 (Sunday) to 7 (Saturday), in schedule list order; a day with no entry is
        // not reported as closed.
        List<Integer> closedDays = new ArrayList<>();
        for (VendorSchedule schedule : vendorScheduleList) {
            if (!schedule.isIsOpen()) {
                closedDays.add(schedule.getCalendarDayOfWeek());
            }
        }
        return closedDays;
    }

    public void addOrUpdateToVendorMenu(VendorMenuItem menuItem) {
        // Matching is by id only, so an edited copy with the same id replaces the old item.
        int index = vendorMenuIndex(menuItem);
        if (index < 0) {
            // An item whose id is null never matches and is appended on every call.
            vendorMenu.add(menuItem);
        } else {
            // set keeps the position, so editing an item does not reorder the menu.
            vendorMenu.set(index, menuItem);
        }
    }

    public void removeFromVendorMenu(VendorMenuItem menuItem) {
        int index = vendorMenuIndex(menuItem);
        // An unknown id is ignored; only the first item with that id is removed.
        if (index >= 0) {
            // Removes by index, so item equality plays no part.
            vendorMenu.remove(index);
        }
    }

    //the position of the item with the same id in vendorMenu, or -1
    private int vendorMenuIndex(VendorMenuItem menuItem) {
        for (int i = 0; i < vendorMenu.size(); i++) {
            // Null ids in the list are skipped, and a null id on the argument never equals a
            // non-null id.
            if (vendorMenu.get(i).getId() != null && vendorMenu.get(i).getId().equals(menuItem.getId())) {
                return i;
            }
        }
        return -1;
    }

    /*----------------------------------- getters and setters -----------------------------------*/

    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }

    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }

    /**
     * The stored language const ("EN"/"ES"), or null.
     */
    public String getLanguage() { return language; }
    /**
     * Takes the enum but stores its const, so the getter and setter use different types; null
     * clears the language.
     */
    public void setLanguage(Language language) { this.language = language != null ? language.getLanguageConst() : null; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public boolean isIsAnonymous() { return isAnonymous; }
    public void setIsAnonymous(boolean isAnonymous) { this.isAnonymous = isAnonymous; }

    public boolean isIsEmailVerified() { return isEmailVerified; }
    public void setIsEmailVerified(boolean isEmailVerified) { this.isEmailVerified = isEmailVerified; }

    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    public String getFcmToken() { return fcmToken; }
    public void setFcmToken(String fcmToken) { this.fcmToken = fcmToken; }

    public double getRating() { return rating; }
    public void setRating(double rating) { this.rating = rating; }

    public int getNumberOfRatings() { return numberOfRatings; }
    public void setNumberOfRatings(int numberOfRatings) { this.numberOfRatings = numberOfRatings; }

    public boolean isNewMessageAlert() { return newMessageAlert; }
    public void setNewMessageAlert(boolean newMessageAlert) { this.newMessageAlert = newMessageAlert; }

    public boolean isSoundIsOn() { return soundIsOn; }
    public void setSoundIsOn(boolean soundIsOn) { this.soundIsOn = soundIsOn; }

    public boolean isHasAcceptedPolicies() { return hasAcceptedPolicies; }
    public void setHasAcceptedPolicies(boolean hasAcceptedPolicies) { this.hasAcceptedPolicies = hasAcceptedPolicies; }

    public boolean isAnyTruckNearbyAlert() { return anyTruckNearbyAlert; }
    public void setAnyTruckNearbyAlert(boolean anyTruckNearbyAlert) { this.anyTruckNearbyAlert = anyTruckNearbyAlert; }

    public boolean isTruckHasArrivedAlert() { return truckHasArrivedAlert; }
    public void setTruckHasArrivedAlert(boolean truckHasArrivedAlert) { this.truckHasArrivedAlert = truckHasArrivedAlert; }

    public String getVendorCompanyName() { return vendorCompanyName; }
    public void setVendorCompanyName(String vendorCompanyName) { this.vendorCompanyName = vendorCompanyName; }

    /**
     * Only a setter exists; read the type through getVendorTypeEnum.
     */
    public void setVendorType(String vendorType) { this.vendorType = vendorType; }

    public boolean isVendorShowOnMap() { return vendorShowOnMap; }
    public void setVendorShowOnMap(boolean vendorShowOnMap) { this.vendorShowOnMap = vendorShowOnMap; }

    public boolean isTruckIsParked() { return truckIsParked; }
    public void setTruckIsParked(boolean truckIsParked) { this.truckIsParked = truckIsParked; }

    public boolean isHasAppliedVendor() { return hasAppliedVendor; }
    public void setHasAppliedVendor(boolean hasAppliedVendor) { this.hasAppliedVendor = hasAppliedVendor; }

    public boolean isIsApprovedVendor() { return isApprovedVendor; }
    public void setIsApprovedVendor(boolean isApprovedVendor) { this.isApprovedVendor = isApprovedVendor; }

    public String getVendorSubscriptionType() { return vendorSubscriptionType; }
    public void setVendorSubscriptionType(String vendorSubscriptionType) { this.vendorSubscriptionType = vendorSubscriptionType; }

    public boolean isNearGreenHandsAlert() { return nearGreenHandsAlert; }
    public void setNearGreenHandsAlert(boolean nearGreenHandsAlert) { this.nearGreenHandsAlert = nearGreenHandsAlert; }

    public boolean isNearRedHandsAlert() { return nearRedHandsAlert; }
    public void setNearRedHandsAlert(boolean nearRedHandsAlert) { this.nearRedHandsAlert = nearRedHandsAlert; }

    public boolean isNearCustomersAlert() { return nearCustomersAlert; }
    public void setNearCustomersAlert(boolean nearCustomersAlert) { this.nearCustomersAlert = nearCustomersAlert; }

    public String getCompanyURL() { return companyURL; }
    public void setCompanyURL(String companyURL) { this.companyURL = companyURL; }

    public String getLicensePlate() { return licensePlate; }
    public void setLicensePlate(String licensePlate) { this.licensePlate = licensePlate; }

    public String getVehicleMakeModel() { return vehicleMakeModel; }
    public void setVehicleMakeModel(String vehicleMakeModel) { this.vehicleMakeModel = vehicleMakeModel; }

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }

    public Marker getMarker() { return marker; }
    public void setMarker(Marker marker) { this.marker = marker; }

    /**
     * Returns the live field, so changes made by the caller show up in this user.
     */
    public List<VendorService> getVendorServicesOffered() { return vendorServicesOffered; }
    public void setVendorServicesOffered(List<VendorService> vendorServicesOffered) { this.vendorServicesOffered = vendorServicesOffered; }

    /**
     * Setter only; getVendorEventSizesOffered returns a filtered copy, not this list.
     */
    public void setVendorEventSizesOffered(List<EventSizeOffered> vendorEventSizesOffered) { this.vendorEventSizesOffered = vendorEventSizesOffered; }

    public List<VendorSchedule> getVendorScheduleList() { return vendorScheduleList; }
    public void setVendorScheduleList(List<VendorSchedule> vendorScheduleList) { this.vendorScheduleList = vendorScheduleList; }

    /**
     * Same live list that addOrUpdateToVendorMenu and removeFromVendorMenu change.
     */
    public List<VendorMenuItem> getVendorMenu() { return vendorMenu; }
    public void setVendorMenu(List<VendorMenuItem> vendorMenu) { this.vendorMenu = vendorMenu; }

    public List<VendorBlockedDate> getVendorBlockedDates() { return vendorBlockedDates; }
    public void setVendorBlockedDates(List<VendorBlockedDate> vendorBlockedDates) { this.vendorBlockedDates = vendorBlockedDates; }

    /**
     * Setter only; the map is read through isCustomerCool.
     */
    public void setCustomersLastAlerted(Map<String, Long> customersLastAlerted) { this.customersLastAlerted = customersLastAlerted; }

    public List<Request> getRequests() { return requests; }
    public void setRequests(List<Request> requests) { this.requests = requests; }

    /*----------------------------------- Parcelable --------------------------------------------*/

    protected User(Parcel in) {
        // Reads must match writeToParcel value for value; one swapped read shifts every later
        // value.
        uid = in.readString();
        userType = in.readString();
        language = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        email = in.readString();
        // Each boolean travels as one byte, 1 for true, and any non-zero byte reads back as true.
        isAnonymous = in.readByte() != 0;
        isEmailVerified = in.readByte() != 0;
        appVersion = in.readString();
        fcmToken = in.readString();
        rating = in.readDouble();
        numberOfRatings = in.readInt();
        newMessageAlert = in.readByte() != 0;
        soundIsOn = in.readByte() != 0;
        hasAcceptedPolicies = in.readByte() != 0;
        anyTruckNearbyAlert = in.readByte() != 0;
        truckHasArrivedAlert = in.readByte() != 0;
        vendorCompanyName = in.readString();
        vendorType = in.readString();
        vendorShowOnMap = in.readByte() != 0;
        truckIsParked = in.readByte() != 0;
        hasAppliedVendor = in.readByte() != 0;
        isApprovedVendor = in.readByte() != 0;
        vendorSubscriptionType = in.readString();
        nearGreenHandsAlert = in.readByte() != 0;
        nearRedHandsAlert = in.readByte() != 0;
        nearCustomersAlert = in.readByte() != 0;
        companyURL = in.readString();
        licensePlate = in.readString();
        vehicleMakeModel = in.readString();
        // The class loader lets the Parcel rebuild the Location; a null written by writeParcelable
        // reads back as null.
        location = in.readParcelable(Location.class.getClassLoader());
        // Each list arrives as a count followed by its entries, and size is reused for every list.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Adds to the initial empty list; the service const stays raw text, so an unknown
            // const survives the round trip.
            vendorServicesOffered.add(new VendorService(in.readString(), in.readByte() != 0));
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            vendorEventSizesOffered.add(new EventSizeOffered(in.readString(), in.readByte() != 0));
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the reads happen as isOpen, openTime,
            // closeTime, dayOfWeek, the order they were written.
            VendorSchedule schedule = new VendorSchedule(in.readByte() != 0, in.readInt(), in.readInt(), in.readInt());
            // The day const is sent separately because the constructor does not take it.
            schedule.setDay(in.readString());
            vendorScheduleList.add(schedule);
        }
        // Replaces the initial list with one built by VendorMenuItem's own Parcel reader.
        vendorMenu = in.createTypedArrayList(VendorMenuItem.CREATOR);
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String blockedDate = in.readString();
            List<VendorBlockedDate.BlockedHour> blockedHours = new ArrayList<>();
            int hours = in.readInt();
            for (int j = 0; j < hours; j++) {
                // Four reads per hour, as hour, blocked, hasRequest, scheduleOff, matching the
                // writer.
                blockedHours.add(new VendorBlockedDate.BlockedHour(in.readInt(), in.readByte() != 0, in.readByte() != 0, in.readByte() != 0));
            }
            // A fresh hours list per date, so no two dates share a list.
            vendorBlockedDates.add(new VendorBlockedDate(blockedDate, blockedHours));
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Key is read before value; entry order does not matter for a HashMap.
            customersLastAlerted.put(in.readString(), in.readLong());
        }
        // Each Request reads its own nested receiver User, which may hold requests of its own, so
        // the parcel nests as deep as the data.
        requests = in.createTypedArrayList(Request.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; any new field must go at the same position
        // in both.
        dest.writeString(uid);
        dest.writeString(userType);
        dest.writeString(language);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeByte((byte) (isAnonymous ? 1 : 0));
        dest.writeByte((byte) (isEmailVerified ? 1 : 0));
        dest.writeString(appVersion);
        dest.writeString(fcmToken);
        dest.writeDouble(rating);
        dest.writeInt(numberOfRatings);
        dest.writeByte((byte) (newMessageAlert ? 1 : 0));
        dest.writeByte((byte) (soundIsOn ? 1 : 0));
        dest.writeByte((byte) (hasAcceptedPolicies ? 1 : 0));
        dest.writeByte((byte) (anyTruckNearbyAlert ? 1 : 0));
        dest.writeByte((byte) (truckHasArrivedAlert ? 1 : 0));
        dest.writeString(vendorCompanyName);
        dest.writeString(vendorType);
        dest.writeByte((byte) (vendorShowOnMap ? 1 : 0));
        dest.writeByte((byte) (truckIsParked ? 1 : 0));
        dest.writeByte((byte) (hasAppliedVendor ? 1 : 0));
        dest.writeByte((byte) (isApprovedVendor ? 1 : 0));
        dest.writeString(vendorSubscriptionType);
        dest.writeByte((byte) (nearGreenHandsAlert ? 1 : 0));
        dest.writeByte((byte) (nearRedHandsAlert ? 1 : 0));
        dest.writeByte((byte) (nearCustomersAlert ? 1 : 0));
        dest.writeString(companyURL);
        dest.writeString(licensePlate);
        dest.writeString(vehicleMakeModel);
        // flags are passed on to the nested Parcelable; a null Location is recorded as null.
        dest.writeParcelable(location, flags);
        dest.writeInt(vendorServicesOffered.size());
        for (VendorService vendorService : vendorServicesOffered) {
            // Private fields of nested classes are reachable because they share this outer class.
            dest.writeString(vendorService.vendorServiceConst);
            dest.writeByte((byte) (vendorService.isOffered() ? 1 : 0));
        }
        dest.writeInt(vendorEventSizesOffered.size());
        for (EventSizeOffered eventSizeOffered : vendorEventSizesOffered) {
            dest.writeString(eventSizeOffered.eventSizeConst);
            dest.writeByte((byte) (eventSizeOffered.isOffered() ? 1 : 0));
        }
        dest.writeInt(vendorScheduleList.size());
        for (VendorSchedule schedule : vendorScheduleList) {
            dest.writeByte((byte) (schedule.isIsOpen() ? 1 : 0));
            dest.writeInt(schedule.getOpenTime());
            dest.writeInt(schedule.getCloseTime());
            // getDayOfWeek and getCalendarDayOfWeek return the same field.
            dest.writeInt(schedule.getDayOfWeek());
            dest.writeString(schedule.getDay());
        }
        // Each item writes itself through VendorMenuItem.writeToParcel.
        dest.writeTypedList(vendorMenu);
        dest.writeInt(vendorBlockedDates.size());
        for (VendorBlockedDate blockedDate : vendorBlockedDates) {
            dest.writeString(blockedDate.getBlockedDate());
            // The hour count goes before the hours, so the reader knows how many four-value groups
            // follow.
            dest.writeInt(blockedDate.getBlockedHours().size());
            for (VendorBlockedDate.BlockedHour blockedHour : blockedDate.getBlockedHours()) {
                dest.writeInt(blockedHour.getHour());
                dest.writeByte((byte) (blockedHour.isBlocked() ? 1 : 0));
                dest.writeByte((byte) (blockedHour.isHasRequest() ? 1 : 0));
                dest.writeByte((byte) (blockedHour.isScheduleOff() ? 1 : 0));
            }
        }
        dest.writeInt(customersLastAlerted.size());
        for (Map.Entry<String, Long> entry : customersLastAlerted.entrySet()) {
            dest.writeString(entry.getKey());
            // The Long is unboxed here, and the reader boxes it again on put.
            dest.writeLong(entry.getValue());
        }
        dest.writeTypedList(requests);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are set.
        return 0;
    }

    /**
     * Android looks up the static field named CREATOR to rebuild a User from a Parcel, so the name
     * must stay.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Typed arrays of users start with every slot null.
            return new User[size];
        }
    };

    /*----------------------------------- nested types ------------------------------------------*/

    public enum Language {
        /**
         * The const is the stored value; the name is the label in its own language.
         */
        EN("EN", "English"),
        ES("ES", "Español");

        private final String languageConst;
        private final String languageName;

        Language(String languageConst, String languageName) {
            this.languageConst = languageConst;
            this.languageName = languageName;
        }

        public String getLanguageConst() { return languageConst; }

        public String getLanguageName() { return languageName; }

        public static Language fromConst(String languageConst) {
            for (Language language : values()) {
                // Exact, case-sensitive match; calling equals on the constant makes a null
                // argument return null rather than throw.
                if (language.languageConst.equals(languageConst)) return language;
            }
            return null;
        }
    }

    /**
     * Vendor kinds, each with a numeric id, a stored const, a mobility category, a name string and
     * a map marker icon.
     */
    public enum VendorType {
        ICE_CREAM_TRUCK(1, "ice_cream_truck", "mobile", R.string.Truck, R.drawable.ic_truck_icp_red),
        ICE_CREAM_PARLOUR(2, "ice_cream_parlour", "non_mobile", R.string.Parlour, R.drawable.ic_shop_icp_red),
        PUSH_CART(3, "push_cart", "mobile", R.string.Push_Cart, R.drawable.ic_ice_cream_cart_icp_red_30dp);

        private final int id;
        private final String vendorTypeConst;
        private final String vendorCategory;
        private final int nameResId;
        private final int markerIconResourceId;

        VendorType(int id, String vendorTypeConst, String vendorCategory, int nameResId, int markerIconResourceId) {
            this.id = id;
            this.vendorTypeConst = vendorTypeConst;
            this.vendorCategory = vendorCategory;
            this.nameResId = nameResId;
            this.markerIconResourceId = markerIconResourceId;
        }

        public int getId() { return id; }

        public String getVendorTypeConst() { return vendorTypeConst; }

        /**
         * "mobile" (drives to customers) or "non_mobile" (a fixed shop).
         */
        public String getVendorCategory() { return vendorCategory; }

        /**
         * Resolved on each call, so the name follows the current resources.
         */
        public String getVendorTypeName(Context context) { return context.getString(nameResId); }

        public int getMarkerIconResourceId() { return markerIconResourceId; }

        /**
         * Lookup by numeric id, null when none matches.
         */
        public static VendorType getVendorType(int id) {
            for (VendorType vendorType : values()) {
                if (vendorType.id == id) return vendorType;
            }
            return null;
        }

        public static VendorType fromConst(String vendorTypeConst) {
            for (VendorType vendorType : values()) {
                // A null or unknown const returns null.
                if (vendorType.vendorTypeConst.equals(vendorTypeConst)) return vendorType;
            }
            return null;
        }
    }

    /**
     * One stored service flag; the const stays text and is mapped to VendorServiceEnum only on
     * demand.
     */
    public static class VendorService {
        private String vendorServiceConst;
        private boolean offered;

        public VendorService(String serviceConst, boolean offered) {
            this.vendorServiceConst = serviceConst;
            this.offered = offered;
        }

        /**
         * Null for an unknown const.
         */
        public VendorServiceEnum getVendorServiceEnum() { return VendorServiceEnum.fromConst(vendorServiceConst); }

        public boolean isOffered() { return offered; }

        /**
         * The three service kinds; getVendorServicesString lists them in this order.
         */
        public enum VendorServiceEnum {
            DELIVERIES("deliveries", R.string.Deliveries),
            WALKUP("walkup", R.string.Walk_Up),
            PARTIES("parties", R.string.Parties__002f_Events);

            private final String serviceConst;
            private final int nameResId;

            VendorServiceEnum(String serviceConst, int nameResId) {
                this.serviceConst = serviceConst;
                this.nameResId = nameResId;
            }

            public String getVendorServiceName(Context context) { return context.getString(nameResId); }

            public static VendorServiceEnum fromConst(String serviceConst) {
                for (VendorServiceEnum serviceEnum : values()) {
                    if (serviceEnum.serviceConst.equals(serviceConst)) return serviceEnum;
                }
                return null;
            }
        }
    }

    /**
     * Pairs a stored event size const with its offered flag, mapped to Request.EventSize on
     * demand.
     */
    public static class EventSizeOffered {
        private String eventSizeConst;
        private boolean offered;

        public EventSizeOffered(String eventSizeConst, boolean offered) {
            this.eventSizeConst = eventSizeConst;
            this.offered = offered;
        }

        public Request.EventSize getEventSize() { return Request.EventSize.fromConst(eventSizeConst); }

        public boolean isOffered() { return offered; }
    }

    /**
     * One day of the weekly schedule, stored under vendorSchedule/<dayConst> as
     * {isOpen, openTime, closeTime, dayOfWeek}; hours are 0-23.
     */
    public static class VendorSchedule {
        /**
         * Holds the day const that keys this entry; its accessors are excluded from Firebase
         * mapping, so it is not written inside the stored value.
         */
        private String day;
        private boolean isOpen;
        private int openTime;
        private int closeTime;
        private int dayOfWeek;

        /**
         * Firebase's database mapper builds instances through a public no-argument constructor.
         */
        public VendorSchedule() {
        }

        public VendorSchedule(boolean isOpen, int openTime, int closeTime, int dayOfWeek) {
            this.isOpen = isOpen;
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.dayOfWeek = dayOfWeek;
        }

        @Exclude
        public String getDay() { return day; }

        @Exclude
        public void setDay(String day) { this.day = day; }

        /**
         * Null when day is unset or matches no Day const.
         */
        @Exclude
        public Day getDayEnum() { return Day.fromConst(day); }

        public boolean isIsOpen() { return isOpen; }
        public void setIsOpen(boolean isOpen) { this.isOpen = isOpen; }

        public int getOpenTime() { return openTime; }
        public void setOpenTime(int openTime) { this.openTime = openTime; }

        public int getCloseTime() { return closeTime; }
        public void setCloseTime(int closeTime) { this.closeTime = closeTime; }

        public int getDayOfWeek() { return dayOfWeek; }
        public void setDayOfWeek(int dayOfWeek) { this.dayOfWeek = dayOfWeek; }

        /**
         * The stored dayOfWeek is the Calendar.DAY_OF_WEEK value (1 = Sunday).
         */
        @Exclude
        public int getCalendarDayOfWeek() { return dayOfWeek; }

        /**
         * Ties each stored day const to its Calendar.DAY_OF_WEEK value, 1 for Sunday through 7 for
         * Saturday.
         */
        public enum Day {
            SUNDAY("sunday", Calendar.SUNDAY),
            MONDAY("monday", Calendar.MONDAY),
            TUESDAY("tuesday", Calendar.TUESDAY),
            WEDNESDAY("wednesday", Calendar.WEDNESDAY),
            THURSDAY("thursday", Calendar.THURSDAY),
            FRIDAY("friday", Calendar.FRIDAY),
            SATURDAY("saturday", Calendar.SATURDAY);

            private final String dayConst;
            private final int dayOfWeek;

            Day(String dayConst, int dayOfWeek) {
                this.dayConst = dayConst;
                this.dayOfWeek = dayOfWeek;
            }

            public String getDayConst() { return dayConst; }

            public int getDayOfWeek() { return dayOfWeek; }

            /**
             * The weekday name in the app's current language, e.g. "Monday" or "Lunes".
             */
            public String getDayName(Context context) {
                // The locale comes from the resources' configuration.
                Locale locale = context.getResources().getConfiguration().locale;
                // getWeekdays is indexed by the Calendar constants 1-7 and leaves index 0 unused,
                // so dayOfWeek serves directly as the index.
                String name = DateFormatSymbols.getInstance(locale).getWeekdays()[dayOfWeek];
                // Upper-cases the first letter, since some locales give weekday names in lower
                // case.
                return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            }

            public static Day fromConst(String dayConst) {
                for (Day day : values()) {
                    if (day.dayConst.equals(dayConst)) return day;
                }
                return null;
            }
        }
    }

    /**
     * A menu item stored under vendorMenu/<id> as {name, price, isEnabled}.
     */
    public static class VendorMenuItem implements Parcelable {
        /**
         * Holds the node key; excluded from mapping like day in VendorSchedule.
         */
        private String id;
        private String name;
        private double price;
        private boolean isEnabled;

        /**
         * No-argument constructor for Firebase's database mapper.
         */
        public VendorMenuItem() {
        }

        @Exclude
        public String getId() { return id; }

        @Exclude
        public void setId(String id) { this.id = id; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }

        /**
         * The price with two decimals, e.g. "3.50".
         */
        @Exclude
        public String getPriceString() { return String.format(Locale.US, "%.2f", price); }

        public boolean isIsEnabled() { return isEnabled; }
        public void setIsEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }

        /**
         * Excluded alias of setIsEnabled, so the mapper does not see a second property.
         */
        @Exclude
        public void setEnabled(boolean enabled) { this.isEnabled = enabled; }

        public StorageReference getMenuItemStorageRef(User vendor) {
            // Needs the owning vendor because the item does not hold its uid; the file sits in the
            // vendor's menu folder, named by the item id.
            return FirebaseStorage.getInstance().getReference().child("users/" + vendor.getUid() + "/menu/" + id + ".jpg");
        }

        protected VendorMenuItem(Parcel in) {
            // Reads id, name, price, isEnabled, the order writeToParcel uses.
            id = in.readString();
            name = in.readString();
            price = in.readDouble();
            isEnabled = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
            dest.writeDouble(price);
            dest.writeByte((byte) (isEnabled ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required CREATOR, used by createTypedArrayList when a User is rebuilt.
         */
        public static final Creator<VendorMenuItem> CREATOR = new Creator<VendorMenuItem>() {
            @Override
            public VendorMenuItem createFromParcel(Parcel in) {
                return new VendorMenuItem(in);
            }

            @Override
            public VendorMenuItem[] newArray(int size) {
                return new VendorMenuItem[size];
            }
        };
    }

    /**
     * The hours of one date (yyyy-MM-dd) as shown in the blocking grid.
     */
    public static class VendorBlockedDate {
        private String blockedDate;
        private List<BlockedHour> blockedHours;

        public VendorBlockedDate(String blockedDate, List<BlockedHour> blockedHours) {
            this.blockedDate = blockedDate;
            this.blockedHours = blockedHours;
        }

        public String getBlockedDate() { return blockedDate; }

        public List<BlockedHour> getBlockedHours() { return blockedHours; }

        public static class BlockedHour {
            private int hour;
            private boolean blocked;
            private boolean hasRequest;
            private boolean scheduleOff;

            public BlockedHour(int hour, boolean blocked) {
                this(hour, blocked, false, false);
            }

            public BlockedHour(int hour, boolean blocked, boolean hasRequest, boolean scheduleOff) {
                this.hour = hour;
                this.blocked = blocked;
                this.hasRequest = hasRequest;
                this.scheduleOff = scheduleOff;
            }

            public int getHour() { return hour; }

            public boolean isBlocked() { return blocked; }
            public void setBlocked(boolean blocked) { this.blocked = blocked; }

            /**
             * The hour has an open or accepted request.
             */
            public boolean isHasRequest() { return hasRequest; }

            /**
             * The hour is closed by the weekly schedule.
             */
            public boolean isScheduleOff() { return scheduleOff; }
        }
    }

    /**
     * A chat header stored under users/<uid>/chats/<chatId> as
     * {receiverUid, lastMessage, lastTimestamp, unreadMessages, relatedRequestId}.
     */
    public static class Chat implements Parcelable {
        /**
         * Holds the node key; excluded from mapping.
         */
        private String chatId;
        private String receiverUid;
        private String lastMessage;
        private long lastTimestamp;
        private int unreadMessages;
        private String relatedRequestId;
        /**
         * The receiver's full User, attached after loading and excluded from mapping.
         */
        private User receiverUser;

        public Chat() {
        }

        @Exclude
        public String getChatId() { return chatId; }

        @Exclude
        public void setChatId(String chatId) { this.chatId = chatId; }

        public String getReceiverUid() { return receiverUid; }
        public void setReceiverUid(String receiverUid) { this.receiverUid = receiverUid; }

        public String getLastMessage() { return lastMessage; }
        public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }

        public long getLastTimestamp() { return lastTimestamp; }
        public void setLastTimestamp(long lastTimestamp) { this.lastTimestamp = lastTimestamp; }

        public int getUnreadMessages() { return unreadMessages; }
        public void setUnreadMessages(int unreadMessages) { this.unreadMessages = unreadMessages; }

        public String getRelatedRequestId() { return relatedRequestId; }
        public void setRelatedRequestId(String relatedRequestId) { this.relatedRequestId = relatedRequestId; }

        @Exclude
        public User getReceiverUser() { return receiverUser; }

        @Exclude
        public void setReceiverUser(User receiverUser) { this.receiverUser = receiverUser; }

        /**
         * Reads in the order writeToParcel writes.
         */
        protected Chat(Parcel in) {
            chatId = in.readString();
            receiverUid = in.readString();
            lastMessage = in.readString();
            lastTimestamp = in.readLong();
            unreadMessages = in.readInt();
            relatedRequestId = in.readString();
            // The receiver arrives in full, with its own lists and requests; may be null.
            receiverUser = in.readParcelable(User.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(chatId);
            dest.writeString(receiverUid);
            dest.writeString(lastMessage);
            dest.writeLong(lastTimestamp);
            dest.writeInt(unreadMessages);
            dest.writeString(relatedRequestId);
            dest.writeParcelable(receiverUser, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required CREATOR for Chat.
         */
        public static final Creator<Chat> CREATOR = new Creator<Chat>() {
            @Override
            public Chat createFromParcel(Parcel in) {
                return new Chat(in);
            }

            @Override
            public Chat[] newArray(int size) {
                return new Chat[size];
            }
        };
    }

    /**
     * A visit request stored under requests/<requestId> and both users' requests/<requestId>.
     * Unset values: -1 for eaters and times, 0 for coordinates.
     */
    public static class Request implements Parcelable {
        /**
         * Not among the keys written by toMap.
         */
        private String requestId;
        private String customerUid;
        private String vendorUid;
        /**
         * Held as an enum; toMap and writeToParcel store its const instead.
         */
        private StatusEnum status;
        private String googlePlaceId;
        private String address;
        private double lat = 0;
        private double lon = 0;
        private int eaters = -1;
        private String requestedDate;
        private int requestedTime = -1;
        private int requestedTimeMins = -1;
        private String instructions;
        private double vendorRatedCustomer;
        private double customerRatedVendor;
        private String receiverUid;
        private User receiverUser;
        private Marker marker;

        public Request() {
        }

        /**
         * The stored keys of a request (status as its const); the caller adds the timestamps.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("customerUid", customerUid);
            map.put("vendorUid", vendorUid);
            // A null status stays null in the map.
            map.put("status", status != null ? status.getStatusConst() : null);
            map.put("googlePlaceId", googlePlaceId);
            map.put("address", address);
            // Coordinates and counts are put even when unset, so the defaults 0 and -1 are stored
            // as they are.
            map.put("lat", lat);
            map.put("lon", lon);
            map.put("eaters", eaters);
            map.put("requestedDate", requestedDate);
            map.put("requestedTime", requestedTime);
            map.put("requestedTimeMins", requestedTimeMins);
            // The only key left out when null; requestId, ratings and receiver fields are never
            // included.
            if (instructions != null) map.put("instructions", instructions);
            return map;
        }

        /**
         * The event size whose eater options hold the chosen eaters, or null.
         */
        public EventSize getEventSize() {
            // Sizes are scanned in declaration order, and because the ranges never overlap at most
            // one option can hold the count. Example: 26 eaters fall in 26-50, giving SMALL; the
            // unset value -1 matches nothing and gives null.
            for (EventSize eventSize : EventSize.values()) {
                for (EventSize.Eaters option : eventSize.getEaterOptions()) {
                    if (option.contains(eaters)) return eventSize;
                }
            }
            return null;
        }

        public EventSize.Eaters getEaterOption() {
            // Same scan, returning the range itself; 600 eaters give the open range 501+.
            for (EventSize eventSize : EventSize.values()) {
                for (EventSize.Eaters option : eventSize.getEaterOptions()) {
                    if (option.contains(eaters)) return option;
                }
            }
            return null;
        }

        public String getRequestId() { return requestId; }
        public void setRequestId(String requestId) { this.requestId = requestId; }

        public String getCustomerUid() { return customerUid; }
        public void setCustomerUid(String customerUid) { this.customerUid = customerUid; }

        public String getVendorUid() { return vendorUid; }
        public void setVendorUid(String vendorUid) { this.vendorUid = vendorUid; }

        public StatusEnum getStatusEnum() { return status; }
        public void setStatus(StatusEnum status) { this.status = status; }

        public String getGooglePlaceId() { return googlePlaceId; }
        public void setGooglePlaceId(String googlePlaceId) { this.googlePlaceId = googlePlaceId; }

        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }

        public double getLat() { return lat; }
        public void setLat(double lat) { this.lat = lat; }

        public double getLon() { return lon; }
        public void setLon(double lon) { this.lon = lon; }

        public int getEaters() { return eaters; }
        public void setEaters(int eaters) { this.eaters = eaters; }

        public String getRequestedDate() { return requestedDate; }
        public void setRequestedDate(String requestedDate) { this.requestedDate = requestedDate; }

        public int getRequestedTime() { return requestedTime; }
        public void setRequestedTime(int requestedTime) { this.requestedTime = requestedTime; }

        public int getRequestedTimeMins() { return requestedTimeMins; }
        public void setRequestedTimeMins(int requestedTimeMins) { this.requestedTimeMins = requestedTimeMins; }

        public String getInstructions() { return instructions; }
        public void setInstructions(String instructions) { this.instructions = instructions; }

        public double getVendorRatedCustomer() { return vendorRatedCustomer; }
        public void setVendorRatedCustomer(double vendorRatedCustomer) { this.vendorRatedCustomer = vendorRatedCustomer; }

        public double getCustomerRatedVendor() { return customerRatedVendor; }
        public void setCustomerRatedVendor(double customerRatedVendor) { this.customerRatedVendor = customerRatedVendor; }

        /**
         * The other party of the request for the user who read it.
         */
        public String getReceiverUid() { return receiverUid; }
        public void setReceiverUid(String receiverUid) { this.receiverUid = receiverUid; }

        /**
         * Not written by toMap, but parcelled in full.
         */
        public User getReceiverUser() { return receiverUser; }
        public void setReceiverUser(User receiverUser) { this.receiverUser = receiverUser; }

        public Marker getMarker() { return marker; }
        public void setMarker(Marker marker) { this.marker = marker; }

        /**
         * Reads in the order writeToParcel writes.
         */
        protected Request(Parcel in) {
            requestId = in.readString();
            customerUid = in.readString();
            vendorUid = in.readString();
            // Status travels as its const and is mapped back; a null or unknown const gives null.
            status = StatusEnum.fromConst(in.readString());
            googlePlaceId = in.readString();
            address = in.readString();
            lat = in.readDouble();
            lon = in.readDouble();
            eaters = in.readInt();
            requestedDate = in.readString();
            requestedTime = in.readInt();
            requestedTimeMins = in.readInt();
            instructions = in.readString();
            vendorRatedCustomer = in.readDouble();
            customerRatedVendor = in.readDouble();
            receiverUid = in.readString();
            // Nested receiver User; may be null.
            receiverUser = in.readParcelable(User.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Mirrors the reader's order; status goes as its const, and the marker is not written.
            dest.writeString(requestId);
            dest.writeString(customerUid);
            dest.writeString(vendorUid);
            dest.writeString(status != null ? status.getStatusConst() : null);
            dest.writeString(googlePlaceId);
            dest.writeString(address);
            dest.writeDouble(lat);
            dest.writeDouble(lon);
            dest.writeInt(eaters);
            dest.writeString(requestedDate);
            dest.writeInt(requestedTime);
            dest.writeInt(requestedTimeMins);
            dest.writeString(instructions);
            dest.writeDouble(vendorRatedCustomer);
            dest.writeDouble(customerRatedVendor);
            dest.writeString(receiverUid);
            dest.writeParcelable(receiverUser, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required CREATOR, used by createTypedArrayList in the User reader.
         */
        public static final Creator<Request> CREATOR = new Creator<Request>() {
            @Override
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            @Override
            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        /**
         * Request statuses, each pairing its stored const with a display string.
         */
        public enum StatusEnum {
            OPEN("open", R.string.Open),
            ACCEPTED("accepted", R.string.Accepted),
            REJECTED("rejected", R.string.Rejected),
            CANCELLED("cancelled", R.string.Cancelled),
            EXPIRED("expired", R.string.Expired),
            COMPLETED("completed", R.string.Completed);

            private final String statusConst;
            private final int nameResId;

            StatusEnum(String statusConst, int nameResId) {
                this.statusConst = statusConst;
                this.nameResId = nameResId;
            }

            /**
             * The stored value, a lower-case word such as "accepted".
             */
            public String getStatusConst() { return statusConst; }

            public String getStatusName(Context context) { return context.getString(nameResId); }

            public static StatusEnum fromConst(String statusConst) {
                for (StatusEnum statusEnum : values()) {
                    if (statusEnum.statusConst.equals(statusConst)) return statusEnum;
                }
                return null;
            }
        }

        /**
         * Sizes of a visit. A request stores only its eaters (the lower bound of the chosen
         * option), so lower bounds are unique across all sizes and the size follows from them.
         */
        public enum EventSize {
            /**
             * Columns are the stored const, orderBy, the name string and the eater ranges. The
             * ranges run without gaps from 1 to 500 and then from 501 upward.
             */
            QUICK("quick", 1, R.string.Quick_Delivery, new Eaters[]{new Eaters(1, 5), new Eaters(6, 10)}),
            SMALL("small", 2, R.string.Small_Party, new Eaters[]{new Eaters(11, 25), new Eaters(26, 50)}),
            BIG("big", 3, R.string.Big_Party, new Eaters[]{new Eaters(51, 100), new Eaters(101, 200)}),
            /**
             * The last range has no upper bound, so any count above 500 is LARGE.
             */
            LARGE("large", 4, R.string.Large_Event, new Eaters[]{new Eaters(201, 500), new Eaters(501, -1)});

            private final String eventSizeConst;
            /**
             * Values 1-4 in declaration order, looked up by getEventSize(int).
             */
            private final int orderBy;
            private final int nameResId;
            private final Eaters[] eaterOptions;

            EventSize(String eventSizeConst, int orderBy, int nameResId, Eaters[] eaterOptions) {
                this.eventSizeConst = eventSizeConst;
                this.orderBy = orderBy;
                this.nameResId = nameResId;
                this.eaterOptions = eaterOptions;
            }

            public String getEventSizeConst() { return eventSizeConst; }

            public int getOrderBy() { return orderBy; }

            public String getName(Context context) { return context.getString(nameResId); }

            public Eaters[] getEaterOptions() { return eaterOptions; }

            public static EventSize getEventSize(int orderBy) {
                for (EventSize eventSize : values()) {
                    if (eventSize.orderBy == orderBy) return eventSize;
                }
                return null;
            }

            public static EventSize fromConst(String eventSizeConst) {
                for (EventSize eventSize : values()) {
                    if (eventSize.eventSizeConst.equals(eventSizeConst)) return eventSize;
                }
                return null;
            }

            /**
             * A range of ice cream eaters; an upper bound of -1 means no upper bound.
             */
            public static class Eaters {
                private final int lower;
                /**
                 * -1 marks no upper bound; only LARGE's last option uses it.
                 */
                private final int upper;

                public Eaters(int lower, int upper) {
                    this.lower = lower;
                    this.upper = upper;
                }

                public int getLower() { return lower; }

                /**
                 * E.g. "1-5", or "501+" without an upper bound.
                 */
                public String getDisplay() { return upper < 0 ? lower + "+" : lower + "-" + upper; }

                /**
                 * Package-private, for Request's lookups. Both bounds are inclusive: 5 lies in 1-5
                 * and 6 in 6-10, and with upper -1 any count from lower up matches, e.g. 9000 in
                 * 501+.
                 */
                boolean contains(int eaters) {
                    return eaters >= lower && (upper < 0 || eaters <= upper);
                }
            }
        }
    }
}
