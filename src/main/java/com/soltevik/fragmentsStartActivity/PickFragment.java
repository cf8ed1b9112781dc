/*
 * Asks whether the user wants to buy ("want", customer) or sell ("sell", vendor). A click stores
 * userType on currentUser and on the user's database node. It then routes by the stored
 * tutorialSeen flag, anonymity, email verification and vendor status to the tutorial,
 * MainActivity, a subscription check or another start fragment. On the first onStart of each
 * instance, the button matching the stored userType is pressed automatically. Launching the
 * tutorial clears mAlreadyLoaded, so the role is pressed again when the user returns, and the flow
 * resumes without a second tap.
 */
package com.soltevik.fragmentsStartActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MainActivity;
import com.soltevik.R;
import com.soltevik.SubscriptionActivity;
import com.soltevik.TutorialActivity;
import com.soltevik.util.Listeners.OnSubsVerifiedListener;

import java.util.HashMap;
import java.util.Map;

public class PickFragment extends BaseFragment implements View.OnClickListener{
    private Button wantButton, sellButton, signInButton, createAccountButton;
    /**
     * False means the next onStart should auto-press the stored role. onStart sets it and the
     * tutorial branches clear it.
     */
    private boolean mAlreadyLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick, container, false);
        wantButton = (Button) view.findViewById(R.id.want_button);
        sellButton = (Button) view.findViewById(R.id.sell_button);
        signInButton = (Button) view.findViewById(R.id.sign_in_button);
        createAccountButton = (Button) view.findViewById(R.id.create_account_button);

        wantButton.setOnClickListener(this);
        sellButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        // Both buttons keep their listeners but start hidden, so their click cases run only if
        // something makes them visible.
        signInButton.setVisibility(View.GONE);
        createAccountButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).setActionBarTitle(getString(R.string.Ice_Cream_Please));

        if (currentUser != null && BaseActivity.currentUserRef != null && FirebaseAuth.getInstance().getCurrentUser() == null) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground. mAlreadyLoaded becomes true before the
        // first auto click, so the stored role is clicked once per instance, unless a tutorial
        // launch (by that click too) has reset the flag.
        boolean autoClick = isAutoClick();
        mAlreadyLoaded = true;
        if (autoClick && currentUser.getUserType() != null) {//auto click only on first screen attachment
            // The stored type is compared with the exact strings "customer" and "vendor". Any
            // other value leaves the screen waiting for a tap.
            if (currentUser.getUserType().equals("customer")) {
                wantButton.performClick();
            } else if (currentUser.getUserType().equals("vendor")) {
                sellButton.performClick();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        parentActivity.setActionBarVisible(false);
    }

    @Override
    public void onStop(){
        super.onStop();
        parentActivity.setActionBarVisible(true);
    }

    private boolean isAutoClick() {
        // True before this instance's first onStart, and again after a tutorial launch has cleared
        // the flag.
        return !mAlreadyLoaded;
    }

    @Override
    public void onClick(View v) {
        Map<String, Object> map;
        SharedPreferences prefs = getActivity().getSharedPreferences("icpPreferences", Context.MODE_PRIVATE);
        // Read on every click. A missing key counts as not seen, so a new install goes to the
        // tutorial first.
        boolean tutorialSeen = prefs.getBoolean("tutorialSeen", false);
        switch (v.getId()) {
            case R.id.want_button:
                // A signed-in (non-anonymous) vendor who taps "want" gets a dialog instead, and
                // the stored type is not changed. An anonymous vendor may switch freely.
                if (currentUser.getUserType() != null && currentUser.getUserType().equals("vendor") && !currentUser.isIsAnonymous()) {//user is signed in
                    showAlertDialog(19);
                } else {
                    currentUser.setUserType("customer");
                    map = new HashMap<>();
                    map.put("userType", currentUser.getUserType());
                    BaseActivity.currentUserRef.updateChildren(map);
                    if (tutorialSeen) {
                        // Anonymous users get MainActivity on top of this activity, which is not
                        // finished. Verified users get MainActivity and this activity is finished.
                        if (currentUser.isIsAnonymous()) {//anonymous
                            startActivity(new Intent(getActivity(), MainActivity.class));
                        } else if (currentUser.isIsEmailVerified()) {
                            startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        } else {
                            // A signed-in user whose email is not verified is sent to sign in
                            // instead of the main screen.
                            parentActivity.switchFragment(new SignInFragment(), true);
                        }
                    } else {
                        // The role has already been saved above. When the tutorial returns,
                        // onStart presses this button again and, if tutorialSeen is true by then,
                        // takes the routing branch.
                        mAlreadyLoaded = false;
                        startActivity(new Intent(getActivity(), TutorialActivity.class));
                    }
                }
                break;
            case R.id.sell_button:
                // Mirror of the customer check: a signed-in customer cannot switch to vendor from
                // here.
                if (currentUser.getUserType() != null && currentUser.getUserType().equals("customer") && !currentUser.isIsAnonymous()) {
                    showAlertDialog(19);
                } else {
                    currentUser.setUserType("vendor");
                    map = new HashMap<>();
                    map.put("userType", currentUser.getUserType());
                    BaseActivity.currentUserRef.updateChildren(map);
                    if (tutorialSeen) {
                        if (currentUser.isIsApprovedVendor()) {
                            ((BaseActivity)getActivity()).verifySubscription(new OnSubsVerifiedListener() {
                                @Override
                                public void completed(boolean isSuccessful, String nextActivity) {
                                    if(isSuccessful) {
                                        if(nextActivity != null) {
                                            startActivity(new Intent(getActivity(), MainActivity.class));
                                            getActivity().finish();
                                        } else {
                                            startActivity(new Intent(getActivity(), SubscriptionActivity.class));
                                        }
                                    }
                                }
                            });
                        } else {
                            // Order matters. Having applied wins over anonymity or verification,
                            // and an anonymous user goes to sign in before verification is looked
                            // at. A verified, non-anonymous user who has not applied reaches the
                            // application form.
                            if (currentUser.isHasAppliedVendor()) {
                                parentActivity.switchFragment(new VendorAppRcvdFragment(), true);
                            } else if (currentUser.isIsAnonymous()) {
                                parentActivity.switchFragment(new SignInFragment(), true);
                            } else {
                                if (currentUser.isIsEmailVerified()) {
                                    parentActivity.switchFragment(new VendorApplicationFragment(), true);
                                } else {
                                    parentActivity.switchFragment(new SignInFragment(), true);
                                }
                            }
                        }
                    } else {
                        mAlreadyLoaded = false;
                        startActivity(new Intent(getActivity(), TutorialActivity.class));
                    }
                }
                break;
            case R.id.sign_in_button:
                // Both of these buttons only navigate and write nothing to the user.
                parentActivity.switchFragment(new SignInFragment(), true);
                break;
            case R.id.create_account_button:
                parentActivity.switchFragment(new CreateAccountOrGeneralFragment(), true);
                break;
        }
    }
}
