/*
 * Shows and edits the current user's preferences: alert toggles, app language, sound and, for
 * vendors, vendor type, services, event sizes and vehicle details. onCreateView binds the views
 * and sends label taps and buttons through one onClick. onActivityCreated fills the controls from
 * the shared currentUser via retrieveSettings before it builds the language carousel, because the
 * carousel needs selectedLanguage. Save collects the control states into a map of field paths and
 * writes it with updateChildren on BaseActivity.currentUserRef; on success it stores local prefs,
 * applies the locale and pops the back stack. The customer or vendor branch, chosen from
 * getUserType, decides which keys are written and what the shared alert checkboxes mean.
 */
package com.soltevik.fragmentsMainActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.R;
import com.soltevik.SubscriptionActivity;
import com.soltevik.adapters.ScrollSelectLanguageRecyclerAdapter;
import com.soltevik.util.User;
import com.soltevik.util.appUtils.AnimCheckBox;
import com.soltevik.util.appUtils.CenterLayoutManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private ScrollSelectLanguageRecyclerAdapter languageRecyclerAdapter;
    private RecyclerView languageRecyclerView;
    private Button saveButton;
    /**
     * Starts as the stored language in retrieveSettings and changes on carousel taps; it only
     * leaves this fragment when updateSettings writes it under "language".
     */
    private User.Language selectedLanguage;
    /**
     * Set only for vendors, from retrieveSettings or the popup menu; for customers it stays null,
     * and updateVendorTypeButton then leaves the button's layout text alone.
     */
    private User.VendorType selectedVendorType;
    /**
     * Each label is the tap target for its paired checkbox. The anyTruckNearGreen and
     * truckArrivedNearRed pairs are shared: retrieveSettings gives them customer or vendor
     * wording, and updateSettings writes them to different keys per user type.
     */
    private TextView newMessageTV, anyTruckNearGreenTV, truckArrivedNearRedTV, nearCustomerTV, soundsTV, deliveriesTV,
            walkUpTV, partiesEventsTV, quickDeliveryTV, smallPartyTV, bigPartyTV, largeEventTV;
    private AnimCheckBox newMessageCB, anyTruckNearGreenCB, truckArrivedNearRedCB, nearCustomerCB, soundsCB,
            deliveriesCB, walkUpCB, partiesEventsCB, quickDeliveryCB, smallPartyCB, bigPartyCB, largeEventCB;
    private EditText companyWebsiteET, licensePlateET, vehicleMakeModelET;
    /**
     * alertsLayout is hidden for anonymous users, and vendorLayout is hidden for customers.
     */
    private LinearLayout vendorLayout, alertsLayout;
    private Button vendorTypeBtn, vendorSubsTypeBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        newMessageCB = view.findViewById(R.id.settings_new_message_cb);
        anyTruckNearGreenCB = view.findViewById(R.id.settings_any_truck_nearby_green_hands_cb);
        truckArrivedNearRedCB = view.findViewById(R.id.settings_truck_arrived_near_red_hands_cb);
        nearCustomerCB = view.findViewById(R.id.settings_near_customer_cb);

        newMessageTV = view.findViewById(R.id.settings_new_message_tv);
        anyTruckNearGreenTV = view.findViewById(R.id.settings_any_truck_nearby_green_hands_tv);
        truckArrivedNearRedTV = view.findViewById(R.id.settings_truck_arrived_near_red_hands_tv);
        nearCustomerTV = view.findViewById(R.id.settings_near_customer_tv);

        languageRecyclerView = view.findViewById(R.id.settings_language_rcv);

        soundsCB = view.findViewById(R.id.settings_sounds_cb);
        soundsTV = view.findViewById(R.id.settings_sounds_tv);

        vendorTypeBtn = view.findViewById(R.id.settings_vendor_type_btn);
        vendorSubsTypeBtn = view.findViewById(R.id.settings_vendor_subscription_type_btn);

        deliveriesCB = view.findViewById(R.id.settings_deliveries_cb);
        walkUpCB = view.findViewById(R.id.settings_walk_up_cb);
        partiesEventsCB = view.findViewById(R.id.settings_parties_events_cb);

        deliveriesTV = view.findViewById(R.id.settings_deliveries_tv);
        walkUpTV = view.findViewById(R.id.settings_walk_up_tv);
        partiesEventsTV = view.findViewById(R.id.settings_parties_events_tv);

        quickDeliveryCB = view.findViewById(R.id.settings_quick_delivery_cb);
        smallPartyCB = view.findViewById(R.id.settings_small_party_cb);
        bigPartyCB = view.findViewById(R.id.settings_big_party_cb);
        largeEventCB = view.findViewById(R.id.settings_large_event_cb);

        quickDeliveryTV = view.findViewById(R.id.settings_quick_delivery_tv);
        smallPartyTV = view.findViewById(R.id.settings_small_party_tv);
        bigPartyTV = view.findViewById(R.id.settings_big_party_tv);
        largeEventTV = view.findViewById(R.id.settings_large_event_tv);

        companyWebsiteET = view.findViewById(R.id.settings_company_website_et);
        licensePlateET = view.findViewById(R.id.settings_license_plate_et);
        vehicleMakeModelET = view.findViewById(R.id.settings_vehicle_make_model_et);

        alertsLayout = view.findViewById(R.id.settings_alerts_layout);
        vendorLayout = view.findViewById(R.id.settings_vendor_layout);

        saveButton = view.findViewById(R.id.settings_save_btn);

        // Listeners go on the labels, not the checkboxes, so a tap on the text toggles the box
        // through onClick.
        newMessageTV.setOnClickListener(this);
        anyTruckNearGreenTV.setOnClickListener(this);
        truckArrivedNearRedTV.setOnClickListener(this);
        nearCustomerTV.setOnClickListener(this);
        soundsTV.setOnClickListener(this);
        deliveriesTV.setOnClickListener(this);
        walkUpTV.setOnClickListener(this);
        partiesEventsTV.setOnClickListener(this);
        quickDeliveryTV.setOnClickListener(this);
        smallPartyTV.setOnClickListener(this);
        bigPartyTV.setOnClickListener(this);
        largeEventTV.setOnClickListener(this);
        vendorTypeBtn.setOnClickListener(this);
        vendorSubsTypeBtn.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseActivity) getActivity()).setActionBarTitle(getString(R.string.Settings));

        // Must run before the carousel and button setup below: it sets selectedLanguage and
        // selectedVendorType, which the scroll position, the adapter and updateVendorTypeButton
        // all read.
        retrieveSettings();

        User.Language[] languages = User.Language.values();

        final CenterLayoutManager centerLayoutManager = new CenterLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        languageRecyclerView.setLayoutManager(centerLayoutManager);
        // The start position is the language's index in the enum's declared order. For example, if
        // the stored language is the third value, the list opens scrolled to position 2.
        centerLayoutManager.scrollToPosition(Arrays.asList(languages).indexOf(selectedLanguage));

        languageRecyclerAdapter = new ScrollSelectLanguageRecyclerAdapter(languages, selectedLanguage, getActivity(),
                new ScrollSelectLanguageRecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(User.Language language, int pos) {
                        // Only the field changes here; nothing is stored until Save is pressed.
                        selectedLanguage = language;
                        centerLayoutManager.smoothScrollToPosition(languageRecyclerView, null, pos);
                    }
                });

        // Runs after retrieveSettings so that a vendor's stored type already shows on the button.
        updateVendorTypeButton();

        languageRecyclerView.setAdapter(languageRecyclerAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Done in onStart rather than onActivityCreated so the label refreshes when the user comes
        // back from SubscriptionActivity. The first letter is upper-cased, so a stored value of
        // "monthly" shows as "Monthly".
        if (currentUser.getVendorSubscriptionType() != null) {
            String vendorSubsTypeStr = currentUser.getVendorSubscriptionType();
            vendorSubsTypeStr = vendorSubsTypeStr.substring(0, 1).toUpperCase() + vendorSubsTypeStr.substring(1);
            vendorSubsTypeBtn.setText(getString(R.string.Subscription_Type_003a) + " " + vendorSubsTypeStr);
        }
    }

    private void updateVendorTypeButton() {

        if (selectedVendorType != null) {
            // The appended U+25BC (a down-pointing triangle) marks the button as a dropdown.
            vendorTypeBtn.setText(getString(R.string.Vendor_Type_003a) + " " + selectedVendorType.getVendorTypeName(getActivity()) + " \u25BC");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_any_truck_nearby_green_hands_tv:
                anyTruckNearGreenCB.toggle();
                break;
            case R.id.settings_big_party_tv:
                bigPartyCB.toggle();
                break;
            case R.id.settings_deliveries_tv:
                deliveriesCB.toggle();
                break;
            case R.id.settings_large_event_tv:
                largeEventCB.toggle();
                break;
            case R.id.settings_near_customer_tv:
                nearCustomerCB.toggle();
                break;
            case R.id.settings_new_message_tv:
                newMessageCB.toggle();
                break;
            case R.id.settings_parties_events_tv:
                partiesEventsCB.toggle();
                break;
            case R.id.settings_quick_delivery_tv:
                quickDeliveryCB.toggle();
                break;
            case R.id.settings_save_btn:
                updateSettings();
                break;
            case R.id.settings_small_party_tv:
                smallPartyCB.toggle();
                break;
            case R.id.settings_sounds_tv:
                soundsCB.toggle();
                break;
            case R.id.settings_truck_arrived_near_red_hands_tv:
                truckArrivedNearRedCB.toggle();
                break;
            case R.id.settings_vendor_subscription_type_btn:
                // The subscription type is changed in SubscriptionActivity; onStart then reloads
                // its label here.
                startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                break;
            case R.id.settings_vendor_type_btn:

                User.VendorType[] vendorTypes = User.VendorType.values();

                PopupMenu popupMenu = new PopupMenu(getActivity(), vendorTypeBtn);

                for (User.VendorType vendorType : vendorTypes) {
                    // Each menu item's id is the vendor type's own id, so the click listener can
                    // map the item back through getVendorType.
                    popupMenu.getMenu().add(Menu.NONE, vendorType.getId(), Menu.NONE, vendorType.getVendorTypeName(getActivity()));
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // An id with no matching type gives null, which leaves the selection
                        // unchanged. Returning true marks the click as handled either way.
                        User.VendorType vendorType = User.VendorType.getVendorType(item.getItemId());
                        if (vendorType != null) {
                            selectedVendorType = vendorType;
                            updateVendorTypeButton();
                        }
                        return true;
                    }
                });

                popupMenu.show();

                break;
            case R.id.settings_walk_up_tv:
                walkUpCB.toggle();
                break;
        }
    }

    private void retrieveSettings() {

        // Anonymous users get no alert settings at all.
        if (currentUser.isIsAnonymous()) {
            alertsLayout.setVisibility(View.GONE);
        }

        newMessageCB.setChecked(currentUser.isNewMessageAlert(), false);

        selectedLanguage = currentUser.getLanguageEnum();

        soundsCB.setChecked(currentUser.isSoundIsOn(), false);

        // Only the exact strings "customer" and "vendor" are handled. Any other user type keeps
        // the layout defaults for these controls, and updateSettings then writes only the three
        // common keys.
        if (currentUser.getUserType().equals("customer")) {

            anyTruckNearGreenCB.setChecked(currentUser.isAnyTruckNearbyAlert(), false);
            anyTruckNearGreenTV.setText(getString(R.string.Any_Truck_Is_Nearby));

            truckArrivedNearRedCB.setChecked(currentUser.isTruckHasArrivedAlert(), false);
            truckArrivedNearRedTV.setText(getString(R.string.Truck_has_arrived));

            // The near-customer alert exists only for vendors, so customers never see it.
            nearCustomerCB.setVisibility(View.GONE);
            nearCustomerTV.setVisibility(View.GONE);

            vendorLayout.setVisibility(View.GONE);

        } else if (currentUser.getUserType().equals("vendor")) {
            // For vendors, the two shared checkboxes read the green-hands and red-hands proximity
            // flags instead of the customer truck alerts.
            anyTruckNearGreenCB.setChecked(currentUser.isNearGreenHandsAlert(), false);
            anyTruckNearGreenTV.setText(getString(R.string.I_am_near_green_hands));

            truckArrivedNearRedCB.setChecked(currentUser.isNearRedHandsAlert(), false);
            truckArrivedNearRedTV.setText(getString(R.string.I_am_near_red_hands));

            nearCustomerCB.setChecked(currentUser.isNearCustomersAlert(), false);

            selectedVendorType = currentUser.getVendorTypeEnum();

            // Entries whose enum is null are skipped. A service with no entry keeps its checkbox
            // at the layout default, and a repeated entry overwrites the earlier one.
            for (User.VendorService vendorService : currentUser.getVendorServicesOffered()) {
                if (vendorService.getVendorServiceEnum() != null) {
                    switch (vendorService.getVendorServiceEnum()) {
                        case DELIVERIES:
                            deliveriesCB.setChecked(vendorService.isOffered(), false);
                            break;
                        case WALKUP:
                            walkUpCB.setChecked(vendorService.isOffered(), false);
                            break;
                        case PARTIES:
                            partiesEventsCB.setChecked(vendorService.isOffered(), false);
                            break;
                    }
                }
            }

            // Event sizes are applied the same way as services: null sizes are skipped and a later
            // duplicate wins.
            for (User.EventSizeOffered eventSizeOffered : currentUser.getVendorEventSizesOffered()) {
                if (eventSizeOffered.getEventSize() != null) {
                    switch (eventSizeOffered.getEventSize()) {
                        case QUICK:
                            quickDeliveryCB.setChecked(eventSizeOffered.isOffered(), false);
                            break;
                        case SMALL:
                            smallPartyCB.setChecked(eventSizeOffered.isOffered(), false);
                            break;
                        case BIG:
                            bigPartyCB.setChecked(eventSizeOffered.isOffered(), false);
                            break;
                        case LARGE:
                            largeEventCB.setChecked(eventSizeOffered.isOffered(), false);
                            break;
                    }
                }
            }

            // Null fields leave the text boxes empty instead of showing "null".
            if (currentUser.getCompanyURL() != null) {
                companyWebsiteET.setText(currentUser.getCompanyURL());
            }

            if (currentUser.getLicensePlate() != null) {
                licensePlateET.setText(currentUser.getLicensePlate());
            }

            if (currentUser.getVehicleMakeModel() != null) {
                vehicleMakeModelET.setText(currentUser.getVehicleMakeModel());
            }

        }
    }

    private void updateSettings() {

        // Keys are child paths relative to currentUserRef. updateChildren treats a slash-separated
        // key such as "vendorServicesOffered/deliveries" as a nested path and sets only that
        // child, leaving its siblings untouched.
        Map<String, Object> map = new HashMap<>();

        map.put("newMessageAlert", newMessageCB.isChecked());
        map.put("language", selectedLanguage.getLanguageConst());
        map.put("soundIsOn", soundsCB.isChecked());

        if (currentUser.getUserType().equals("customer")) {

            map.put("anyTruckNearbyAlert", anyTruckNearGreenCB.isChecked());
            map.put("truckHasArrivedAlert", truckArrivedNearRedCB.isChecked());

        } else if (currentUser.getUserType().equals("vendor")) {

            // Deliveries or parties require at least one event size
            if (deliveriesCB.isChecked() || partiesEventsCB.isChecked()) {
                // Validation runs before any key is added or written. For example, deliveries
                // checked with all four size boxes clear shows the error banner and returns, and
                // nothing is saved.
                if (!quickDeliveryCB.isChecked() && !smallPartyCB.isChecked() && !bigPartyCB.isChecked() && !largeEventCB.isChecked()) {
                    // Banner code 2 is the one used for errors here and on write failure; code 1
                    // is used for success.
                    showBanner(2, getString(R.string.Event_Size), getString(R.string.Please_select_at_least_one_event_size_to_continue_), getActivity());
                    return;
                }
            }

            map.put("nearGreenHandsAlert", anyTruckNearGreenCB.isChecked());
            map.put("nearRedHandsAlert", truckArrivedNearRedCB.isChecked());
            map.put("nearCustomersAlert", nearCustomerCB.isChecked());

            map.put("vendorType", selectedVendorType.getVendorTypeConst());
            map.put("vendorServicesOffered/deliveries", deliveriesCB.isChecked());
            map.put("vendorServicesOffered/walkup", walkUpCB.isChecked());
            map.put("vendorServicesOffered/parties", partiesEventsCB.isChecked());

            // The event-size keys are built from the EventSize constants rather than literals, so
            // each key matches the enum's constant string.
            map.put("vendorEventSizesOffered/" + User.Request.EventSize.QUICK.getEventSizeConst(), quickDeliveryCB.isChecked());
            map.put("vendorEventSizesOffered/" + User.Request.EventSize.SMALL.getEventSizeConst(), smallPartyCB.isChecked());
            map.put("vendorEventSizesOffered/" + User.Request.EventSize.BIG.getEventSizeConst(), bigPartyCB.isChecked());
            map.put("vendorEventSizesOffered/" + User.Request.EventSize.LARGE.getEventSizeConst(), largeEventCB.isChecked());

            // Empty text fields are written as empty strings, not removed from the record.
            map.put("companyURL", companyWebsiteET.getText().toString());

            map.put("licensePlate", licensePlateET.getText().toString());

            map.put("vehicleMakeModel", vehicleMakeModelET.getText().toString());

        }

        // When there is no reference, the method writes nothing and shows no banner.
        if (BaseActivity.currentUserRef != null) {

            BaseActivity.currentUserRef.updateChildren(map)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            // Only the sound flag is copied into the in-memory currentUser here,
                            // before saveUserPrefs persists local preferences.
                            currentUser.setSoundIsOn(soundsCB.isChecked());

                            saveUserPrefs(getActivity());

                            // The locale comes from currentUser's language, lower-cased before it
                            // is passed to setLocale.
                            setLocale(currentUser.getLanguageEnum().getLanguageConst().toLowerCase());

                            showBanner(1, getString(R.string.Saved), getString(R.string.Settings_Successfully_Saved_), getActivity());

                            // Leaves the settings screen only after a successful write; on failure
                            // the screen stays open with its edits so the user can retry.
                            getActivity().getFragmentManager().popBackStack();

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Shows the exception's localized message as the banner text.
                            showBanner(2, getString(R.string.Error), e.getLocalizedMessage(), getActivity());
                        }
                    });
        }
    }

}
