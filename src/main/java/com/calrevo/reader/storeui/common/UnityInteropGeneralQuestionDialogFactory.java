/*
 * Shows a yes/no question dialog when Unity scripts ask for one. createDialog parses the JSON
 * argument on the calling thread and posts the creation step to the UI thread handler. There the
 * inner dialog class shows the fragment, registers a dispose callback with the callback manager
 * singleton, and sends button presses and cancellation to the user-response callback. The outcome
 * of creation, either the dispose callback id or a translated error, goes to the result callback.
 * The inner class is non-static because it reads the factory's context, handler and fragment
 * manager.
 */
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

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Displays a "general question" dialog popup with a simple text question and yes/no buttons on request of
 * Unity scripts.
 *
 * The invoking script passes this class JSON data in the following format:
 *
 * {
 *   "questionString": <string>,
 *   "onUserResponseCallbackId": <callback Id>,
 *   "resultCallbackId": <callback Id>
 * }
 *
 * The dialog is created asynchronously on the UI thread.
 *
 * The onUserResponseCallbackId callback method is passed the following JSON string when the user answers
 * ("NO" is also sent when the dialog is canceled):
 *
 * {
 *   "s": 1,
 *   "v":
 *       {
 *           "confirmationResult": "YES" / "NO"
 *       }
 * }
 *
 * The resultCallbackId callback method is passed one of two JSON strings, denoting either a success or an error
 * in the dialog creation process.  Note the resultCallbackId can be called before the actual dialog is dismissed.
 *
 * Success JSON string:
 *
 * {
 *   "s": 1,
 *   "v":
 *       {
 *           "disposePopupCallbackId": <int> (callback Id to call when the dialog can be disposed)
 *       }
 * }
 *
 * Error JSON string has "s" set to 0 and "v" set to the UnityInteropError, serialized by
 * UnityInteropErrorJsonSerializationUtils class.
 */
public class UnityInteropGeneralQuestionDialogFactory {

    private static final String LOG_TAG = "UnityInteropGeneralQuestionDialogFactory";

    /**
     * One instance per shown dialog. It stays registered until Unity calls its dispose callback
     * id.
     */
    private class UnityInteropGeneralQuestionDialog {

        /**
         * Shadows the factory's tag, so warnings from the dialog are logged under their own tag.
         */
        private static final String LOG_TAG = "UnityInteropGeneralQuestionDialog";

        private final GeneralQuestionDialogFragment mDialogFragment = new GeneralQuestionDialogFragment();
        private final int mOnUserResponseCallbackId;
        /**
         * Its id is the disposePopupCallbackId sent to Unity in the success result.
         */
        private final UnityInteropCallbackManager.RegisteredCallbackHandle mDisposeCallbackHandle;

        /**
         * Runs on the UI thread, called from createDialogInternal. Listeners are attached and the
         * dispose callback is registered before show, so an exception from show is the only
         * failure left to clean up.
         */
        public UnityInteropGeneralQuestionDialog(String questionString, int onUserResponseCallbackId) {
            mDialogFragment.setQuestionString(questionString);

            // No progress bar is shown when the "yes" button is pressed.
            mDialogFragment.setDisplayProgressBarOnYesButtonPress(false);

            // Cancelling sends NO. Because the No button also cancels the dialog, this listener is
            // the single path that reports NO.
            mDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogCanceled();
                }
            });

            mDialogFragment.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialogFragment, String buttonText) {
                    // The qualifier is needed: inside the listener, the unqualified name would
                    // resolve to the listener's own two-argument method.
                    UnityInteropGeneralQuestionDialog.this.onDialogButtonClicked(buttonText);
                }
            });

            mOnUserResponseCallbackId = onUserResponseCallbackId;

            // The UI thread handler is passed along with the callback; the callback itself only
            // forwards to dispose.
            mDisposeCallbackHandle =
                    UnityInteropCallbackManagerSingleton.getInstance().registerCallback(new UnityInteropCallbackManager.Callback() {
                        @Override
                        public void call(String arg) {
                            dispose(arg);
                        }
                    }, mUiThreadHandler, false);

            // If show throws, the dispose callback is unregistered so its id is not left
            // registered for a dialog that never appeared. The exception is then rethrown to
            // createDialogInternal, which reports it.
            try {
                mDialogFragment.show(mFragmentManager, "general_question_dialog");
            } catch (RuntimeException e) {
                mDisposeCallbackHandle.unregisterCallback();
                throw e;
            }
        }

        /**
         * The id Unity calls later to close this dialog and release its callback.
         */
        public int getDisposeCallbackId() {
            return mDisposeCallbackHandle.getId();
        }

        /**
         * The argument is not read. The work is posted to the UI handler. The dialog is dismissed
         * only if it is still visible, so a dialog the user already closed is left alone, and the
         * callback is unregistered in either case.
         */
        private void dispose(String argJsonStr) {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDialogFragment.isVisible())
                        mDialogFragment.dismiss();

                    mDisposeCallbackHandle.unregisterCallback();
                }
            });
        }

        private void onDialogCanceled() {
            callUnityOnUserResponseCallback(false, mOnUserResponseCallbackId);
        }

        /**
         * Buttons are told apart by comparing their text with the localized yes and no strings.
         * Yes sends YES directly. No cancels the dialog, which reaches the cancel listener and
         * sends NO. Unknown text is only logged, and nothing is sent.
         */
        private void onDialogButtonClicked(String buttonText) {
            String yesButtonText = mAppContext.getResources().getString(R.string.general_question_dialog_yes_button);
            String noButtonText = mAppContext.getResources().getString(R.string.general_question_dialog_no_button);
            if (yesButtonText.equals(buttonText)) {
                callUnityOnUserResponseCallback(true, mOnUserResponseCallbackId);
            } else if (noButtonText.equals(buttonText)) {
                mDialogFragment.getDialog().cancel();
            } else {
                Log.w(LOG_TAG, "Received button click for unknown button \"" + buttonText + "\".  Ignoring...");
            }
        }

    }

    /**
     * Set once in the constructor and read by the inner dialog class on the UI thread.
     */
    private Context mAppContext;
    private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;
    private FragmentManager mFragmentManager;
    private Handler mUiThreadHandler;

    public UnityInteropGeneralQuestionDialogFactory(Context appContext, ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                                    FragmentManager fragmentManager,
                                                    Handler uiThreadHandler) {
        mAppContext = appContext;
        mReaderStoreUiBackEnd = readerStoreUiBackEnd;
        mFragmentManager = fragmentManager;
        mUiThreadHandler = uiThreadHandler;
    }

    /**
     * A value of -1 in the callback id variables means the id was not read from the argument.
     */
    public void createDialog(String argJsonStr) {
        // Parse the JSON string argument.
        int resultCallbackId = -1;
        String questionString = null;
        int dialogOnUserResponseCallbackId = -1;
        Throwable caughtJsonParsingException = null;

        // resultCallbackId is read first so that failures on later keys can still be reported to
        // Unity. For example, {"resultCallbackId":5} without questionString sends the error to
        // callback 5. Catching Exception also covers a ClassCastException when the top-level JSON
        // value is not an object.
        try {
            JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();
            resultCallbackId = argJsonObj.getInt("resultCallbackId");
            questionString = argJsonObj.getString("questionString");
            dialogOnUserResponseCallbackId = argJsonObj.getInt("onUserResponseCallbackId");
        } catch (Exception e) {
            caughtJsonParsingException = e;
        }

        if (caughtJsonParsingException != null) {
            RuntimeException error = new RuntimeException("Failed to parse argument JSON string passed to "
                    + "UnityInteropGeneralQuestionDialogFactory.createDialog() (JSON string = \"\"\""
                    + argJsonStr + "\"\"\")", caughtJsonParsingException);

            // With no usable result id, there is nobody to report to, so the error is thrown to
            // the caller. A supplied id of -1 is treated the same way.
            if (resultCallbackId == -1)
                throw error;

            // A null dialog together with the exception selects the error branch, giving an "s": 0
            // reply.
            callUnityCreateDialogResultCallback(resultCallbackId, null, error);
            return;
        }

        // Post a runnable to the main thread to display the dialog.
        final String finalQuestionString = questionString;
        // Copied into final locals so the posted Runnable can capture them.
        final int finalDialogOnUserResponseCallbackId = dialogOnUserResponseCallbackId;
        final int finalResultCallbackId = resultCallbackId;
        Exception caughtException = null;

        try {
            mUiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    createDialogInternal(finalQuestionString, finalDialogOnUserResponseCallbackId,
                            finalResultCallbackId);
                }
            });
        } catch (Exception e) {
            caughtException = e;
        }

        // The result is reported here only when posting fails; otherwise createDialogInternal
        // reports it later on the UI thread.
        if (caughtException != null)
            callUnityCreateDialogResultCallback(resultCallbackId, null, caughtException);
    }

    // Main thread/UI thread code
    private void createDialogInternal(String questionString, int onUserResponseCallbackId, int resultCallbackId) {
        // Exactly one of dialog and caughtException ends up non-null before the result callback
        // decides between success and error.
        UnityInteropGeneralQuestionDialog dialog = null;
        Exception caughtException = null;

        try {
            dialog = new UnityInteropGeneralQuestionDialog(questionString, onUserResponseCallbackId);
        } catch (Exception e) {
            caughtException = e;
        }

        callUnityCreateDialogResultCallback(resultCallbackId, dialog, caughtException);
    }

    /**
     * Builds compact JSON of the form {"s":1,"v":{"confirmationResult":"YES"}}, or "NO", and sends
     * it; Unity's reply is only logged.
     */
    private void callUnityOnUserResponseCallback(boolean userResponse, int callbackId) {
        StringWriter resultJsonStrWriter = new StringWriter();

        try {
            JsonWriter jsonWriter = new JsonWriter(resultJsonStrWriter);

            jsonWriter.setIndent("");
            jsonWriter.beginObject();
            jsonWriter.name("s").value(1);
            jsonWriter.name("v");
            jsonWriter.beginObject();
            jsonWriter.name("confirmationResult");
            if (userResponse)
                jsonWriter.value("YES");
            else
                jsonWriter.value("NO");
            jsonWriter.endObject();
            jsonWriter.endObject();

            // Closing also closes the StringWriter, which does not stop toString from returning
            // the written text.
            jsonWriter.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate JSON result string for "
                    + "UnityInteropGeneralQuestionDialogFactory dialog Unity \"on user response\" callback", e);
        }

        mReaderStoreUiBackEnd.callUnityCallback(callbackId, resultJsonStrWriter.toString(),
                new UnityInteropCallbackManager.Callback() {
                    @Override
                    public void call(String arg) {
                        Log.d(LOG_TAG, "Result from \"on user response\" callback: " + arg);
                    }
                });
    }

    /**
     * Success needs a dialog and no error. If writing the success JSON fails, that IOException
     * becomes the error, so Unity still gets an "s": 0 reply.
     */
    private void callUnityCreateDialogResultCallback(int callbackId, UnityInteropGeneralQuestionDialog dialog,
                                                     Throwable errorThrowable) {
        String resultArgStr = null;

        if (dialog != null && errorThrowable == null) {
            StringWriter jsonStrWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                jsonWriter.setIndent("");
                jsonWriter.beginObject();
                jsonWriter.name("s").value(1);
                jsonWriter.name("v");
                jsonWriter.beginObject();
                // For example, a dispose id of 7 produces
                // {"s":1,"v":{"disposePopupCallbackId":7}}.
                jsonWriter.name("disposePopupCallbackId").value(dialog.getDisposeCallbackId());
                jsonWriter.endObject();
                jsonWriter.endObject();

                jsonWriter.close();
            } catch (IOException e) {
                errorThrowable = new RuntimeException("Failed to generate JSON result string for "
                        + "UnityInteropGeneralQuestionDialogFactory dialog Unity result callback", e);
            }

            if (errorThrowable == null)
                resultArgStr = jsonStrWriter.toString();
        }

        // Null here means either an error was passed in or the success JSON could not be written.
        if (resultArgStr == null) {
            Throwable e;
            // A null dialog with no error is turned into its own RuntimeException, because
            // translateException throws on a null argument.
            if (errorThrowable == null)
                e = new RuntimeException("Attempting to call UnityInteropGeneralQuestionDialogFactory dialog"
                        + " creation result callback, but a dialog has not been created and no exception has"
                        + " been thrown");
            else
                e = errorThrowable;

            // This throws, out of this method, if no translator is registered for the exception's
            // type.
            UnityInteropError error =
                    UnityInteropExceptionTranslatorSingleton.getInstance().translateException(e);

            StringWriter jsonStrWriter = new StringWriter();
            try {
                JsonWriter jsonWriter = new JsonWriter(jsonStrWriter);

                jsonWriter.setIndent("");
                jsonWriter.beginObject();
                jsonWriter.name("s").value(0);
                jsonWriter.name("v");
                // The serialized error object becomes the value of "v".
                UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJson(jsonWriter, error);
                jsonWriter.endObject();

                jsonWriter.close();
            } catch (IOException ee) {
                // Failing a second time has no fallback, and the exception propagates to the
                // caller.
                throw new RuntimeException(
                        "Failed to generate JSON result string for UnityInteropGeneralQuestionDialogFactory"
                                + " dialog Unity result callback", ee);
            }

            resultArgStr = jsonStrWriter.toString();
        }

        // Unity's reply to the result callback is only logged.
        mReaderStoreUiBackEnd.callUnityCallback(callbackId, resultArgStr, new UnityInteropCallbackManager.Callback() {
            @Override
            public void call(String arg) {
                Log.d(LOG_TAG, "Result from Unity \"result\" callback: " + arg);
            }
        });
    }

}
