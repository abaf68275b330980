package com.calrevo.reader.storeui.common;

import android.app.FragmentManager;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A factory class for indefinite progress dialog objects that need to be available to Unity.
 */
public class UnityInteropIndefiniteProgressDialogFactory {

    /**
     * Tag for the factory's own log output; the nested dialog class logs under its own tag.
     */
    private static final String LOG_TAG = "UnityInteropIndefiniteProgressDialogFactory";


    // Backend object used for creating callbacks
    private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;

    // Objects used for messaging between background and UI threads
    private FragmentManager mFragmentManager;
    private Handler         mUiThreadHandler;


    /**
     * All three are kept for the factory's lifetime. The handler must post to the UI thread,
     * because fragment creation, show and dismiss all run inside its Runnables.
     */
    public UnityInteropIndefiniteProgressDialogFactory(ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                                       FragmentManager fragmentManager,
                                                       Handler uiThreadHandler) {
        mReaderStoreUiBackEnd = readerStoreUiBackEnd;
        mFragmentManager = fragmentManager;
        mUiThreadHandler = uiThreadHandler;
    }


    // METHODS USED BY UNITY

    /**
     * Creates a new indefinite progress dialog on the UI thread and passes on to Unity a set of
     * "display", "dismiss", and "dispose" callback IDs that will be used to display, dismiss, and
     * dispose of the dialog, respectively.  The display, dismiss, and dispose actions will all be
     * deferred to the UI thread.
     *
     * @param argJsonStr - The JSON representation of a dictionary argument to this function.  The
     *      arguments are represented as follows:
     *          - "title"            (String): The indefinite progress dialog title
     *          - "text"             (String): An optional note describing the operation or
     *                                         describing what needs to happen to complete the
     *                                         operation
     *          - "resultCallbackId" (int):    The Unity callback that will receive the dialog
     *                                         callback IDs
     */
    public void createDialog(String argJsonStr) {

        // Parse the argument JSON string
        final String finalDialogTitle;
        final String finalDialogText;
        final int finalResultCallbackId;
        Exception caughtException = null;
        try {
            // The cast throws ClassCastException, not JSONException, if the top-level value is not
            // an object (an array, say). That case escapes the catch below unwrapped.
            JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
            // getString and getInt throw JSONException for a missing key, so "title", "text" and
            // "resultCallbackId" must all be present.
            String dialogTitle = argJsonObj.getString("title");
            String dialogText  = argJsonObj.getString("text");
            int resultCallbackId  = argJsonObj.getInt("resultCallbackId");

            // These finals are assigned only inside the try. Because the catch always throws, they
            // are definitely assigned after it, which lets the Runnable below capture them.
            finalDialogTitle      = dialogTitle;
            finalDialogText       = dialogText;
            finalResultCallbackId = resultCallbackId;
        } catch (JSONException e) {
            // Parse failures are thrown rather than reported to Unity. The result callback ID
            // comes from this same string and may not have been read.
            throw new RuntimeException("Failed to parse argument JSON string passed to " +
                    "UnityInteropIndefiniteProgressDialogFactory.createDialog() (JSON string = " +
                    "\"" + argJsonStr + "\")", e);
        }

        // Attempt to create the dialog on the UI thread
        try {
            // Construction is deferred to the UI thread, so this method returns before the dialog
            // exists. The outcome reaches Unity from createDialogInternal.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    createDialogInternal(finalDialogTitle, finalDialogText, finalResultCallbackId);
                }
            });
        } catch (Exception e) {
            // Only a failure to post lands here. Exceptions inside the Runnable happen later on
            // the UI thread and are reported by createDialogInternal.
            caughtException = e;
        }

        // Handle any exceptions thrown in the calls above that may not be thrown in background or
        // UI threads
        if (caughtException != null) {
            // The dialog is null here, so the callback reports the posting exception as an error.
            callUnityCreateDialogResultCallback(finalResultCallbackId, null, caughtException);
        }
    }


    // METHODS USED INTERNALLY

    /**
     * Creates a new indefinite progress dialog and passes its "display", "dismiss", and "dispose"
     * callback IDs (or the exception thrown while creating it) on to Unity.
     *
     * NOTE: This method must be called from the UI thread.
     *
     * @param title - The indefinite progress dialog title
     *
     * @param text - An optional note describing the operation or describing what needs to happen
     *      to complete the operation
     *
     * @param resultCallbackId - The Unity callback that will receive the dialog callback IDs
     */
    private void createDialogInternal(String title, String text, int resultCallbackId) {

        // Attempt to create the dialog
        UnityInteropIndefiniteProgressDialog dialog = null;
        Exception caughtException = null;
        try {
            // Any exception from building the fragment or registering its three callbacks is
            // reported to Unity instead of propagating on the UI thread.
            dialog = new UnityInteropIndefiniteProgressDialog(title, text);
        } catch (Exception e) {
            caughtException = e;
        }

        // Pass the dialog creation result back to Unity
        callUnityCreateDialogResultCallback(resultCallbackId, dialog, caughtException);
    }

    /**
     * Calls the specified Unity dialog creation result callback, passing it the indefinite
     * progress dialog callback IDs if the dialog is non-null or otherwise passing it the exception.
     *
     * @param callbackId - The ID of the Unity function to invoke
     *
     * @param dialog - The indefinite progress dialog object (null if a dialog was not able to be
     *      created)
     *
     * @param caughtException - The exception that was thrown while attempting to create the dialog
     *      object (null if one was not thrown)
     */
    private void callUnityCreateDialogResultCallback(
            int callbackId, UnityInteropIndefiniteProgressDialog dialog, Exception caughtException) {

        // Build the argument for the Unity callback function
        String resultArgStr;
        // Either condition means failure. If both a dialog and an exception were passed, the
        // exception wins and the dialog's callback IDs are not sent.
        if (dialog == null || caughtException != null) {

            // Fall back on a generic exception if one wasn't thrown, but the dialog is null
            if (caughtException == null) {
                // This way Unity still receives an error payload rather than a success that
                // carries no IDs.
                caughtException = new RuntimeException("Attempting to call " +
                        "UnityInteropIndefiniteProgressDialogFactory dialog creation result " +
                        "callback, but a dialog has not been created and no exception has been " +
                        "thrown");
            }

            // If a dialog wasn't created, translate the exception into an interop error
            UnityInteropError error =
                    UnityInteropExceptionTranslatorSingleton.getInstance().translateException(
                            caughtException);

            // Build the argument for the Unity callback function
            StringWriter jsonStrWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);
                // An empty indent makes JsonWriter emit compact JSON with no newlines.
                jsonWriter.setIndent("");
                jsonWriter.beginObject();
                {
                    // The envelope is {"s":0|1,"v":...}. "s" is 1 for success and 0 for an error,
                    // and "v" holds the payload.
                    jsonWriter.name("s").value(0);
                    jsonWriter.name("v");
                    {
                        // The serializer must write exactly one value after the "v" name. The
                        // endObject below closes the outer envelope.
                        UnityInteropErrorJsonSerializationUtils.
                            serializeUnityInteropErrorToJson(jsonWriter, error);
                    }
                    jsonWriter.endObject();
                }
                jsonWriter.close();
            } catch (IOException e) {
                throw new RuntimeException("Failed to generate JSON result string for " +
                        "UnityInteropIndefiniteProgressDialogFactory dialog Unity result callback",
                        e);
            }
            resultArgStr = jsonStrWriter.toString();
        } else {

            // If a dialog was created successfully, pass on its callback IDs
            StringWriter jsonStrWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);
                jsonWriter.setIndent("");
                jsonWriter.beginObject();
                {
                    // Success payload, e.g.
                    // {"s":1,"v":{"displayPopupCallbackId":7,"dismissPopupCallbackId":8,"disposePopupCallbackId":9}}.
                    // Unity drives the dialog through these IDs.
                    jsonWriter.name("s").value(1);
                    jsonWriter.name("v");
                    {
                        jsonWriter.beginObject();
                        {
                            jsonWriter.name("displayPopupCallbackId").
                                    value(dialog.getDisplayCallbackId());
                            jsonWriter.name("dismissPopupCallbackId").
                                    value(dialog.getDismissCallbackId());
                            jsonWriter.name("disposePopupCallbackId").
                                    value(dialog.getDisposeCallbackId());
                        }
                        jsonWriter.endObject();
                    }
                // This closes the outer envelope; the object opened for "v" was closed just above.
                jsonWriter.endObject();
                }
                jsonWriter.close();
            } catch (IOException e) {
                throw new RuntimeException("Failed to generate JSON result string for " +
                        "UnityInteropIndefiniteProgressDialogFactory dialog Unity result callback",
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
                    // Unity's reply to the result callback is only logged; nothing depends on it.
                    Log.d(LOG_TAG, "Result from Unity \"result\" callback: " + arg);
                }
            }
        );
    }


    /**
     * A back end indefinite progress dialog wrapper that can be displayed and dismissed via Unity
     * callback functions.
     */
    private class UnityInteropIndefiniteProgressDialog {

        /**
         * As an inner class, every dialog shares the factory's UI-thread handler and fragment
         * manager.
         */
        private final static String LOG_TAG = "UnityInteropIndefiniteProgressDialog";


        // The wrapped dialog fragment and callback handle objects
        private IndefiniteProgressDialogFragment              mDialogFragment;
        /**
         * Each handle is registered once in the constructor and released in dispose. Its ID is
         * what Unity calls.
         */
        private UnityInteropCallbackManager.RegisteredCallbackHandle mDisplayCallbackHandle;
        private UnityInteropCallbackManager.RegisteredCallbackHandle mDismissCallbackHandle;
        private UnityInteropCallbackManager.RegisteredCallbackHandle mDisposeCallbackHandle;


        /**
         * Creates a new indefinite progress dialog and registers a set of "display", "dismiss",
         * and "dispose" callbacks that will be used to display, dismiss, and dispose of the
         * dialog, respectively.  The display, dismiss, and dispose actions will all be deferred
         * to the UI thread.
         *
         * @param title - The indefinite progress dialog title
         *
         * @param text - An optional note describing the operation or describing what needs to
         *      happen to complete the operation
         */
        public UnityInteropIndefiniteProgressDialog(String title, String text) {

            // Create the dialog fragment and set the title and text string
            mDialogFragment = new IndefiniteProgressDialogFragment();
            mDialogFragment.setTitle(title);
            mDialogFragment.setOptionalNote(text);

            // Register callback to display the dialog
            mDisplayCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
                registerCallback(new UnityInteropCallbackManager.Callback() {
                    @Override
                    public void call(String arg) {
                        // This callback is registered without a handler because display(String)
                        // parses its argument first and then posts the fragment work itself.
                        display(arg);
                    }
                }, null, false);

            // Register callback to dismiss the dialog
            mDismissCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
                registerCallback(new UnityInteropCallbackManager.Callback() {
                    @Override
                    public void call(String arg) {
                        // dismiss(String) ignores its argument, so Unity may pass any string.
                        dismiss(arg);
                    }
                }, mUiThreadHandler, false);

            // Register callback to dispose of the dialog
            mDisposeCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
                    registerCallback(new UnityInteropCallbackManager.Callback() {
                        @Override
                        public void call(String arg) {
                            dispose(arg);
                        }
                    }, mUiThreadHandler, false);
        }


        // Public accessor methods for the callback handle IDs

        public int getDisplayCallbackId() {
            return mDisplayCallbackHandle.getId();
        }

        public int getDismissCallbackId() {
            return mDismissCallbackHandle.getId();
        }

        public int getDisposeCallbackId() {
            return mDisposeCallbackHandle.getId();
        }


        /**
         * Displays the indefinite progress dialog.  This call will defer to the UI thread.
         *
         * @param argJsonStr - The JSON representation of a dictionary argument to this function
         *      which includes only one parameter "resultCallbackId", whose value will be the
         *      callback ID of the function that will be called when the UI thread call to display
         *      the dialog completes
         */
        private void display(String argJsonStr) {

            // Parse the result callback ID to call once the dialog display attempt completes
            final int finalResultCallbackId;
            Exception caughtException = null;
            try {
                // Unity must pass {"resultCallbackId":n}; other keys are ignored. A missing key or
                // a non-object value throws before anything is posted.
                int resultCallbackId = ((JSONObject) (new JSONTokener(argJsonStr).nextValue()))
                                       .getInt("resultCallbackId");
                finalResultCallbackId = resultCallbackId;
            } catch (JSONException e) {
                // As in createDialog, parse failures are thrown because there is no callback ID
                // yet to report them to.
                throw new RuntimeException(
                        "Failed to parse argument JSON string passed to " +
                        "UnityInteropIndefiniteProgressDialogFactory.UnityInteropIndefiniteProgressDialog.display() " +
                        "(JSON string = \"" + argJsonStr + "\")", e);
            }

            // Attempt to show the fragment on the UI thread
            try {
                // Posted so that show() runs on the UI thread; its outcome is reported from
                // display(int).
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    display(finalResultCallbackId);
                    }
                });
            } catch (Exception e) {
                caughtException = e;
            }

            // Handle any exceptions thrown in the calls above that may not be thrown in background
            // and UI threads
            if (caughtException != null) {
                // Reports the posting failure directly, since display(int) will never run.
                callUnityDisplayDialogResultCallback(finalResultCallbackId, caughtException);
            }
        }

        /**
         * Displays the indefinite progress dialog.
         *
         * NOTE: This method must be called from the UI thread.
         *
         * @param resultCallbackId - The ID of the Unity callback function to call once the dialog
         *      display attempt completes
         */
        private void display(int resultCallbackId) {

            // Attempt to display the dialog fragment
            Exception caughtException = null;
            try {
                // Every dialog from this factory uses the same tag, so two shown at once share it
                // in the fragment manager.
                mDialogFragment.show(mFragmentManager, "indefinite_progress_dialog");
            } catch (Exception e) {
                caughtException = e;
            }

            // Call the Unity result callback
            callUnityDisplayDialogResultCallback(resultCallbackId, caughtException);
        }

        /**
         * Dismisses the indefinite progress dialog.  This call will defer to the UI thread.
         *
         * @param argJsonStr - The JSON representation of a dictionary argument to this function
         *      (unused, but needed to match the signature of the Callback interface)
         */
        private void dismiss(String argJsonStr) {
            // A Handler runs its Runnables in posting order. This keeps dismiss() on the UI thread
            // and after any display that was posted earlier.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialogFragment.dismiss();
                }
            });
        }

        /**
         * Disposes of the indefinite progress dialog and the callbacks created for it in
         * particular.  The callback unregistration will defer to the UI thread.
         *
         * @param argJsonStr - The JSON representation of a dictionary argument to this function
         *      (unused, but needed to match the signature of the Callback interface)
         */
        private void dispose(String argJsonStr) {
            // Runs on the UI thread after any display or dismiss already posted; their pending
            // fragment transactions run before the check below.
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Run any pending show transaction, then dismiss the dialog fragment if it
                    // has been added
                    mFragmentManager.executePendingTransactions();
                    if (mDialogFragment.isAdded()) {
                        mDialogFragment.dismiss();
                    }

                    // Unregister all dialog Unity callbacks
                    mDisplayCallbackHandle.unregisterCallback();
                    mDismissCallbackHandle.unregisterCallback();
                    mDisposeCallbackHandle.unregisterCallback();
                }
            });
        }

        /**
         * Calls the provided Unity callback with the provided exception object.  This will be
         * called after the dialog has been attempted to be displayed.
         *
         * @param callbackId - The ID of the Unity function to invoke
         *
         * @param caughtException - The exception that was thrown while attempting to display the
         *      object (null if one was not thrown, indicating success)
         */
        private void callUnityDisplayDialogResultCallback(int callbackId, Exception caughtException) {

            String resultArgStr;
            // A successful display has no value to return, so it sends a fixed empty payload.
            if (caughtException == null) {

                // If no error was encountered while attempting to display the dialog, return an
                // empty result
                resultArgStr = "{\"s\":1,\"v\":{}}";
            } else {

                // If an exception was thrown while trying to display the dialog, pass on details
                // about what happened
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
                        // Same envelope as the factory: "s" 0 marks an error, and "v" holds the
                        // serialized UnityInteropError.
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
                            "UnityInteropIndefiniteProgressDialog display dialog Unity result callback",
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
}
