package com.calrevo.reader.storeui.common;
import android.os.Handler;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the callback wrappers and the request methods that send store UI commands
 * to the Unity player as JSON strings.
 */
public class ReaderStoreUiBackEnd {
    private UnityPlayerFactory.UnityPlayer mUnityPlayer;
    private Handler mMainThreadHandler;

    /**
     * Adapts a JSON notification from the player into a no-argument
     * DetachDownloadCompleteNotificationCallback call.
     */
    private static class DetachDownloadCompleteNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private DetachDownloadCompleteNotificationCallback mCallback;

        public DetachDownloadCompleteNotificationCallbackWrapper(
                DetachDownloadCompleteNotificationCallback callback) {
            mCallback = callback;
        }

        public void call(String argJsonStr) {
            try {
                // Only a status of exactly 1 runs the notification callback; any other value is
                // dropped without a call. A missing "s" throws JSONException, which is rethrown
                // unchecked below. A top-level value that is not an object fails the cast with
                // ClassCastException, which this catch does not wrap.
                if (((JSONObject) new JSONTokener(argJsonStr).nextValue()).getInt("s") == 1) {
                    mCallback.call();
                }
            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd."
                        + "DetachDownloadCompleteNotificationCallbackWrapper call():  "
                        + e.getMessage(), e);
            }
        }
    }

    public interface DetachDownloadCompleteNotificationCallback {
        void call();
    }

    /**
     * Turns the player's JSON result {"s":status,"v":error} into a single OperationResultCallback
     * call. The argument is null on success and the deserialized error on failure.
     */
    private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OperationResultCallback mCallback;

        public OperationResultCallbackWrapper(OperationResultCallback callback) {
            mCallback = callback;
        }

        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = ((JSONObject) new JSONTokener(argJsonStr).nextValue());

                int status = argJsonObj.getInt("s");

                // Only 0 is a failure, and then "v" must hold an error object or the parse fails.
                // Every other status, not just 1, is treated as success, so the callback gets null
                // exactly when the operation succeeded.
                if (status == 0) {  // failure
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
                } else {  // success
                    mCallback.call(null);
                }
            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd."
                        + "OperationResultCallbackWrapper call():  "
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * opError is null when the operation succeeded and non-null when the player reported a
     * failure.
     */
    public interface OperationResultCallback {
        void call(UnityInteropError opError);
    }

    /**
     * Registers a result callback for the registration request itself, plus a notification
     * callback that can fire later. It then asks the player to start sending
     * detach-download-complete notifications to the second callback.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDetachDownloadCompleteNotification(final OperationResultCallback resultCallback,
            DetachDownloadCompleteNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
        OperationResultCallbackWrapper callbackWrapper =
                new OperationResultCallbackWrapper(resultCallback);

        DetachDownloadCompleteNotificationCallbackWrapper notificationCallbackWrapper =
                new DetachDownloadCompleteNotificationCallbackWrapper(notificationCallback);

        // With runCallbackOnMainThread false, no handler is passed to the callback manager; with
        // true, delivery goes through mMainThreadHandler.
        Handler callbackHandler = null;

        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }

        // Both callbacks are registered on the caller's thread, before the task is queued. Their
        // ids therefore exist when the message is built, and the returned handle can be used as
        // soon as this method returns. The result callback is registered with true and the
        // notification callback with false.
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        callbackWrapper, callbackHandler, true);

        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        notificationCallbackWrapper, callbackHandler, false);

        // Building and sending the message runs later on WorkQueue. This method returns before the
        // message reaches the player, so the outcome is known only through resultCallback.
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    // An empty indent makes JsonWriter emit the object on one line with no
                    // whitespace between tokens.
                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .name("notificationCallbackId")
                            .value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "registerDetachDownloadCompleteNotification() call",
                                               e);
                }

                // This call must come after both registrations, because the message carries their
                // ids. The payload looks like {"resultCallbackId":A,"notificationCallbackId":B},
                // where A and B are the two handle ids.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerDetachDownloadCompleteNotification",
                        strWriter.toString());
            }
        });

        // Only the notification handle is given back. The result callback's handle stays inside
        // the queued task.
        return notificationCallbackHandle;
    }

    /**
     * Asks the player to perform a factory reset. All of the following request methods follow one
     * pattern: register the result callback, build a one-line JSON argument, and send it with
     * UnitySendMessage, all inside a task on WorkQueue.
     */
    public void factoryReset(final OperationResultCallback resultCallback, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                // Here registration happens on the work queue thread, but still before the message
                // carrying its id is sent. Keep that order when editing any of these methods.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // close() throws IOException if the object is left unclosed, so
                    // beginObject/endObject must stay balanced. Closing also closes the
                    // StringWriter, which does not stop toString() from returning the text.
                    // Example payload: {"resultCallbackId":N}, where N is the handle id.
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    // Serialization failures surface as an unchecked exception on the work queue
                    // thread, not in the code that called this method.
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "factoryReset() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "factoryReset",
                        strWriter.toString());
            }
        });
    }

    /**
     * Asks the player to reset reader data; the only argument sent is the result callback id.
     */
    public void readerDataReset(final OperationResultCallback resultCallback, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                final OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "readerDataReset() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "readerDataReset",
                        strWriter.toString());
            }
        });
    }

    /**
     * Sends the login credentials together with the result callback id, in the field order
     * emailAddress, password, resultCallbackId.
     */
    public void loginUser(final String emailAddress, final String password, final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // A null emailAddress or password is written as a JSON null literal rather
                    // than being rejected. Arguments are not checked at call time, so problems
                    // show up only inside this task.
                    jsonWriter
                            .beginObject()
                            .name("emailAddress")
                            .value(emailAddress)
                            .name("password")
                            .value(password)
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "loginUser() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "loginUser",
                        strWriter.toString());
            }
        });
    }

    /**
     * Same payload shape as loginUser, sent under the "registerUser" command.
     */
    public void registerUser(final String emailAddress, final String password,
            final OperationResultCallback resultCallback, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("emailAddress")
                            .value(emailAddress)
                            .name("password")
                            .value(password)
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "registerUser() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerUser",
                        strWriter.toString());
            }
        });
    }

    /**
     * Sends only the email address and the result callback id.
     */
    public void resetPassword(final String emailAddress, final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("emailAddress")
                            .value(emailAddress)
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "resetPassword() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "resetPassword",
                        strWriter.toString());
            }
        });
    }

    /**
     * Sends both the old and the new password, so a result of null means the player accepted the
     * change.
     */
    public void changePassword(final String originalPassword, final String newPassword,
            final OperationResultCallback resultCallback, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("originalPassword")
                            .value(originalPassword)
                            .name("newPassword")
                            .value(newPassword)
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "changePassword() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "changePassword",
                        strWriter.toString());
            }
        });
    }

    /**
     * Starts a download of one revision of a book, identified by bookId and the ordinal of type.
     */
    public void downloadBookRevision(
            final String bookId,
            final ReaderStoreUiBackEndDataType.BookRevisionType type,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // The type travels as its enum ordinal, so the first constant is sent as 0,
                    // the second as 1, and so on. Reordering or inserting BookRevisionType
                    // constants changes what each number means to the receiver. A null type throws
                    // NullPointerException here, on the work queue thread rather than in the
                    // caller.
                    jsonWriter
                            .beginObject()
                            .name("bookId")
                            .value(bookId)
                            .name("type")
                            .value(type.ordinal())
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "downloadBookRevision() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "downloadBookRevision",
                        strWriter.toString());
            }
        });

    }

    /**
     * Uses the same payload as downloadBookRevision; only the command name differs.
     */
    public void stopDownloadBookRevision(
            final String bookId,
            final ReaderStoreUiBackEndDataType.BookRevisionType type,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("bookId")
                            .value(bookId)
                            .name("type")
                            .value(type.ordinal())
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "stopDownloadBookRevision() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "stopDownloadBookRevision",
                        strWriter.toString());
            }
        });
    }

    /**
     * Uses the same payload as downloadBookRevision, under the "deleteDownloadBookRevision"
     * command.
     */
    public void deleteDownloadBookRevision(
            final String bookId,
            final ReaderStoreUiBackEndDataType.BookRevisionType type,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("bookId")
                            .value(bookId)
                            .name("type")
                            .value(type.ordinal())
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "deleteDownloadBookRevision() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "deleteDownloadBookRevision",
                        strWriter.toString());
            }
        });
    }

    /**
     * Takes no book argument; the player receives only the result callback id.
     */
    public void updateAllBookRevision(final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "updateAllBookRevision() call",
                                               e);
                }

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "updateAllBookRevision",
                        strWriter.toString());
            }
        });
    }
}
