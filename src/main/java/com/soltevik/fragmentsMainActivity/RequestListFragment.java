/*
 * Shows the signed-in user's requests from the Realtime Database in one list, split by a segmented
 * control into open and non-open tabs. For vendors it adds a second section of nearby customers
 * who want alerts. onCreateView reads an optional customer filter and builds the listeners, and
 * onActivityCreated then builds the query and adapters only when a user is signed in. onStart
 * clears the cache and attaches the child listener, and onStop detaches it. Every change to the
 * cached list or the selected tab goes through updateRequestAdapterList, which refilters the cache
 * into the request section.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.R;
import com.soltevik.adapters.AlertListSectionAdapter;
import com.soltevik.adapters.RequestListSectionAdapter;
import com.soltevik.util.EventBus.InitialQueryLoaded;
import com.soltevik.util.User;
import com.soltevik.util.User.Request;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class RequestListFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private SegmentedGroup segmentedGroup;
    private RecyclerView ordersRecyclerView;
    /**
     * Stays null when onActivityCreated finds no signed-in user, so onStart and onStop test it
     * before attaching or detaching the listener.
     */
    private Query query;
    private ChildEventListener childEventListener;
    private ProgressDialog progressDialog;
    private RequestListSectionAdapter requestListSectionAdapter;
    private AlertListSectionAdapter alertListSectionAdapter;
    private RequestListSectionAdapter.OnItemClickListener onItemClickListener;
    private RequestListSectionAdapter.ConfirmAlertClickListener confirmAlertClickListener;
    private RequestListSectionAdapter.MessageClickListener messageClickListener;
    /**
     * Selects which filter updateRequestAdapterList applies: true gives OPEN requests, false gives
     * every other status.
     */
    private boolean openRequests = true;
    /**
     * Holds every request delivered since the last onStart. getOpenRequestList and
     * getNonOpenRequestList build filtered copies from it for the adapter.
     */
    List<Request> allRequestList = new ArrayList<>();
    private RadioButton openRB;
    private RadioButton closedRB;
    private SectionedRecyclerViewAdapter sectionAdapter;
    /**
     * When set, both request lists keep only this customer's requests and the alert section keeps
     * an empty list.
     */
    private String filterCustomerUid;

    /**
     * Refreshes the vendor alert section once MainActivity's initial query has loaded. The null
     * check skips this until onActivityCreated has built the adapters, which it does not do
     * without a signed-in user. With a customer filter the section keeps its empty list.
     */
    @Subscribe
    public void onInitialQueryLoaded(InitialQueryLoaded initialQueryLoadedEvent) {
        if (alertListSectionAdapter != null && filterCustomerUid == null) {
            alertListSectionAdapter.updateList(((MainActivity) getActivity()).getNearFiltered("nearCustomersWantAlertV3"));
            sectionAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_list, container, false);
        // The field is assigned only when the argument is present, so a missing argument leaves it
        // null and nothing is filtered.
        if (getArguments() != null && getArguments().getString("filterCustomerUid") != null) {
            filterCustomerUid = getArguments().getString("filterCustomerUid");
        }
        Log.e("RequestList", "" + filterCustomerUid);
        ordersRecyclerView = (RecyclerView) view.findViewById(R.id.orders_recycler_view);
        segmentedGroup = (SegmentedGroup) view.findViewById(R.id.segment_group);
        openRB = (RadioButton) view.findViewById(R.id.request_list_radio_open_orders);
        closedRB = (RadioButton) view.findViewById(R.id.request_list_radio_closed_orders);

        // The tab listener is attached before any adapter exists, which is why onCheckedChanged
        // checks sectionAdapter for null.
        segmentedGroup.setOnCheckedChangeListener(this);

        // Both listener sets are created here, before onActivityCreated, because onActivityCreated
        // passes them into the section adapters' constructors.
        setChildEventListener();
        setClickListeners();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returning early leaves query and all adapters null. Later lifecycle calls and list
        // updates then skip their work through their null checks.
        if (currentUser == null || BaseActivity.currentUserRef == null || FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }

        // Firebase delivers the initial children in ascending updatedTimestamp order. onChildAdded
        // inserts each one at index 0, so the cache ends up newest first.
        query = BaseActivity.currentUserRef.child("requests").orderByChild("updatedTimestamp");

        //setting open and closed titles
        if (currentUser.getUserType().equals("customer")) {
            ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Requests));
            openRB.setText(getString(R.string.Open_Requests));
            closedRB.setText(getString(R.string.My_Orders));
        } else if (currentUser.getUserType().equals("vendor")) {
            ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Orders));
            openRB.setText(getString(R.string.Open_Requests));
            closedRB.setText(getString(R.string.My_Orders));
        }

        // set section adapters
        requestListSectionAdapter = new RequestListSectionAdapter(
                getActivity(), getOpenRequestList(), onItemClickListener, confirmAlertClickListener, messageClickListener);
        // Must run after the listeners exist and before the alert section is added to
        // sectionAdapter below.
        setAlertListAdapter();
        // While MainActivity's initial geo query is still pending, the alert section shows its
        // loading state. onInitialQueryLoaded later fills it.
        if (!((MainActivity) getActivity()).initialGeoQueryLoaded) {
            if (alertListSectionAdapter != null)
                alertListSectionAdapter.setState(Section.State.LOADING);
        }

        // configure sectionAdapter
        sectionAdapter = new SectionedRecyclerViewAdapter();
        // The request section is added first, so for vendors the alert section appears below it.
        sectionAdapter.addSection("requestSection", requestListSectionAdapter);
        if (currentUser.getUserType().equals("vendor"))
            sectionAdapter.addSection("alertSection", alertListSectionAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        ordersRecyclerView.setLayoutManager(linearLayoutManager);
        ordersRecyclerView.setAdapter(sectionAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                ordersRecyclerView.getContext(), linearLayoutManager.getOrientation()
        );
        ordersRecyclerView.addItemDecoration(dividerItemDecoration);
        ordersRecyclerView.setHasFixedSize(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching a child listener makes Firebase replay onChildAdded for every existing child.
        // Clearing first keeps a stop and start from filling the cache with duplicates.
        allRequestList.clear();
        updateRequestAdapterList();
        if (query != null)
            query.addChildEventListener(childEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (query != null)
            query.removeEventListener(childEventListener);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            // For vendors, the closed tab hides the alert section and the open tab brings it back.
            // Without the adapters (no signed-in user) only the selected tab is kept.
            case R.id.request_list_radio_closed_orders:
                openRequests = false;
                updateRequestAdapterList();
                if (sectionAdapter != null && currentUser.getUserType().equals("vendor"))
                    sectionAdapter.removeSection("alertSection");
                break;
            case R.id.request_list_radio_open_orders:
                openRequests = true;
                updateRequestAdapterList();
                if (sectionAdapter != null && currentUser.getUserType().equals("vendor"))
                    sectionAdapter.addSection("alertSection", alertListSectionAdapter);
                break;
        }
    }

    // listens to the currentUser's requests
    private void setChildEventListener() {
        // Only additions and changes are handled. Removals, moves and cancellation leave the cache
        // as it is.
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                // when customer adds new request, it is shown here
                Request request = requestParser(dataSnapshot);

                // A new request goes in at index 0, and the list is refiltered at once so the
                // current tab shows it.
                allRequestList.add(0, request);
                updateRequestAdapterList();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                // request changes accepted or cancelled for customer and vendor
                Request updatedRequest = requestParser(dataSnapshot);
                // Matches by requestId and replaces the first match in place. A change for a
                // request not in the cache is ignored.
                for (int i = 0; i < allRequestList.size(); i++) {
                    if (allRequestList.get(i).getRequestId().equals(updatedRequest.getRequestId())) {
                        allRequestList.set(i, updatedRequest);
                        updateRequestAdapterList();
                        break;
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
    }

    /**
     * Both item clicks open RequestDetailFragment, passing the clicked object under the key
     * "request" or "user". The same listener instances go to both section adapters.
     */
    private void setClickListeners() {
        // request click listener is for requests; user click for alerts
        onItemClickListener = new RequestListSectionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Request request) {
                Fragment newFragment = new RequestDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("request", request);
                newFragment.setArguments(bundle);
                parentActivity.switchFragment(newFragment, true);
            }

            @Override
            public void onItemClick(User user) {
                Fragment newFragment = new RequestDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("user", user);
                newFragment.setArguments(bundle);
                parentActivity.switchFragment(newFragment, true);
            }
        };

        confirmAlertClickListener = new RequestListSectionAdapter.ConfirmAlertClickListener() {
            @Override
            public void confirmClick(Request request) {

            }

            @Override
            public void alertClick(User user) {

            }
        };

        // A request's chat is opened with its receiver user. An alert's chat is opened with the
        // user passed in directly.
        messageClickListener = new RequestListSectionAdapter.MessageClickListener() {
            @Override
            public void messageClick(Request request) {
                goToChat(request.getReceiverUser());
            }

            @Override
            public void messageClick(User receiverUser) {
                goToChat(receiverUser);
            }
        };
    }

    //true if open requests and false if non open requests
    private void updateRequestAdapterList() {
        // Can run before the adapters exist, from onStart or from a tab change without a signed-in
        // user. The null checks make those calls only update the cache and flag.
        if (openRequests) {
            if (requestListSectionAdapter != null)
                requestListSectionAdapter.updateList(getOpenRequestList());
            if (sectionAdapter != null)
                sectionAdapter.notifyDataSetChanged();
        } else {
            if (requestListSectionAdapter != null)
                requestListSectionAdapter.updateList(getNonOpenRequestList());
            if (sectionAdapter != null)
                sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps OPEN requests and applies the customer filter when set. For example, with filter "c1"
     * and OPEN requests from customers c1 and c2, only c1's request is returned.
     */
    private List<Request> getOpenRequestList() {
        List<Request> openReqList = new ArrayList<>();
        for (Request eachRequest : allRequestList) {
            if (eachRequest.getStatusEnum() == Request.StatusEnum.OPEN) {
                if (filterCustomerUid != null) {
                    if (eachRequest.getCustomerUid().equals(filterCustomerUid))
                        openReqList.add(eachRequest);
                } else {
                    openReqList.add(eachRequest);
                }
            }
        }
        return openReqList;
    }

    /**
     * Takes the complement of getOpenRequestList by status: any request whose status is not OPEN.
     * The same customer filter applies.
     */
    private List<Request> getNonOpenRequestList() {
        List<Request> nonOpenReqList = new ArrayList<>();
        for (Request eachRequest : allRequestList) {
            if (eachRequest.getStatusEnum() != Request.StatusEnum.OPEN) {
                if (filterCustomerUid != null) {
                    if (eachRequest.getCustomerUid().equals(filterCustomerUid))
                        nonOpenReqList.add(eachRequest);
                } else {
                    nonOpenReqList.add(eachRequest);
                }
            }
        }
        return nonOpenReqList;
    }

    /**
     * currentUser is non-null here because onActivityCreated returns earlier without a user.
     * Customers also get an adapter with an empty list, but it is never added to sectionAdapter.
     */
    private void setAlertListAdapter() {
        List<User> listOfAlerts = new ArrayList<>();
        if (filterCustomerUid == null && currentUser.getUserType().equals("vendor"))
            listOfAlerts = ((MainActivity) getActivity()).getNearFiltered("nearCustomersWantAlertV3");
        alertListSectionAdapter = new AlertListSectionAdapter(
                getActivity(), listOfAlerts,
                onItemClickListener, confirmAlertClickListener, messageClickListener);
    }

}
