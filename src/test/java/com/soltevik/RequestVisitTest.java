package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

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

    private static PopupMenu choose(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        idle();
        return popup;
    }

    /** Taps a day of the calendar as shown on its page. */
    private static boolean tapDay(View view, Calendar day) throws Exception {
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown() && view.isEnabled()) {
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (getDate.invoke(view).toString().equals("CalendarDay{" + day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH) + "}")) {
                return view.performClick();
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapDay(((ViewGroup) view).getChildAt(i), day)) return true;
            }
        }
        return false;
    }

    @Test
    public void customerRequestsAVisit() throws Exception {
        String truck = truck("van@x.com", 300);
        System.err.println("T " + System.currentTimeMillis() + " " + "String truck = truck(\"van@x.com\", 300);");
        String customer = account("cus@x.com", "customer");
        System.err.println("T " + System.currentTimeMillis() + " " + "String customer = account(\"cus@x.com\", \"");
        MainActivity main = main("cus@x.com");
        System.err.println("T " + System.currentTimeMillis() + " " + "MainActivity main = main(\"cus@x.com\");");
        locate();
        System.err.println("T " + System.currentTimeMillis() + " " + "locate();");
        RequestFragment fragment = new RequestFragment();
        System.err.println("T " + System.currentTimeMillis() + " " + "RequestFragment fragment = new RequestFr");
        Bundle args = new Bundle();
        System.err.println("T " + System.currentTimeMillis() + " " + "Bundle args = new Bundle();");
        args.putParcelable("vendorUser", main.nearUsersMap.get(truck));
        System.err.println("T " + System.currentTimeMillis() + " " + "args.putParcelable(\"vendorUser\", main.ne");
        fragment.setArguments(args);
        System.err.println("T " + System.currentTimeMillis() + " " + "fragment.setArguments(args);");
        main.switchFragment(fragment, true);
        System.err.println("T " + System.currentTimeMillis() + " " + "main.switchFragment(fragment, true);");
        idle();
        System.err.println("T " + System.currentTimeMillis() + " " + "idle();");

        click(main, R.id.request_event_size_btn);
        System.err.println("T " + System.currentTimeMillis() + " " + "click(main, R.id.request_event_size_btn)");
        PopupMenu sizes = choose(1);
        System.err.println("T " + System.currentTimeMillis() + " " + "PopupMenu sizes = choose(1);");
        assertEquals(2, sizes.getMenu().size());
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(2, sizes.getMenu().size());");
        assertEquals(main.getString(R.string.Quick_Delivery), sizes.getMenu().getItem(0).getTitle().toString());
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(main.getString(R.string.Qui");
        assertEquals(main.getString(R.string.Small_Party), sizes.getMenu().getItem(1).getTitle().toString());
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(main.getString(R.string.Sma");
        click(main, R.id.request_ice_cream_eaters_btn);
        System.err.println("T " + System.currentTimeMillis() + " " + "click(main, R.id.request_ice_cream_eater");
        assertEquals("26-50", choose(1).getMenu().getItem(1).getTitle().toString());
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(\"26-50\", choose(1).getMenu(");
        click(main, R.id.request_send_request);
        System.err.println("T " + System.currentTimeMillis() + " " + "click(main, R.id.request_send_request);");
        assertTrue(shows(main, R.string.Please_pick_an_address__002f_location_to_continue_));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertTrue(shows(main, R.string.Please_p");

        click(main, R.id.request_pick_address);
        System.err.println("T " + System.currentTimeMillis() + " " + "click(main, R.id.request_pick_address);");
        Activity places = follow();
        System.err.println("T " + System.currentTimeMillis() + " " + "Activity places = follow();");
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        System.err.println("T " + System.currentTimeMillis() + " " + "ViewGroup form = (ViewGroup) ((ViewGroup");
        ((EditText) form.getChildAt(0)).setText("Calle Mayor 1");
        System.err.println("T " + System.currentTimeMillis() + " " + "((EditText) form.getChildAt(0)).setText(");
        form.getChildAt(1).performClick();
        System.err.println("T " + System.currentTimeMillis() + " " + "form.getChildAt(1).performClick();");
        shadowOf(main).receiveResult(places.getIntent(), shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        System.err.println("T " + System.currentTimeMillis() + " " + "shadowOf(main).receiveResult(places.getI");
        idle();
        System.err.println("T " + System.currentTimeMillis() + " " + "idle();");

        click(main, R.id.request_pick_date_time);
        System.err.println("T " + System.currentTimeMillis() + " " + "click(main, R.id.request_pick_date_time)");
        Calendar tomorrow = Calendar.getInstance();
        System.err.println("T " + System.currentTimeMillis() + " " + "Calendar tomorrow = Calendar.getInstance");
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        System.err.println("T " + System.currentTimeMillis() + " " + "tomorrow.add(Calendar.DAY_OF_MONTH, 1);");
        assertTrue(tapDay(main.findViewById(R.id.me_vendor_calendar_view), tomorrow));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertTrue(tapDay(main.findViewById(R.id");
        idle();
        System.err.println("T " + System.currentTimeMillis() + " " + "idle();");
        laidOut(main, R.id.me_block_recycler_view).findViewHolderForAdapterPosition(15).itemView.performClick();
        System.err.println("T " + System.currentTimeMillis() + " " + "laidOut(main, R.id.me_block_recycler_vie");
        choose(2);
        System.err.println("T " + System.currentTimeMillis() + " " + "choose(2);");
        click(main, R.id.request_send_request);
        System.err.println("T " + System.currentTimeMillis() + " " + "click(main, R.id.request_send_request);");

        assertTrue(shows(main, R.string.Request_has_been_successfully_sent));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertTrue(shows(main, R.string.Request_");
        assertTrue(shown(main) instanceof RequestListFragment);
        System.err.println("T " + System.currentTimeMillis() + " " + "assertTrue(shown(main) instanceof Reques");
        Map<?, ?> requests = (Map<?, ?>) db("requests");
        System.err.println("T " + System.currentTimeMillis() + " " + "Map<?, ?> requests = (Map<?, ?>) db(\"req");
        String id = (String) requests.keySet().iterator().next();
        System.err.println("T " + System.currentTimeMillis() + " " + "String id = (String) requests.keySet().i");
        Map<?, ?> request = (Map<?, ?>) requests.get(id);
        System.err.println("T " + System.currentTimeMillis() + " " + "Map<?, ?> request = (Map<?, ?>) requests");
        assertEquals("open", request.get("status"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(\"open\", request.get(\"status");
        assertEquals(customer, request.get("customerUid"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(customer, request.get(\"cust");
        assertEquals(truck, request.get("vendorUid"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(truck, request.get(\"vendorU");
        assertEquals(26L, request.get("eaters"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(26L, request.get(\"eaters\"))");
        assertEquals("Calle Mayor 1", request.get("address"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(\"Calle Mayor 1\", request.ge");
        assertEquals(LAT, (Double) request.get("lat"), 1e-9);
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(LAT, (Double) request.get(\"");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()), request.get("requestedDate"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(new SimpleDateFormat(\"yyyy-");
        assertEquals(15L, request.get("requestedTime"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(15L, request.get(\"requested");
        assertEquals(30L, request.get("requestedTimeMins"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(30L, request.get(\"requested");
        assertEquals("open", db("users/" + customer + "/requests/" + id + "/status"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(\"open\", db(\"users/\" + custo");
        assertEquals("open", db("users/" + truck + "/requests/" + id + "/status"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(\"open\", db(\"users/\" + truck");
        String chatId = customer.compareTo(truck) < 0 ? customer + "_" + truck : truck + "_" + customer;
        System.err.println("T " + System.currentTimeMillis() + " " + "String chatId = customer.compareTo(truck");
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) db("chatMessages/" + chatId)).values().iterator().next();
        System.err.println("T " + System.currentTimeMillis() + " " + "Map<?, ?> message = (Map<?, ?>) ((Map<?,");
        assertEquals("requestRelated", message.get("messageType"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(\"requestRelated\", message.g");
        assertEquals(id, message.get("relatedRequestId"));
        System.err.println("T " + System.currentTimeMillis() + " " + "assertEquals(id, message.get(\"relatedReq");
    }
}
