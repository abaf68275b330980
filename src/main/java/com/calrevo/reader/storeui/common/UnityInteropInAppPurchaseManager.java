package com.calrevo.reader.storeui.common;

public interface UnityInteropInAppPurchaseManager {

    /**
     * Perform a purchase.
     *
     * @param argJsonStr purchase arguments as a JSON string.
     */
    void performPurchase(String argJsonStr);

    /**
     * Query purchase details.
     *
     * @param argJsonStr query arguments as a JSON string.
     */
    void getPurchaseDetails(String argJsonStr);
}
