/*
 * Bridges JSON calls from Unity to GooglePlayStoreInAppPurchaseManager. Each public entry point
 * reads a resultCallbackId from its JSON argument and posts the real work to the UI-thread
 * Handler. The inner callback classes carry that id, so results arriving later are routed back to
 * the matching Unity callback. Success and failure are both written as a compact JSON envelope,
 * {"s":1,"v":result} or {"s":0,"v":error}, and handed to the back end's callUnityCallback. Errors
 * from parsing, posting or the manager call all end in that same callback, unless no callback id
 * could be read, in which case a RuntimeException is thrown.
 */
package com.calrevo.reader.storeui.googleplaystore;

import android.os.Handler;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;

import com.calrevo.reader.storeui.common.UnityInteropCallbackManager;
import com.calrevo.reader.storeui.common.UnityInteropError;
import com.calrevo.reader.storeui.common.UnityInteropErrorJsonSerializationUtils;
import com.calrevo.reader.storeui.common.UnityInteropExceptionTranslatorSingleton;
import com.calrevo.reader.storeui.common.UnityInteropInAppPurchaseManager;

import java.io.StringWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UnityInteropGooglePlayStoreInAppPurchaseManager implements UnityInteropInAppPurchaseManager {
    private final static String LOG_TAG = "UnityInteropGooglePlayStoreInAppPurchaseManager";

    private com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity mReaderStoreUiMainActivity = null;
    private com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager mGooglePlayStoreInAppPurchaseManager = null;
    private Handler mUiThreadHandler = null;

    public UnityInteropGooglePlayStoreInAppPurchaseManager(com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity readerStoreUiMainActivity, com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager googlePlayStoreInAppPurchaseManager, Handler uiThreadHandler) {
        mReaderStoreUiMainActivity = readerStoreUiMainActivity;
        mGooglePlayStoreInAppPurchaseManager = googlePlayStoreInAppPurchaseManager;
        mUiThreadHandler = uiThreadHandler;
    }

    /**
     * Expects an object such as
     * {"resultCallbackId":7,"productType":"...","productCode":"...","developerPayload":"..."};
     * getInt and getString throw JSONException when a key is missing.
     */
    @Override
    public void performPurchase(final String argJsonStr) {
        Throwable error = null;
        int resultCallbackId = -1;

        String productType = null;
        String productCode = null;
        String developerPayload = null;

        try {
            JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

            resultCallbackId = argJsonObj.getInt("resultCallbackId");
            productType = argJsonObj.getString("productType");
            productCode = argJsonObj.getString("productCode");
            developerPayload = argJsonObj.getString("developerPayload");
        } catch (JSONException e) {
            error = new Exception(
                    "Failed to parse argument JSON string passed to UnityInteropGooglePlayStoreInAppPurchaseManager.performPurchase() (JSON string = \""
                            + argJsonStr + "\")",
                    e);
        }

        if (error != null) {
            // -1 means the id was never read, so there is no Unity callback to report to. If the
            // id parsed but a later field failed, the error goes to that callback instead. A JSON
            // id of -1 itself is treated the same as a missing one.
            if (resultCallbackId == -1) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string for UnityInteropGooglePlayStoreInAppPurchaseManager.performPurchase() method.  JSON argument string: "
                                + argJsonStr,
                        error);
            }

            callUnityPerformPurchaseResultCallback(resultCallbackId, error, false, null, null);
        } else {
            // The parsed locals are reassigned after their initial null, so the anonymous Runnable
            // needs final copies to capture.
            final int finalResultCallbackId = resultCallbackId;
            final String finalProductType = productType;
            final String finalProductCode = productCode;
            final String finalDeveloperPayload = developerPayload;

            try {
                // The purchase itself runs later on the handler's thread. Only an exception thrown
                // by post itself is reported here.
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        performPurchaseInternal(finalProductType, finalProductCode, finalDeveloperPayload, finalResultCallbackId);
                    }
                });
            } catch (Exception e) {
                error = e;
            }

            if (error != null) {
                callUnityPerformPurchaseResultCallback(resultCallbackId, error, false, null, null);
            }
        }
    }

    /**
     * Only the callback id is read, so any parse failure throws immediately and is never reported
     * to Unity.
     */
    @Override
    public void getPurchaseDetails(String argJsonStr) {
        int resultCallbackId;
        final int finalResultCallbackId;

        Throwable error;

        try {
            JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

            resultCallbackId = argJsonObj.getInt("resultCallbackId");
            // The catch always throws, so finalResultCallbackId is definitely assigned once
            // execution passes the try.
            finalResultCallbackId = resultCallbackId;
            error = null;
        } catch (JSONException e) {
            throw new RuntimeException(
                    "Failed to parse argument JSON string passed to UnityInteropGooglePlayStoreInAppPurchaseManager.getPurchaseDetails() (JSON string = \""
                            + argJsonStr + "\")",
                    e);
        }

        try {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    getPurchaseDetailsInternal(finalResultCallbackId);
                }
            });
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            callUnityGetPurchaseDetailsResultCallback(resultCallbackId, error, null);
        }
    }

    /**
     * Binds one Unity callback id to the manager's asynchronous purchase result, so concurrent
     * requests do not mix up their replies.
     */
    private class PerformPurchaseResultCallback implements com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager.PerformPurchaseResultCallback {
        private final int mResultCallbackId;

        public PerformPurchaseResultCallback(int resultCallbackId) {
            mResultCallbackId = resultCallbackId;
        }

        @Override
        public void call(Throwable error, boolean purchaseCanceled, String purchaseDataJsonStr, String purchaseDataSignature) {
            callUnityPerformPurchaseResultCallback(mResultCallbackId, error, purchaseCanceled, purchaseDataJsonStr,
                    purchaseDataSignature);
        }
    }

    /**
     * Carries the Unity callback id for a purchase details query in the same way the purchase
     * callback does.
     */
    private class GetPurchaseDetailsResultCallback implements com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager.GetPurchaseDetailsResultCallback {
        private final int mResultCallbackId;

        public GetPurchaseDetailsResultCallback(int resultCallbackId) {
            mResultCallbackId = resultCallbackId;
        }

        @Override
        public void call(Throwable error, List<com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager.PurchaseDetails> purchaseDetails) {
            callUnityGetPurchaseDetailsResultCallback(mResultCallbackId, error, purchaseDetails);
        }
    }

    /**
     * Runs on the handler's thread. An exception thrown synchronously by the manager is reported
     * as a failed purchase with purchaseCanceled false; normal results arrive later through
     * PerformPurchaseResultCallback.
     */
    private void performPurchaseInternal(String productType, String productCode, String developerPayload, int resultCallbackId) {
        Throwable error = null;

        try {
            mGooglePlayStoreInAppPurchaseManager.performPurchase(productType, productCode, developerPayload, new PerformPurchaseResultCallback(resultCallbackId));
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            callUnityPerformPurchaseResultCallback(resultCallbackId, error, false, null, null);
        }
    }

    private void callUnityPerformPurchaseResultCallback(int callbackId, Throwable error, boolean purchaseCanceled, String purchaseDataJsonStr,
            String purchaseDataSignature) {

        String resultArgStr;

        try {
            // On success this produces, for example,
            // {"s":1,"v":{"purchaseCanceled":true,"purchaseDataJsonStr":null,"purchaseDataSignature":null}};
            // JsonWriter writes a null String as JSON null.
            if (error == null) {
                StringWriter jsonStrWriter = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                // An empty indent makes JsonWriter emit compact JSON with no newlines.
                jsonWriter.setIndent("");

                jsonWriter.beginObject();

                jsonWriter.name("s").value(1);
                jsonWriter.name("v");
                {
                    jsonWriter.beginObject()
                            .name("purchaseCanceled").value(purchaseCanceled)
                            .name("purchaseDataJsonStr").value(purchaseDataJsonStr)
                            .name("purchaseDataSignature").value(purchaseDataSignature)
                    .endObject();
                }

                jsonWriter.endObject();

                jsonWriter.close();

                resultArgStr = jsonStrWriter.toString();
            } else {
                // The error is first turned into a UnityInteropError, and its serialized form
                // becomes the "v" value next to "s":0.
                UnityInteropError unityInteropError = UnityInteropExceptionTranslatorSingleton.getInstance().translateException(error);

                StringWriter jsonStrWriter = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                jsonWriter.setIndent("");

                jsonWriter.beginObject();

                jsonWriter.name("s").value(0);
                jsonWriter.name("v");
                UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJson(jsonWriter, unityInteropError);

                jsonWriter.endObject();

                jsonWriter.close();

                resultArgStr = jsonStrWriter.toString();
            }
        } catch (Exception e) {
            // Without a result string there is nothing to send to Unity, so the failure is raised
            // with the inputs quoted for diagnosis.
            throw new RuntimeException(String.format(
                    "Failed to generate JSON result string for UnityInteropGooglePlayStoreInAppPurchaseManager dialog Unity result callback "
                    + "(error = \"\"\"%s\"\"\", purchase canceled = %s, purchase data JSON = \"\"\"%s\"\"\", purchase data signature = \"\"\"%s\"\"\")",
                error, purchaseCanceled, purchaseDataJsonStr, purchaseDataSignature), e);
        }

        // The reply Unity sends back to this result callback is only logged.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().callUnityCallback(callbackId, resultArgStr,
                new UnityInteropCallbackManager.Callback() {
                    @Override
                    public void call(String arg) {
                        Log.d(LOG_TAG, "Result from Unity perform purchase \"result\" callback: " + arg);
                    }
                });
    }

    /**
     * Same pattern as performPurchaseInternal: synchronous failures are reported at once, and
     * asynchronous ones come through GetPurchaseDetailsResultCallback.
     */
    private void getPurchaseDetailsInternal(int resultCallbackId) {
        Throwable error = null;

        try {
            mGooglePlayStoreInAppPurchaseManager.getPurchaseDetails(new GetPurchaseDetailsResultCallback(resultCallbackId));
        } catch (Exception e) {
            error = e;
        }

        if (error != null) {
            callUnityGetPurchaseDetailsResultCallback(resultCallbackId, error, null);
        }
    }

    private void callUnityGetPurchaseDetailsResultCallback(int callbackId, Throwable error, List<com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager.PurchaseDetails> purchaseDetails) {
        String resultArgStr;

        try {
            if (error == null) {
                StringWriter jsonStrWriter = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                jsonWriter.setIndent("");

                jsonWriter.beginObject();

                jsonWriter.name("s").value(1);
                {
                    jsonWriter.name("v").beginObject();
                    {
                        jsonWriter.name("purchaseDetails").beginArray();

                        // On the success path purchaseDetails must not be null. An empty list
                        // yields {"s":1,"v":{"purchaseDetails":[]}}.
                        for (GooglePlayStoreInAppPurchaseManager.PurchaseDetails curPurchaseDetails : purchaseDetails) {
                            jsonWriter.beginObject()
                                    .name("productType").value(curPurchaseDetails.productType)
                                    .name("productCode").value(curPurchaseDetails.productCode)
                                    .name("purchaseDataJsonStr").value(curPurchaseDetails.purchaseDataJsonStr)
                                    .name("purchaseDataSignature").value(curPurchaseDetails.purchaseDataSignature)
                            .endObject();
                        }

                        jsonWriter.endArray();
                    }
                    jsonWriter.endObject();
                }

                jsonWriter.endObject();

                jsonWriter.close();

                resultArgStr = jsonStrWriter.toString();
            } else {
                UnityInteropError unityInteropError = UnityInteropExceptionTranslatorSingleton.getInstance().translateException(error);

                StringWriter jsonStrWriter = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                jsonWriter.setIndent("");

                jsonWriter.beginObject();

                jsonWriter.name("s").value(0);
                jsonWriter.name("v");
                UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJson(jsonWriter, unityInteropError);

                jsonWriter.endObject();

                jsonWriter.close();

                resultArgStr = jsonStrWriter.toString();
            }
        } catch (Exception e) {
            // The message lists each purchase detail through its toString; a null or empty list is
            // shown as "None".
            throw new RuntimeException("Failed to generate JSON result string for UnityInteropGooglePlayStoreInAppPurchaseManager.getPurchaseDetails() Unity result callback" + 
                    "." +
                    "\nError:" +
                    ((error == null) ? "  None" : ("\n" + error.toString())) +
                    "\nPurchase details:" +
                    (((purchaseDetails == null) || (purchaseDetails.size() <= 0)) ? "  None" : ("\n  - " + TextUtils.join("\n  - ", purchaseDetails))),
                e);
        }

        // Unity's reply to the purchase details callback is only logged.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().callUnityCallback(callbackId, resultArgStr,
                new UnityInteropCallbackManager.Callback() {
                    @Override
                    public void call(String arg) {
                        Log.d(LOG_TAG, "Result from Unity get purchase details \"result\" callback: " + arg);
                    }
                });
    }
}
