package com.calrevo.reader.storeui.common;
import android.os.Handler;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Java-side front end for the store UI. Each public method registers its callbacks with
 * UnityInteropCallbackManagerSingleton and sends the callback ids, plus any arguments, to Unity as
 * one compact JSON object through UnitySendMessage. The message's method name matches the Java
 * method.
 */
@SuppressWarnings("unused")
public class ReaderStoreUiBackEnd {

    /**
     * Handler used only when a caller sets runCallbackOnMainThread. It is passed to the callback
     * manager with each registration.
     */
    private Handler mMainThreadHandler;

    /**
     * Receives every outgoing message, always addressed to "UnitySendMessageMethod".
     */
    private UnityPlayerFactory.UnityPlayer mUnityPlayer;

    /**
     * Adapts an OperationResultCallback to the callback manager's string-based interface. It
     * parses the JSON reply and hands the caller either a deserialized error or null.
     */
    private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OperationResultCallback mCallback;

        public OperationResultCallbackWrapper(OperationResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                // The reply must be a JSON object at the top level. A bare value or an array makes
                // the cast throw ClassCastException, which the catch below does not handle.
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();
                // A status of 0 means "v" holds the error; any other status means success
                int status = argJsonObj.getInt("s");
                // With status 0, a missing or non-object "v" throws JSONException and ends up in
                // the catch below.
                if (status == 0) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
                } else {
                    // Success carries no value, so callers tell success from failure only by a
                    // null error.
                    mCallback.call(null);
                }
            } catch (JSONException e) {
                // A malformed reply becomes an unchecked exception on whatever thread the callback
                // manager runs this on. The wrapped callback is then never called.
                throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Gets null on success, or the error deserialized from "v" when the reply status is 0.
     */
    public interface OperationResultCallback {
        void call(UnityInteropError error);
    }

    public interface ProductListChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDProductList productList);
    }

    public interface DisplayCollectionChangedNotificationCallback {
        void call(List<String> collectionIds);
    }

    /**
     * Everything runs on the work queue, including registering the result callback, so this
     * returns before anything is registered or sent. The outcome arrives later through
     * resultCallback.
     */
    public void unregisterDisplayLongProductListCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Unlike the register methods, the result wrapper here also holds the notification
                // handle being released.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                // When false, a null handler is passed, and the callback manager decides where the
                // callback runs.
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // Must be registered before the JSON is built, because its id is part of the
                // argument sent to Unity.
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    // Thrown on the work queue thread, not to the caller, who has already
                    // returned.
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterDisplayLongProductListCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayLongProductListCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Both callbacks are registered synchronously on the calling thread, so the returned handle is
     * valid at once. Only building the JSON and sending it are deferred to the work queue. The
     * returned handle is the notification one; pass it to the matching unregister method. The
     * result callback's handle is never returned.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayLibraryListCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        // The result callback is registered with true and the notification callback with false.
        // Every register method keeps this pairing.
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Shares the result callback's handler, so runCallbackOnMainThread also decides where
        // notifications run.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);

        // Runs after this method has returned, using the handles captured above.
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    // Raised on the work queue thread; the caller already holds a handle whose
                    // registration message was never sent.
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerDisplayLibraryListCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayLibraryListCollectionChangedNotification", strWriter.toString());
            }
        });

        // Returned before the register message is sent. If the caller unregisters right away, the
        // order in which the two messages reach Unity rests on WorkQueue.
        return notificationCallbackHandle;
    }

    /**
     * Same flow as the other unregister methods; only the message name differs.
     */
    public void unregisterDisplayLibraryListCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterDisplayLibraryListCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayLibraryListCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same flow as registerDisplayLibraryListCollectionChangedNotification, under the
     * marketing-slot message name.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayMarketingSlotCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        // Same true/false pairing as the other register methods; the notification handle below is
        // the one returned.
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);

        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerDisplayMarketingSlotCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayMarketingSlotCollectionChangedNotification", strWriter.toString());
            }
        });

        return notificationCallbackHandle;
    }

    /**
     * Same flow as the other unregister methods, under the marketing-slot message name.
     */
    public void unregisterDisplayMarketingSlotCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterDisplayMarketingSlotCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayMarketingSlotCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same flow as the other display-collection register methods, under the downloaded-book
     * message name.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayDownloadedBookCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);

        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerDisplayDownloadedBookCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayDownloadedBookCollectionChangedNotification", strWriter.toString());
            }
        });

        return notificationCallbackHandle;
    }

    /**
     * Same flow as the other unregister methods, under the downloaded-book message name.
     */
    public void unregisterDisplayDownloadedBookCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterDisplayDownloadedBookCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayDownloadedBookCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Same flow as the other display-collection register methods, under the update-book message
     * name.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayUpdateBookCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);

        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerDisplayUpdateBookCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayUpdateBookCollectionChangedNotification", strWriter.toString());
            }
        });

        return notificationCallbackHandle;
    }

    /**
     * Same flow as the other unregister methods, under the update-book message name.
     */
    public void unregisterDisplayUpdateBookCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterDisplayUpdateBookCollectionChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayUpdateBookCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Like the display-collection register methods, but notifications carry an RDProductList.
     * productListId is sent as an extra field ahead of the callback ids.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerProductListChangedNotification(String productListId, OperationResultCallback resultCallback, ProductListChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        ProductListChangedNotificationCallbackWrapper notificationCallbackWrapper = new ProductListChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Registered with false like the other notification callbacks. This is the handle the
        // caller keeps for unregisterProductListChangedNotification.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);


        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("productListId").value(productListId)
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerProductListChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerProductListChangedNotification", strWriter.toString());
            }
        });

        return notificationCallbackHandle;
    }

    /**
     * Sends productListId together with both callback ids, all taken as given. Nothing here checks
     * that the list id matches the one the handle was registered for.
     */
    public void unregisterProductListChangedNotification(String productListId, OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // Registered on the work queue thread, like the other unregister methods, so its
                // id exists only once this runnable runs.
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    jsonWriter
                            .beginObject()
                            .name("productListId").value(productListId)
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterProductListChangedNotification() call", e);
                }
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterProductListChangedNotification", strWriter.toString());
            }
        });
    }

}
