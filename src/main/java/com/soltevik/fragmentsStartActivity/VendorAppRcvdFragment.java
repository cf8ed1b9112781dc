/*
 * Shows a confirmation screen after a vendor application has been received. Its one button opens
 * SignInFragment. The title is set once the activity exists, and the action bar is hidden while
 * the fragment is resumed and shown again when it stops.
 */
package com.soltevik.fragmentsStartActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.soltevik.BaseActivity;
import com.soltevik.BaseFragment;
import com.soltevik.MyApplication;
import com.soltevik.R;

public class VendorAppRcvdFragment extends BaseFragment implements View.OnClickListener {

    public VendorAppRcvdFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vendor_app_rcvd, container, false);
        // The button is kept only as a local, because it needs no handling after its listener is
        // set.
        Button okThanksButton = (Button) view.findViewById(R.id.ok_thanks_button);
        okThanksButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((BaseActivity)getActivity()).setActionBarTitle(MyApplication.getContext().getResources().getString(R.string.Ice_Cream_Please));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_thanks_button:
                // This is the only way forward from this screen. It goes to sign in and records
                // nothing about the user.
                parentActivity.switchFragment(new SignInFragment(), true);
                break;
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
}
