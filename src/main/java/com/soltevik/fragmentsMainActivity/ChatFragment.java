package com.soltevik.fragmentsMainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.R;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.Message;
import com.soltevik.util.appUtils.SendChatMessage;

import java.util.HashMap;
import java.util.Iterator;

import okhttp3.OkHttpClient;

/**
 * Shows one chat's messages from CHATS_MESSAGES_REF/chatId in a list anchored to the bottom, and
 * sends new ones. The chat comes from the "chat" parcelable argument. The list is only built when
 * a user is signed in.
 */
public class ChatFragment extends BaseFragment {

    EditText messageEditText;
    ImageView sendIV;
    TextView newMessageTV;
    private RecyclerView chatRecyclerView;
    private FirebaseRecyclerAdapter<Message, MessageHolder> chatFirebaseRecyclerAdapter;
    private String chatId;
    private OkHttpClient okHttpClient;
    private DatabaseReference thisChatMessagesRef;
    private DatabaseReference headerRef;
    private User.Chat currentChat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        chatRecyclerView = rootView.findViewById(R.id.chat_recycler_view);
        messageEditText = rootView.findViewById(R.id.message_edittext);
        sendIV = rootView.findViewById(R.id.send_chat_message_iv);
        newMessageTV = rootView.findViewById(R.id.new_message_tv);

        newMessageTV.setVisibility(View.INVISIBLE);

        if (getArguments() != null && getArguments().getParcelable("chat") != null) {
            currentChat = getArguments().getParcelable("chat");
            if (currentChat != null && currentChat.getChatId() != null) {
                chatId = currentChat.getChatId();
            }
        }

        // When there is no chat argument, or it has no id, push().getKey() makes a new unique key
        // on the client without writing anything, so a fresh chat starts under that key.
        if (chatId == null) {
            chatId = BaseActivity.CHATS_MESSAGES_REF.push().getKey();
        }

        thisChatMessagesRef = BaseActivity.CHATS_MESSAGES_REF.child(chatId);
        sendIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSendMessage();
            }
        });

        // Returns true only for the Send action, so other editor actions keep their default
        // handling.
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;
                if (id == EditorInfo.IME_ACTION_SEND) {
                    handleSendMessage();
                    handled = true;
                }
                return handled;
            }
        });


        return rootView;
    }

    /**
     * Reads the receiver uid, token and flags from currentChat, so a send before currentChat and
     * its receiver user are set does nothing.
     */
    private void handleSendMessage() {
        if (currentChat == null || currentChat.getReceiverUser() == null) {
            return;
        }
        SendChatMessage sendChatMessage = new SendChatMessage(getActivity());
        String messageType = "chatMessage";
        String relatedRequestId = currentChat.getRelatedRequestId();
        sendChatMessage.sendChatMessage(chatId,
                currentUser.getUid(),
                currentUser.getDisplayName(),
                messageEditText.getText().toString(),
                currentChat.getReceiverUid(),
                currentChat.getReceiverUser().getFcmToken(),
                currentChat.getReceiverUser().isIsAnonymous(),
                currentChat.getReceiverUser().isNewMessageAlert(),
                messageType, relatedRequestId, new OnCompletedListener() {
                    // The box is cleared whether or not the send succeeded.
                    @Override
                    public void completed(boolean isSuccessful) {
                        messageEditText.setText("");
                    }
                });
    }


    public class MessageHolder extends RecyclerView.ViewHolder {
        public final TextView messageText;
        public final TextView messageTimestamp;
        public final CardView messageCardView;
        public final LinearLayout parentLayout;


        public MessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.chat_message_cardview_tv);
            messageTimestamp = itemView.findViewById(R.id.message_timestamp_tv);
            messageCardView = itemView.findViewById(R.id.chat_message_cardview);
            parentLayout = itemView.findViewById(R.id.chat_message_parent_layout);

        }

    }

    /**
     * Runs after onCreateView, so chatId and thisChatMessagesRef are already set here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (currentChat != null && currentChat.getReceiverUser() != null
                && currentChat.getReceiverUser().getDisplayName() != null) {
            ((BaseActivity) getActivity()).setActionBarTitle(currentChat.getReceiverUser().getDisplayName());
        } else {
            ((BaseActivity) getActivity()).setActionBarTitle("Chat");
        }

        // Without a signed-in user nothing below runs and the adapter stays null; onStart and
        // onStop check for that.
        if (currentUser == null || BaseActivity.currentUserRef == null || FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        } else {

            // The receiver is looked up first in the activity's nearUsersMap and only read once
            // from USERS_REF when it is absent. That read is asynchronous, so rows bound before it
            // returns show no name prefix, and the action bar title set above stays "Chat". A read
            // that returns after the user has left the chat is dropped.
            if (currentChat != null && currentChat.getReceiverUser() == null) {
                HashMap<String, User> nearUsersMap = ((MainActivity) getActivity()).nearUsersMap;
                User chatReceiverUser = nearUsersMap.get(currentChat.getReceiverUid());
                if (chatReceiverUser == null) {
                    DatabaseReference receiverRef = BaseActivity.USERS_REF.child(currentChat.getReceiverUid());
                    receiverRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (getActivity() == null) {
                                return;
                            }
                            User receiverUser = ((BaseActivity) getActivity()).parseUser(null, dataSnapshot, null);
                            currentChat.setReceiverUser(receiverUser);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    currentChat.setReceiverUser(chatReceiverUser);
                }
            }

            // Besides copying the node key into the message id, every parsed message zeroes this
            // chat's unread counter. Opening the chat, or getting a message while it is shown,
            // therefore marks it read.
            SnapshotParser<Message> parser = new SnapshotParser<Message>() { //This is needed so that you can get the message ID automatically
                @NonNull
                @Override
                public Message parseSnapshot(@NonNull DataSnapshot snapshot) {
                    Message message = snapshot.getValue(Message.class);
                    if (message != null) {
                        message.setMessageId(snapshot.getKey());
                        resetCounter();
                    }
                    return message;
                }
            };
            FirebaseRecyclerOptions<Message> options = new FirebaseRecyclerOptions.Builder<Message>()
                    .setQuery(thisChatMessagesRef, parser)
                    .build();

            chatFirebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Message, MessageHolder>(options) {
                @Override
                public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    return new MessageHolder(inflater.inflate(R.layout.recycler_chat_message_item, parent, false));
                }

                @NonNull
                @Override
                public Message getItem(int position) {
                    return super.getItem(position);
                }

                @Override
                public int getItemCount() {
                    return super.getItemCount();
                }

                @Override
                public int getItemViewType(int position) {
                    return super.getItemViewType(position);
                }

                @Override
                protected void onBindViewHolder(@NonNull MessageHolder holder, int position, @NonNull Message message) {
                    // A recycled holder may have been hidden, or made clickable, for an earlier
                    // message, so both are undone first.
                    holder.parentLayout.setVisibility(View.VISIBLE);
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.messageCardView.setVisibility(View.VISIBLE);
                    holder.messageText.setVisibility(View.VISIBLE);
                    holder.messageTimestamp.setVisibility(View.VISIBLE);
                    holder.messageCardView.setOnClickListener(null);
                    holder.messageText.setText(message.getMessageText());
                    holder.messageTimestamp.setText(BaseActivity.getTimeAgoFormat(message.getMessageTimestamp(), getActivity()));
                    // Own messages sit on the right with 50 dp of left padding and red cards.
                    // Others sit on the left with 50 dp of right padding. Own messages of any type
                    // other than "chatMessage" are hidden entirely.
                    if (message.getSenderUid().equals(currentUser.getUid())) {
                        holder.messageTimestamp.setText(getString(R.string.Me__) + BaseActivity.getTimeAgoFormat(message.getMessageTimestamp(), getActivity()));
                        holder.parentLayout.setGravity(Gravity.RIGHT);
                        holder.parentLayout.setPadding(BaseActivity.convertDpToPixel(50, getActivity()), 0, 0, 0);
                        holder.messageText.setTextColor(getActivity().getResources().getColor(R.color.icpWhite));
                        holder.messageText.setGravity(Gravity.RIGHT);
                        if (message.getMessageType().equals("chatMessage")) {
                            holder.messageCardView.setCardBackgroundColor(getActivity().getResources().getColor(R.color.icpRed));
                        } else {
                            holder.parentLayout.setVisibility(View.GONE);
                            holder.itemView.setVisibility(View.GONE);
                            holder.messageCardView.setVisibility(View.GONE);
                            holder.messageText.setVisibility(View.GONE);
                            holder.messageTimestamp.setVisibility(View.GONE);
                        }

                    } else {
                        // Without a known receiver name, the plain time set above is kept.
                        if (currentChat != null && currentChat.getReceiverUser() != null
                                && currentChat.getReceiverUser().getDisplayName() != null) {
                            //Reads the display name of the other user in the chat passed in the arguments.
                            holder.messageTimestamp.setText(currentChat.getReceiverUser().getDisplayName() + " - " + BaseActivity.getTimeAgoFormat(message.getMessageTimestamp(), getActivity()));
                        }
                        holder.parentLayout.setGravity(Gravity.LEFT);
                        holder.messageText.setTextColor(getActivity().getResources().getColor(R.color.icpDarkGray));
                        holder.parentLayout.setPadding(0, 0, BaseActivity.convertDpToPixel(50, getActivity()), 0);
                        holder.messageText.setGravity(Gravity.LEFT);
                        if (message.getMessageType().equals("chatMessage")) {
                            holder.messageCardView.setCardBackgroundColor(getActivity().getResources().getColor(R.color.icpLightGray));
                        } else {
                            // Non-chat messages from the other side get a green card; only
                            // "requestRelated" and "nearbyAlertFromVendor" become clickable.
                            holder.messageCardView.setCardBackgroundColor(getActivity().getResources().getColor(R.color.icpGreen));

                            if (message.getMessageType().equals("requestRelated")) {
                                holder.messageCardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The request is looked up in the current user's own list;
                                        // if it is not there, the tap does nothing.
                                        User.Request request = getRequest(message.getRelatedRequestId());
                                        Log.e("REQUEST", "" + message.getRelatedRequestId());
                                        if (request != null) {
                                            Fragment fragment = new RequestDetailFragment();
                                            Bundle bundle = new Bundle();
                                            request.setReceiverUser(currentChat.getReceiverUser());
                                            bundle.putParcelable("request", request);
                                            fragment.setArguments(bundle);
                                            parentActivity.switchFragment(fragment, true);
                                        }
                                    }
                                });
                            } else if (message.getMessageType().equals("nearbyAlertFromVendor")) {
                                holder.messageCardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Until the receiver has loaded there is no vendor to show.
                                        if (currentChat.getReceiverUser() == null) {
                                            return;
                                        }
                                        Fragment fragment = new VendorDetailFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("vendorUser", currentChat.getReceiverUser());
                                        fragment.setArguments(bundle);
                                        parentActivity.switchFragment(fragment, true);
                                    }
                                });
                            }
                        }
                    }
                }
            };

            // Stacking from the end keeps a short conversation anchored to the bottom, next to the
            // input.
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setStackFromEnd(true);


            chatFirebaseRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);

                    int totalMessage = chatFirebaseRecyclerAdapter.getItemCount();
                    //if the list was already at the bottom, scroll to the new message,
                    //otherwise show the new message hint.
                    int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                    // Scrolls to the insert when nothing is fully visible yet, or when the insert
                    // is at the end and the item just before it was fully visible. Example: with
                    // 10 messages (0 to 9) shown down to the bottom, a new one arrives at 10 and
                    // the total is 11. Since 10 >= 10 and the last visible position is 9, it
                    // scrolls. If the user has scrolled up so that 5 is the last fully visible
                    // position, the hint shows instead.
                    if (lastVisiblePosition == RecyclerView.NO_POSITION ||
                            (positionStart >= (totalMessage - 1)
                                    && lastVisiblePosition == positionStart - 1)) {
                        chatRecyclerView.scrollToPosition(positionStart);
                        newMessageTV.setVisibility(View.INVISIBLE);
                    } else {
                        newMessageTV.setVisibility(View.VISIBLE);
                    }

                }
            });

            chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    //if it can't scroll down anymore (reached the bottom)
                    if (!recyclerView.canScrollVertically(1)) {
                        newMessageTV.setVisibility(View.INVISIBLE);
                    }
                }
            });

            chatRecyclerView.setLayoutManager(linearLayoutManager);


            chatRecyclerView.setAdapter(chatFirebaseRecyclerAdapter);
        }

    }

    /**
     * Sets the current user's unreadMessages for this chat to 0 whatever it held. The handler
     * ignores the current value, so a retry after a concurrent write still stores 0.
     */
    private void resetCounter() {
        DatabaseReference unreadMessagesRef = BaseActivity.currentUserRef.child("chats").child(chatId).child("unreadMessages");
        unreadMessagesRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.setValue(0); //reset the counter for this chat

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                Log.e("resetCounter", databaseError != null ? databaseError.getMessage() : "" + dataSnapshot.getValue(Integer.class));
            }
        });
    }

    /**
     * Linear search by id; returns null when no request of the current user matches.
     */
    private User.Request getRequest(String requestId) {
        for (User.Request request : currentUser.getRequests()) {
            if (request.getRequestId().equals(requestId)) {
                return request;
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is null when onActivityCreated returned early for a signed-out user.
        if (chatFirebaseRecyclerAdapter != null) {
            chatFirebaseRecyclerAdapter.startListening();
        }
        // Marks this chat as the active one only between onStart and onStop, the same span in
        // which the adapter listens.
        BaseActivity.activeChatId = chatId;
        //registers the listener
    }

    @Override
    public void onStop() {
        super.onStop();
        if (chatFirebaseRecyclerAdapter != null) {
            chatFirebaseRecyclerAdapter.stopListening();
        }
        //unregister the listener
        BaseActivity.activeChatId = null;
    }

}
