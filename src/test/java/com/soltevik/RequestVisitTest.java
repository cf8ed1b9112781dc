/*
 * Walks a customer through asking a nearby truck for a visit: event size and eater range chosen
 * from popup menus, an address typed in the places screen, a day and time picked, then the request
 * sent. It then checks the request stored under requests/ and both users' requests/, and the
 * requestRelated chat message linked to it. choose acts on the latest popup menu, and tapDay
 * searches the calendar's view tree for one day's cell.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.soltevik.fragmentsMainActivity.RequestFragment;
import com.soltevik.fragmentsMainActivity.RequestListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class RequestVisitTest extends NearbyTestBase {

    /**
     * Runs the latest popup's click listener on the item at index, as a tap would, and returns the
     * popup so its items can be checked.
     */
    private static PopupMenu choose(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        idle();
        return popup;
    }

    /** Taps a day of the calendar as shown on its page. */
    private static boolean tapDay(View view, Calendar day) throws Exception {
        // DayView is matched by simple class name and its date read by reflection, so only a
        // shown, enabled cell can be tapped.
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown() && view.isEnabled()) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (CalendarDay.from(day).equals(getDate.invoke(view))) {
                return view.performClick();
            }
        }
        // Depth-first: the first matching cell is clicked and true passed up the chain, or false
        // when the day is not on the page.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapDay(((ViewGroup) view).getChildAt(i), day)) return true;
            }
        }
        return false;
    }

    @Test
    public void customerRequestsAVisit() throws Exception {
        // The truck is 300 metres north of the point and offers quick and small events but not big
        // ones.
        String truck = truck("van@x.com", 300);
        String customer = account("cus@x.com", "customer");
        MainActivity main = main("cus@x.com");
        locate();
        showWith(main, new RequestFragment(), "vendorUser", truck);

        click(main, R.id.request_event_size_btn);
        PopupMenu sizes = choose(1);
        // Only the two sizes the truck offers are listed; index 1 picks Small Party.
        assertEquals(2, sizes.getMenu().size());
        assertEquals(main.getString(R.string.Quick_Delivery), sizes.getMenu().getItem(0).getTitle().toString());
        assertEquals(main.getString(R.string.Small_Party), sizes.getMenu().getItem(1).getTitle().toString());
        click(main, R.id.request_ice_cream_eaters_btn);
        // The second eater range, 26-50, is chosen; it is stored as 26 eaters.
        assertEquals("26-50", choose(1).getMenu().getItem(1).getTitle().toString());
        click(main, R.id.request_send_request);
        // Sending before an address is picked is refused with a prompt.
        assertTrue(shows(main, R.string.Please_pick_an_address__002f_location_to_continue_));

        click(main, R.id.request_pick_address);
        Activity places = follow();
        // The places form holds a text field, then the button that returns the typed address.
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Calle Mayor 1");
        form.getChildAt(1).performClick();
        // The places screen's result code and intent are handed to main by hand through
        // Robolectric's shadow.
        shadowOf(main).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();

        click(main, R.id.request_pick_date_time);
        View dateScreen = shown(main).getView();
        // The date screen must be clickable and have a background.
        assertTrue(dateScreen.isClickable() && dateScreen.getBackground() != null);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // tapDay returns false if tomorrow's cell is not shown and enabled.
        assertTrue(tapDay(main.findViewById(R.id.me_vendor_calendar_view), tomorrow));
        idle();
        // Position 15 of the block list becomes requestedTime 15, and the third item of its popup
        // becomes 30 minutes.
        laidOut(main, R.id.me_block_recycler_view).findViewHolderForAdapterPosition(15).itemView.performClick();
        choose(2);
        click(main, R.id.request_send_request);

        assertTrue(shows(main, R.string.Request_has_been_successfully_sent));
        assertTrue(shown(main) instanceof RequestListFragment);
        Map<?, ?> requests = (Map<?, ?>) db("requests");
        // Only one request exists, so the first key is its id.
        String id = (String) requests.keySet().iterator().next();
        Map<?, ?> request = (Map<?, ?>) requests.get(id);
        assertEquals("open", request.get("status"));
        assertEquals(customer, request.get("customerUid"));
        assertEquals(truck, request.get("vendorUid"));
        assertEquals(26L, request.get("eaters"));
        assertEquals("Calle Mayor 1", request.get("address"));
        // lat equals the phone's latitude broadcast by locate().
        assertEquals(LAT, (Double) request.get("lat"), 1e-9);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()), request.get("requestedDate"));
        assertEquals(15L, request.get("requestedTime"));
        assertEquals(30L, request.get("requestedTimeMins"));
        assertEquals("open", db("users/" + customer + "/requests/" + id + "/status"));
        assertEquals("open", db("users/" + truck + "/requests/" + id + "/status"));
        // The chat id joins the two uids with the smaller first, so both users reach the same
        // chat.
        String chatId = customer.compareTo(truck) < 0 ? customer + "_" + truck : truck + "_" + customer;
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) db("chatMessages/" + chatId)).values().iterator().next();
        assertEquals("requestRelated", message.get("messageType"));
        assertEquals(id, message.get("relatedRequestId"));
    }
}
