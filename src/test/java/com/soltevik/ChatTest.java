/*
 * Runs the chat between the base class's customer and vendor over the test database. It covers
 * sending a message and what that writes under chatMessages and under each user's chats, and the
 * vendor's inbox row with its unread badge. It also covers chats that are opened, left or sent to
 * before the receiver's record has loaded. Each side's session starts through main, which signs
 * that account in behind the start flow.
 */
package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soltevik.fragmentsMainActivity.ChatFragment;
import com.soltevik.util.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class ChatTest extends RequestTestBase {

    /**
     * Opens the chat with the given user from whichever fragment is shown, building that user from
     * its stored users node with the activity's parser.
     */
    private static void chatWith(MainActivity main, String uid) {
        ((BaseFragment) shown(main)).goToChat(main.parseUser(null, snapshot("users/" + uid), null));
        idle();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void customerSendsAMessageAndTheVendorOpeningTheChatReadsIt() {
        MainActivity main = main("cust@example.com");
        chatWith(main, vendor);
        type(main, R.id.message_edittext, "Two cones please");
        click(main, R.id.send_chat_message_iv);
        // The first message creates the only chat, and its id is taken here to reach both users'
        // chat summaries.
        Map<String, Object> chats = (Map<String, Object>) db("chatMessages");
        assertEquals(1, chats.size());
        String chatId = chats.keySet().iterator().next();
        assertEquals(customer, message("Two cones please").get("senderUid"));
        assertEquals("chatMessage", message("Two cones please").get("messageType"));
        assertEquals(vendor, db("users/" + customer + "/chats/" + chatId + "/receiverUid"));
        assertEquals(customer, db("users/" + vendor + "/chats/" + chatId + "/receiverUid"));
        assertEquals("Two cones please", db("users/" + vendor + "/chats/" + chatId + "/lastMessage"));
        // The receiver's summary holds the last text and an unread count of 1.
        assertEquals(1L, db("users/" + vendor + "/chats/" + chatId + "/unreadMessages"));
        assertTrue(pushed("tokV", "Two cones please"));

        click(main, R.id.main_bar_map);
        main = main("vend@example.com");
        chatWith(main, customer);
        assertNotNull(row(main, R.id.chat_recycler_view, "Two cones please"));
        // Opening the chat as the vendor sets its unread count back to 0, and reading adds no
        // message.
        assertEquals(0L, db("users/" + vendor + "/chats/" + chatId + "/unreadMessages"));
        assertEquals(1, ((Map<String, Object>) db("chatMessages")).size());
    }

    /**
     * Stores chat c1 as if the customer had already written: one message, plus the vendor's
     * summary with an unread count of 2 that the inbox badge must show.
     */
    private void chat() {
        put("chatMessages/c1/m1", node("senderUid", customer, "messageText", "See you at noon",
                "messageTimestamp", System.currentTimeMillis(), "messageType", "chatMessage"));
        put("users/" + vendor + "/chats/c1", node("receiverUid", customer, "lastMessage", "See you at noon",
                "lastTimestamp", System.currentTimeMillis(), "unreadMessages", 2));
    }

    @Test
    public void inboxListsTheChatWithNameLastMessageAndUnreadCountAndOpensIt() {
        chat();
        MainActivity main = main("vend@example.com");
        click(main, R.id.main_bar_inbox);
        // The row is found by the customer's name: account makes the first name from the part of
        // the e-mail before @ ("cust") and the last name "Test".
        View row = row(main, R.id.inbox_recycler_view, "cust Test");
        assertNotNull(find(row, "See you at noon"));
        TextView badge = row.findViewById(R.id.unread_badge_tv);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        row.performClick();
        idle();
        assertTrue(shown(main) instanceof ChatFragment);
        assertNotNull(row(main, R.id.chat_recycler_view, "See you at noon"));
    }

    @Test
    public void leavingTheAppWhileTheInboxLooksUpAReceiverDoesNotCrash() {
        chat();
        startSignedIn("vend@example.com");
        // Built here rather than through launch, so the test keeps the controller and can pause,
        // stop and destroy the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        MainActivity main = controller.get();
        click(main, R.id.main_bar_inbox);
        // the row is bound again, and the app is left before its receiver's read comes back
        ((RecyclerView) main.findViewById(R.id.inbox_recycler_view)).getAdapter().notifyDataSetChanged();
        laidOut(main, R.id.inbox_recycler_view);
        // Nothing is asserted afterwards: the test passes when the receiver's read, coming back
        // after destroy, throws nothing.
        controller.pause().stop().destroy();
        idle();
    }

    /** A chat opened from the inbox before its receiver is read: left at once, or sent to at once. */
    @Test
    public void chatLeftOrSentToBeforeItsReceiverLoadsAndARecycledHiddenRowShowsItsMessage() {
        // Two stored messages, the first request-related and the second a plain chat message, both
        // with timestamps far older than anything sent during the test.
        put("chatMessages/c1/m1", node("senderUid", vendor, "messageText", "Request Confirmed", "messageTimestamp", 1000L, "messageType", "requestRelated"));
        put("chatMessages/c1/m2", node("senderUid", customer, "messageText", "Thanks", "messageTimestamp", 2000L, "messageType", "chatMessage"));
        MainActivity main = main("vend@example.com");
        // A bare chat with only its id and receiver set, so the fragment has to read the receiver
        // itself.
        User.Chat chat = new User.Chat();
        chat.setChatId("c1");
        chat.setReceiverUid(customer);
        ((BaseFragment) shown(main)).goToChat(chat);
        main.getFragmentManager().executePendingTransactions();
        // Popped as soon as the transaction has run, before idle lets the receiver's read come
        // back.
        main.getFragmentManager().popBackStackImmediate();
        idle();

        ((BaseFragment) shown(main)).goToChat(chat);
        main.getFragmentManager().executePendingTransactions();
        type(main, R.id.message_edittext, "On my way");
        click(main, R.id.send_chat_message_iv);
        // The first tap comes while the receiver is still loading and writes no message; click
        // idles afterwards, so the second tap stores it.
        assertNull(message("On my way"));
        click(main, R.id.send_chat_message_iv);
        assertEquals(vendor, message("On my way").get("senderUid"));

        RecyclerView list = laidOut(main, R.id.chat_recycler_view);
        // the push key of the message sent sorts before m1 and m2
        RecyclerView.ViewHolder hidden = list.findViewHolderForAdapterPosition(1);
        // Position 1 holds m1, the request-related message, and its row is hidden.
        assertEquals(View.GONE, hidden.itemView.getVisibility());
        // Rebinding that recycled hidden holder to position 2 (m2) must show it again with its
        // text and a sender line beginning "cust Test - ".
        list.getAdapter().bindViewHolder(hidden, 2);
        assertNotNull(find(hidden.itemView, "Thanks"));
        assertNotNull(find(hidden.itemView, "cust Test - "));
    }
}
