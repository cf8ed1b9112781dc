/*
 * Parses the purchase JSON the billing service returns, keeping the SKU (productId) and developer
 * payload, plus the raw text and item type for toString.
 */
package com.soltevik.util.iabUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (INAPP_PURCHASE_DATA, a JSON object).
 */
public class Purchase {
    private String mItemType;
    private String mSku;
    private String mDeveloperPayload;
    private String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives an empty string, not an exception, when productId or developerPayload is
        // absent; only text that is not a JSON object throws.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
