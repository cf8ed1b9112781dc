/*
 * Binds to the Play Store's billing service and, once isBillingSupported accepts subscriptions,
 * lists the owned subscriptions and runs the purchase flow. startSetup must succeed first, because
 * it sets mSetupDone, which queryInventoryAsync and launchPurchaseFlow check before doing
 * anything. Those two also share mAsyncInProgress, so only one of them can be pending at a time.
 * The flag is cleared when the inventory result is delivered, when the purchase flow fails to
 * start, or in handleActivityResult, which the host activity must call from onActivityResult to
 * finish a purchase. Purchase data passes through verifyPurchase against the RSA key given to the
 * constructor.
 */
package com.soltevik.util.iabUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API v3) for subscriptions: setup, the owned
 * subscriptions, and the purchase flow. Every purchase is checked against the app's public key;
 * one that does not verify is not taken. Listener callbacks arrive on the main thread.
 */
public class IabHelper {
    /**
     * Zero is the service's success code; IabResult.isSuccess compares against this value.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes for failures the helper detects itself; all are negative, so IabResult can carry them
     * next to the service's own response codes.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_NOT_SET_UP = -1006;

    /**
     * Setup and inventory queries always use this item type; purchases use the itemType the caller
     * passes.
     */
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys of the Bundle and Intent extras in which the billing service replies.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";

    private Context mContext;
    private String mSignatureBase64;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set only after the service binds and reports subscriptions supported; cleared by a
     * disconnect or by dispose.
     */
    private boolean mSetupDone = false;
    /**
     * True while a query or purchase flow is pending; flagStartAsync uses it to refuse a second
     * one.
     */
    private boolean mAsyncInProgress = false;

    /**
     * Request code, listener and item type of the pending purchase, kept so handleActivityResult
     * can recognise and finish it.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Thrown by flagStartAsync when a query or purchase is already pending.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the service binding is not tied to, and does not
        // hold, the activity passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Setup finishes asynchronously: the listener is called from onServiceConnected, or at once if
     * bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface turns the binder into the AIDL interface; a null result is reported
                // as billing unavailable, code 3.
                mService = IInAppBillingService.Stub.asInterface(service);
                if(mService == null){
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks with API version 3 and item type subs; any non-zero answer reaches the
                    // listener unchanged as the failure code.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS);
                    if(response != BILLING_RESPONSE_RESULT_OK){
                        listener.onIabSetupFinished(new IabResult(response, "Subscriptions not available."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Marked done before the listener runs, so the listener may query or buy from
                // inside its own callback.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect the helper counts as not set up, so later calls report
                // IABHELPER_NOT_SET_UP instead of using the lost service.
                mService = null;
                mSetupDone = false;
            }
        };

        // setPackage makes the intent explicit, so only the Play Store app's service can be bound.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails the connection is dropped so dispose does not try to unbind it.
        if(!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)){
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Clears the setup flag first, so calls made after dispose fail with IABHELPER_NOT_SET_UP.
     */
    public void dispose() {
        mSetupDone = false;
        if(mServiceConn != null){
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes a later handleActivityResult for an abandoned purchase
        // return false without calling it.
        mPurchaseListener = null;
    }

    /**
     * Throws IabAsyncInProgressException when another query or purchase is pending; when not set
     * up, the listener is called synchronously and nothing is flagged.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if(!mSetupDone){
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        flagStartAsync("queryInventory");
        // The service and package name are read on the calling thread, so the worker uses them as
        // they were at the call even if dispose clears the fields meanwhile.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        // The handler is bound to the main looper, so the result and the flag reset happen on the
        // main thread whichever thread called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, packageName, inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAsyncInProgress = false;
                        // The flag is cleared before the listener runs, so the listener may start
                        // another operation; on any failure it gets null instead of a partly
                        // filled inventory.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inv : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases until no continuation token comes back, adding each purchase
     * whose signature verifies to inv. For example, a first reply carrying a token and a second
     * without one make two calls. The first non-zero response code, or a bundle missing either
     * list, ends the loop with that error.
     */
    private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, packageName, ITEM_TYPE_SUBS, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if(response != BILLING_RESPONSE_RESULT_OK){
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if(purchaseDataList == null || signatureList == null){
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // The two lists are read in parallel: signature i belongs to purchase data i.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if(verifyPurchase(purchaseDataList.get(i), signatureList.get(i))){
                    inv.addPurchase(new Purchase(ITEM_TYPE_SUBS, purchaseDataList.get(i)));
                } else {
                    // A purchase that fails verification is left out of the inventory but does not
                    // fail the whole query.
                    Log.e(TAG, "Purchase signature verification failed, skipped: " + purchaseDataList.get(i));
                }
            }
            // A null or empty token ends the loop, since TextUtils.isEmpty treats both alike.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Buys the item or, when oldSkus is non-empty, has it replace those subscriptions. On success
     * the outcome arrives later through handleActivityResult, while a failure to start is reported
     * at once and clears the pending flag.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if(!mSetupDone){
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle;
            if(oldSkus == null || oldSkus.isEmpty()){
                buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            } else {
                // Replacing subscriptions calls getBuyIntentToReplaceSkus with API version 5; a
                // plain purchase uses version 3.
                buyIntentBundle = mService.getBuyIntentToReplaceSkus(5, mContext.getPackageName(), oldSkus, sku, itemType, extraData);
            }
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if(response != BILLING_RESPONSE_RESULT_OK){
                mAsyncInProgress = false;
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the intent is sent so handleActivityResult can match the result to
            // this purchase.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // Play's purchase screen opens here, and its result reaches the activity's
            // onActivityResult with requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            mAsyncInProgress = false;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Handles the result of the purchase flow. Returns false when the request code is not the
     * purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving after dispose or a finished purchase has
        // cleared the listener, are left to the caller.
        if(requestCode != mRequestCode || mPurchaseListener == null){
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and cleared, and the pending flag reset, before any outcome is
        // reported, so each purchase is answered once and the listener may start another
        // operation.
        mPurchaseListener = null;
        mAsyncInProgress = false;

        if(data == null){
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra is read as 0, success.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if(resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK){
            // A non-OK activity result with a success response code becomes
            // IABHELPER_USER_CANCELLED. For example, RESULT_CANCELED with no RESPONSE_CODE extra
            // yields -1005, while a non-zero service code is passed on as is.
            if(responseCode == BILLING_RESPONSE_RESULT_OK){
                responseCode = IABHELPER_USER_CANCELLED;
            }
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Purchase not completed."), null);
            return true;
        }

        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        if(purchaseData == null || dataSignature == null){
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature."), null);
            return true;
        }
        Purchase purchase;
        try {
            // Parsed before verification so a failed check can name the SKU in its message.
            purchase = new Purchase(mPurchasingItemType, purchaseData);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // A purchase whose signature fails is still handed to the listener, together with the
        // IABHELPER_VERIFICATION_FAILED result, so callers must check the result and not only
        // whether a purchase came back.
        if(!verifyPurchase(purchaseData, dataSignature)){
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Refuses to start when an operation is pending, otherwise marks one as started; the
     * operation's own completion path must reset the flag.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if(mAsyncInProgress){
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    /**
     * True when signedData's signature verifies with the app's public key (RSA, SHA1withRSA, the key
     * as base64 X.509). An empty or invalid key verifies nothing.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // An empty key, data or signature fails verification before any key is built.
        if(TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)){
            Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            // The stored key is base64 in X.509 SubjectPublicKeyInfo form and is decoded into an
            // RSA public key on every call.
            byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data is hashed as its bytes in the platform default charset, which is UTF-8 on
            // Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
