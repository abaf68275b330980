package com.calrevo.reader.storeui.common;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Displays a dialog popup with a simple text message on request of Unity scripts.
 *
 * The invoking script passes this class JSON data in the following format:
 *
 * {
 *   "title": <string>,
 *   "text": <string>,
 *   "buttonText": <string>,
 *   "onDismissCallbackId": <callback Id>,
 *   "resultCallbackId": <callback Id>
 * }
 *
 * The dialog is displayed asynchronously on the UI thread.
 *
 * The onDismissCallbackId callback method is passed the following JSON string when the dialog is dismissed:
 * {
 *   "s": 1,
 *   "v": {}
 * }
 *
 * The resultCallbackId callback method is passed one of two JSON strings, denoting either a success or an error
 * in the dialog creation process.  Note the resultCallbackId can be called before the actual dialog is dismissed.
 *
 * Success JSON string:
 *
 * {
 *   "s": 1,
 *   "v": {}
 * }
 *
 * Error JSON string has "s" set to 0 and "v" set to the UnityInteropError, serialized by
 * UnityInteropErrorJsonSerializationUtils class.
 */
public class UnityInteropGeneralInfoDialogFactory {

    private static final String LOG_TAG = "UnityInteropGeneralInfoDialogFactory";

    private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;
    private FragmentManager mFragmentManager;
    private Handler mUiThreadHandler;

    public UnityInteropGeneralInfoDialogFactory(ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                                FragmentManager fragmentManager, Handler uiThreadHandler) {
        mReaderStoreUiBackEnd = readerStoreUiBackEnd;
        mFragmentManager = fragmentManager;
        mUiThreadHandler = uiThreadHandler;
    }

    /**
     * Runs on the caller's thread. All five keys are required. A parse failure throws to the
     * caller instead of reaching resultCallbackId, because the id may not have been read yet.
     */
    public void createDialog(String argJsonStr) {
        // Parse the JSON string argument.
        String dialogTitle;
        String dialogText;
        String dialogButtonText;
        int dialogOnDismissCallbackId;
        int resultCallbackId;

        try {
            // Non-object JSON, such as an array or a string, fails this cast with a
            // ClassCastException, which the JSONException catch does not handle.
            JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();
            dialogTitle = argJsonObj.getString("title");
            dialogText = argJsonObj.getString("text");
            dialogButtonText = argJsonObj.getString("buttonText");
            dialogOnDismissCallbackId = argJsonObj.getInt("onDismissCallbackId");
            resultCallbackId = argJsonObj.getInt("resultCallbackId");
        } catch (JSONException e) {
            throw new RuntimeException(
                    "Failed to parse argument JSON string passed to "
                            + "UnityInteropGeneralInfoDialogFactory.createDialog() (JSON string = \"" + argJsonStr
                            + "\")",
                    e);
        }

        // Post a runnable to the main thread to display the dialog.
        final String finalDialogTitle = dialogTitle;
        final String finalDialogText = dialogText;
        final String finalDialogButtonText = dialogButtonText;
        final int finalDialogOnDismissCallbackId = dialogOnDismissCallbackId;
        final int finalResultCallbackId = resultCallbackId;
        Exception caughtException = null;
        try {
            // Only an exception thrown by post is reported here. After a successful post, the
            // result callback is sent from displayDialog.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayDialog(finalDialogTitle, finalDialogText, finalDialogButtonText, finalDialogOnDismissCallbackId, finalResultCallbackId);
                }
            });
        } catch (Exception e) {
            caughtException = e;
        }

        if (caughtException != null) {
            // In this case the result callback runs on the caller's thread, not the UI thread.
            callUnityCreateDialogResultCallback(resultCallbackId, caughtException);
        }
    }

    // Executed on the main/UI thread.
    private void displayDialog(String title, String text, String buttonText, final int onDismissCallbackId,
                               int resultCallbackId) {
        Exception caughtException = null;
        try {
            GeneralInfoDialogFragment dialogFragment = new GeneralInfoDialogFragment();

            dialogFragment.setInfoString(text);
            // The reader's info dialog has no title, so the title is not shown.
            dialogFragment.setButtonString(buttonText);

            // Dismissal is reported separately from the result callback, and always after it.
            dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    callUnityOnDismissCallback(onDismissCallbackId);
                }
            });

            dialogFragment.show(mFragmentManager, "general_info_dialog");
        } catch (Exception e) {
            caughtException = e;
        }

        // Sent on both success (null) and failure. show only commits a fragment transaction, so
        // success can reach Unity before the dialog is on screen.
        callUnityCreateDialogResultCallback(resultCallbackId, caughtException);
    }

    private void callUnityOnDismissCallback(int callbackId) {
        // Fixed success payload, matching the format in the class comment.
        mReaderStoreUiBackEnd.callUnityCallback(callbackId, "{\"s\":1,\"v\":{}}", new UnityInteropCallbackManager.Callback() {
            @Override
            public void call(String arg) {
                Log.d(LOG_TAG, "Result from \"on dismiss\" callback: " + arg);
            }
        });
    }

    /**
     * A null exception gives the fixed success payload. Otherwise the exception is translated, and
     * translateException throws for an unregistered type, in which case no result callback is
     * made.
     */
    private void callUnityCreateDialogResultCallback(int callbackId, Exception caughtException) {
        String resultArgStr;
        if (caughtException == null) {
            resultArgStr = "{\"s\":1,\"v\":{}}";
        } else {
            UnityInteropError error =
                    UnityInteropExceptionTranslatorSingleton.getInstance().translateException(caughtException);
            StringWriter jsonStrWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                // Empty indent keeps the JSON on one line.
                jsonWriter.setIndent("");
                jsonWriter.beginObject();
                jsonWriter.name("s").value(0);
                jsonWriter.name("v");
                UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJson(jsonWriter, error);
                jsonWriter.endObject();

                // close flushes the output and fails if the document is incomplete.
                jsonWriter.close();
            } catch (IOException e) {
                throw new RuntimeException(
                        "Failed to generate JSON result string for UnityInteropGeneralInfoDialogFactory dialog"
                                + " Unity result callback",
                        e);
            }

            resultArgStr = jsonStrWriter.toString();
        }

        mReaderStoreUiBackEnd.callUnityCallback(callbackId, resultArgStr, new UnityInteropCallbackManager.Callback() {
            @Override
            public void call(String arg) {
                Log.d(LOG_TAG, "Result from Unity \"result\" callback: " + arg);
            }
        });
    }

}
