package com.soltevik.fragmentsMainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.R;
import com.soltevik.adapters.VendorListSection;
import com.soltevik.util.EventBus.InitialQueryLoaded;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.WrapContentLinearLayoutManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Lists nearby vendors in two sections, "mobile" and "non_mobile", split by each vendor type's
 * category string.
 */
public class VendorListFragment extends BaseFragment {
    private RecyclerView vendorListRecyclerView;
    private SectionedRecyclerViewAdapter sectionAdapter;

    private List<User> nearVendorsList;

    private VendorListSection mobileVendors;
    private VendorListSection nonMobileVendors;

    public VendorListFragment() {
        // Starts empty so getFilteredVendors yields empty lists until onCreateView replaces this
        // list.
        nearVendorsList = new ArrayList<>();
    }

    /**
     * Re-filters nearVendorsList into both sections when the initial query finishes, and adds the
     * non-mobile section once it has vendors. The sections are null until onActivityCreated has
     * run, hence the null checks.
     */
    @Subscribe
    public void onInitialQueryLoaded(InitialQueryLoaded initialQueryLoaded) {
        if (mobileVendors != null) {
            mobileVendors.updateList(getFilteredVendors("mobile"));
        }

        if (nonMobileVendors != null) {
            nonMobileVendors.updateList(getFilteredVendors("non_mobile"));
            // added under its tag, so adding it again keeps it in its place
            if (!getFilteredVendors("non_mobile").isEmpty()) sectionAdapter.addSection("non_mobile", nonMobileVendors);
        }

        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list comes from the activity's "nearVendors" filter and is split into sections in
        // onActivityCreated.
        nearVendorsList = ((MainActivity) getActivity()).getNearFiltered("nearVendors");

        View v = inflater.inflate(R.layout.fragment_vendor_list, container, false);
        vendorListRecyclerView = (RecyclerView) v.findViewById(R.id.vendor_list_recycler_view);
        sectionAdapter = new SectionedRecyclerViewAdapter();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Find_A_Truck));

        VendorListSection.OnItemClickListener onItemClickListener = new VendorListSection.OnItemClickListener() {
            @Override
            public void onItemClick(User vendorUser) {
                Fragment fragment = new VendorDetailFragment();

                Bundle args = new Bundle();
                args.putParcelable("vendorUser", vendorUser);
                fragment.setArguments(args);

                parentActivity.switchFragment(fragment, true);
            }
        };

        VendorListSection.OnAlertNearbyClickListener onAlertNearbyClickListener = new VendorListSection.OnAlertNearbyClickListener() {
            @Override
            public void onAlertNearbyClick() {
                showAlertDialog(2);
            }
        };

        mobileVendors = new VendorListSection("mobile", getActivity(), getFilteredVendors("mobile"), onItemClickListener, onAlertNearbyClickListener);
        nonMobileVendors = new VendorListSection("non_mobile", getActivity(), getFilteredVendors("non_mobile"), onItemClickListener, onAlertNearbyClickListener);

        // Sections show LOADING until MainActivity reports the first geo query done;
        // onInitialQueryLoaded then refills them.
        if (!((MainActivity) getActivity()).initialGeoQueryLoaded) {
            mobileVendors.setState(Section.State.LOADING);
            nonMobileVendors.setState(Section.State.LOADING);
        }

        // The mobile section is always added. The non-mobile one is added only if it has vendors
        // at this moment, or else by onInitialQueryLoaded once it has some.
        sectionAdapter.addSection(mobileVendors);
        // Non-mobile section is only shown when it has vendors
        if (getFilteredVendors("non_mobile") != null && !getFilteredVendors("non_mobile").isEmpty()) {
            sectionAdapter.addSection("non_mobile", nonMobileVendors);
        }

        LinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        vendorListRecyclerView.setLayoutManager(linearLayoutManager);
        vendorListRecyclerView.setAdapter(sectionAdapter);

        //Use this command to Add dividers between RecyclerView's row items:
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                vendorListRecyclerView.getContext(), linearLayoutManager.getOrientation());
        vendorListRecyclerView.addItemDecoration(dividerItemDecoration);

	    vendorListRecyclerView.setHasFixedSize(true);
    }

    /**
     * Always returns a new list, never null, and empty when nearVendorsList is null or empty.
     * Matching is exact equals, so "mobile" never matches "non_mobile", and a vendor with no
     * vendor type matches neither.
     */
    private List<User> getFilteredVendors(String vendorCategory) {
        List<User> filteredList = new ArrayList<>();

        if (nearVendorsList != null && !nearVendorsList.isEmpty()) {
            for (User eachVendor : nearVendorsList) {
                if (eachVendor.getVendorTypeEnum() != null && eachVendor.getVendorTypeEnum().getVendorCategory().equals(vendorCategory)) {
                    filteredList.add(eachVendor);
                }
            }
        }

        return filteredList;
    }
}
