package com.calrevo.reader.storeui.common;
import android.os.Handler;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Forwards store requests to Unity as JSON messages and routes the replies back through callbacks
 * registered with UnityInteropCallbackManagerSingleton. Each request carries the ids of its
 * callbacks so the replies can be matched to them.
 */
public class ReaderStoreUiBackEnd {
    private UnityPlayerFactory.UnityPlayer mUnityPlayer;
    private Handler mMainThreadHandler;

    /**
     * Adapts a JSON reply into an int progress callback. The argument must be a JSON object with a
     * status "s" and, when the status is 1, an int value "v".
     */
    private static class BookRevisionDownloadProgressNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private BookRevisionDownloadProgressNotificationCallback mCallback;

        public BookRevisionDownloadProgressNotificationCallbackWrapper(BookRevisionDownloadProgressNotificationCallback callback) {
            mCallback = callback;
        }

        public void call(String argJsonStr) {
            try {
                // A top-level value that is not an object fails this cast with a
                // ClassCastException. The catch below does not handle it, so it escapes unchanged.
                JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
                
                int status = argJsonObj.getInt("s");
                // Only status 1 reaches the callback. Any other status is dropped without a call
                // and without an error, so the listener never hears of it. For example,
                // {"s":1,"v":42} calls call(42), while {"s":0,"v":{}} does nothing.
                if ( status == 1 ) {
                    int progress = argJsonObj.getInt("v");

                    mCallback.call(progress);
                }
            } catch ( JSONException e ) {
                // Malformed text, a missing "s", or a missing or non-int "v" with status 1 is
                // rethrown unchecked to whoever invoked call().
                throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Receives only the int "v" of status-1 replies, never the status itself.
     */
    public static interface BookRevisionDownloadProgressNotificationCallback {
        void call(int progress);
    }

    public static interface ProductChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDProduct product);
    }

    public static interface BookChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDBook book);
    }

    public static interface MarketingSlotChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot);
    }

    /**
     * Turns a JSON reply into exactly one OperationResultCallback call, where null means success.
     */
    private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OperationResultCallback mCallback;

        public OperationResultCallbackWrapper(OperationResultCallback callback) {
            mCallback = callback;
        }

        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
                
                int status = argJsonObj.getInt("s");
                // Status 0 is the only failure, and "v" must then hold an error object. Any other
                // status counts as success and "v" is not read. For example, {"s":0,"v":{...}}
                // passes a deserialized error, while {"s":2} passes null.
                if ( status == 0 ) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
                } else {
                    mCallback.call(null);
                }
            } catch ( JSONException e ) {
                throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * error is null on success and non-null only when the reply had status 0.
     */
    public static interface OperationResultCallback {
        void call(UnityInteropError error);
    }

    public static interface LibraryListChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDLibraryList libraryList);
    }

    /**
     * Returns the notification handle, which the caller must keep and pass to
     * unregisterLibraryListChangedNotification. The result callback's handle is not returned.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerLibraryListChangedNotification(final String libraryListId, OperationResultCallback resultCallback, LibraryListChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        LibraryListChangedNotificationCallbackWrapper notificationCallbackWrapper = new LibraryListChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        // Both callbacks are registered here, on the calling thread, before the message is queued,
        // so their ids exist before a reply can name them. They get separate handles, share the
        // same handler choice, and differ only in the last flag.
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        // Building and sending the message happen later on the work queue. This method returns
        // before the message is sent, and the result callback fires only after that.
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    // An empty indent makes JsonWriter emit compact, single-line JSON.
                    jsonWriter.setIndent("");
                    // A null libraryListId is written as JSON null rather than rejected. Closing
                    // the writer also closes the StringWriter, whose text is still readable
                    // through toString().
                    jsonWriter.beginObject()
                                .name("libraryListId").value(libraryListId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerLibraryListChangedNotification() call", e);
                }
                // The second argument names the receiving method and matches this Java method's
                // name, so rename the two together. UnitySendMessage returns nothing, so a
                // mismatched name is not reported here.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerLibraryListChangedNotification", strWriter.toString());
            }
        });
        return notificationCallbackHandle;
    }

    /**
     * Pass the handle that the matching register call returned. It is sent as
     * notificationCallbackId and also handed to the result wrapper.
     */
    public void unregisterLibraryListChangedNotification(final String libraryListId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                // Unlike registration, the result callback is created and registered inside the
                // queued task, on the work queue thread rather than the caller's.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                // Each unregister request gets a fresh result callback id, separate from the one
                // used when registering.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("libraryListId").value(libraryListId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterLibraryListChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterLibraryListChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same protocol as registerLibraryListChangedNotification, keyed by "productId". Keep the
     * returned handle for unregisterProductChangedNotification.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerProductChangedNotification(final String productId, OperationResultCallback resultCallback, ProductChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        ProductChangedNotificationCallbackWrapper notificationCallbackWrapper = new ProductChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        // Both callbacks above are registered before this task is queued, so the ids written below
        // already exist.
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("productId").value(productId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerProductChangedNotification() call", e);
                }
                // The method name must match this Java method's name on the receiving side.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerProductChangedNotification", strWriter.toString());
            }
        });
        return notificationCallbackHandle;
    }

    /**
     * Counterpart of registerProductChangedNotification; pass the handle it returned. The result
     * callback is registered on the work queue thread.
     */
    public void unregisterProductChangedNotification(final String productId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("productId").value(productId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterProductChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterProductChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same protocol as registerLibraryListChangedNotification, keyed by "bookId". Keep the
     * returned handle for unregisterBookChangedNotification.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerBookChangedNotification(final String bookId, OperationResultCallback resultCallback, BookChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        BookChangedNotificationCallbackWrapper notificationCallbackWrapper = new BookChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("bookId").value(bookId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerBookChangedNotification() call", e);
                }
                // The method name must match this Java method's name on the receiving side.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerBookChangedNotification", strWriter.toString());
            }
        });
        return notificationCallbackHandle;
    }

    /**
     * Counterpart of registerBookChangedNotification; pass the handle it returned. The result
     * callback is registered on the work queue thread.
     */
    public void unregisterBookChangedNotification(final String bookId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("bookId").value(bookId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterBookChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterBookChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same protocol keyed by "revisionId". Only notifications with status 1 reach
     * notificationCallback; other statuses are dropped by its wrapper. Keep the returned handle
     * for the matching unregister call.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerBookRevisionDownloadProgressChangedNotification(final String revisionId, OperationResultCallback resultCallback, BookRevisionDownloadProgressNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        BookRevisionDownloadProgressNotificationCallbackWrapper notificationCallbackWrapper = new BookRevisionDownloadProgressNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("revisionId").value(revisionId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerBookRevisionDownloadProgressChangedNotification() call", e);
                }
                // The method name must match this Java method's name on the receiving side.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerBookRevisionDownloadProgressChangedNotification", strWriter.toString());
            }
        });
        return notificationCallbackHandle;
    }

    /**
     * Counterpart of registerBookRevisionDownloadProgressChangedNotification; pass the handle it
     * returned. The result callback is registered on the work queue thread.
     */
    public void unregisterBookRevisionDownloadProgressChangedNotification(final String revisionId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("revisionId").value(revisionId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterBookRevisionDownloadProgressChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterBookRevisionDownloadProgressChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same protocol as registerLibraryListChangedNotification, keyed by "marketingSlotId". Keep
     * the returned handle for unregisterMarketingSlotChangedNotification.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerMarketingSlotChangedNotification(final String marketingSlotId, OperationResultCallback resultCallback, MarketingSlotChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        MarketingSlotChangedNotificationCallbackWrapper notificationCallbackWrapper = new MarketingSlotChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("marketingSlotId").value(marketingSlotId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerMarketingSlotChangedNotification() call", e);
                }
                // The method name must match this Java method's name on the receiving side.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerMarketingSlotChangedNotification", strWriter.toString());
            }
        });
        return notificationCallbackHandle;
    }

    /**
     * Counterpart of registerMarketingSlotChangedNotification; pass the handle it returned. The
     * result callback is registered on the work queue thread.
     */
    public void unregisterMarketingSlotChangedNotification(final String marketingSlotId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter.beginObject()
                                .name("marketingSlotId").value(marketingSlotId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterMarketingSlotChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterMarketingSlotChangedNotification", strWriter.toString());
            }
        });
    }
}
