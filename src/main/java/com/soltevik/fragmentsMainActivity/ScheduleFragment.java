/*
 * Lists the signed-in vendor's weekly schedule from the vendorSchedule node, ordered by dayOfWeek,
 * through a FirebaseUI recycler adapter, and offers a button that opens BlockDateTimeFragment.
 * onCreateView binds the views, and onActivityCreated builds the query, parser and adapter.
 * onStart and onStop then start and stop the adapter's listening. The adapter must be built before
 * onStart runs, which the fragment lifecycle gives, since onActivityCreated comes first.
 */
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
import android.widget.Button;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MyApplication;
import com.soltevik.R;
import com.soltevik.adapters.VendorScheduleFirebaseRecyclerAdapter;
import com.soltevik.util.User.VendorSchedule;

public class ScheduleFragment extends BaseFragment {
    RecyclerView scheduleRecyclerView;
    Query query;
    VendorScheduleFirebaseRecyclerAdapter vendorScheduleFirebaseRecyclerAdapter;
    Button blockDateTimeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        scheduleRecyclerView = (RecyclerView) view.findViewById(R.id.schedule_days_recycler_view);
        blockDateTimeBtn = (Button) view.findViewById(R.id.schedule_block_dates_button);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) getActivity()).setActionBarTitle(
                MyApplication.getContext().getResources().getString(R.string.My_Schedule)
        );

        // Depends on BaseActivity.currentUserRef already pointing at the signed-in user's node.
        query = BaseActivity.currentUserRef.child("vendorSchedule").orderByChild("dayOfWeek");
        SnapshotParser<VendorSchedule> snapshotParser = new SnapshotParser<VendorSchedule>() {
            @NonNull
            @Override
            public VendorSchedule parseSnapshot(@NonNull DataSnapshot snapshot) {
                // getValue returns null when the snapshot has no value. The key is then not set,
                // and null is returned as is.
                VendorSchedule vendorSchedule = snapshot.getValue(VendorSchedule.class);
                if (vendorSchedule != null)
                    vendorSchedule.setDay(snapshot.getKey()); // the day is the snapshot key, not a field of the child
                return vendorSchedule;
            }
        };
        // Passing the parser lets each row's VendorSchedule carry its day taken from the snapshot
        // key.
        FirebaseRecyclerOptions<VendorSchedule> options = new FirebaseRecyclerOptions.Builder<VendorSchedule>()
                .setQuery(query, snapshotParser)
                .build();
        vendorScheduleFirebaseRecyclerAdapter = new VendorScheduleFirebaseRecyclerAdapter(options, getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        scheduleRecyclerView.setLayoutManager(linearLayoutManager);
        scheduleRecyclerView.setAdapter(vendorScheduleFirebaseRecyclerAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                scheduleRecyclerView.getContext(), linearLayoutManager.getOrientation()
        );
        scheduleRecyclerView.addItemDecoration(dividerItemDecoration);

        scheduleRecyclerView.hasFixedSize();

        // The second argument to switchFragment is true, the same value RequestListFragment passes
        // when opening detail screens.
        blockDateTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.switchFragment(new BlockDateTimeFragment(), true);
            }

        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter receives no data until listening starts, so rows appear only after this
        // call.
        vendorScheduleFirebaseRecyclerAdapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here detaches the adapter's database listener while the fragment is not
        // visible. onStart attaches it again.
        vendorScheduleFirebaseRecyclerAdapter.stopListening();
    }
}
