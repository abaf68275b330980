package com.calrevo.reader.storeui.common;

import android.os.Handler;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Sends requests to the Unity side as JSON arguments; results and notifications
// come back through callbacks registered with the interop callback manager.
public class ReaderStoreUiBackEnd {
    /**
     * Receives every request this class sends. It is read when each request is sent, so it must be
     * non-null by then; for queued requests that is when the task runs on the work queue, not when
     * the public method is called.
     */
    private UnityPlayerFactory.UnityPlayer mUnityPlayer;
    /**
     * Passed to the callback manager only when a caller asks for main-thread delivery. Queued
     * requests read it when their task runs, so a later change to this field affects requests
     * still in the queue.
     */
    private Handler mMainThreadHandler;

    /**
     * The other queued requests follow the same steps as this one: wrap the caller's callback,
     * register it as one-shot, write its id into a JSON argument and send that argument to the
     * Unity side. The result only ever comes back through the callback, never as a return value.
     */
    public void getShouldPlayIntroVideo(
            final GetShouldPlayIntroVideoResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        // Registration, serialization and sending all happen on the work queue, so this method
        // returns before the callback even has an id.
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetShouldPlayIntroVideoResultCallbackWrapper resultCallbackWrapper =
                        new GetShouldPlayIntroVideoResultCallbackWrapper(resultCallback);

                // A null handler leaves the choice of delivery thread to the callback manager.
                // Only true selects the main thread.
                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // Registration must come first because its id is written into the argument.
                // Registering before the send also puts the callback in place before the Unity
                // side can reply to it.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    // An empty indent keeps the whole argument on one line with no spaces.
                    jsonWriter.setIndent("");

                    // The result is a single flat object holding only the callback id, for example
                    // {"resultCallbackId":…}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    // Writing goes to an in-memory StringWriter, so this IOException would in
                    // practice come from close() finding the object left unclosed. It is rethrown
                    // unchecked on the work-queue thread, after the callback is already
                    // registered.
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getShouldPlayIntroVideo() call",
                                               e);
                }
                // The first two strings name the receiving object and the method on the Unity
                // side. The method string, not the Java method name, decides which handler runs.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getShouldPlayIntroVideo",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * The flag is written before the callback id. The success or failure of the change arrives
     * through an OperationResultCallback, with a null error on success.
     */
    public void setShouldPlayIntroVideo(
            final boolean shouldPlayIntroVideo,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper resultCallbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("shouldPlayIntroVideo").value(shouldPlayIntroVideo)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.setShouldPlayIntroVideo() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "setShouldPlayIntroVideo",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Unlike the sibling requests, this one does not use the work queue. Registration,
     * serialization and the send all happen on the calling thread before this method returns.
     */
    public void getPurchasableBookListSubscriptionProduct(
            final GetPurchasableBookListSubscriptionProductResultCallback resultCallback
    ) {
        GetPurchasableBookListSubscriptionProductResultCallbackWrapper resultCallbackWrapper =
                new GetPurchasableBookListSubscriptionProductResultCallbackWrapper(resultCallback);

        // No flag is offered here: the result is always registered with the main-thread handler.
        Handler resultCallbackHandler = ReaderStoreUiBackEnd.this.mMainThreadHandler;
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        resultCallbackWrapper,
                        resultCallbackHandler,
                        true // autoUnregister
                );

        StringWriter strWriter = new StringWriter();
        try {
            JsonWriter jsonWriter = new JsonWriter(strWriter);
            jsonWriter.setIndent("");

            jsonWriter.beginObject()
                      .name("resultCallbackId").value(resultCallbackHandle.getId())
                      .endObject().close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate JSON argument string for " +
                                           "ReaderStoreUiBackEnd.getPurchasableBookListSubscriptionProduct() call",
                                       e);
        }
        // The send happens synchronously on the caller's thread, so any exception from the player
        // reaches the caller directly.
        ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                "UnitySendMessageMethod",
                "getPurchasableBookListSubscriptionProduct",
                strWriter.toString()
        );
    }

    /**
     * Same queued one-shot request as getShouldPlayIntroVideo, under the method name
     * "getCurrentSubscriptionOwnership".
     */
    public void getCurrentSubscriptionOwnership(
            final GetCurrentSubscriptionOwnershipResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetCurrentSubscriptionOwnershipResultCallbackWrapper resultCallbackWrapper =
                        new GetCurrentSubscriptionOwnershipResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getCurrentSubscriptionOwnership() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getCurrentSubscriptionOwnership",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Same queued one-shot request, under the method name "getUserInfo". The result carries the
     * user id, name and email as separate strings.
     */
    public void getUserInfo(
            final GetUserInfoResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetUserInfoResultCallbackWrapper resultCallbackWrapper =
                        new GetUserInfoResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    // This message is only used to build the exception text. The request itself is
                    // routed by the "getUserInfo" string sent below.
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getDisplayMarketingSlotCollection() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getUserInfo",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Same queued one-shot request, under the method name "getServerDetailList".
     */
    public void getServerDetailList(
            final GetServerDetailListResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetServerDetailListResultCallbackWrapper resultCallbackWrapper = 
                        new GetServerDetailListResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getServerDetailList() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getServerDetailList",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * A null serverHost is written as a JSON null, which JsonWriter produces for a null String,
     * rather than being omitted.
     */
    public void setServerHost(
            final String serverHost,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper resultCallbackWrapper = 
                        new OperationResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("serverHost").value(serverHost)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                    "ReaderStoreUiBackEnd.setServerHost() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "setServerHost",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Both registrations happen synchronously on the caller's thread, so the notification handle
     * exists and can be returned at once. Only serialization and the send are queued. The same
     * handler choice applies to the one-shot result and to every notification.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayShortProductListCollectionChangedNotification(
            final OperationResultCallback resultCallback,
            final DisplayCollectionChangedNotificationCallback notificationCallback,
            final boolean runCallbackOnMainThread
    ) {
        OperationResultCallbackWrapper resultCallbackWrapper =
                new OperationResultCallbackWrapper(resultCallback);
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper =
                new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);

        Handler callbackHandler = (runCallbackOnMainThread) ? this.mMainThreadHandler :
                                                              null;
        // This is the one-shot confirmation of the registration request.
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        resultCallbackWrapper,
                        callbackHandler,
                        true // autoUnregister
                );
        // Registered with autoUnregister false because notifications can arrive repeatedly. This
        // handle is the only way to stop them later.
        UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        notificationCallbackWrapper,
                        callbackHandler,
                        false // autoUnregister
                );

        // The task captures the two handles created above. Their ids are therefore fixed before
        // the message is built, even though sending waits for the work queue.
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.registerDisplayShortProductListCollectionChangedNotification() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerDisplayShortProductListCollectionChangedNotification",
                        strWriter.toString()
                );
            }
        });

        // Callers keep this handle and pass it to
        // unregisterDisplayShortProductListCollectionChangedNotification. Notifications can arrive
        // before the queued registration message has even been sent.
        return notificationCallbackHandle;
    }

    /**
     * Expects the handle returned by registerDisplayShortProductListCollectionChangedNotification.
     * Its id is sent so the Unity side can match it to the earlier registration.
     */
    public void unregisterDisplayShortProductListCollectionChangedNotification(
            final OperationResultCallback resultCallback,
            final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The wrapper receives the notification handle together with the caller's
                // callback, so handling the result can act on that handle.
                UnregisterResultCallbackWrapper resultCallbackWrapper =
                        new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.unregisterDisplayShortProductListCollectionChangedNotification() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "unregisterDisplayShortProductListCollectionChangedNotification",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Same sequence as the short-list registration, under its own method name. A separate handle
     * is returned for this list's notifications.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayLongProductListCollectionChangedNotification(
            final OperationResultCallback resultCallback,
            final DisplayCollectionChangedNotificationCallback notificationCallback,
            final boolean runCallbackOnMainThread
    ) {
        OperationResultCallbackWrapper resultCallbackWrapper =
                new OperationResultCallbackWrapper(resultCallback);
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper =
                new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);

        Handler callbackHandler = (runCallbackOnMainThread) ? this.mMainThreadHandler :
                                                              null;
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        resultCallbackWrapper,
                        callbackHandler,
                        true // autoUnregister
                );
        UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        notificationCallbackWrapper,
                        callbackHandler,
                        false // autoUnregister
                );

        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.registerDisplayLongProductListCollectionChangedNotification() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerDisplayLongProductListCollectionChangedNotification",
                        strWriter.toString()
                );
            }
        });

        return notificationCallbackHandle;
    }

    /**
     * A null purchaseId is written as a JSON null rather than being omitted from the argument.
     */
    public void getPurchaseById(
            final String purchaseId,
            final GetPurchaseByIdResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetPurchaseByIdResultCallbackWrapper resultCallbackWrapper =
                        new GetPurchaseByIdResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("purchaseId").value(purchaseId)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getPurchaseById() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getPurchaseById",
                        strWriter.toString()
                );
            }
        });
    }

    public void getUserSetting(
            final GetUserSettingResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetUserSettingResultCallbackWrapper resultCallbackWrapper =
                        new GetUserSettingResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getUserSetting() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getUserSetting",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * The parameter is sent under the key "shouldAutoUpdate", before the callback id.
     */
    public void setUserSetting(
            final boolean shouldAutoUpdate,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                OperationResultCallbackWrapper resultCallbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                resultCallbackWrapper,
                                resultCallbackHandler,
                                true // autoUnregister
                        );

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");

                    jsonWriter.beginObject()
                              .name("shouldAutoUpdate").value(shouldAutoUpdate)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                    "ReaderStoreUiBackEnd.setUserSetting() call",
                                               e);
                }
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "setUserSetting",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Receives the ids of the displayed items for each change, on the thread chosen when the
     * notification was registered.
     */
    public static interface DisplayCollectionChangedNotificationCallback {
        void call(List<String> displayedItemIds);
    }

    public static interface GetPurchaseByIdResultCallback {
        void call(
                UnityInteropError error,
                ReaderStoreUiBackEndDataType.RDPurchase purchase
        );
    }

    public static interface GetShouldPlayIntroVideoResultCallback {
        void call(UnityInteropError error, boolean opResult);
    }

    public static interface GetUserInfoResultCallback {
        public void call(UnityInteropError error, String userId, String userName, String userEmail);
    }

    public static interface GetUserSettingResultCallback {
        void call(UnityInteropError error, boolean autoUpdateFlag);
    }

    public static interface GetCurrentSubscriptionOwnershipResultCallback {
        void call(
                UnityInteropError error,
                ReaderStoreUiBackEndDataType.RDOwnership ownership
        );
    }

    public static interface GetPurchasableBookListSubscriptionProductResultCallback {
        void call(
                UnityInteropError error,
                ReaderStoreUiBackEndDataType.RDProduct product
        );
    }

    public static interface GetServerDetailListResultCallback {
        public void call(
                UnityInteropError error,
                List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetails,
                int currentIndex
        );
    }

    /**
     * Adapts the JSON reply string for the callback manager into an OperationResultCallback call.
     */
    private static class OperationResultCallbackWrapper
            implements UnityInteropCallbackManager.Callback {

        private OperationResultCallback mCallback;

        public OperationResultCallbackWrapper(
                OperationResultCallback callback
        ) {
            this.mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                // A reply whose top-level value is not a JSON object fails this cast with a
                // ClassCastException, which the catch below does not handle.
                JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();

                // "s" is 0 on failure, with the error object in "v"
                int status = argJsonObj.getInt("s");
                // Only a status of exactly 0 counts as failure. Any other integer, negative ones
                // included, is treated as success.
                if (status == 0) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(
                            UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error)
                    );
                } else {
                    // A null error is the only signal of success this callback receives.
                    mCallback.call(null);
                }
            } catch (JSONException e) {
                // A missing "s" key, a missing "v" object on failure, or text that is not JSON all
                // end here. The exception is rethrown unchecked, and the caller's callback is not
                // called.
                throw new RuntimeException("Failed to parse JSON argument string passed to " +
                                                   "ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(),
                                           e);
            }
        }
    }

    /**
     * The error is null on success. On failure it holds the error object taken from the "v" field
     * of the reply.
     */
    public static interface OperationResultCallback {
        public void call(UnityInteropError error);
    }
}
