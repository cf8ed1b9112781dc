package com.soltevik.util.iabUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the billing service reports as owned, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
