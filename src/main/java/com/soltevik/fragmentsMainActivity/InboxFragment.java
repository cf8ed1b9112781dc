package com.soltevik.fragmentsMainActivity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.adapters.InboxFirebaseRecyclerAdapter;
import com.soltevik.util.User;


/**
 * Lists the current user's chats from currentUserRef/chats; tapping one opens it through goToChat.
 */
public class InboxFragment extends BaseFragment {

    RecyclerView inboxRecyclerView;
    FirebaseRecyclerAdapter inboxRecyclerAdapter;
    Query query;


    public InboxFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        inboxRecyclerView = rootView.findViewById(R.id.inbox_recycler_view);
        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // No null check here: onActivityCreated runs before onStart and always builds the adapter,
        // which needs currentUserRef to be set.
        inboxRecyclerAdapter.startListening();

    }

    @Override
    public void onStop() {
        super.onStop();
        inboxRecyclerAdapter.stopListening();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Inbox));

        // orderByChild sorts ascending, so the chat with the oldest lastTimestamp comes first and
        // the most recent comes last.
        query = BaseActivity.currentUserRef.child("chats").orderByChild("lastTimestamp");

        InboxFirebaseRecyclerAdapter.OnItemClickListener inboxItemListener = new InboxFirebaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(User.Chat chat) {
                goToChat(chat); //switch fragment
            }
        };

        // The node key is copied into the chat id, so a tapped chat carries the same id that keys
        // it under currentUserRef/chats.
        SnapshotParser<User.Chat> parser = new SnapshotParser<User.Chat>() { //This is needed so that you can get the snapshot ID automatically
            @NonNull
            @Override
            public User.Chat parseSnapshot(@NonNull DataSnapshot snapshot) {
                User.Chat chat = snapshot.getValue(User.Chat.class);
                if (chat != null) {
                    chat.setChatId(snapshot.getKey());
                }
                return chat;
            }
        };

        FirebaseRecyclerOptions<User.Chat> options = new FirebaseRecyclerOptions.Builder<User.Chat>()
                .setQuery(query, parser)
                .build();

        inboxRecyclerAdapter = new InboxFirebaseRecyclerAdapter(options, getActivity(), inboxItemListener);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        inboxRecyclerView.setLayoutManager(linearLayoutManager);
        inboxRecyclerView.setAdapter(inboxRecyclerAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(inboxRecyclerView.getContext(), linearLayoutManager.getOrientation());
        inboxRecyclerView.addItemDecoration(dividerItemDecoration);
        inboxRecyclerView.setHasFixedSize(true);
    }
}
