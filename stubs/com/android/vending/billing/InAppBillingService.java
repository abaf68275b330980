/*
 * Stand-in for the Play Store's in-app billing v3 service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending) for an
 * account that has bought nothing and a store that sells nothing: billing is supported, no
 * product has details, a buy request answers ITEM_UNAVAILABLE (so no purchase is ever paid) and
 * no purchase is owned. Only a test's own call to addPurchase makes it list a purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final ArrayList<String> mTypes = new ArrayList<String>();
    private final ArrayList<String> mSkus = new ArrayList<String>();
    private final ArrayList<String> mData = new ArrayList<String>();
    private final ArrayList<String> mSignatures = new ArrayList<String>();

    /** For tests only: lists a purchase of the product type ("inapp" or "subs") from now on. */
    public synchronized void addPurchase(String type, String sku, String purchaseData, String signature) {
        mTypes.add(type);
        mSkus.add(sku);
        mData.add(purchaseData);
        mSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        return reply;
    }

    /** All purchases of the type on one page (no continuation token). */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < mTypes.size(); i++) {
            if (mTypes.get(i).equals(type)) {
                skus.add(mSkus.get(i));
                data.add(mData.get(i));
                signatures.add(mSignatures.get(i));
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }
}
