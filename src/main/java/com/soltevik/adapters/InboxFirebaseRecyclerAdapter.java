/*
 * Binds a live Firebase query of chats to an inbox list, newest first. getItem reverses positions
 * against the query's order, and onDataChanged forces a full redraw after each change. Each bind
 * fills the timestamp, last message and unread count straight from the chat. It also fetches the
 * other participant's user record once from the users node and sets the photo and name when that
 * arrives. Taps pass the chat to the supplied listener.
 */
package com.soltevik.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.soltevik.BaseActivity;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.GlideApp;

public class InboxFirebaseRecyclerAdapter extends FirebaseRecyclerAdapter<User.Chat, InboxFirebaseRecyclerAdapter.ChatHolder> {

    private Context mContext;
    private final OnItemClickListener listener;
    User currentUser;


    public InboxFirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<User.Chat> options,Context context,OnItemClickListener listener) {
        super(options);
        mContext = context;
        this.listener = listener;
        // The application context must be a MyApplication for this cast.
        currentUser = ((MyApplication) mContext.getApplicationContext()).getCurrentUser();
    }

    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.recycler_inbox_item, parent, false);
        return new ChatHolder(view);
    }

    /**
     * Each position is its own view type, so a holder is reused only for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    // newest chats first: positions are read in reverse order
    @NonNull
    @Override
    public User.Chat getItem(int position) {

        // Example: with 5 chats, position 0 reads index 4 and position 4 reads index 0, so the
        // last child in query order shows at the top. The chat passed to onBindViewHolder comes
        // through this method.
        int offsetPosition = getItemCount()-1-position;

        return super.getItem(offsetPosition);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();


        // The base adapter's per-child notifications use query-order indexes, which don't match
        // the reversed positions, so every change ends with a full rebind of all rows.
        notifyDataSetChanged();
    }

    @Override
    protected void onBindViewHolder(@NonNull final ChatHolder holder, int position, @NonNull final User.Chat chat) {

        // Cleared because the name arrives asynchronously; a reused holder would otherwise keep
        // showing the previous chat's name.
        holder.receiverDisplayName.setText("");

        DatabaseReference receiverRef = BaseActivity.USERS_REF.child(chat.getReceiverUid());
        // This is a single read, not a live listener, so later profile changes show only on the
        // next bind. mContext must be a BaseActivity, because the callback casts it to one.
        receiverRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User receiverUser = ((BaseActivity) mContext).parseUser(null,dataSnapshot,null);
                // Once the activity is destroyed, the user has left and no image load may start.
                if (receiverUser!=null && !((BaseActivity) mContext).isDestroyed()) {
                    // The fetched user is stored on the chat object, and the photo and name are
                    // then read back from it.
                    chat.setReceiverUser(receiverUser);
                    GlideApp.with(mContext).load(chat.getReceiverUser().getProfileStorageRef()).
                            diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.user)
                            .into(holder.receiverProfileIV);

                    if (chat.getReceiverUser().getDisplayName()!=null) {

                        holder.receiverDisplayName.setText(chat.getReceiverUser().getDisplayName());
                    }
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        holder.lastTimestamp.setText("");
        // A timestamp of 0 is treated as unset and leaves the field blank.
        if (chat.getLastTimestamp()!=0L) {
            holder.lastTimestamp.setText(BaseActivity.getTimeAgoFormat(chat.getLastTimestamp(),mContext));
        }

        holder.lastMessage.setText("");
        if (chat.getLastMessage()!=null) {
            holder.lastMessage.setText(chat.getLastMessage());

        } else {
            // A chat with no last message shows "..." as a placeholder.
            holder.lastMessage.setText("...");
        }


        if (chat.getUnreadMessages()>0) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.unreadBadge.setText(String.valueOf(chat.getUnreadMessages()));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout doesn't shift
            // between read and unread chats.
            holder.unreadBadge.setVisibility(View.INVISIBLE);
        }

        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onItemClick(chat);
            }
        });

    }

    /**
     * Holds the views of one inbox row, found once by id, plus the root view that receives the row
     * click handler.
     */
    public class ChatHolder extends RecyclerView.ViewHolder {
        public final ImageView receiverProfileIV;
        public final TextView receiverDisplayName;
        public final TextView lastTimestamp;
        public final TextView lastMessage;
        public final TextView unreadBadge;


        private View view;

        public ChatHolder(View itemView) {
            super(itemView);

            view = itemView;

            receiverProfileIV = itemView.findViewById(R.id.inbox_profile_iv);
            receiverDisplayName = itemView.findViewById(R.id.receiver_display_name_tv);
            lastTimestamp = itemView.findViewById(R.id.inbox_last_timestamp_tv);
            lastMessage = itemView.findViewById(R.id.inbox_last_message_tv);
            unreadBadge = itemView.findViewById(R.id.unread_badge_tv);
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(User.Chat item);
    }

}
