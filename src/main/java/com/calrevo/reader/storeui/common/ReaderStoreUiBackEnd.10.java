package com.calrevo.reader.storeui.common;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bridges callbacks that arrive as JSON strings through UnityInteropCallbackManager.Callback to
 * typed Java callbacks. Every argument string is an envelope object with an int status under "s"
 * and a payload under "v". Most wrappers treat 0 as failure and any other value as success.
 */
public class ReaderStoreUiBackEnd {

    public interface OnLaunchedCallback {
        void call();
    }

    /**
     * Adapts the launch notification. The wrapped callback runs only on a success status and never
     * receives the payload.
     */
    private static class OnLaunchedCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OnLaunchedCallback mCallback;

        public OnLaunchedCallbackWrapper(OnLaunchedCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                // The top-level JSON value must be an object. An array or primitive here fails the
                // cast with ClassCastException, which this catch does not handle.
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // Only exactly 1 counts. Status 0 or any other value drops the notification
                // silently, so the callback may never run.
                if (status == 1) {
                    mCallback.call();
                }
            } catch (JSONException e) {
                // A malformed envelope is not reported to the callback. It becomes an unchecked
                // exception on the thread that delivered the callback.
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OnLaunchedCallbackWrapper() callback:  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface OnExitCallback {
        void call(String error);
    }

    /**
     * Adapts the exit notification. The wrapped callback is always invoked once the status has
     * been read, with a null error unless a reason was supplied.
     */
    private static class OnExitCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OnExitCallback mCallback;

        public OnExitCallbackWrapper(OnExitCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                String error = null;

                // Any status other than 1 also yields a null error. isNull is true for a missing
                // "v" as well as an explicit JSON null.
                if (status == 1) {
                    // Exit reason, if any (stays null when "v" is null)
                    if (!argJsonObj.isNull("v")) {
                        error = argJsonObj.getString("v");
                    }
                }

                mCallback.call(error);

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OnExitCallbackWrapper() callback:  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface ExceptionCallback {
        void call(UnityInteropError error, String whileStr);
    }

    /**
     * Adapts exception reports. On success, "v" must be an object holding an "error" object and a
     * "whileStr" string, or the whole call fails with a parse exception.
     */
    private static class ExceptionCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private ExceptionCallback mCallback;

        public ExceptionCallbackWrapper(ExceptionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // Every non-zero status takes the else branch and must carry a full payload.
                if (status == 0) {
                    //  Failure status: pass on a null error and a null whileStr
                    mCallback.call(null, null);
                } else {
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    JSONObject error = resultJsonObj.getJSONObject("error");
                    String whileStr = resultJsonObj.getString("whileStr");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), whileStr);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.ExceptionCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface AnalyticsCallback {
        void call(String eventName, JSONObject detail);
    }

    /**
     * Adapts analytics events. On success, "v" needs "eventName" and a "detail" that is an object.
     * A missing detail throws rather than passing null.
     */
    private static class AnalyticsCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private AnalyticsCallback mCallback;

        public AnalyticsCallbackWrapper(AnalyticsCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Failure status: pass on a null eventName and a null detail
                    mCallback.call(null, null);
                } else {
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    String eventName = resultJsonObj.getString("eventName");
                    JSONObject detail = resultJsonObj.getJSONObject("detail");
                    mCallback.call(eventName, detail);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.AnalyticsCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    /**
     * The parameter order here is bookName before bookVariant. The stop event below uses the
     * opposite order, so positional arguments must follow each interface separately.
     */
    public interface BookDownloadTransferStartEventCallback {
        void call(
            String bookId,
            String bookName,
            String bookVariant,
            String bookRevision,
            String free,
            String backgrounded,
            Map<String, Object> headerField,
            double startFraction,
            String startReason,
            int startSize,
            String remoteUrl,
            int totalSize);
    }

    private static class BookDownloadTransferStartEventCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private BookDownloadTransferStartEventCallback mCallback;

        public BookDownloadTransferStartEventCallbackWrapper(BookDownloadTransferStartEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // The placeholders make a failure look like a zero-size, zero-fraction start.
                // Callers can tell them apart only by the null strings.
                if (status == 0) {
                    //  Failure status: pass on null and zero values
                    mCallback.call(null, null, null, null, null, null, null, 0, null, 0, null, 0);
                } else {
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    // Every field below is required on success. Any one that is missing aborts the
                    // event before the callback runs.
                    String bookId = resultJsonObj.getString("bookId");
                    String bookVariant = resultJsonObj.getString("bookVariant");
                    String bookName = resultJsonObj.getString("bookName");
                    String bookRevision = resultJsonObj.getString("bookRevision");
                    String free = resultJsonObj.getString("isFree");
                    String backgrounded = resultJsonObj.getString("backgrounded");
                    double startFraction = resultJsonObj.getDouble("startFraction");
                    String startReason = resultJsonObj.getString("startReason");
                    int startSize = resultJsonObj.getInt("startSize");
                    String remoteUrl = resultJsonObj.getString("remoteUrl");
                    int totalSize = resultJsonObj.getInt("totalSize");
                    // Unlike errorObject in the stop event, headerField is mandatory and may not
                    // be JSON null.
                    HashMap<String, Object> headerField = JSONObjectToMap(resultJsonObj.getJSONObject("headerField"));
                    mCallback.call(bookId, bookName, bookVariant, bookRevision, free, backgrounded, headerField, startFraction, startReason, startSize, remoteUrl, totalSize);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                        "ReaderStoreUiBackEnd.DownloadCompleteCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    /**
     * bookVariant comes before bookName here, which is the reverse of the start event.
     */
    public interface BookDownloadTransferStopEventCallback {
        void call(
            String bookId,
            String bookVariant,
            String bookName,
            String bookRevision,
            String free,
            String backgrounded,
            int elapsedTimeMilliseconds,
            int elapsedTime,
            String errorDetails,
            Map<String, Object> errorObject,
            Map<String, Object> headerField,
            String remoteUrl,
            double startFraction,
            double stopFraction,
            int startSize,
            int stopSize,
            String stopReason,
            int totalSize,
            double transferFraction,
            int transferRate,
            int transferSize
        );
    }

    private static class BookDownloadTransferStopEventCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private BookDownloadTransferStopEventCallback mCallback;

        public BookDownloadTransferStopEventCallbackWrapper(BookDownloadTransferStopEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Failure status: pass on null and zero values
                    mCallback.call(null, null, null, null, null, null, 0, 0, null, null, null, null, 0. ,0. ,0 ,0, null, 0, 0.0, 0, 0);
                } else {
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    String bookId = resultJsonObj.getString("bookId");
                    String bookVariant = resultJsonObj.getString("bookVariant");
                    String bookName = resultJsonObj.getString("bookName");
                    String bookRevision = resultJsonObj.getString("bookRevision");
                    String free = resultJsonObj.getString("isFree");
                    String backgrounded = resultJsonObj.getString("backgrounded");
                    // The JSON key "elapsedTimeMilliseconds" feeds the parameter
                    // elapsedTimeMilliseconds, and "elapsedTime" feeds elapsedTime. Both are read
                    // as int.
                    int elapsedWallClockTimeMilliseconds = resultJsonObj.getInt("elapsedTimeMilliseconds");
                    int elapsedInternetTime = resultJsonObj.getInt("elapsedTime");
                    // errorDetails is required even though errorObject is not. A missing key
                    // throws.
                    String errorDetails = resultJsonObj.getString("errorDetails");
                    // errorObject is optional. It stays null when the key is absent or holds JSON
                    // null, so callees must allow a null map.
                    Map<String, Object> errorObject = null;
                    if (!resultJsonObj.isNull("errorObject")) {
                      errorObject = JSONObjectToMap(resultJsonObj.getJSONObject("errorObject"));
                    }
                    String remoteUrl = resultJsonObj.getString("remoteUrl");
                    double startFraction = resultJsonObj.getDouble("startFraction");
                    double stopFraction = resultJsonObj.getDouble("stopFraction");
                    int startSize = resultJsonObj.getInt("startSize");
                    int stopSize = resultJsonObj.getInt("stopSize");
                    String stopReason = resultJsonObj.getString("stopReason");
                    int totalSize = resultJsonObj.getInt("totalSize");
                    double transferFraction = resultJsonObj.getDouble("transferFraction");
                    int transferRate = resultJsonObj.getInt("transferRate");
                    int transferSize = resultJsonObj.getInt("transferSize");
                    HashMap<String, Object> headerField = JSONObjectToMap(resultJsonObj.getJSONObject("headerField"));
                    // The arguments are positional and must match the interface order exactly.
                    // startFraction and stopFraction sit side by side as doubles, so swapping them
                    // would still compile.
                    mCallback.call(bookId, bookVariant, bookName, bookRevision, free, backgrounded, elapsedWallClockTimeMilliseconds, elapsedInternetTime, errorDetails, errorObject, headerField, remoteUrl, startFraction, stopFraction, startSize, stopSize, stopReason, totalSize, transferFraction, transferRate, transferSize);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.DownloadCompleteCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    public interface DetachDownloadCompleteNotificationCallback {
        void call();
    }

    private static class DetachDownloadCompleteNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private DetachDownloadCompleteNotificationCallback mCallback;

        public DetachDownloadCompleteNotificationCallbackWrapper(DetachDownloadCompleteNotificationCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 1) {
                    mCallback.call();
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.DetachDownloadCompleteNotificationCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    public interface OnStartupCompletionListener {
        void onStartupCompletion(UnityInteropError initializationError);  //  Pass null if no error
    }

    /**
     * Adapts startup completion. Unlike most wrappers, it never throws on bad JSON. The listener
     * is invoked exactly once, with null meaning success.
     */
    private static class OnStartupCompletionListenerCallbackWrapper implements UnityInteropCallbackManager.Callback {

        private OnStartupCompletionListener mOnStartupCompletionListener;

        public OnStartupCompletionListenerCallbackWrapper(OnStartupCompletionListener onStartupCompletionListener) {
            mOnStartupCompletionListener = onStartupCompletionListener;
        }

        @Override
        public void call(String argJsonStr) {

            UnityInteropError initializationError = null;

            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // Only status 0 is a failure. Any other status leaves initializationError null and
                // is reported as success.
                if (status == 0) {
                    initializationError =
                            UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(
                                    argJsonObj.getJSONObject("v"));
                }
            } catch (JSONException e) {
                // A malformed envelope is turned into an error with domain "UnityInterop" and code
                // "JSON_PARSING_ERROR". The raw argument string is appended to the message to help
                // diagnosis.
                initializationError =
                        new UnityInteropError(
                                "UnityInterop",
                                "JSON_PARSING_ERROR",
                                "Failed to parse JSON argument string passed to " +
                                "ReaderStoreUiBackEnd.OnStartupCompletionListenerCallbackWrapper.call():  " +
                              e.getMessage() +
                              " [JSON argument string = \"" + argJsonStr + "\"]",
                              UnityInteropExceptionTranslatorSingleton.getInstance().translateException(e));
            }

            // This runs outside the try, so exceptions from the listener propagate instead of
            // being reported as parse errors.
            mOnStartupCompletionListener.onStartupCompletion(initializationError);
        }
    }

    /**
     * Optional settings; every field defaults to null.
     */
    public static class InitializeReaderStoreUiBackEndOptionalArgs {
        // Google Play Store in-app purchase manager (if using Google Play Store for in-app purchases):
        public UnityInteropInAppPurchaseManager googlePlayStoreInAppPurchaseManager = null;
    }

    public interface ReaderDataLoadedCallback {
        void onReaderDataLoaded(
                boolean readerDataFileExists,
                UnityInteropError error);
    }

    /**
     * Like the startup wrapper, this reports parse failures through the error argument instead of
     * throwing. The callback always runs once.
     */
    private static class ReaderDataLoadedCallbackWrapper implements UnityInteropCallbackManager.Callback {

        private ReaderDataLoadedCallback mCallback;

        public ReaderDataLoadedCallbackWrapper(ReaderDataLoadedCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {

            // This default holds whenever error is non-null. A caller gets false both for "file
            // absent" and for "could not tell".
            boolean readerDataFileExists = false;
            UnityInteropError error = null;

            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    JSONObject errorJsonObj = argJsonObj.getJSONObject("v");
                    error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(errorJsonObj);
                } else {
                    JSONObject vJsonObj = argJsonObj.getJSONObject("v");
                    // The value is assigned only after getBoolean succeeds. A success envelope
                    // with a missing or non-boolean field leaves it false and sets error.
                    readerDataFileExists = vJsonObj.getBoolean("readerDataFileExists");
                }
            } catch (JSONException e) {
                error =
                        new UnityInteropError(
                                "UnityInterop",
                                "JSON_PARSING_ERROR",
                                "Failed to parse JSON argument string passed to " +
                                        "ReaderStoreUiBackEnd.ReaderDataLoadedCallbackWrapper.call():  " +
                                        e.getMessage(),
                                UnityInteropExceptionTranslatorSingleton.getInstance().translateException(e));
            }
            mCallback.onReaderDataLoaded(readerDataFileExists, error);
        }
    }

    public interface OperationResultCallback {
        void call(UnityInteropError error);  //  Pass null if no error
    }

    /**
     * Adapts a plain success/failure result: a deserialized error on status 0, and null otherwise.
     */
    private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OperationResultCallback mCallback;

        public OperationResultCallbackWrapper(OperationResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // Any non-zero status counts as success, and "v" is then ignored.
                if (status == 0) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
                } else {
                    mCallback.call(null);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to " +
                        "ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface GetProductByIdResultCallback {
        // Note: Pass null for error argument when no error; pass null for product argument when error
        void call(
            UnityInteropError error,
            ReaderStoreUiBackEndDataType.RDProduct product);
    }

    /**
     * On success, "v" must be an object, and an RDProduct is built from it. On status 0, "v" holds
     * the error object instead.
     */
    private static class GetProductByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetProductByIdResultCallback mCallback;

        public GetProductByIdResultCallbackWrapper(GetProductByIdResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Error
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null);
                } else {
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDProduct product = new ReaderStoreUiBackEndDataType.RDProduct(result);
                    mCallback.call(null, product);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to " +
                        "ReaderStoreUiBackEnd.GetProductByIdResultCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface GetBookByIdResultCallback {
        // Note: Pass null for error argument when no error; pass null for book argument when error
        void call(
            UnityInteropError error,
            ReaderStoreUiBackEndDataType.RDBook book);
    }

    /**
     * Follows the same envelope rule as the product lookup, but builds an RDBook.
     */
    private static class GetBookByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetBookByIdResultCallback mCallback;

        public GetBookByIdResultCallbackWrapper(GetBookByIdResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Error
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null);
                } else {
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDBook book = new ReaderStoreUiBackEndDataType.RDBook(result);
                    mCallback.call(null, book);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.GetBookByIdResultCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    public interface GetDisplayCollectionResultCallback {
        // Note: Pass null for error argument when no error; pass null for listOfProductId argument when error
        void call(
                UnityInteropError error,
                List<String> listOfProductId);
    }

    private static class GetDisplayCollectionResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetDisplayCollectionResultCallback mCallback;

        public GetDisplayCollectionResultCallbackWrapper(GetDisplayCollectionResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Error
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null);
                } else {
                    // Here the success payload is a JSON array, not an object. A "v" holding an
                    // object fails with a parse exception.
                    JSONArray json_array = argJsonObj.getJSONArray("v");
                    List<String> list = JSONArrayToList(json_array);
                    mCallback.call(null, list);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.GetDisplayShortProductListCollectionResultCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    public interface GetProductListByIdResultCallback {
        void call(
                UnityInteropError error,
                ReaderStoreUiBackEndDataType.RDProductList productList);
    }

    /**
     * Follows the same convention as the other lookups: the error is null on success, and
     * productList is null on status 0.
     */
    private static class GetProductListByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetProductListByIdResultCallback mCallback;

        public GetProductListByIdResultCallbackWrapper(GetProductListByIdResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Error
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null);
                } else {
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDProductList productList = new ReaderStoreUiBackEndDataType.RDProductList(result);
                    mCallback.call(null, productList);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.GetProductListByIdResultCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    public interface GetLibraryListByIdResultCallback {
        // Note: Pass null for error argument when no error; pass null for libraryList argument when error
        void call(
                UnityInteropError error,
                ReaderStoreUiBackEndDataType.RDLibraryList libraryList);
    }

    /**
     * Follows the same envelope rule, building an RDLibraryList from the "v" object on success.
     */
    private static class GetLibraryListByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private GetLibraryListByIdResultCallback mCallback;

        public GetLibraryListByIdResultCallbackWrapper(GetLibraryListByIdResultCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Error
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null);
                } else {
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDLibraryList libraryList = new ReaderStoreUiBackEndDataType.RDLibraryList(result);
                    mCallback.call(null, libraryList);
                }

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to " +
                                "ReaderStoreUiBackEnd.GetLibraryListByIdResultCallbackWrapper call():  " +
                                e.getMessage(), e);
            }
        }
    }

}
