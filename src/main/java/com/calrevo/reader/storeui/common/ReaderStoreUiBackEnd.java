package com.calrevo.reader.storeui.common;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// Front-end component of the Unity-native Reader Store UI back-end interop plumbing.  This class allows a Unity3D
// scene to initialize the Unity-native Reader Store UI back-end, register event callback handlers, and
// perform other run-time operations.
public class ReaderStoreUiBackEnd
{
	// Encapsulates interface for an operation result asynchronous callback.
	public interface OperationResultCallback {
		/**
		 * operationError is null on success; OperationResultCallbackWrapper passes null for any
		 * nonzero status.
		 */
		void call(UnityInteropError operationError);
	}

	// Encapsulates interface for the startup completion callback.
	public interface OnStartupCompletionListener {
		void onStartupCompletion(UnityInteropError error);
	}

	// Wrapper which converts JSON Unity Player Interop callback argument string containing a results json to an
	// OperationResultCallback invocation.
	private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
		public OperationResultCallbackWrapper(OperationResultCallback callback) {
			mCallback = callback;
		}

		@Override
		public void call(String argJsonStr) {
			try {
				// The argument must be a JSON object with an integer "s". A missing "s", or a
				// missing or non-object "v" when "s" is 0, throws JSONException, which is rethrown
				// below as an unchecked exception on whatever thread ran this callback.
				JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

				int status = argJsonObj.getInt("s");
				// Only 0 marks an error, whose details are read from "v"; any other status, not
				// just 1, is reported as success and "v" is not read.
				if (status == 0) {
					// An error was received.
					JSONObject error = argJsonObj.getJSONObject("v");
					mCallback.call(
							UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
				} else {
					mCallback.call(null); // Success
				}
			} catch (JSONException e) {
				throw new RuntimeException(
						("Failed to parse JSON argument string passed to " +
								"ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage()),
						e);
			}
		}

		private OperationResultCallback mCallback;
	}

	// Encapsulates interface for the reader data loaded callback.
	public interface ReaderDataLoadedCallback {
		void onReaderDataLoaded(boolean dataReloadRequired, UnityInteropError error);
	}

	// Encapsulates interface for exception notification callback.
	public interface ExceptionCallback {
		void call(UnityInteropError exception, String exceptionDetails);
	}

	// Encapsulates interface for analytics notification callback.
	public interface AnalyticsCallback {
		void call(String eventName, JSONObject data);
	}

	// Encapsulates interface for starting a new book download event notification callback.
	public interface BookDownloadTransferStartEventCallback {
        /**
         * The nullability marks are comments only, and nothing checks them. file_size_bytes and
         * downloaded_file_part_num are int, so the largest size that can be passed is 2147483647
         * bytes.
         */
        void call(
                /* @NonNull */
                String book_id,
                /* @NonNull */
                String transfer_id,
                /* @NonNull */
                String title,
                /* @Nullable */
                String authors,
                /* @Nullable */
                String description,
                /* @NonNull */
                String origin,
                /* @NonNull */
                Map<String, Object> metadata,
                /**
                 * Browse navigation elapsed time.
                 * @NonNull
                 */
                double nav_elapsed_secs,
                /* @Nullable */
                String downloaded_file,
                int file_size_bytes,
                /* @NonNull */
                String mime_type,
                int downloaded_file_part_num);
	}

	// Encapsulates interface for book download completion event notification callback.
	public interface BookDownloadTransferStopEventCallback {
		void call(
            String error,
            String book_id,
            String transfer_id,
            String title,
            String authors,
            String description,
            int int_value_1,
            int int_value_2,
            String string_value_1,
            Map<String, Object> map_value_1,
            Map<String, Object> map_value_2,
            String string_value_2,
            double double_value_1,
            double double_value_2,
            int int_value_3,
            int int_value_4,
            String string_value_3,
            int int_value_5,
            double double_value_3,
            int int_value_6,
            int int_value_7);
	}

  /**
   * The dialog factories and the exception handler receive this before construction finishes, so
   * only the fields assigned above them are set when they get it.
   */
  public ReaderStoreUiBackEnd(Context appContext, UnityPlayerFactory.UnityPlayer unityPlayer, Handler mainThreadHandler,
                              FragmentManager fragmentManager) {
	  mUnityPlayer = unityPlayer;
	  // Assigned before the factories are built because they are handed mMainThreadHandler; moving
	  // this line below them would pass them null.
	  mMainThreadHandler = mainThreadHandler;
	  mExceptionHandler = new ReaderStoreUiBackEndExceptionHandler(this, fragmentManager);
	  mGeneralInfoDialogFactory = new UnityInteropGeneralInfoDialogFactory(this, fragmentManager, mMainThreadHandler);
	  mGeneralQuestionDialogFactory =
	      new UnityInteropGeneralQuestionDialogFactory(appContext, this, fragmentManager, mMainThreadHandler);
	  mIndefiniteProgressDialogFactory =
	      new UnityInteropIndefiniteProgressDialogFactory(this, fragmentManager, mMainThreadHandler);
	  mPurchaseDialogFactory =
		  new UnityInteropPurchaseDialogFactory(appContext, this, fragmentManager, mMainThreadHandler);
  }

	// Converts a JSON object to a HashMap.  Nested objects are converted recursively; other values are kept as is.
	private static HashMap<String, Object> JSONObjectToMap(JSONObject jsonObject) throws JSONException {
		HashMap<String, Object> map = new HashMap<>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (jsonObject.get(key) instanceof JSONObject) {
				map.put(key, JSONObjectToMap(((JSONObject) jsonObject.get(key))));
				continue;
			}
			map.put(key, jsonObject.get(key));
		}

		return map;
	}

	// Converts a JSONArray to a List of the string forms of its elements.
	private static List<String> JSONArrayToList (JSONArray jsonArray) {
		List <String> _list = new ArrayList<>();
		for (int i=0;i <jsonArray.length();i++) {
			try {
				_list.add(jsonArray.get(i).toString());
			} catch (JSONException e) {
				throw new RuntimeException(
						("Failed to parse JSON argument JSONArray passed to ReaderStoreUiBackEnd callback:  " + e.getMessage()),
						e);
			}
		}
		return _list;
	}

	// Calls a callback registered on the Unity side:
	//
	//   callbackId - ID of the callback called.
	//   callbackArg - String argument passed to the callback.
	//   resultCallback - Callback which will be called with the JSON result string that the called method passes
	//                    back.  It is run on the Android main thread.
	public void callUnityCallback(int callbackId, String callbackArg, UnityInteropCallbackManager.Callback resultCallback) {
		// Registered before the message is sent so its ID already exists when Unity answers; that
		// ID goes out below as resultCallbackId.
		UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallback, mMainThreadHandler, true);

		StringWriter strWriter = new StringWriter();
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent(""); // Don't add whitespace
			// Example for callbackId 5, callbackArg "go" and a result ID of 9:
			// {"callbackId":5,"callbackArg":"go","resultCallbackId":9}. callbackArg is always
			// written as a JSON string, so a JSON payload arrives as escaped text, not as a nested
			// object.
			jsonWriter
					.beginObject()
					.name("callbackId").value(callbackId)
					.name("callbackArg").value(callbackArg)
					.name("resultCallbackId").value(resultCallbackHandle.getId())
					.endObject()
					.close();
		} catch (IOException e) {
			throw new RuntimeException(
					("Failed to generate JSON argument string for ReaderStoreUiBackEnd.callUnityCallback() call (callback ID = " +
							callbackId + ", callback argument = \"" + callbackArg + "\")"),
					e);
		}

		// The first argument names the receiving Unity object and the second its method. Both must
		// match the Unity side exactly, and the third is the whole JSON text built above.
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "callUnityCallback", strWriter.toString());
	}

	// Optional InitializeReaderStoreUiBackEnd() args.
	public static class InitializeReaderStoreUiBackEndOptionalArgs {
		// Google Play Store in-app purchasing:
		public UnityInteropInAppPurchaseManager googlePlayStoreInAppPurchaseManager = null;
	}

	// Initializes the Unity-native Reader Store UI back-end.
	//
	//   readerDataLoadedCallback - Callback called when reader data is loaded.
	//   optionalArgs - Optional InitializeReaderStoreUiBackEnd() arguments.
	//   resultCallback - Asynchronous result callback, run on the Android main thread.  This method throws if
	//                    generating the JSON argument fails.
	public void initializeReaderStoreUiBackEnd(ReaderDataLoadedCallback readerDataLoadedCallback,
											   InitializeReaderStoreUiBackEndOptionalArgs optionalArgs,
											   OperationResultCallback resultCallback)
	{
		// Every callback whose ID is sent is registered before UnitySendMessage below, so each ID
		// exists before Unity sees it. The four popup wrappers pass Unity's raw argument string
		// straight to their dialog factory. They are registered with no handler and false, unlike
		// the reader-data and result callbacks below, which use the main-thread handler and true.
		UnityInteropCallbackManager.Callback createMessagePopupCallbackWrapper = new UnityInteropCallbackManager.Callback() {
			public void call(String arg) {
				mGeneralInfoDialogFactory.createDialog(arg);
			}
		};
		UnityInteropCallbackManager.RegisteredCallbackHandle createMessagePopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createMessagePopupCallbackWrapper, null, false);

		UnityInteropCallbackManager.Callback createYesNoConfirmationPopupCallbackWrapper = new UnityInteropCallbackManager.Callback() {
			public void call(String arg) {
				mGeneralQuestionDialogFactory.createDialog(arg);
			}
		};
		UnityInteropCallbackManager.RegisteredCallbackHandle createYesNoConfirmationPopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createYesNoConfirmationPopupCallbackWrapper, null, false);

		UnityInteropCallbackManager.Callback createIndeterminateProgressPopupCallbackWrapper =
			new UnityInteropCallbackManager.Callback() {
				public void call(String arg) {
					mIndefiniteProgressDialogFactory.createDialog(arg);
        }
      };
		UnityInteropCallbackManager.RegisteredCallbackHandle createIndeterminateProgressPopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createIndeterminateProgressPopupCallbackWrapper, null, false);

		UnityInteropCallbackManager.Callback createPurchaseConfirmationPopupCallbackWrapper =
			new UnityInteropCallbackManager.Callback() {
				public void call(String arg) {
					mPurchaseDialogFactory.createDialog(arg);
				}
			};
		UnityInteropCallbackManager.RegisteredCallbackHandle createPurchaseConfirmationPopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createPurchaseConfirmationPopupCallbackWrapper, null, false);

    ReaderDataLoadedCallbackWrapper readerDataLoadedCallbackWrapper =
        new ReaderDataLoadedCallbackWrapper(readerDataLoadedCallback);
    UnityInteropCallbackManager.RegisteredCallbackHandle readerDataLoadedCallbackHandle =
        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(readerDataLoadedCallbackWrapper,
                                                                            mMainThreadHandler, true);

		OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);

		StringWriter strWriter = new StringWriter();
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent(""); // Don't add whitespace
			// These key names must match those read on the Unity side. Example with popup IDs 1 to
			// 4, reader-data ID 5 and result ID 6:
			// {"createMessagePopupCallbackId":1,...,"readerDataLoadedCallbackId":5,"resultCallbackId":6},
			// with any purchase keys written between 5 and 6.
			jsonWriter
					.beginObject()
					.name("createMessagePopupCallbackId").value(createMessagePopupCallbackHandle.getId())
					.name("createYesNoConfirmationPopupCallbackId").value(createYesNoConfirmationPopupCallbackHandle.getId())
					.name("createIndeterminateProgressPopupCallbackId").value(createIndeterminateProgressPopupCallbackHandle.getId())
				    .name("createPurchaseConfirmationPopupCallbackId").value(createPurchaseConfirmationPopupCallbackHandle.getId())
          .name("readerDataLoadedCallbackId").value(readerDataLoadedCallbackHandle.getId());

      // The object opened above is still open here, so opt-arg writers may only append name/value
      // pairs; resultCallbackId is written after them and only then is the object closed.
      // optionalArgs must be non-null, because the purchase step reads its field directly; pass a
      // new InitializeReaderStoreUiBackEndOptionalArgs to send no options.
      initBackEndAddOptArgs(optionalArgs, jsonWriter);

        jsonWriter.name("resultCallbackId").value(resultCallbackHandle.getId())
            .endObject()
            .close();
		} catch (IOException e) {
			throw new RuntimeException(
					"Failed to generate JSON argument string for ReaderStoreUiBackEnd.initializeReaderStoreUiBackEnd()" +
							" call",
					e);
		}

		// The Unity-side method is initializeReaderNativeStoreUiBackEnd, which differs from this
		// Java method's name.
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "initializeReaderNativeStoreUiBackEnd",
		                              strWriter.toString());
	}

	private void initBackEndAddOptArgs(InitializeReaderStoreUiBackEndOptionalArgs optionalArgs,
	                                   JsonWriter jsonWriter) throws IOException
	{
	  // Add back-end opt-arg JSON value entries:
		initBackEndAddGooglePlayStorePurchasingOptArgs(optionalArgs, jsonWriter);
	}

	private void initBackEndAddGooglePlayStorePurchasingOptArgs(InitializeReaderStoreUiBackEndOptionalArgs optionalArgs,
																JsonWriter jsonWriter) throws IOException
	{
		// With no manager, neither purchase callback is registered and neither key is written, so
		// the Unity side receives no purchase callback IDs.
		if (optionalArgs.googlePlayStoreInAppPurchaseManager != null) {
			// Copied into a local so the anonymous callbacks capture this manager; setting the
			// field again after this call does not change which manager they call.
			UnityInteropInAppPurchaseManager inAppPurchaseManager = optionalArgs.googlePlayStoreInAppPurchaseManager;

			UnityInteropCallbackManager.Callback performPurchaseCallbackWrapper =
					new UnityInteropCallbackManager.Callback() {
						public void call(String arg) {
							inAppPurchaseManager.performPurchase(arg);
						}
					};
			UnityInteropCallbackManager.RegisteredCallbackHandle performPurchaseCallbackHandle =
					UnityInteropCallbackManagerSingleton.getInstance().registerCallback(performPurchaseCallbackWrapper,
							null, false);
			jsonWriter.name("googlePlayStoreInAppPurchaseManagerPerformPurchaseCallbackId").value(
					performPurchaseCallbackHandle.getId());

			UnityInteropCallbackManager.Callback getPurchaseDetailsCallbackWrapper =
					new UnityInteropCallbackManager.Callback() {
						public void call(String arg) {
							inAppPurchaseManager.getPurchaseDetails(arg);
						}
					};
			UnityInteropCallbackManager.RegisteredCallbackHandle getPurchaseDetailsCallbackHandle =
					UnityInteropCallbackManagerSingleton.getInstance().registerCallback(getPurchaseDetailsCallbackWrapper,
							null, false);
			jsonWriter.name("googlePlayStoreInAppPurchaseManagerGetPurchaseDetailsCallbackId").value(
					getPurchaseDetailsCallbackHandle.getId());
		}
	}

	// Asks the back-end to call onStartupCompletionListener once app startup completion occurs.
	//
	//   onStartupCompletionListener - Called on the Android main thread.
	public void waitForStartupCompletion(OnStartupCompletionListener onStartupCompletionListener)
	{
		// Registered before the send so its ID exists when Unity replies; the listener runs
		// through the main-thread handler.
		OnStartupCompletionListenerCallbackWrapper onStartupCompletionListenerCallbackWrapper =
				new OnStartupCompletionListenerCallbackWrapper(onStartupCompletionListener);
		UnityInteropCallbackManager.RegisteredCallbackHandle onStartopCompletionCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(onStartupCompletionListenerCallbackWrapper, mMainThreadHandler, true);

		StringWriter strWriter = new StringWriter();
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent(""); // Don't add whitespace
			jsonWriter
					.beginObject()
					.name("onStartupCompletionCallbackId").value(onStartopCompletionCallbackHandle.getId())
					.endObject()
					.close();
		} catch (IOException e) {
			throw new RuntimeException(
					"Failed to generate JSON argument string for ReaderStoreUiBackEnd.waitForStartupCompletion()" +
							" call",
					e);
		}

		// Call the back-end method
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "waitForStartupCompletion", strWriter.toString());
	}

	// Hooks up an asynchronous exception-notification and reporting handler.
	//
	//   resultCallback - Asynchronous result callback.
	//   exceptionCallback - Exception callback, called whenever an exception is reported.
	//   runCallbackOnMainThread - Whether or not the result and notification callbacks passed should be run on the
	//                    Android main thread.
	//
	// The registration itself is scheduled on the work queue.
	public void registerExceptionHandler(final OperationResultCallback resultCallback,
	                                     final ExceptionCallback exceptionCallback,
	                                     final boolean runCallbackOnMainThread)
	{
		// All of the work, including callback registration and the send, runs later on the work
		// queue. This method therefore returns before anything is registered, and a JSON failure
		// is thrown there rather than to the caller.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				ExceptionCallbackWrapper exceptionCallbackWrapper = new ExceptionCallbackWrapper(exceptionCallback);

				// When runCallbackOnMainThread is false, no handler is passed, so neither callback
				// is posted through the main-thread handler.
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				// Only the flag differs between the two registrations: true for the single result
				// callback, false for the notification callback, which is called on every reported
				// exception.
				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(exceptionCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					jsonWriter
							.beginObject()
							.name("resultCallbackId").value(resultCallbackHandle.getId())
							.name("exceptionCallbackId").value(notificationCallbackHandle.getId())
							.endObject()
							.close();
				} catch (IOException e) {
					throw new RuntimeException(
							"Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerExceptionHandler()" +
									" call",
							e);
				}

				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerExceptionHandler", strWriter.toString());
			}
		});
	}

	// Hooks up an asynchronous analytics callback.
	//
	//   resultCallback - Asynchronous result callback.
	//   analyticsCallback - Analytics callback, called whenever an analytics event occurs.
	//   runCallbackOnMainThread - Whether or not the result and notification callbacks passed should be run on the
	//                    Android main thread.
	//
	// The registration itself is scheduled on the work queue.
	public void registerAnalyticsCallback(final OperationResultCallback resultCallback,
                                          final AnalyticsCallback analyticsCallback,
                                          final boolean runCallbackOnMainThread)
	{
		// Same pattern as registerExceptionHandler: everything runs later on the work queue, and
		// only the wrapper type and the "analyticsCallbackId" key differ.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				AnalyticsCallbackWrapper analyticsCallbackWrapper = new AnalyticsCallbackWrapper(analyticsCallback);

				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(analyticsCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					jsonWriter
							.beginObject()
							.name("resultCallbackId").value(resultCallbackHandle.getId())
							.name("analyticsCallbackId").value(notificationCallbackHandle.getId())
							.endObject()
							.close();
				} catch (IOException e) {
					throw new RuntimeException(
							"Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerAnalyticsCallback()" +
									" call",
							e);
				}

				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerAnalyticsCallback", strWriter.toString());
			}
		});
	}

	// Hooks up an asynchronous Start download callback.
	//
	//   resultCallback - Asynchronous result callback.
	//   downloadEventCallback - Start download callback, called whenever a book download starts.
	//   runCallbackOnMainThread - Whether or not the result and notification callbacks passed should be run on the
	//                    Android main thread.
	//
	// The registration itself is scheduled on the work queue.
	public void registerStartDownloadCallback(final OperationResultCallback resultCallback,
										final BookDownloadTransferStartEventCallback downloadEventCallback,
										final boolean runCallbackOnMainThread)
	{
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				// Despite its name, this wraps the transfer start callback; its ID goes out under
				// startDownloadCallbackId.
				BookDownloadTransferStartEventCallbackWrapper downloadCompleteCallbackWrapper =
						new BookDownloadTransferStartEventCallbackWrapper(downloadEventCallback);

				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(downloadCompleteCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					jsonWriter
							.beginObject()
							.name("resultCallbackId").value(resultCallbackHandle.getId())
							.name("startDownloadCallbackId").value(notificationCallbackHandle.getId())
							.endObject()
							.close();
				} catch (IOException e) {
					throw new RuntimeException(
							"Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerStartDownloadCallbackCallback()" +
									" call",
							e);
				}

				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerStartDownloadCallback", strWriter.toString());
			}
		});
	}
	
	// Hooks up an asynchronous Download complete callback.
	//
	//   resultCallback - Asynchronous result callback.
	//   downloadEventCallback - Download complete callback, called whenever a book download completion event occurs.
	//   runCallbackOnMainThread - Whether or not the result and notification callbacks passed should be run on the
	//                    Android main thread.
	//
	// The registration itself is scheduled on the work queue.
	public void registerDownloadCompleteCallback(final OperationResultCallback resultCallback,
										final BookDownloadTransferStopEventCallback downloadEventCallback,
										final boolean runCallbackOnMainThread)
	{
		// Same work-queue pattern; the notification ID goes out under downloadCompleteCallbackId,
		// and the Unity method is registerDownloadCompleteCallback.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				BookDownloadTransferStopEventCallbackWrapper downloadCompleteCallbackWrapper =
						new BookDownloadTransferStopEventCallbackWrapper(downloadEventCallback);

				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(downloadCompleteCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					jsonWriter
							.beginObject()
							.name("resultCallbackId").value(resultCallbackHandle.getId())
							.name("downloadCompleteCallbackId").value(notificationCallbackHandle.getId())
							.endObject()
							.close();
				} catch (IOException e) {
					throw new RuntimeException(
							"Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerDownloadCompleteCallback()" +
									" call",
							e);
				}

				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDownloadCompleteCallback", strWriter.toString());
			}
		});
	}

	private UnityPlayerFactory.UnityPlayer mUnityPlayer;

	private Handler mMainThreadHandler;

	private ReaderStoreUiBackEndExceptionHandler mExceptionHandler;

	private UnityInteropGeneralInfoDialogFactory mGeneralInfoDialogFactory;

	private UnityInteropGeneralQuestionDialogFactory mGeneralQuestionDialogFactory;

	private UnityInteropIndefiniteProgressDialogFactory mIndefiniteProgressDialogFactory;

	private UnityInteropPurchaseDialogFactory mPurchaseDialogFactory;

}
