package com.calrevo.reader.storeui.common;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;

import com.calrevo.reader.R;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A factory class for purchase dialog objects that need to be available to Unity.
 */
public class UnityInteropPurchaseDialogFactory {

    private static final String LOG_TAG = "UnityInteropPurchaseDialogFactory";


    // The Activity context for resources
    private Context mAppContext;

    // Backend object used for creating callbacks
    private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;

    // Objects used for messaging between background and UI threads
    private FragmentManager mFragmentManager;
    private Handler         mUiThreadHandler;


    /**
     * appContext must be a ReaderStoreUiMainActivity, because the Buy handler casts it to reach
     * the analytics collector. It also supplies the localized button strings.
     */
    public UnityInteropPurchaseDialogFactory(Context        appContext,
                                             ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                             FragmentManager fragmentManager,
                                             Handler         uiThreadHandler) {
        // Save off function arguments
        mAppContext = appContext;
        mReaderStoreUiBackEnd = readerStoreUiBackEnd;
        mFragmentManager = fragmentManager;
        mUiThreadHandler = uiThreadHandler;
    }


    // METHODS USED BY UNITY

    /**
     * Creates and displays a new purchase dialog on the UI thread, then passes the result of the
     * attempt on to Unity.
     *
     * @param argJsonStr - The JSON representation of a dictionary argument to this function.  The
     *      arguments are represented as follows:
     *          - "productName"         (String): The name of the product being purchased
     *          - "productId"           (String): The ID of the product.  This is only passed on
     *                                            to the AnalyticsCollector object.
     *          - "productPriceStr"     (String): A string representation of the product price
     *          - "onDismissCallbackId" (int):    The Unity callback that will be called once the
     *                                            dialog has been dismissed by the user
     *          - "resultCallbackId"    (int):    The Unity callback that will receive the result
     *                                            of the dialog creation attempt
     */
    public void createDialog(String argJsonStr) {

        // Parse the argument JSON string
        final String finalProductName;
        final String finalProductId;
        final String finalProductPriceStr;
        final int finalDialogOnDismissCallbackId;
        final int finalResultCallbackId;
        Exception caughtException = null;
        try {
            // The cast throws ClassCastException for a non-object value. getString/getInt throw
            // JSONException for any missing key, so all five keys are required. productId is used
            // only for the analytics event.
            JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
            String productName                = argJsonObj.getString("productName");
            String productId                  = argJsonObj.getString("productId");
            String productPriceStr            = argJsonObj.getString("productPriceStr");
            int    dialogOnDismissCallbackId  = argJsonObj.getInt("onDismissCallbackId");
            int    resultCallbackId           = argJsonObj.getInt("resultCallbackId");

            // Assigned only in the try; the catch always throws, so the Runnable can capture these
            // as definitely assigned finals.
            finalProductName              = productName;
            finalProductId                = productId;
            finalProductPriceStr          = productPriceStr;
            finalDialogOnDismissCallbackId = dialogOnDismissCallbackId;
            finalResultCallbackId         = resultCallbackId;
        } catch (JSONException e) {
            // Thrown rather than reported, because resultCallbackId comes from this same string
            // and may not have been read.
            throw new RuntimeException("Failed to parse argument JSON string passed to " +
                    "UnityInteropPurchaseDialogFactory.createDialog() (JSON string = " +
                    "\"" + argJsonStr + "\")", e);
        }

        // Attempt to display the dialog on the UI thread
        try {
            // Creating and showing both happen on the UI thread. The result callback fires once
            // show() returns or fails, and the dismiss callback fires separately, later.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayDialog(finalProductName, finalProductId, finalProductPriceStr,
                                  finalDialogOnDismissCallbackId, finalResultCallbackId);
                }
            });
        } catch (Exception e) {
            caughtException = e;
        }

        // Handle any exceptions thrown in the calls above that may not be thrown in background or
        // UI threads
        if (caughtException != null) {
            // Only a failure to post reaches here; displayDialog never runs in that case.
            callUnityCreateDialogResultCallback(finalResultCallbackId, caughtException);
        }
    }


    // METHODS USED INTERNALLY

    /**
     * Creates and displays a new purchase dialog, then passes the result of the attempt on to
     * Unity.
     *
     * @param productName - The name of the product being purchased
     *
     * @param productId - The ID of the product.  This is only passed on to the AnalyticsCollector
     *      object.
     *
     * @param productPriceStr - A string representation of the product price
     *
     * @param onDismissCallbackId - The Unity callback that will be called once the dialog has been
     *      dismissed by the user
     *
     * @param resultCallbackId - The Unity callback that will receive the result of the dialog
     *      creation attempt
     */
    private void displayDialog(String productName, String productId, String productPriceStr,
                               int onDismissCallbackId, int resultCallbackId) {

        // Attempt to create and display the dialog fragment
        Exception caughtException = null;
        // Any exception from building, wiring or showing the fragment is reported to Unity as a
        // creation failure.
        try {
            // Create the purchase dialog fragment
            PurchaseDialogFragment dialogFragment = new PurchaseDialogFragment();
            dialogFragment.setItemName(productName);
            dialogFragment.setItemPriceStr(productPriceStr);

            // Initialize the dialog fragment event listeners
            dialogFragment.setOnCancelListener(
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Fires for any cancel of the dialog, including the Cancel button path
                        // below, so every cancel reports CANCEL_PURCHASE through this one
                        // listener.
                        callUnityOnDismissCallback(true, onDismissCallbackId);
                    }
                }
            );
            dialogFragment.setOnDialogButtonClickListener(
                new ReaderDialogFragment.OnDialogButtonClickListener() {

                    @Override
                    public void onDialogButtonClicked(ReaderDialogFragment dialogFragment,
                                                      String buttonText) {

                        // Get the localized versions of the dialog button text
                        String buyButtonText = mAppContext.getResources().getString(
                                R.string.purchase_dialog_buy_button);
                        String cancelButtonText = mAppContext.getResources().getString(
                                R.string.purchase_dialog_cancel_button);

                        if (buyButtonText.equals(buttonText)) {
                            // If the user has confirmed the purchase, indicate so to the Unity
                            // back end
                            ((ReaderStoreUiMainActivity)mAppContext).getAnalyticsCollector().
                                addSubscriptionPurchaseConfirmedEvent(productId, productName);
                            dialogFragment.dismiss();
                            callUnityOnDismissCallback(false, onDismissCallbackId);
                        }
                        else if (cancelButtonText.equals(buttonText)) {
                            // If the user has canceled the purchase confirmation dialog, cancel
                            // the dialog
                            dialogFragment.getDialog().cancel();
                        } else {
                            // Log a message if a button we don't know about was clicked
                            Log.w(LOG_TAG, "Received button click for unknown button \"" +
                                    buttonText + "\".  Ignoring...");
                        }
                    }
                }
            );

            // Show the dialog fragment
            dialogFragment.show(mFragmentManager, "purchase_confirmation_dialog");
        } catch (Exception e) {
            caughtException = e;
        }

        // Call the Unity result callback
        callUnityCreateDialogResultCallback(resultCallbackId, caughtException);
    }

    /**
     * Calls the provided Unity callback to indicate that the dialog was dismissed.
     *
     * @param canceled - True if the dialog was dismissed by the cancel function or canceling the
     *      dialog, false if it was dismissed as a result of clicking "Buy"
     *
     * @param callbackId - The ID of the Unity function to invoke
     */
    private void callUnityOnDismissCallback(boolean canceled, int callbackId) {

        // Generate the JSON string to pass to the Unity callback
        StringWriter resultJsonStrWriter = new StringWriter();
        try {
            JsonWriter jsonWriter = new JsonWriter(resultJsonStrWriter);
            jsonWriter.setIndent("");
            jsonWriter.beginObject();
            {
                // Dismissal is always reported with "s" 1, e.g.
                // {"s":1,"v":{"confirmationResult":"CANCEL_PURCHASE"}} for a cancel and
                // "PERFORM_PURCHASE" for Buy.
                jsonWriter.name("s").value(1);
                jsonWriter.name("v");
                {
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name("confirmationResult");
                        if (canceled) {
                            jsonWriter.value("CANCEL_PURCHASE");
                        } else {
                            jsonWriter.value("PERFORM_PURCHASE");
                        }
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.endObject();
            }
            jsonWriter.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate JSON result string for " +
                    "UnityInteropPurchaseDialogFactory dialog Unity \"on dismiss\" callback", e);
        }

        // Call the Unity callback
        mReaderStoreUiBackEnd.callUnityCallback(
            callbackId,
            resultJsonStrWriter.toString(),
            new UnityInteropCallbackManager.Callback() {
                @Override
                public void call(String arg) {
                    Log.d(LOG_TAG, "Result from \"on dismiss\" callback: " + arg);
                }
            }
        );
    }

    /**
     * Calls the provided Unity callback with the provided exception object.  This will be
     * called after the dialog has been attempted to be created.
     *
     * @param callbackId - The ID of the Unity function to invoke
     *
     * @param caughtException - The exception that was thrown while attempting to create the object
     *      (null if one was not thrown, indicating success)
     */
    private void callUnityCreateDialogResultCallback(
            int callbackId, Exception caughtException) {
        String resultArgStr;
        // A successful show has no value to return, so it sends a fixed empty payload.
        if (caughtException == null) {

            // If no error was encountered while attempting to create the dialog, return an empty
            // result
            resultArgStr = "{\"s\":1,\"v\":{}}";
        } else {

            // If an exception was thrown while trying to create the dialog, pass on details about
            // what happened
            UnityInteropError error =
                    UnityInteropExceptionTranslatorSingleton.getInstance().translateException(
                            caughtException);

            // Build the argument for the Unity callback function
            StringWriter jsonStrWriter = new StringWriter();
            try {
                // Attempt to write the JSON result
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);
                jsonWriter.setIndent("");
                jsonWriter.beginObject();
                {
                    // "s" 0 marks an error; "v" holds the serialized UnityInteropError.
                    jsonWriter.name("s").value(0);
                    jsonWriter.name("v");
                    {
                        UnityInteropErrorJsonSerializationUtils.
                                serializeUnityInteropErrorToJson(jsonWriter, error);
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.close();
            } catch (IOException e) {
                // This should never happen with a StringWriter object, but just in case
                throw new RuntimeException("Failed to generate JSON result string for " +
                        "UnityInteropPurchaseDialogFactory dialog Unity result callback",
                        e);
            }
            resultArgStr = jsonStrWriter.toString();
        }

        // Send the result to Unity
        mReaderStoreUiBackEnd.callUnityCallback(
                callbackId,
                resultArgStr,
                new UnityInteropCallbackManager.Callback() {
                    @Override
                    public void call(String arg) {
                        // Unity's reply is only logged.
                        Log.d(LOG_TAG, "Result from Unity \"result\" callback: " + arg);
                    }
                }
        );
    }
}
