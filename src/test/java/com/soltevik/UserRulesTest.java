/*
 * Checks the User model's availability and request rules, and MainActivity's filtering of nearby
 * users. The schedule and blocked-hour cases each build a User with one entry relative to the
 * current clock and read the model's boolean. The filter test fills nearUsersMap of a created
 * MainActivity and compares the sorted uid lists returned for each filter key.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltevik.util.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UserRulesTest extends AppTestBase {

    /**
     * Both values are read once, when the test instance is made; DAY_OF_WEEK runs from 1 (Sunday)
     * to 7 (Saturday), and the hour runs from 0 to 23.
     */
    private final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    /**
     * Puts one schedule entry on a fresh vendor and returns what isVendorAvailableBySchedule
     * reports for the current time.
     */
    private static boolean openBySchedule(boolean isOpen, int openTime, int closeTime, int dayOfWeek) {
        User vendor = new User();
        vendor.setVendorScheduleList(Collections.singletonList(new User.VendorSchedule(isOpen, openTime, closeTime, dayOfWeek)));
        return vendor.isVendorAvailableBySchedule();
    }

    /**
     * The blocked date is keyed as yyyy-MM-dd in Locale.US, daysAhead days from today, with one
     * hour entry whose flag is blocked.
     */
    private static boolean openByBlockedHours(int daysAhead, int hour, boolean blocked) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        User vendor = new User();
        vendor.setVendorBlockedDates(Collections.singletonList(new User.VendorBlockedDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()),
                Collections.singletonList(new User.VendorBlockedDate.BlockedHour(hour, blocked)))));
        return vendor.isVendorAvailableByBlockedHours();
    }

    @Test
    public void vendorIsOpenOnlyInTodaysHoursAndNotInABlockedHour() {
        // At hour 14, a window from 14 to 15 counts as open. A closed day, a window starting at
        // 15, one ending at 14, and any hours on another weekday all count as closed, so the close
        // hour is exclusive.
        assertTrue(openBySchedule(true, hour, hour + 1, today));
        assertFalse(openBySchedule(false, 0, 24, today));
        assertFalse(openBySchedule(true, hour + 1, 24, today));
        assertFalse(openBySchedule(true, 0, hour, today));
        // today % 7 + 1 is tomorrow's weekday and wraps Saturday (7) round to Sunday (1).
        assertFalse(openBySchedule(true, 0, 24, today % 7 + 1));

        // Only a true flag for this hour on today's date closes the vendor. The next hour, which
        // wraps 23 to 0, does not, and neither does the same hour tomorrow.
        assertFalse(openByBlockedHours(0, hour, true));
        assertTrue(openByBlockedHours(0, hour, false));
        assertTrue(openByBlockedHours(0, (hour + 1) % 24, true));
        assertTrue(openByBlockedHours(1, hour, true));
    }

    @Test
    public void onlyOfferedEventSizesInTheirOrderAndNoneMakesNoRequests() {
        User vendor = new User();
        vendor.setVendorServicesOffered(Arrays.asList(new User.VendorService("walkup", true), new User.VendorService("parties", true)));
        // The sizes are listed as large, quick, small, big, with quick not offered. The getter
        // returns only the offered sizes, in SMALL, BIG, LARGE order rather than the input order.
        vendor.setVendorEventSizesOffered(Arrays.asList(new User.EventSizeOffered("large", true), new User.EventSizeOffered("quick", false),
                new User.EventSizeOffered("small", true), new User.EventSizeOffered("big", true)));
        List<User.Request.EventSize> sizes = new ArrayList<>();
        for (User.EventSizeOffered offered : vendor.getVendorEventSizesOffered()) sizes.add(offered.getEventSize());
        assertEquals(Arrays.asList(User.Request.EventSize.SMALL, User.Request.EventSize.BIG, User.Request.EventSize.LARGE), sizes);
        assertTrue(vendor.isVendorValidForRequests());

        // With every size turned off, the vendor takes no requests.
        vendor.setVendorEventSizesOffered(Arrays.asList(new User.EventSizeOffered("small", false), new User.EventSizeOffered("big", false)));
        assertFalse(vendor.isVendorValidForRequests());
        // One size offered with only the walkup service still fails, so a size alone does not make
        // the vendor valid for requests.
        vendor.setVendorEventSizesOffered(Collections.singletonList(new User.EventSizeOffered("small", true)));
        vendor.setVendorServicesOffered(Collections.singletonList(new User.VendorService("walkup", true)));
        assertFalse(vendor.isVendorValidForRequests());
    }

    /**
     * Puts a User with these fields into main.nearUsersMap under its uid; the filters below see
     * only what is put here.
     */
    private static User near(MainActivity main, String uid, String userType, String vendorType, boolean wantsAlert, String appVersion) {
        User user = new User();
        user.setUid(uid);
        user.setUserType(userType);
        user.setVendorType(vendorType);
        user.setAnyTruckNearbyAlert(wantsAlert);
        user.setAppVersion(appVersion);
        main.nearUsersMap.put(uid, user);
        return user;
    }

    /**
     * Sorting makes each check independent of the order in which a filter returns its users.
     */
    private static List<String> uids(List<User> users) {
        List<String> uids = new ArrayList<>();
        for (User user : users) uids.add(user.getUid());
        Collections.sort(uids);
        return uids;
    }

    @Test
    public void nearUsersAreFilteredByTheMapsTypes() {
        // Only create() runs, so the activity is never started or resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        near(main, "truck", "vendor", "ice_cream_truck", false, "1.0");
        near(main, "cart", "vendor", "push_cart", false, "1.0");
        near(main, "parlour", "vendor", "ice_cream_parlour", true, "1.0");
        near(main, "alerts", "customer", null, true, "1.0");
        near(main, "alertsOld", "customer", null, true, null);
        near(main, "seen", "customer", null, false, "1.0");
        near(main, "unknown", null, "ice_cream_truck", true, "1.0");

        // All three vendor types count as vendors, while the mobile list drops the parlour. The V3
        // alert key takes alert customers with an app version, and the older key takes one
        // without. Previously seen takes customers not wanting alerts, and the user with no
        // userType is in no list.
        assertEquals(Arrays.asList("cart", "parlour", "truck"), uids(main.getNearFiltered("nearVendors")));
        assertEquals(Arrays.asList("cart", "truck"), uids(main.getNearFiltered("nearVendorsMobile")));
        assertEquals(Collections.singletonList("alerts"), uids(main.getNearFiltered("nearCustomersWantAlertV3")));
        assertEquals(Collections.singletonList("alertsOld"), uids(main.getNearFiltered("nearCustomersWantAlert")));
        assertEquals(Collections.singletonList("seen"), uids(main.getNearFiltered("nearCustomersPreviouslySeen")));
    }
}
