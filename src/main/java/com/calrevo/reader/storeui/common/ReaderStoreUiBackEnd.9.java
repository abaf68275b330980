package com.calrevo.reader.storeui.common;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the callback interfaces for the store UI back end and the wrappers that adapt them to
 * UnityInteropCallbackManager. Every message is a JSON object with an integer status "s" and a
 * value "v". Each wrapper decodes "v" into the typed arguments its interface expects.
 */
public class ReaderStoreUiBackEnd {
    // Nested Java interfaces for UnityInteropCallbackManager
    public interface BookRevisionDownloadProgressNotificationCallback {
        void call(int argProgress);
    }
    /**
     * On failure argUseAlphaAudience is passed as true, not false, so only argError tells whether
     * the flag is meaningful.
     */
    public interface GetUserSettingResultCallback {
        void call(UnityInteropError argError, boolean argUseAlphaAudience);
    }
    public interface MarketingSlotChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDMarketingSlot argMarketingSlot);
    }
    public interface LibraryListChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDLibraryList argLibraryList);
    }
    public interface DisplayCollectionChangedNotificationCallback {
        void call(List<java.lang.String> argDisplayIds);
    }
    public interface ProductChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDProduct argProduct);
    }
    public interface ProductListChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDProductList argProductList);
    }
    public interface BookChangedNotificationCallback {
        void call(ReaderStoreUiBackEndDataType.RDBook argBook);
    }
    /**
     * On success argError is null. This is the only signal, because success carries no result.
     */
    public interface OperationResultCallback {
        void call(UnityInteropError argError);
    }
    public interface GetMarketingSlotByIdResultCallback {
        void call(UnityInteropError argError, ReaderStoreUiBackEndDataType.RDMarketingSlot argMarketingSlot);
    }
    public interface GetPurchaseByIdResultCallback {
        void call(UnityInteropError argError, ReaderStoreUiBackEndDataType.RDPurchase argPurchase);
    }
    /**
     * Each string may be null even on success, when that field is absent or JSON null in the
     * message.
     */
    public interface GetUserInfoResultCallback {
        void call(UnityInteropError argError, java.lang.String argUserId, java.lang.String argUserName, java.lang.String argSessionId);
    }

    /**
     * On failure argServerDetailList is null and argCurrentServerHost is -1.
     */
    public interface GetServerDetailListResultCallback {
        void call(UnityInteropError argError, List<ReaderStoreUiBackEndDataType.RDServerDetail> argServerDetailList,
                int argCurrentServerHost);
    }

    /**
     * On success with no current ownership, both arguments are null.
     */
    public interface GetCurrentSubscriptionOwnershipResultCallback {
        void call(UnityInteropError argError, ReaderStoreUiBackEndDataType.RDOwnership argOwnership);
    }

    /**
     * A null product together with a null error means success with no product.
     */
    public interface GetPurchasableBookListSubscriptionProductResultCallback {
        void call(UnityInteropError argError, com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct argProduct);
    }

    /**
     * On failure argShouldPlayIntroVideo is passed as true, so callers must check argError before
     * reading it.
     */
    public interface GetShouldPlayIntroVideoResultCallback {
        void call(UnityInteropError argError, boolean argShouldPlayIntroVideo);
    }

    // Wrappers that parse the JSON passed by UnityInteropCallbackManager and forward it to the interfaces above
    private static class BookChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Set once in the constructor with no null check, so a null callback fails only when the
         * first status-1 message arrives.
         */
        private BookChangedNotificationCallback mCallback;

        public BookChangedNotificationCallbackWrapper(final BookChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                // The top-level value must be a JSON object. Anything else makes the cast throw
                // ClassCastException, which is not a JSONException and so is not caught below.
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Notification wrappers act only on status 1. Any other status, including 0 with
                // an error in "v", is dropped without calling the callback. Result wrappers
                // instead treat every status other than 0 as success.
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDBook book = new ReaderStoreUiBackEndDataType.RDBook(jsonObj);
                    mCallback.call(book);
                }
            } catch (JSONException e) {
                // Parse failures in notification wrappers never reach mCallback. They propagate as
                // an unchecked exception to whoever invoked call().
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.BookChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    private static class BookRevisionDownloadProgressNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private BookRevisionDownloadProgressNotificationCallback mCallback;

        public BookRevisionDownloadProgressNotificationCallbackWrapper(
                final BookRevisionDownloadProgressNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                if (argJsonObj.getInt("s") == 1) {
                    // getInt converts numeric values, so 42.7 arrives as 42. A value that is
                    // neither a number nor a numeric string throws JSONException.
                    int progress = argJsonObj.getInt("v");
                    mCallback.call(progress);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallbackWrapper call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class DisplayCollectionChangedNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private DisplayCollectionChangedNotificationCallback mCallback;

        public DisplayCollectionChangedNotificationCallbackWrapper(
                final DisplayCollectionChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                if (argJsonObj.getInt("s") == 1) {
                    // "v" must be a JSON array here. An object or scalar throws JSONException,
                    // which is rethrown below.
                    JSONArray json_array = argJsonObj.getJSONArray("v");
                    List<String> list = JSONArrayToList(json_array);
                    mCallback.call(list);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ListCollectionChangedNotificationCallbackWrapper call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetCurrentSubscriptionOwnershipResultCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private GetCurrentSubscriptionOwnershipResultCallback mCallback;

        public GetCurrentSubscriptionOwnershipResultCallbackWrapper(
                GetCurrentSubscriptionOwnershipResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Status 0 marks failure with a serialized UnityInteropError in "v". Any other
                // status value is handled as success.
                int status = argJsonObj.getInt("s");
                if (status == 0) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            null);
                }
                else {
                    // isNull is true both for an explicit JSON null and for a missing "v" key.
                    // Either one arrives as a success with no ownership: both arguments null.
                    if (argJsonObj.isNull("v")) {
                        mCallback.call(null, null);
                    } else {
                        JSONObject result = argJsonObj.getJSONObject("v");

                        ReaderStoreUiBackEndDataType.RDOwnership ownership = new ReaderStoreUiBackEndDataType.RDOwnership(result);

                        mCallback.call(null, ownership);
                    }
                }
            }
            catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetCurrentSubscriptionOwnershipResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetMarketingSlotByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetMarketingSlotByIdResultCallback mCallback;

        public GetMarketingSlotByIdResultCallbackWrapper(final GetMarketingSlotByIdResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            null);
                }
                else { // On success, "v" holds the
                    // serialized result object.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot = new ReaderStoreUiBackEndDataType.RDMarketingSlot(result);
                    mCallback.call(null, marketingSlot);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetMarketingSlotByIdResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * Unlike most result wrappers, this one sends parse failures to the callback as a
     * JSON_PARSING_ERROR instead of throwing them.
     */
    private static class GetPurchaseByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetPurchaseByIdResultCallback mResultCallback;

        public GetPurchaseByIdResultCallbackWrapper(GetPurchaseByIdResultCallback resultCallback) {
            mResultCallback = resultCallback;
        }

        @Override
        public void call(String argJsonStr) {
            UnityInteropError error = null;
            ReaderStoreUiBackEndDataType.RDPurchase result = null;
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject e = argJsonObj.getJSONObject("v");
                    error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(e);
                }
                else { // On success, "v" holds the
                    // serialized result object.
                    result = new ReaderStoreUiBackEndDataType.RDPurchase(argJsonObj.getJSONObject("v"));
                }
            } catch (JSONException e) {
                // Parsing failures are reported as an error object with JSON_PARSING_ERROR as the error code,
                // including the full error information and argJsonStr in the error's message.
                error = new UnityInteropError("UnityInterop", "JSON_PARSING_ERROR",
                        "Failed to parse JSON argument string passed to "
                                + "ReaderStoreUiBackEnd.GetPurchaseByIdResultCallbackWrapper.call():  "
                                + e.getMessage() + " [JSON argument string = \"" + argJsonStr + "\"]",
                        UnityInteropExceptionTranslatorSingleton.getInstance().translateException(e));
            }
            // Every path that completes the try or the catch reaches this call, so the callback
            // runs once per message. On failure result stays null, and on success error stays
            // null.
            mResultCallback.call(error, result);
        }
    }

    private static class MarketingSlotChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private MarketingSlotChangedNotificationCallback mCallback;

        public MarketingSlotChangedNotificationCallbackWrapper(final MarketingSlotChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot = new ReaderStoreUiBackEndDataType.RDMarketingSlot(jsonObj);
                    mCallback.call(marketingSlot);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.MarketingSlotChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }


    private static class ProductChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private ProductChangedNotificationCallback mCallback;

        public ProductChangedNotificationCallbackWrapper(final ProductChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDProduct product = new ReaderStoreUiBackEndDataType.RDProduct(jsonObj);
                    mCallback.call(product);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ProductChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    private static class ProductListChangedNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private ProductListChangedNotificationCallback mCallback;

        public ProductListChangedNotificationCallbackWrapper(final ProductListChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDProductList productList = new ReaderStoreUiBackEndDataType.RDProductList(jsonObj);
                    mCallback.call(productList);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ProductListChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Like the purchase wrapper, parse failures reach the callback as a JSON_PARSING_ERROR instead
     * of being thrown.
     */
    private static class GetPurchasableBookListSubscriptionProductResultCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private GetPurchasableBookListSubscriptionProductResultCallback mResultCallback;

        public GetPurchasableBookListSubscriptionProductResultCallbackWrapper(
                GetPurchasableBookListSubscriptionProductResultCallback resultCallback) {
            mResultCallback = resultCallback;
        }

        @Override
        public void call(String argJsonStr) {
            UnityInteropError error = null;
            ReaderStoreUiBackEndDataType.RDProduct result = null;
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject e = argJsonObj.getJSONObject("v");
                    error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(e);
                } else { // On success, "v" holds the
                    // serialized result object.
                    if (argJsonObj.isNull("v")) {
                        // A null value yields no product.
                        result = null;
                    } else {
                        // Reached only when "v" is present and not null. A missing "v" takes the
                        // null branch above, the same as an explicit null.
                        result = new ReaderStoreUiBackEndDataType.RDProduct(argJsonObj.getJSONObject("v"));
                    }
                }
            } catch (JSONException e) {
                // Parsing failures are reported as an error object with JSON_PARSING_ERROR as the error code,
                // including the full error information and argJsonStr in the error's message.
                error = new UnityInteropError("UnityInterop", "JSON_PARSING_ERROR",
                        "Failed to parse JSON argument string passed to "
                                + "ReaderStoreUiBackEnd.GetPurchasableBookListSubscriptionProduct.call():  "
                                + e.getMessage() + " [JSON argument string = \"" + argJsonStr + "\"]",
                        UnityInteropExceptionTranslatorSingleton.getInstance().translateException(e));
            }
            // Called once per message. Unlike the purchase wrapper, both arguments can be null
            // here, which means success with no product.
            mResultCallback.call(error, result);
        }
    }

    private static class GetServerDetailListResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetServerDetailListResultCallback mCallback;

        public GetServerDetailListResultCallbackWrapper(final GetServerDetailListResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();
                int status = argJsonObj.getInt("s");
                if (status == 0) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    // On failure the list is null and the host is the sentinel -1, matching the
                    // interface contract.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null, -1);
                } else {
                    JSONObject result = argJsonObj.getJSONObject("v");
                    JSONArray json_array = result.getJSONArray("serverDetailList");
                    List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList = new ArrayList<>();
                    // serverDetailList keeps the order of the JSON array. An empty array gives an
                    // empty list, not null. A single non-object element throws and aborts the
                    // whole call.
                    for (int i = 0; i < json_array.length(); ++i) {
                        JSONObject server_detail_json = json_array.getJSONObject(i);
                        serverDetailList.add(new ReaderStoreUiBackEndDataType.RDServerDetail(server_detail_json));
                    }

                    // Read only after the list is built. A missing "currentServerHost" still
                    // throws, so no partial result ever reaches the callback.
                    int currentServerHost = result.getInt("currentServerHost");
                    mCallback.call(null, serverDetailList, currentServerHost);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetServerHostListResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetShouldPlayIntroVideoResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetShouldPlayIntroVideoResultCallback mCallback;

        public GetShouldPlayIntroVideoResultCallbackWrapper(final GetShouldPlayIntroVideoResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject error = argJsonObj.getJSONObject("v");
                    // The boolean passed with an error is true. Callers that read it without
                    // checking the error would act as if the video should play.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            true);
                } else { // On success, "v" holds the
                    // serialized result object.
                    boolean result = argJsonObj.getBoolean("v");
                    mCallback.call(null, result);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetShouldPlayIntroVideoResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetUserInfoResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetUserInfoResultCallback mCallback;

        public GetUserInfoResultCallbackWrapper(final GetUserInfoResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject error = argJsonObj.getJSONObject("v");
                    // On failure all three strings are null.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            null, null, null);
                } else { // On success, "v" holds the
                    // serialized result object.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    String userId = null;
                    String userName = null;
                    String sessionId = null;
                    // isNull treats a missing key and JSON null alike, so each field is
                    // independently null in the callback. A success does not guarantee that any of
                    // them is set.
                    if (!result.isNull("userId")) {
                        userId = result.getString("userId");
                    }
                    if (!result.isNull("userName")) {
                        userName = result.getString("userName");
                    }
                    if (!result.isNull("sessionId")) {
                        sessionId = result.getString("sessionId");
                    }
                    mCallback.call(null, userId, userName, sessionId);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetUserInfoResultCallbackWrapper " + "call():  " + e.getMessage(), e);
            }
        }
    }

    private static class GetUserSettingResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetUserSettingResultCallback mCallback;

        public GetUserSettingResultCallbackWrapper(final GetUserSettingResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject error = argJsonObj.getJSONObject("v");
                    // The boolean passed with an error is true. Callers must check the error
                    // before using argUseAlphaAudience.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            true);
                } else { // On success, "v" holds the
                    // serialized result object.
                    boolean result = argJsonObj.getBoolean("v");
                    mCallback.call(null, result);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetUserSettingResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class LibraryListChangedNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        private LibraryListChangedNotificationCallback mCallback;

        public LibraryListChangedNotificationCallbackWrapper(final LibraryListChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDLibraryList libraryList = new ReaderStoreUiBackEndDataType.RDLibraryList(jsonObj);
                    mCallback.call(libraryList);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ProductListChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Completes an unregister request. It drops the notification callback behind argHandle and
     * reports the outcome through an OperationResultCallback. Nothing here checks that the handle
     * belongs to the notification being removed.
     */
    private static class UnregisterResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OperationResultCallback mCallback;
        private UnityInteropCallbackManager.RegisteredCallbackHandle mNotificationHandle;

        public UnregisterResultCallbackWrapper(final OperationResultCallback argCallback,
            final UnityInteropCallbackManager.RegisteredCallbackHandle argHandle)
        {
            mCallback = argCallback;
            mNotificationHandle = argHandle;
        }

        @Override
        public void call(String argJsonStr) {
            // Unregistering comes before parsing, so the handle is released even when the status
            // is a failure or the string fails to parse and the exception below propagates. Moving
            // it after the try would leave the notification registered on those paths.
            mNotificationHandle.unregisterCallback();
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject e = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(e));
                } else { // Success carries no result
                    // Any non-zero status counts as success and reports a null error.
                    mCallback.call(null);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

}
