// Stand-in for Google Play's in-app billing service: answers as Play does for a user who owns
// nothing. Subscriptions are supported, no purchase is owned, and a buy request opens
// BuyActivityStandIn, which ends without a purchase. It signs nothing and holds no key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class BillingServiceStandIn extends Service {

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return buyIntentBundle();
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            return buyIntentBundle();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private Bundle buyIntentBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0,
                new Intent(this, BuyActivityStandIn.class), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
