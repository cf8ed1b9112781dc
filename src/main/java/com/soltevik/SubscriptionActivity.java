/*
 * Lets a user buy or switch between a regular and a premium vendor subscription through the in-app
 * billing helper. onCreate shows a progress dialog and calls verifySubscription. The buy buttons
 * get their click handlers only after a successful check, so currentOwnedSubsSku is known before
 * any purchase starts. A click maps to a SKU, and startBuySubscription passes the owned SKU as the
 * one to replace. The result returns through onActivityResult to mHelper and then to
 * mPurchaseFinishedListener, which records the plan and opens MainActivity.
 */
package com.soltevik;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.soltevik.util.Listeners.OnSubsVerifiedListener;
import com.soltevik.util.iabUtil.IabHelper;
import com.soltevik.util.iabUtil.IabResult;
import com.soltevik.util.iabUtil.Purchase;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private Button buyRegular;
    private Button buyPremium;

    /**
     * Billing SKU of the plan already owned, or null when there is none. When set, it is sent as
     * the old SKU so that a new purchase replaces it.
     */
    private String currentOwnedSubsSku = null;

    private ProgressDialog progressDialog;

    /**
     * Request code for the purchase flow; the helper uses it to recognize the result it must
     * handle.
     */
    private static final int RC_REQUEST = 10111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        toolbar = (Toolbar) findViewById(R.id.toolbar_subscription);
        setSupportActionBar(toolbar);
        setActionBarTitle(getString(R.string.Choose_Subscription));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        buyRegular = (Button) findViewById(R.id.buy_regular_button);
        buyPremium = (Button) findViewById(R.id.buy_premium_button);

        progressDialog = createProgressDialog(this);
        progressDialog.show();


        verifySubscription(new OnSubsVerifiedListener() {
            @Override
            public void completed(boolean isSuccessful, String subsType) {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if (isSuccessful){
                    updateUI(subsType);
                    buyRegular.setOnClickListener(SubscriptionActivity.this);
                    buyPremium.setOnClickListener(SubscriptionActivity.this);
                } else {
                    BaseFragment.showBanner(2, getString(R.string.Error), getString(R.string.There_was_an_error_while_connecting_to_Google_Play__Please_try_again_), SubscriptionActivity.this);
                }
            }
        });


    }

    /**
     * Three separate checks lead to the same banner: no helper, a failed result, or a payload that
     * fails verifyDeveloperPayload. On success the SKU is mapped back to the "regular" or
     * "premium" value, written both to the user's database record and to currentUser, and
     * MainActivity replaces this screen.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.e("Billing", "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null){
                BaseFragment.showBanner(2, getString(R.string.Error), "There was an error while connecting to Google Play. Please try again.", SubscriptionActivity.this);
            } else if (result.isFailure()) {
                BaseFragment.showBanner(2, getString(R.string.Error), "There was an error while connecting to Google Play. Please try again.", SubscriptionActivity.this);
            } else if (!verifyDeveloperPayload(purchase)) {
                BaseFragment.showBanner(2, getString(R.string.Error), "There was an error while connecting to Google Play. Please try again.", SubscriptionActivity.this);
            } else {
                Log.e("Billing", "Purchase successful.");

                if (purchase.getSku().equals("vendor_subscription")) {
                    currentOwnedSubsSku = "vendor_subscription";

                    BaseActivity.currentUserRef.child("vendorSubscriptionType").setValue("regular");
                    currentUser.setVendorSubscriptionType("regular");

                    startActivity(new Intent(SubscriptionActivity.this, MainActivity.class));
                    finish();

                } else if (purchase.getSku().equals("vendor_subscription_premium")) {
                    currentOwnedSubsSku = "vendor_subscription_premium";

                    BaseActivity.currentUserRef.child("vendorSubscriptionType").setValue("premium");
                    currentUser.setVendorSubscriptionType("premium");

                    startActivity(new Intent(SubscriptionActivity.this, MainActivity.class));
                    finish();
                }
            }
        }
    };


    /**
     * The reverse of the purchase mapping: "regular" becomes "vendor_subscription", "premium"
     * becomes "vendor_subscription_premium", and null clears the field. Any other string leaves
     * the previous value unchanged.
     */
    private void updateUI(String subsType) {
        if(subsType != null){
            if(subsType.equals("regular")){
                currentOwnedSubsSku = "vendor_subscription";
            } else if(subsType.equals("premium")){
                currentOwnedSubsSku = "vendor_subscription_premium";
            }
        } else {
            currentOwnedSubsSku = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buy_regular_button:
                startBuySubscription("vendor_subscription");
                break;

            case R.id.buy_premium_button:
                startBuySubscription("vendor_subscription_premium");
                break;
        }
    }

    /**
     * Passing null old SKUs starts a fresh subscription, while a one-item list asks Google Play to
     * replace the owned plan. The helper's IabAsyncInProgressException is reported with a banner.
     */
    private void startBuySubscription(@NonNull String subsSku) {
        List<String> oldSkus = null;
        if (currentOwnedSubsSku != null) {
            // The user currently has a valid subscription, any purchase action is going to
            // replace that subscription

            oldSkus = new ArrayList<>();
            oldSkus.add(currentOwnedSubsSku);
        }
        try {
            mHelper.launchPurchaseFlow(this, subsSku, "subs",
                    oldSkus, RC_REQUEST, mPurchaseFinishedListener, payload);

        } catch (IabHelper.IabAsyncInProgressException e) {
            BaseFragment.showBanner(2, getString(R.string.Error), "There was an error while connecting to Google Play. Please try again.", SubscriptionActivity.this);
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SubsActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // The helper sees the result first, and only results it does not handle go on to super.
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d("SubsActivity", "onActivityResult handled by IABUtil.");
            }
        }
    }

}
