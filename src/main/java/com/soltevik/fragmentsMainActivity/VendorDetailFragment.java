/*
 * Displays one vendor's profile (photo, rating, name, type, services and enabled menu items) and
 * offers request-visit, nearby-alert and message actions. The vendor arrives as the Parcelable
 * argument "vendorUser", read in onCreateView. onActivityCreated then titles the action bar and
 * calls updateUI, which fills the views and hides actions that do not apply to this vendor. Every
 * action button first checks whether the current user is anonymous and, if so, shows dialog 4
 * instead of acting.
 */
package com.soltevik.fragmentsMainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.adapters.MenuRecyclerAdapter;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.GlideApp;

import java.util.ArrayList;
import java.util.List;

public class VendorDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the arguments. updateUI dereferences it without a null check, so the fragment must
     * be given a "vendorUser" argument.
     */
    private User vendorUser;
    private ImageView profileIV;
    private RatingBar ratingBar;
    private TextView displayNameTV, vendorTypeTV, vendorServicesTV;
    private Button requestVisitBtn, alertMeWhenNearbyBtn, sendMessageBtn;
    private RecyclerView menuRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(getArguments() != null) {
            if(getArguments().getParcelable("vendorUser") != null) {
                vendorUser = getArguments().getParcelable("vendorUser");
            }
        }

        View view = inflater.inflate(R.layout.fragment_vendor_detail, container, false);

        profileIV = view.findViewById(R.id.vendor_detail_profile_iv);
        ratingBar = view.findViewById(R.id.vendor_detail_rating_bar);
        displayNameTV = view.findViewById(R.id.vendor_detail_display_name);
        vendorTypeTV = view.findViewById(R.id.vendor_detail_vendor_type);
        vendorServicesTV = view.findViewById(R.id.vendor_detail_services);

        requestVisitBtn = view.findViewById(R.id.vendor_detail_request_visit_btn);
        alertMeWhenNearbyBtn = view.findViewById(R.id.vendor_detail_alert_me_truck_nearby_btn);
        sendMessageBtn = view.findViewById(R.id.vendor_detail_send_message_btn);

        menuRecyclerView = view.findViewById(R.id.vendor_detail_menu_item_rcv);

        requestVisitBtn.setOnClickListener(this);
        alertMeWhenNearbyBtn.setOnClickListener(this);
        sendMessageBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Falls back to the generic "Vendor" title when there is no vendor or it has no display
        // name.
        if (vendorUser != null && vendorUser.getDisplayName() != null) {
            ((BaseActivity) getActivity()).setActionBarTitle(vendorUser.getDisplayName());
        } else {
            ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Vendor));
        }

        updateUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vendor_detail_alert_me_truck_nearby_btn:
                if (currentUser.isIsAnonymous()) {
                    // Dialog code 3 is shown for signed-in users; no other action is taken here.
                    showAlertDialog(4);
                } else {
                    showAlertDialog(3);
                }
                break;
            case R.id.vendor_detail_request_visit_btn:
                if (currentUser.isIsAnonymous()) {
                    showAlertDialog(4);
                } else {
                    // RequestFragment gets the same vendor under the same "vendorUser" key this
                    // fragment reads.
                    Fragment fragment = new RequestFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("vendorUser", vendorUser);
                    fragment.setArguments(bundle);
                    parentActivity.switchFragment(fragment, true);
                }
                break;
            case R.id.vendor_detail_send_message_btn:
                if (currentUser.isIsAnonymous()) {
                    showAlertDialog(4);
                } else {
                    goToChat(vendorUser);
                }
                break;
        }
    }

    private void updateUI () {

        // Both disk and memory caches are skipped, so the profile photo is fetched fresh on each
        // load; the default user drawable is shown if loading fails.
        GlideApp.with(getActivity())
                .load(vendorUser.getProfileStorageRef())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .error(R.drawable.user)
                .into(profileIV);

        ratingBar.setRating(vendorUser.getRatingFloat());

        // Each text is cleared first and then set only when the value is non-null, so a missing
        // value shows as blank.
        displayNameTV.setText("");
        if (vendorUser.getDisplayName() != null) {
            displayNameTV.setText(vendorUser.getDisplayName());
        }

        vendorTypeTV.setText("");
        if (vendorUser.getVendorTypeEnum() != null) {
            vendorTypeTV.setText(vendorUser.getVendorTypeEnum().getVendorTypeName(getActivity()));
        }

        vendorServicesTV.setText("");
        if (vendorUser.getVendorServicesString(getActivity()) != null) {
            vendorServicesTV.setText(vendorUser.getVendorServicesString(getActivity()));
        }

        // Vendors whose type category is "non_mobile" get no nearby-alert button.
        if (vendorUser.getVendorTypeEnum() != null && vendorUser.getVendorTypeEnum().getVendorCategory().equals("non_mobile")) {
            alertMeWhenNearbyBtn.setVisibility(View.GONE);
        }

        // The request button stays only if the vendor offers deliveries or parties and is also
        // valid for requests; failing either check hides it.
        if (!vendorUser.isVendorOfferDeliveriesOrParties() || !vendorUser.isVendorValidForRequests()) {
            requestVisitBtn.setVisibility(View.GONE);
        }

        // With a null or empty menu, the list gets no adapter and shows nothing.
        if (vendorUser.getVendorMenu() != null && !vendorUser.getVendorMenu().isEmpty()) {

            // Only enabled menu items are shown
            List<User.VendorMenuItem> menu = new ArrayList<>();

            // Disabled items are filtered out here, so the adapter never receives them.
            for (User.VendorMenuItem menuItem : vendorUser.getVendorMenu()) {
                if (menuItem.isIsEnabled()) {
                    menu.add(menuItem);
                }
            }

            MenuRecyclerAdapter menuRecyclerAdapter = new MenuRecyclerAdapter(menu, getActivity(), vendorUser);

            menuRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Stops the list from taking part in nested scrolling with an enclosing scroll
            // container.
            menuRecyclerView.setNestedScrollingEnabled(false);
            menuRecyclerView.setAdapter(menuRecyclerAdapter);

        }
    }

}
