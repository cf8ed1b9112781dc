/*
 * Drives a vendor's own management screens in MainActivity: adding, disabling, editing and
 * deleting a menu item, closing a day and changing its open time, and blocking hours of a date.
 * Each test seeds an account and navigates by clicks from the me tab. It acts on RecyclerView rows
 * through row and tap, then checks the values written under users/<uid>. The private helpers build
 * nested maps for seeding, lay out a list so its view holders exist, and find a calendar day view
 * by its date.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VendorManageTest extends AppTestBase {

    /**
     * Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, a non-String
     * key throws ClassCastException, and a repeated key keeps the later value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Measuring with 0 specs and laying out at 1000x2000 makes the RecyclerView bind its first
     * rows. A position that is not laid out has no view holder, and that ends in a
     * NullPointerException.
     */
    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Idling after the click lets posted work run before the test reads results.
     */
    private static void tap(View view) {
        view.performClick();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void vendorAddsEditsDisablesAndDeletesAMenuItem() throws Exception {
        String uid = account("mia@example.com", "vendor", "vendorType", "ice_cream_truck");
        MainActivity activity = main("mia@example.com");
        // Me, general info, edit menu, add item: this is the path to a new item's form.
        click(activity, R.id.main_bar_me);
        click(activity, R.id.general_info);
        click(activity, R.id.already_account_or_edit_menu);
        click(activity, R.id.add_item_menu_items);
        type(activity, R.id.name_menu_item_detail, "Cone");
        type(activity, R.id.price_menu_item_detail, "3.5");
        click(activity, R.id.save_button_menu_item_detail);
        Map<?, ?> menu = (Map<?, ?>) db("users/" + uid + "/vendorMenu");
        // The item's key is generated, so it is read back from the only entry under vendorMenu.
        String item = "users/" + uid + "/vendorMenu/" + menu.keySet().iterator().next();
        assertEquals(map("name", "Cone", "price", 3.5, "isEnabled", true), db(item));

        // The row's checkbox turns the item off and saves the change at once.
        tap(row(activity, R.id.menu_items_recycler_view, 0).findViewById(R.id.enabled_checkbox_menu_item_recycler));
        assertEquals(false, db(item + "/isEnabled"));
        assertTrue(shows(activity, R.string.Menu_update_has_been_saved_successfully_));

        tap(row(activity, R.id.menu_items_recycler_view, 0));
        galleryThenCameraPhotoShow(activity, R.id.menu_item_detail_edit_iv, R.id.image_menu_item_detail);
        type(activity, R.id.name_menu_item_detail, "Sundae");
        type(activity, R.id.price_menu_item_detail, "4.25");
        click(activity, R.id.save_button_menu_item_detail);
        // Editing keeps the key and the disabled state, and replaces the name and the price.
        assertEquals(map("name", "Sundae", "price", 4.25, "isEnabled", false), db(item));

        tap(row(activity, R.id.menu_items_recycler_view, 0));
        click(activity, R.id.delete_button_menu_item_detail);
        // Deleting removes the item's node.
        assertNull(db(item));
        assertTrue(shows(activity, R.string.Menu_item_has_been_deleted));
    }

    @Test
    public void vendorClosesADayAndCannotOpenAfterClosing() {
        // Monday is open from 9 to 17; as the only day, it is row 0.
        String uid = account("sam@example.com", "vendor", "vendorType", "ice_cream_truck",
                "vendorSchedule", map("monday", map("isOpen", true, "openTime", 9, "closeTime", 17, "dayOfWeek", Calendar.MONDAY)));
        MainActivity activity = main("sam@example.com");
        click(activity, R.id.main_bar_me);
        click(activity, R.id.my_availability);
        // Tapping the open label closes Monday.
        tap(row(activity, R.id.schedule_days_recycler_view, 0).findViewById(R.id.recycler_schedule_is_open_tv));
        assertEquals(false, db("users/" + uid + "/vendorSchedule/monday/isOpen"));

        tap(row(activity, R.id.schedule_days_recycler_view, 0).findViewById(R.id.recycler_schedule_open_time));
        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("OpenTimePickerDialog");
        // The listener is called directly. 18:00 is after the 17 close, so it is refused and
        // openTime stays 9; 10:00 is accepted. Stored numbers read back as Long.
        picker.getOnTimeSetListener().onTimeSet(picker, 18, 0, 0);
        idle();
        assertTrue(shows(activity, R.string.Open_time_may_not_be_after_close_time_));
        assertEquals(9L, db("users/" + uid + "/vendorSchedule/monday/openTime"));
        picker.getOnTimeSetListener().onTimeSet(picker, 10, 0, 0);
        idle();
        assertEquals(10L, db("users/" + uid + "/vendorSchedule/monday/openTime"));
    }

    private static View day(View view, CalendarDay date) throws Exception {
        // Depth-first search for the DayView whose getDate equals date. Views are matched by class
        // name and getDate is called by reflection; setAccessible lets invoke work even if the
        // class is not public. Returns null when no day matches.
        if (view.getClass().getSimpleName().equals("DayView")) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            return date.equals(getDate.invoke(view)) ? view : null;
        }
        // The instanceof check in the loop condition makes a leaf view loop zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = day(((ViewGroup) view).getChildAt(i), date);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void vendorBlocksAndUnblocksAnHourButNotOneWithAnOpenRequest() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow as yyyy-MM-dd, the key under which blocked dates are stored; an open request
        // sits at hour 14 on that day.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
        String uid = account("bo@example.com", "vendor", "vendorType", "ice_cream_truck",
                "requests", map("r1", map("status", "open", "requestedDate", date, "requestedTime", 14, "customerUid", "c1")));
        MainActivity activity = main("bo@example.com");
        click(activity, R.id.main_bar_me);
        click(activity, R.id.my_availability);
        click(activity, R.id.schedule_block_dates_button);
        MaterialCalendarView calendar = activity.findViewById(R.id.me_vendor_calendar_view);
        // Moving the calendar to tomorrow makes its day view exist even when tomorrow falls in the
        // next month.
        calendar.setCurrentDate(tomorrow);
        idle();
        tap(day(calendar, CalendarDay.from(tomorrow)));

        // the hours as laid out on the host's screen (320x470 dp), below the calendar
        RecyclerView hours = activity.findViewById(R.id.me_block_recycler_view);
        // Position 10 is hour 10. One tap blocks it, and a second tap removes the entry.
        tap(hours.findViewHolderForAdapterPosition(10).itemView);
        assertEquals(true, db("users/" + uid + "/vendorBlockedDates/" + date + "/10"));
        tap(hours.findViewHolderForAdapterPosition(10).itemView);
        assertNull(db("users/" + uid + "/vendorBlockedDates/" + date + "/10"));

        // Hour 14 has the open request, so blocking is refused and no blocked dates are written at
        // all.
        tap(hours.findViewHolderForAdapterPosition(14).itemView);
        assertTrue(shows(activity, R.string.This_hour_has_an_open_or_accepted_request_and_may_not_be_blocked_));
        assertNull(db("users/" + uid + "/vendorBlockedDates"));
    }
}
