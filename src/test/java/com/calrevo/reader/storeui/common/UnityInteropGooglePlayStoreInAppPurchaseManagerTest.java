/*
 * Drives the Google Play purchase entry points the way Unity does: scene.call with a JSON argument
 * that carries a resultCallbackId. The app's reply is read back from the callUnityCallback
 * messages the scene records. One test serves no billing purchases and expects a purchase to come
 * back failed (s = 0), with RESULT_ITEM_UNAVAILABLE in the cause message. The other registers two
 * purchases before start and expects both handed on unchanged, in-app entries ahead of
 * subscriptions. The app asks Play on a worker thread, so unityCallback polls instead of reading
 * once.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PlayStoreBilling;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import scene.ReaderStoreScene;

/** Unity's Google Play purchase callbacks, called as Unity calls them, with Play's stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class UnityInteropGooglePlayStoreInAppPurchaseManagerTest {

    @Test
    public void purchaseAnsweredUnpaidIsReportedToUnityAsFailed() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        ReaderStart.start(scene);
        scene.call("googlePlayStoreInAppPurchaseManagerPerformPurchase", null, "{\"resultCallbackId\":901,\"productType\":\"subs\","
                + "\"productCode\":\"sample.subscription.monthly\",\"developerPayload\":\"payload-1\"}");

        JSONObject result = unityCallback(scene, 901);
        // s = 0 marks a failed answer; the reason sits under v.cause.msg.
        assertEquals(0, result.getInt("s"));
        String cause = result.getJSONObject("v").getJSONObject("cause").getString("msg");
        // The cause text doubles as the assert message, so a failure shows what was actually
        // reported.
        assertTrue(cause, cause.contains("RESULT_ITEM_UNAVAILABLE"));
    }

    @Test
    public void purchaseDetailsHandOnEachPurchaseVerbatimInAppOnesFirst() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        InAppBillingService billing = PlayStoreBilling.serve();
        // The subscription is added before the in-app product. The in-app entry coming back first
        // therefore shows the app reorders by type rather than keeping insertion order.
        billing.addPurchase("subs", "sample.subscription.monthly", "{\"orderId\":\"2\"}", "c2lnbmF0dXJlLTI=");
        billing.addPurchase("inapp", "sample.book", "{\"orderId\":\"1\"}", "c2lnbmF0dXJlLTE=");
        ReaderStart.start(scene);
        scene.call("googlePlayStoreInAppPurchaseManagerGetPurchaseDetails", null, "{\"resultCallbackId\":903}");

        JSONArray details = unityCallback(scene, 903).getJSONObject("v").getJSONArray("purchaseDetails");
        assertEquals(2, details.length());
        assertEquals("inapp", details.getJSONObject(0).getString("productType"));
        assertEquals("sample.book", details.getJSONObject(0).getString("productCode"));
        // Purchase data and signature must come back exactly as registered, with no re-encoding.
        assertEquals("{\"orderId\":\"1\"}", details.getJSONObject(0).getString("purchaseDataJsonStr"));
        assertEquals("c2lnbmF0dXJlLTE=", details.getJSONObject(0).getString("purchaseDataSignature"));
        assertEquals("subs", details.getJSONObject(1).getString("productType"));
    }

    /** Waits for the app to call Unity's callback (Play is asked on a worker thread) and returns its argument. */
    private static JSONObject unityCallback(ReaderStoreScene scene, int callbackId) throws Exception {
        // Up to 100 rounds of settle, scan and a 50 ms sleep, so about five seconds of sleeping
        // before giving up.
        for (int i = 0; i < 100; i++) {
            ReaderStart.settle();
            // All recorded callUnityCallback messages are rescanned each round, and the first one
            // for callbackId is returned.
            for (String message : scene.received("callUnityCallback")) {
                JSONObject call = new JSONObject(message);
                if (call.getInt("callbackId") == callbackId) {
                    // callbackArg is itself a JSON string holding the s/v envelope, so it is
                    // parsed a second time.
                    return new JSONObject(call.getString("callbackArg"));
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Unity's callback " + callbackId + " was not called");
    }
}
