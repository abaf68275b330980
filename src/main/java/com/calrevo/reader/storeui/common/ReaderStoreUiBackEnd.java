package com.calrevo.reader.storeui.common;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.util.JsonWriter;
import android.util.Log;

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
		 * Receives null on success, or the deserialized back-end error when the reply's status is
		 * 0. OperationResultCallbackWrapper makes exactly one call per reply it manages to parse,
		 * and makes none when parsing throws.
		 */
		void call(UnityInteropError operationError);
	}

	// Encapsulates interface for the startup completion callback.
	public interface OnStartupCompletionListener {
		/**
		 * Receives null when startup succeeded. Otherwise it receives either the back-end's error
		 * or a JSON_PARSING_ERROR that OnStartupCompletionListenerCallbackWrapper builds locally
		 * when the reply could not be read. The wrapper therefore always reports once per reply
		 * rather than throwing.
		 */
		void onStartupCompletion(UnityInteropError error);
	}

	// Wrapper which converts JSON Unity Player Interop callback argument string containing a results json to an
	// OperationResultCallback invocation.
	private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
		/**
		 * Stores the caller's callback without a null check, so a null callback fails only when a
		 * reply is delivered and call() dereferences it.
		 */
		public OperationResultCallbackWrapper(OperationResultCallback callback) {
			mCallback = callback;
		}

		@Override
		public void call(String argJsonStr) {
			// A JSONException from malformed text, a missing "s", or a missing or non-object "v"
			// on failure is rethrown as a RuntimeException out of call(). In that case the wrapped
			// callback is never invoked for this reply.
			try {
				// The cast assumes the reply's top-level value is a JSON object. A reply that is a
				// JSON array or a bare value raises ClassCastException, which the JSONException
				// catch below does not convert.
				JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

				int status = argJsonObj.getInt("s");
				// Only 0 counts as failure; every other status, including values other than 1, is
				// reported as success. For example, {"s":0,"v":{...}} yields the deserialized
				// error, while {"s":1} or {"s":2} yields null. "v" is not read on the success
				// path, so it may be absent there.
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

		/**
		 * The user callback invoked once per parsed reply. It is assigned only in the constructor,
		 * and one wrapper instance serves exactly one registration.
		 */
		private OperationResultCallback mCallback;
	}

  /**
   * Creates the shared collaborators. The exception handler and every dialog factory get a
   * reference back to this instance plus the FragmentManager, and the four dialog factories also
   * get the main-thread Handler. appContext is passed only to the question and purchase dialog
   * factories and is not kept in a field. Construction sends nothing to Unity; the factories are
   * reached by the back-end only after initializeReaderStoreUiBackEnd registers the popup
   * callbacks that call them.
   */
  public ReaderStoreUiBackEnd(Context appContext, UnityPlayerFactory.UnityPlayer unityPlayer, Handler mainThreadHandler,
                              FragmentManager fragmentManager) {
	  // Every UnitySendMessage call in this class goes through this player, so each request method
	  // depends on it having been supplied here.
	  mUnityPlayer = unityPlayer;
	  // Handler given to the callback manager whenever a callback must run on the Android main
	  // thread. The synchronous request methods always pass it; the WorkQueue-based ones pass it
	  // only when runCallbackOnMainThread is true.
	  mMainThreadHandler = mainThreadHandler;
	  // Built with this instance and the FragmentManager; no method shown here calls it after
	  // construction.
	  mExceptionHandler = new ReaderStoreUiBackEndExceptionHandler(this, fragmentManager);
	  // The info-dialog factory is later reached only through the createMessagePopup callback
	  // registered in initializeReaderStoreUiBackEnd.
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
		// Keys come from JSONObject.keys() into a HashMap, so key order is not preserved or
		// meaningful. The result is never null, and an empty JSON object gives an empty map.
		HashMap<String, Object> map = new HashMap<>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Only JSONObject values are converted. A JSONArray stays a JSONArray and a JSON null
			// stays JSONObject.NULL. For example, {"a":{"b":1},"c":[2]} gives a map whose "a"
			// entry is another HashMap {b=1} and whose "c" entry is the original JSONArray [2].
			if (jsonObject.get(key) instanceof JSONObject) {
				map.put(key, JSONObjectToMap(((JSONObject) jsonObject.get(key))));
				// continue skips the plain put below; without it the nested map just stored would
				// be overwritten by the raw JSONObject.
				continue;
			}
			map.put(key, jsonObject.get(key));
		}

		return map;
	}

	// Converts a JSONArray to a List of the string forms of its elements.
	private static List<String> JSONArrayToList (JSONArray jsonArray) {
		// Keeps element order and turns every element into text with toString(). For example,
		// [1,"x",{"k":2}] becomes "1", "x" and the JSON text {"k":2}, and a JSON null becomes the
		// string "null". An empty array yields an empty list, never null.
		List <String> _list = new ArrayList<>();
		for (int i=0;i <jsonArray.length();i++) {
			try {
				// get(i) is only called for indices below length(). Any JSONException it raises is
				// rethrown unchecked, so the display-collection wrappers that use this helper get
				// an exception instead of a partial list.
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
		// Registered before the message is built because its ID must be written into the JSON. It
		// runs through the main-thread Handler, and its final true (autoUnregister) limits it to a
		// single reply.
		UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallback, mMainThreadHandler, true);

		// The whole argument is assembled in memory first, because UnitySendMessage takes one
		// string argument per message.
		StringWriter strWriter = new StringWriter();
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			// Without an empty indent JsonWriter already writes compact output; setting it
			// explicitly keeps the string free of newlines and padding.
			jsonWriter.setIndent(""); // Don't add whitespace
			// With callback ID 5, argument x and result handle ID 9, the message is
			// {"callbackId":5,"callbackArg":"x","resultCallbackId":9}. A null callbackArg is
			// written as JSON null by JsonWriter.value(String).
			jsonWriter
					.beginObject()
					.name("callbackId").value(callbackId)
					.name("callbackArg").value(callbackArg)
					.name("resultCallbackId").value(resultCallbackHandle.getId())
					.endObject()
					.close();
		} catch (IOException e) {
			// Thrown before UnitySendMessage, so no message reaches the back-end for this call.
			// The message text includes both the callback ID and the raw argument to identify
			// which call failed.
			throw new RuntimeException(
					("Failed to generate JSON argument string for ReaderStoreUiBackEnd.callUnityCallback() call (callback ID = " +
							callbackId + ", callback argument = \"" + callbackArg + "\")"),
					e);
		}

		// Sent synchronously on the caller's thread. The method returns before any result exists,
		// and the answer arrives later through the registered resultCallbackId.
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
		// Each of the four popup callbacks below passes the back-end's argument string unparsed to
		// the matching dialog factory; interpreting that string is left to the factory.
		UnityInteropCallbackManager.Callback createMessagePopupCallbackWrapper = new UnityInteropCallbackManager.Callback() {
			public void call(String arg) {
				mGeneralInfoDialogFactory.createDialog(arg);
			}
		};
		// Registered with no Handler and autoUnregister false, so it stays available for every
		// popup request the back-end makes. This call does not route it through the main-thread
		// Handler; the factories themselves were given that Handler in the constructor.
		UnityInteropCallbackManager.RegisteredCallbackHandle createMessagePopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createMessagePopupCallbackWrapper, null, false);

		UnityInteropCallbackManager.Callback createYesNoConfirmationPopupCallbackWrapper = new UnityInteropCallbackManager.Callback() {
			public void call(String arg) {
				mGeneralQuestionDialogFactory.createDialog(arg);
			}
		};
		// Persistent and Handler-less like the message popup. It is bound to the question-dialog
		// factory, the one that received appContext.
		UnityInteropCallbackManager.RegisteredCallbackHandle createYesNoConfirmationPopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createYesNoConfirmationPopupCallbackWrapper, null, false);

		UnityInteropCallbackManager.Callback createIndeterminateProgressPopupCallbackWrapper =
			new UnityInteropCallbackManager.Callback() {
				public void call(String arg) {
					mIndefiniteProgressDialogFactory.createDialog(arg);
        }
      };
		// Back-end name and factory name differ (indeterminate versus indefinite progress), but
		// this callback simply forwards to mIndefiniteProgressDialogFactory.
		UnityInteropCallbackManager.RegisteredCallbackHandle createIndeterminateProgressPopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createIndeterminateProgressPopupCallbackWrapper, null, false);

		UnityInteropCallbackManager.Callback createPurchaseConfirmationPopupCallbackWrapper =
			new UnityInteropCallbackManager.Callback() {
				public void call(String arg) {
					mPurchaseDialogFactory.createDialog(arg);
				}
			};
		// Last of the four persistent popup registrations. Its ID becomes
		// createPurchaseConfirmationPopupCallbackId in the JSON below.
		UnityInteropCallbackManager.RegisteredCallbackHandle createPurchaseConfirmationPopupCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(createPurchaseConfirmationPopupCallbackWrapper, null, false);

    // The reader-data-loaded callback and the operation result are the only callbacks here sent
    // through the main-thread Handler, and both are one-shot (true). The reader-data wrapper
    // always reports, converting parse failures into an error instead of throwing.
    ReaderDataLoadedCallbackWrapper readerDataLoadedCallbackWrapper =
        new ReaderDataLoadedCallbackWrapper(readerDataLoadedCallback);
    UnityInteropCallbackManager.RegisteredCallbackHandle readerDataLoadedCallbackHandle =
        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(readerDataLoadedCallbackWrapper,
                                                                            mMainThreadHandler, true);

		// Every registration in this method happens on the caller's thread before the message is
		// built, because every ID must appear in the JSON. Unlike most request methods,
		// initialization does not go through WorkQueue.
		OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);

		StringWriter strWriter = new StringWriter();
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent(""); // Don't add whitespace
			// Key order is fixed: the four popup IDs, then readerDataLoadedCallbackId, then any
			// optional-argument keys, then resultCallbackId. The object is deliberately left open
			// here so that initBackEndAddOptArgs can append keys to it.
			jsonWriter
					.beginObject()
					.name("createMessagePopupCallbackId").value(createMessagePopupCallbackHandle.getId())
					.name("createYesNoConfirmationPopupCallbackId").value(createYesNoConfirmationPopupCallbackHandle.getId())
					.name("createIndeterminateProgressPopupCallbackId").value(createIndeterminateProgressPopupCallbackHandle.getId())
				    .name("createPurchaseConfirmationPopupCallbackId").value(createPurchaseConfirmationPopupCallbackHandle.getId())
          .name("readerDataLoadedCallbackId").value(readerDataLoadedCallbackHandle.getId());

      // optionalArgs must not be null, since its field is read directly. To send no optional keys,
      // pass an InitializeReaderStoreUiBackEndOptionalArgs whose fields are left null.
      initBackEndAddOptArgs(optionalArgs, jsonWriter);

        // Closing the object only after the optional keys keeps resultCallbackId last. Ending the
        // object earlier would make the helpers' name() calls fail, because JsonWriter only
        // accepts names inside an open object.
        jsonWriter.name("resultCallbackId").value(resultCallbackHandle.getId())
            .endObject()
            .close();
		} catch (IOException e) {
			// Thrown on the caller's thread before anything is sent. The popup, reader-data and
			// result callbacks registered above remain registered with the manager.
			throw new RuntimeException(
					"Failed to generate JSON argument string for ReaderStoreUiBackEnd.initializeReaderStoreUiBackEnd()" +
							" call",
					e);
		}

		// The back-end method is named initializeReaderNativeStoreUiBackEnd, which differs from
		// this Java method's name, so keep that exact string if either side is renamed.
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "initializeReaderNativeStoreUiBackEnd",
		                              strWriter.toString());
	}

	/**
	 * Single place to add optional-argument keys. Each helper writes name/value pairs into the
	 * still-open object and may register callbacks as it goes, so helpers must run before the
	 * caller writes resultCallbackId and ends the object.
	 */
	private void initBackEndAddOptArgs(InitializeReaderStoreUiBackEndOptionalArgs optionalArgs,
	                                   JsonWriter jsonWriter) throws IOException
	{
	  // Add back-end opt-arg JSON value entries:
		initBackEndAddGooglePlayStorePurchasingOptArgs(optionalArgs, jsonWriter);
	}

	/**
	 * Writes nothing when no purchase manager is given, so the back-end sees the two purchase
	 * callback keys only when Google Play Store purchasing is enabled. Key absence, not a null
	 * value, signals "not enabled".
	 */
	private void initBackEndAddGooglePlayStorePurchasingOptArgs(InitializeReaderStoreUiBackEndOptionalArgs optionalArgs,
																JsonWriter jsonWriter) throws IOException
	{
		if (optionalArgs.googlePlayStoreInAppPurchaseManager != null) {
			// Copied into a local so that the anonymous callbacks capture the manager itself.
			// Later changes to the optionalArgs field do not affect callbacks already registered.
			UnityInteropInAppPurchaseManager inAppPurchaseManager = optionalArgs.googlePlayStoreInAppPurchaseManager;

			// The back-end may call this many times. Each argument string is passed unparsed to
			// performPurchase.
			UnityInteropCallbackManager.Callback performPurchaseCallbackWrapper =
					new UnityInteropCallbackManager.Callback() {
						public void call(String arg) {
							inAppPurchaseManager.performPurchase(arg);
						}
					};
			// Persistent and without a Handler, like the popup callbacks, because purchases can be
			// requested repeatedly over the back-end's lifetime.
			UnityInteropCallbackManager.RegisteredCallbackHandle performPurchaseCallbackHandle =
					UnityInteropCallbackManagerSingleton.getInstance().registerCallback(performPurchaseCallbackWrapper,
							null, false);
			// Written into the open object before the purchase-details key. The two key names are
			// the back-end's only way to find these callbacks.
			jsonWriter.name("googlePlayStoreInAppPurchaseManagerPerformPurchaseCallbackId").value(
					performPurchaseCallbackHandle.getId());

			// Forwards purchase-detail requests unparsed to getPurchaseDetails, mirroring the
			// performPurchase wrapper above.
			UnityInteropCallbackManager.Callback getPurchaseDetailsCallbackWrapper =
					new UnityInteropCallbackManager.Callback() {
						public void call(String arg) {
							inAppPurchaseManager.getPurchaseDetails(arg);
						}
					};
			// Also persistent (false), so both purchase-manager callbacks live as long as the
			// manager registration does.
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
		// The wrapper reports exactly once per reply and never throws on bad JSON; it turns parse
		// failures into a JSON_PARSING_ERROR. It is registered one-shot on the main-thread Handler
		// regardless of caller preference.
		OnStartupCompletionListenerCallbackWrapper onStartupCompletionListenerCallbackWrapper =
				new OnStartupCompletionListenerCallbackWrapper(onStartupCompletionListener);
		UnityInteropCallbackManager.RegisteredCallbackHandle onStartopCompletionCallbackHandle =
				UnityInteropCallbackManagerSingleton.getInstance().registerCallback(onStartupCompletionListenerCallbackWrapper, mMainThreadHandler, true);

		// Built and sent synchronously on the caller's thread, with a single key:
		// onStartupCompletionCallbackId.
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
			// A failure here propagates to the caller before the back-end is asked anything, so
			// the listener will never be called for this attempt.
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
		// Wrapper creation, registration and sending all happen inside the Runnable, so no
		// callback is registered until WorkQueue runs it. The method itself returns no handle.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				ExceptionCallbackWrapper exceptionCallbackWrapper = new ExceptionCallbackWrapper(exceptionCallback);

				// Stays null unless main-thread delivery was requested. When it is requested, the
				// result and the exception callbacks share the same main-thread Handler.
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				// One-shot (true): it answers only the registration request itself.
				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				// Registered persistently (false) so it can receive every exception the back-end
				// reports. Its handle is not returned to the caller, so nothing outside this
				// Runnable can refer to it.
				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(exceptionCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					// With handle IDs R and N the message is
					// {"resultCallbackId":R,"exceptionCallbackId":N}. The back-end then replies
					// once on R and on N for each reported exception.
					jsonWriter
							.beginObject()
							.name("resultCallbackId").value(resultCallbackHandle.getId())
							.name("exceptionCallbackId").value(notificationCallbackHandle.getId())
							.endObject()
							.close();
				} catch (IOException e) {
					// Thrown inside run(), so the failure surfaces wherever WorkQueue executes the
					// Runnable, not to the caller of registerExceptionHandler.
					throw new RuntimeException(
							"Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerExceptionHandler()" +
									" call",
							e);
				}

				// Sent from inside the Runnable, after both registrations, so the back-end can
				// never reference an ID that is not yet registered.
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
		// Same shape as registerExceptionHandler: the result callback is one-shot, the analytics
		// callback persistent, and all work is deferred to WorkQueue.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				// Parses each analytics event into an event name and a JSONObject detail. A reply
				// with status 0 yields two nulls.
				AnalyticsCallbackWrapper analyticsCallbackWrapper = new AnalyticsCallbackWrapper(analyticsCallback);

				// null unless main-thread delivery was requested. The flag applies to both
				// callbacks registered below.
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				// Persistent (false), so every analytics event the back-end emits reaches the same
				// callback. The handle is not exposed to the caller.
				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(analyticsCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					// Produces {"resultCallbackId":R,"analyticsCallbackId":N}. The back-end tells
					// the two roles apart only by these key names.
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

				// Back-end method registerAnalyticsCallback. The Java and back-end method names
				// match, unlike in initialization.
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
		// Same deferred pattern for book-download start events: a one-shot result callback plus a
		// persistent event callback.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				// Wraps the start-event callback. Its replies carry the twelve start-event fields,
				// including a header map built with JSONObjectToMap.
				BookDownloadTransferStartEventCallbackWrapper downloadCompleteCallbackWrapper =
						new BookDownloadTransferStartEventCallbackWrapper(downloadEventCallback);

				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				// Persistent (false) so that each download start is delivered. There is no
				// matching unregister method in this class.
				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(downloadCompleteCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					// The event ID is sent under startDownloadCallbackId; with IDs R and N the
					// message is {"resultCallbackId":R,"startDownloadCallbackId":N}.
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

				// Back-end method registerStartDownloadCallback; its reply to R reports only
				// whether the hook-up succeeded.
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
		// Counterpart for download stop events. The event wrapper parses the twenty-one stop-event
		// fields, and the result callback again answers only the registration.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				// Wraps BookDownloadTransferStopEventCallback. Its argument order puts bookVariant
				// before bookName, which differs from the start-event callback.
				BookDownloadTransferStopEventCallbackWrapper downloadCompleteCallbackWrapper =
						new BookDownloadTransferStopEventCallbackWrapper(downloadEventCallback);

				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}

				UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper,
								callbackHandler, true);

				// Persistent (false) so that every stop event is delivered to the same callback.
				UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
						UnityInteropCallbackManagerSingleton.getInstance().registerCallback(downloadCompleteCallbackWrapper,
								callbackHandler, false);

				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent(""); // Don't add whitespace
					// The event ID is sent under downloadCompleteCallbackId.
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

				// Back-end method registerDownloadCompleteCallback.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDownloadCompleteCallback", strWriter.toString());
			}
		});
	}

    /**
     * Notification wrapper with no payload. It reads only "s" and calls the user callback for
     * status 1; any other status is dropped without a call.
     */
    private static class DetachDownloadCompleteNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once in the constructor; null is not rejected here and would fail on the first
         * status-1 reply.
         */
        private DetachDownloadCompleteNotificationCallback mCallback;

        public DetachDownloadCompleteNotificationCallbackWrapper(
                DetachDownloadCompleteNotificationCallback callback) {
            mCallback = callback;
        }

        public void call(String argJsonStr) {
            try {
                // Requires status exactly 1, unlike OperationResultCallbackWrapper, which treats
                // any non-zero status as success. "v" is never read, so the back-end may omit it.
                if (((JSONObject) new JSONTokener(argJsonStr).nextValue()).getInt("s") == 1) {
                    mCallback.call();
                }
            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked out of call(), so the callback is
                // skipped for that reply.
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd."
                        + "DetachDownloadCompleteNotificationCallbackWrapper call():  "
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * The interface is a pure signal: each call means the back-end reported the event with status
     * 1, with no data attached.
     */
    public interface DetachDownloadCompleteNotificationCallback {
        void call();
    }

    /**
     * Both callbacks are registered on the caller's thread, outside the Runnable, so the
     * notification handle exists in time to be returned. Only building and sending the JSON is
     * deferred to WorkQueue. Keep the returned handle to refer to this registration later; the
     * result callback reports whether the back-end accepted it.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDetachDownloadCompleteNotification(final OperationResultCallback resultCallback,
            DetachDownloadCompleteNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
        OperationResultCallbackWrapper callbackWrapper =
                new OperationResultCallbackWrapper(resultCallback);

        DetachDownloadCompleteNotificationCallbackWrapper notificationCallbackWrapper =
                new DetachDownloadCompleteNotificationCallbackWrapper(notificationCallback);

        // Stays null unless main-thread delivery was requested. Both the result and notification
        // callbacks use the same choice.
        Handler callbackHandler = null;

        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }

        // final so the Runnable can read the ID; the registration itself has already happened by
        // the time the Runnable runs.
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        callbackWrapper, callbackHandler, true);

        // Persistent (false), because a notification may arrive any number of times after
        // registration.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        notificationCallbackWrapper, callbackHandler, false);

        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // With IDs R and N the message is
                    // {"resultCallbackId":R,"notificationCallbackId":N}, the same key pair used by
                    // the generic change-notification registrations.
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

                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerDetachDownloadCompleteNotification",
                        strWriter.toString());
            }
        });

        // Returned before the deferred message is necessarily sent. The handle identifies the
        // notification registration; the result handle is not returned.
        return notificationCallbackHandle;
    }

    /**
     * Reset request whose only payload is the result callback ID. Nothing is registered until
     * WorkQueue runs the Runnable, and the outcome arrives through resultCallback.
     */
    public void factoryReset(final OperationResultCallback resultCallback, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The wrapper reports success as null for any non-zero status, and the
                // deserialized error for status 0.
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                // null unless main-thread delivery was requested; this choice affects only where
                // resultCallback is delivered.
                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                // One-shot (true): a reset is answered once.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // The message is just {"resultCallbackId":R}; the back-end method name carries
                    // all the meaning.
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId")
                            .value(resultCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd."
                                               + "factoryReset() call",
                                               e);
                }

                // Back-end method factoryReset.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "factoryReset",
                        strWriter.toString());
            }
        });
    }

    /**
     * Same one-key shape as factoryReset but addressed to the back-end method readerDataReset;
     * only the method name distinguishes the two requests.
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

                // One-shot result registration; its ID is the message's only content.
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

                // Back-end method readerDataReset.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "readerDataReset",
                        strWriter.toString());
            }
        });
    }

    /**
     * Login request carrying the email address and password as plain JSON string fields.
     * JsonWriter escapes quotes and control characters, so any characters may appear, and a null
     * value is written as JSON null.
     */
    public void loginUser(final String emailAddress, final String password, final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The outcome is reported only as null or an error; login data is not returned
                // through this callback.
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                // Registered inside the Runnable, immediately before its ID is written, so that ID
                // always refers to a live one-shot registration.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // With handle ID R the message has the form
                    // {"emailAddress":E,"password":P,"resultCallbackId":R}, in that key order.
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

                // Back-end method loginUser.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "loginUser",
                        strWriter.toString());
            }
        });
    }

    /**
     * Sends exactly the same JSON shape as loginUser; only the back-end method name registerUser
     * distinguishes the two requests.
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

                // One-shot result registration with the usual Handler choice.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // Same three keys as login: emailAddress, password, resultCallbackId.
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

                // Back-end method registerUser.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerUser",
                        strWriter.toString());
            }
        });
    }

    /**
     * Password-reset request. The only user data sent is the email address; the result reports
     * acceptance or an error.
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

                // One-shot result registration made inside the Runnable.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // The message is {"emailAddress":E,"resultCallbackId":R}.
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

                // Back-end method resetPassword.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "resetPassword",
                        strWriter.toString());
            }
        });
    }

    /**
     * Sends the current and new password but no email address or user ID; identifying the account
     * is left to the back-end.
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

                // One-shot result registration; the reply carries no data beyond success or error.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // Key order is originalPassword, newPassword, then resultCallbackId.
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

                // Back-end method changePassword.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "changePassword",
                        strWriter.toString());
            }
        });
    }

    /**
     * The revision type is sent as its enum ordinal, so the back-end and
     * ReaderStoreUiBackEndDataType.BookRevisionType must list constants in the same order; for
     * example, the first constant is sent as 0 and the second as 1. A null type throws
     * NullPointerException inside the Runnable, not at the call site.
     */
    public void downloadBookRevision(
            final String bookId,
            final ReaderStoreUiBackEndDataType.BookRevisionType type,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The result only acknowledges the request. Download progress comes through
                // registerBookRevisionDownloadProgressChangedNotification and the start/complete
                // event hooks.
                OperationResultCallbackWrapper callbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler callbackHandler = null;

                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }

                // One-shot result registration made inside the Runnable.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);
                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // For book id b1 and the second BookRevisionType constant, the message is
                    // {"bookId":"b1","type":1,"resultCallbackId":R}.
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

                // Back-end method downloadBookRevision.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "downloadBookRevision",
                        strWriter.toString());
            }
        });

    }

    /**
     * Same bookId/type/resultCallbackId shape as downloadBookRevision. The type is again sent by
     * ordinal, so both requests must name the same revision the same way.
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

                // One-shot result registration.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // Identical key layout to the download request; only the back-end method
                    // differs.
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

                // Back-end method stopDownloadBookRevision.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "stopDownloadBookRevision",
                        strWriter.toString());
            }
        });
    }

    /**
     * Third request with the bookId/type-ordinal/resultCallbackId layout, addressed to
     * deleteDownloadBookRevision.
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

                // One-shot result registration.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                        UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                                callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();

                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);

                    jsonWriter.setIndent("");

                    // type.ordinal() ties the wire value to the enum's declaration order, as in
                    // the other revision requests.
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

                // Back-end method deleteDownloadBookRevision.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "deleteDownloadBookRevision",
                        strWriter.toString());
            }
        });
    }

    /**
     * Bulk update request with no book argument; the message is only {"resultCallbackId":R}.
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

                // One-shot result registration.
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

                // Back-end method updateAllBookRevision.
                mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "updateAllBookRevision",
                        strWriter.toString());
            }
        });
    }
	
	/**
	 * Registers three one-shot callbacks that may fire at different times: the result for the
	 * request itself, onLaunched when the book has started, and onExit when it ends. All three use
	 * the same Handler choice, and all are created inside the Runnable.
	 */
	public void startBookRevision(
			final String bookId,
			final ReaderStoreUiBackEndDataType.BookRevisionType type,
			final OperationResultCallback resultCallback,
			final OnLaunchedCallback onLaunchedCallback,
			final OnExitCallback onExitCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				OperationResultCallbackWrapper operationResultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
				// Calls onLaunchedCallback only for status 1; other statuses produce no call.
				OnLaunchedCallbackWrapper onLaunchedCallbackWrapper = new OnLaunchedCallbackWrapper(onLaunchedCallback);
				// Always calls onExitCallback once per parsed reply. The reason string is null
				// unless the status is 1 and "v" is non-null.
				OnExitCallbackWrapper onExitCallbackWrapper = new OnExitCallbackWrapper(onExitCallback);
				
				// null unless main-thread delivery was requested; shared by the three
				// registrations below.
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(operationResultCallbackWrapper, callbackHandler, true);
				
				// One-shot (true), so a second launch report on the same ID would find no
				// registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle onLaunchedCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(onLaunchedCallbackWrapper, callbackHandler, true);
				
				// Also one-shot: the exit callback is expected to be delivered once for this start
				// request.
				final UnityInteropCallbackManager.RegisteredCallbackHandle onExitCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(onExitCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// For book b1 and the first BookRevisionType constant, the message is
					// {"bookId":"b1","type":0,"resultCallbackId":R,"onLaunchedCallbackId":L,"onExitCallbackId":X}.
					jsonWriter.beginObject()
						.name("bookId").value(bookId)
						.name("type").value(type.ordinal())
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.name("onLaunchedCallbackId").value(onLaunchedCallbackHandle.getId())
						.name("onExitCallbackId").value(onExitCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					// Thrown inside run() after all three callbacks are registered, so the failure
					// surfaces on the WorkQueue side and the callbacks stay registered.
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.startBookRevision() call", e);
				}

				// Back-end method startBookRevision.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"startBookRevision",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Fetches a list of IDs. GetDisplayCollectionResultCallbackWrapper turns each element of the
	 * reply's "v" array into a string, and passes null for the list when the status is 0.
	 */
	public void getDisplayShortProductListCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				// This wrapper type is shared by all six display-collection getters; only the
				// back-end method name differs between them.
				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot (true): each getter call yields one reply.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getDisplayCollectionResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// The only key is resultCallbackId; which collection is requested is carried
					// by the back-end method name.
					jsonWriter.beginObject()
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayShortProductListCollection() call", e);
				}

				// Back-end method getDisplayShortProductListCollection.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayShortProductListCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Same request as the short-list getter, addressed to getDisplayLongProductListCollection. The
	 * reply is again a list of ID strings.
	 */
	public void getDisplayLongProductListCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration of the shared display-collection wrapper.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getDisplayCollectionResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayLongProductListCollection() call", e);
				}

				// Back-end method getDisplayLongProductListCollection.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayLongProductListCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Library-list variant of the display-collection getters. An empty "v" array yields an empty
	 * list, not null.
	 */
	public void getDisplayLibraryListCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getDisplayCollectionResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayLibraryListCollection() call", e);
				}

				// Back-end method getDisplayLibraryListCollection.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayLibraryListCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Marketing-slot variant. The IDs returned can be resolved one by one with
	 * getMarketingSlotById.
	 */
	public void getDisplayMarketingSlotCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getDisplayCollectionResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayMarketingSlotCollection() call", e);
				}

				// Back-end method getDisplayMarketingSlotCollection.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayMarketingSlotCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Downloaded-book variant of the display-collection getters, using the same one-key request.
	 */
	public void getDisplayDownloadedBookCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getDisplayCollectionResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayDownloadedBookCollection() call", e);
				}

				// Back-end method getDisplayDownloadedBookCollection.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayDownloadedBookCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Update-book variant, the last of the six getters that share
	 * GetDisplayCollectionResultCallbackWrapper.
	 */
	public void getDisplayUpdateBookCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getDisplayCollectionResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayUpdateBookCollection() call", e);
				}

				// Back-end method getDisplayUpdateBookCollection.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayUpdateBookCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Looks up one product list by ID. On success the wrapper builds an RDProductList from the "v"
	 * object; on status 0 it passes the error and a null list.
	 */
	public void getProductListById(
			final String productListId,
			final GetProductListByIdResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				// A missing or non-object "v" on success makes the wrapper throw instead of
				// calling back.
				GetProductListByIdResultCallbackWrapper getProductListByIdResultCallbackWrapper = new GetProductListByIdResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getProductListByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// For list id L1 the message is {"productListId":"L1","resultCallbackId":R}; a
					// null ID is written as JSON null.
					jsonWriter.beginObject()
						.name("productListId").value(productListId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getProductListById() call", e);
				}

				// Back-end method getProductListById.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getProductListById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Library-list lookup with the same shape as getProductListById. The reply is converted to an
	 * RDLibraryList.
	 */
	public void getLibraryListById(
			final String libraryListId,
			final GetLibraryListByIdResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetLibraryListByIdResultCallbackWrapper getLibraryListByIdResultCallbackWrapper = new GetLibraryListByIdResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getLibraryListByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// Key libraryListId comes first, then resultCallbackId.
					jsonWriter.beginObject()
						.name("libraryListId").value(libraryListId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getLibraryListById() call", e);
				}

				// Back-end method getLibraryListById.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getLibraryListById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Single-product lookup. Success builds an RDProduct from "v", and status 0 passes the error
	 * with a null product.
	 */
	public void getProductById(
			final String productId,
			final GetProductByIdResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetProductByIdResultCallbackWrapper getProductByIdResultCallbackWrapper = new GetProductByIdResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getProductByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// For product id p1 the message is {"productId":"p1","resultCallbackId":R}.
					jsonWriter.beginObject()
						.name("productId").value(productId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getProductById() call", e);
				}

				// Back-end method getProductById.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getProductById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Single-book lookup. Success builds an RDBook from "v".
	 */
	public void getBookById(
			final String bookId,
			final GetBookByIdResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetBookByIdResultCallbackWrapper getBookByIdResultCallbackWrapper = new GetBookByIdResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getBookByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// For book id b1 the message is {"bookId":"b1","resultCallbackId":R}.
					jsonWriter.beginObject()
						.name("bookId").value(bookId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getBookById() call", e);
				}

				// Back-end method getBookById.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getBookById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Single marketing-slot lookup. Unlike getAppLaunchMarketingImage, this wrapper requires "v"
	 * to be an object on success and throws otherwise.
	 */
	public void getMarketingSlotById(
			final String marketingSlotId,
			final GetMarketingSlotByIdResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetMarketingSlotByIdResultCallbackWrapper getMarketingSlotByIdResultCallbackWrapper = new GetMarketingSlotByIdResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getMarketingSlotByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					// Key marketingSlotId comes first, then resultCallbackId.
					jsonWriter.beginObject()
						.name("marketingSlotId").value(marketingSlotId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getMarketingSlotById() call", e);
				}

				// Back-end method getMarketingSlotById.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getMarketingSlotById",
						strWriter.toString());
			}
		});
	}

    /**
     * Reads a boolean preference. On status 0 the wrapper passes the error together with true, so
     * callers must check the error before trusting the flag.
     */
    public void getShouldPlayIntroVideo(
            final GetShouldPlayIntroVideoResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                GetShouldPlayIntroVideoResultCallbackWrapper resultCallbackWrapper =
                        new GetShouldPlayIntroVideoResultCallbackWrapper(resultCallback);

                // ReaderStoreUiBackEnd.this names the enclosing instance from inside the anonymous
                // Runnable. The unqualified field would resolve to the same Handler.
                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // One-shot (autoUnregister true), as the inline label states.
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

                    // The message is only {"resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getShouldPlayIntroVideo() call",
                                               e);
                }
                // Back-end method getShouldPlayIntroVideo.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getShouldPlayIntroVideo",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Writes the preference as a JSON boolean, so the message is
     * {"shouldPlayIntroVideo":true,"resultCallbackId":R} or the same with false.
     */
    public void setShouldPlayIntroVideo(
            final boolean shouldPlayIntroVideo,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The outcome is only success or an error; read the value back with
                // getShouldPlayIntroVideo.
                OperationResultCallbackWrapper resultCallbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                // One-shot registration.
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

                    // The preference key is written before resultCallbackId.
                    jsonWriter.beginObject()
                              .name("shouldPlayIntroVideo").value(shouldPlayIntroVideo)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.setShouldPlayIntroVideo() call",
                                               e);
                }
                // Back-end method setShouldPlayIntroVideo.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "setShouldPlayIntroVideo",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Unlike most getters, this method takes no thread flag and does not use WorkQueue. It
     * registers and sends on the caller's thread and always delivers the result through the
     * main-thread Handler.
     */
    public void getPurchasableBookListSubscriptionProduct(
            final GetPurchasableBookListSubscriptionProductResultCallback resultCallback
    ) {
        // The wrapper never throws on bad JSON; it reports a JSON_PARSING_ERROR, and a null "v" on
        // success yields a null product with a null error.
        GetPurchasableBookListSubscriptionProductResultCallbackWrapper resultCallbackWrapper =
                new GetPurchasableBookListSubscriptionProductResultCallbackWrapper(resultCallback);

        // Fixed to the main thread; there is no caller choice here.
        Handler resultCallbackHandler = ReaderStoreUiBackEnd.this.mMainThreadHandler;
        // One-shot registration made synchronously, so its ID is known before this method returns.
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

            // The message is only {"resultCallbackId":R}.
            jsonWriter.beginObject()
                      .name("resultCallbackId").value(resultCallbackHandle.getId())
                      .endObject().close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate JSON argument string for " +
                                           "ReaderStoreUiBackEnd.getPurchasableBookListSubscriptionProduct() call",
                                       e);
        }
        // Back-end method getPurchasableBookListSubscriptionProduct, sent from the caller's
        // thread.
        ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                "UnitySendMessageMethod",
                "getPurchasableBookListSubscriptionProduct",
                strWriter.toString()
        );
    }

    /**
     * Reads the current subscription ownership. A null "v" on success is passed as a null
     * ownership with a null error, meaning no ownership object was returned.
     */
    public void getCurrentSubscriptionOwnership(
            final GetCurrentSubscriptionOwnershipResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The wrapper distinguishes three cases: status 0 gives an error, a null "v" gives
                // null/null, and an object "v" gives an RDOwnership.
                GetCurrentSubscriptionOwnershipResultCallbackWrapper resultCallbackWrapper =
                        new GetCurrentSubscriptionOwnershipResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // One-shot registration.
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

                    // The message is only {"resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getCurrentSubscriptionOwnership() call",
                                               e);
                }
                // Back-end method getCurrentSubscriptionOwnership.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getCurrentSubscriptionOwnership",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Reads user info as three optional strings. Any of userId, userName and sessionId that is
     * absent or null in "v" is passed as null.
     */
    public void getUserInfo(
            final GetUserInfoResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // On status 0 the wrapper passes the error with three null strings.
                GetUserInfoResultCallbackWrapper resultCallbackWrapper =
                        new GetUserInfoResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // One-shot registration.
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

                    // The message is only {"resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getDisplayMarketingSlotCollection() call",
                                               e);
                }
                // Back-end method getUserInfo.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getUserInfo",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Fetches the server list and the current host index. On status 0 the wrapper passes a null
     * list and -1 for the host, so -1 means no host value was reported.
     */
    public void getServerDetailList(
            final GetServerDetailListResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // On success "v" must hold both serverDetailList and currentServerHost; a missing
                // one makes the wrapper throw rather than call back.
                GetServerDetailListResultCallbackWrapper resultCallbackWrapper = 
                        new GetServerDetailListResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                // One-shot registration.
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

                    // The message is only {"resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getServerDetailList() call",
                                               e);
                }
                // Back-end method getServerDetailList.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getServerDetailList",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * The host is sent as a JSON string here, whereas getServerDetailList and the server-setting
     * notification report the current host as an int.
     */
    public void setServerHost(
            final String serverHost,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // The result is only success or an error; a change is also reported to any
                // registered server-setting notification.
                OperationResultCallbackWrapper resultCallbackWrapper = 
                        new OperationResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                // One-shot registration.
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

                    // For host h the message is {"serverHost":"h","resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("serverHost").value(serverHost)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                    "ReaderStoreUiBackEnd.setServerHost() call",
                                               e);
                }
                // Back-end method setServerHost.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "setServerHost",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Both registrations happen synchronously so the notification handle can be returned at once,
     * while the JSON is built and sent later inside a WorkQueue Runnable. The returned handle must
     * be kept and passed to unregisterDisplayShortProductListCollectionChangedNotification; that
     * call's reply is what removes the local registration.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayShortProductListCollectionChangedNotification(
            final OperationResultCallback resultCallback,
            final DisplayCollectionChangedNotificationCallback notificationCallback,
            final boolean runCallbackOnMainThread
    ) {
        OperationResultCallbackWrapper resultCallbackWrapper =
                new OperationResultCallbackWrapper(resultCallback);
        // Each status-1 notification delivers the collection's current ID list, built with
        // JSONArrayToList; other statuses are ignored.
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper =
                new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);

        // Chooses the Handler once, so both callbacks below share it.
        Handler callbackHandler = (runCallbackOnMainThread) ? this.mMainThreadHandler :
                                                              null;
        // One-shot: it answers only whether the back-end accepted the registration.
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle =
                UnityInteropCallbackManagerSingleton.getInstance().registerCallback(
                        resultCallbackWrapper,
                        callbackHandler,
                        true // autoUnregister
                );
        // Persistent (autoUnregister false), so every change notification reaches the same wrapper
        // until it is unregistered.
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

                    // With IDs R and N the message is
                    // {"resultCallbackId":R,"notificationCallbackId":N}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.registerDisplayShortProductListCollectionChangedNotification() call",
                                               e);
                }
                // Back-end method registerDisplayShortProductListCollectionChangedNotification.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerDisplayShortProductListCollectionChangedNotification",
                        strWriter.toString()
                );
            }
        });

        // Only the notification handle is returned; the result handle stays internal.
        return notificationCallbackHandle;
    }

    /**
     * The handle must be the one returned by the matching register method. Its ID tells the
     * back-end which registration to drop, and the local registration is removed by
     * UnregisterResultCallbackWrapper when the back-end replies.
     */
    public void unregisterDisplayShortProductListCollectionChangedNotification(
            final OperationResultCallback resultCallback,
            final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // This wrapper unregisters notificationCallbackHandle locally as soon as any reply
                // arrives, before checking the status. A back-end failure therefore still removes
                // the Java-side registration.
                UnregisterResultCallbackWrapper resultCallbackWrapper =
                        new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // One-shot registration for the unregister reply.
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

                    // The notification ID is sent again so the back-end can find the registration
                    // it made under that ID.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.unregisterDisplayShortProductListCollectionChangedNotification() call",
                                               e);
                }
                // Back-end method unregisterDisplayShortProductListCollectionChangedNotification.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "unregisterDisplayShortProductListCollectionChangedNotification",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Long-list twin of the short-list registration: synchronous registration, deferred send, and
     * the persistent notification handle returned.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayLongProductListCollectionChangedNotification(
            final OperationResultCallback resultCallback,
            final DisplayCollectionChangedNotificationCallback notificationCallback,
            final boolean runCallbackOnMainThread
    ) {
        OperationResultCallbackWrapper resultCallbackWrapper =
                new OperationResultCallbackWrapper(resultCallback);
        // Delivers the long list's ID strings on each status-1 notification.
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
        // Persistent until the matching unregister reply arrives.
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

                    // Same two-key message as the short-list registration.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.registerDisplayLongProductListCollectionChangedNotification() call",
                                               e);
                }
                // Back-end method registerDisplayLongProductListCollectionChangedNotification.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "registerDisplayLongProductListCollectionChangedNotification",
                        strWriter.toString()
                );
            }
        });

        // Pass this handle to unregisterDisplayLongProductListCollectionChangedNotification to
        // stop notifications.
        return notificationCallbackHandle;
    }

    /**
     * Looks up one purchase by ID. This wrapper never throws on bad JSON: parse failures become a
     * JSON_PARSING_ERROR passed with a null purchase.
     */
    public void getPurchaseById(
            final String purchaseId,
            final GetPurchaseByIdResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Status 0 gives the deserialized error; any other status builds an RDPurchase
                // from the "v" object.
                GetPurchaseByIdResultCallbackWrapper resultCallbackWrapper =
                        new GetPurchaseByIdResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // One-shot registration.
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

                    // For purchase id u1 the message is {"purchaseId":"u1","resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("purchaseId").value(purchaseId)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getPurchaseById() call",
                                               e);
                }
                // Back-end method getPurchaseById.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getPurchaseById",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Reads the auto-update setting. The value is meaningful only when the error passed back is
     * null.
     */
    public void getUserSetting(
            final GetUserSettingResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // On status 0 the wrapper passes true as the flag along with the error; on success
                // it reads "v" as a boolean.
                GetUserSettingResultCallbackWrapper resultCallbackWrapper =
                        new GetUserSettingResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler :
                        null;
                // One-shot registration.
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

                    // The message is only {"resultCallbackId":R}.
                    jsonWriter.beginObject()
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                   "ReaderStoreUiBackEnd.getUserSetting() call",
                                               e);
                }
                // Back-end method getUserSetting.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "getUserSetting",
                        strWriter.toString()
                );
            }
        });
    }

    /**
     * Writes the auto-update flag as a JSON boolean under shouldAutoUpdate; registered
     * user-setting notifications report the same flag.
     */
    public void setUserSetting(
            final boolean shouldAutoUpdate,
            final OperationResultCallback resultCallback,
            final boolean runCallbackOnMainThread
    ) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Reports only success or an error.
                OperationResultCallbackWrapper resultCallbackWrapper =
                        new OperationResultCallbackWrapper(resultCallback);

                Handler resultCallbackHandler = (runCallbackOnMainThread) ?
                        ReaderStoreUiBackEnd.this.mMainThreadHandler:
                        null;
                // One-shot registration.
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

                    // Key order is shouldAutoUpdate, then resultCallbackId.
                    jsonWriter.beginObject()
                              .name("shouldAutoUpdate").value(shouldAutoUpdate)
                              .name("resultCallbackId").value(resultCallbackHandle.getId())
                              .endObject().close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for " +
                                                    "ReaderStoreUiBackEnd.setUserSetting() call",
                                               e);
                }
                // Back-end method setUserSetting.
                ReaderStoreUiBackEnd.this.mUnityPlayer.UnitySendMessage(
                        "UnitySendMessageMethod",
                        "setUserSetting",
                        strWriter.toString()
                );
            }
        });
    }

    public static interface GetUserSettingResultCallback {
        /**
         * autoUpdateFlag is a primitive, so an error result still carries a value;
         * GetUserSettingResultCallbackWrapper supplies true in that case.
         */
        void call(UnityInteropError error, boolean autoUpdateFlag);
    }

    /**
     * Same as the other unregister methods: all work is deferred to WorkQueue, and the reply
     * removes the notification handle's local registration whatever the status.
     */
    public void unregisterDisplayLongProductListCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Bound to the handle being removed, so the reply to this request also unregisters
                // the long-list notification on the Java side.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the unregister reply.
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // The message is {"resultCallbackId":R,"notificationCallbackId":N}, with N
                    // taken from the handle passed in.
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterDisplayLongProductListCollectionChangedNotification() call", e);
                }
                // Back-end method unregisterDisplayLongProductListCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayLongProductListCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Library-list collection variant. Both callbacks are registered synchronously and the
     * notification handle is returned before the deferred message is sent.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayLibraryListCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Delivers the library collection's ID list on each status-1 notification.
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply arrives.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);

        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // Same two-key message as the other collection registrations.
                    jsonWriter
                            .beginObject()
                            .name("resultCallbackId").value(resultCallbackHandle.getId())
                            .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch (IOException e) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerDisplayLibraryListCollectionChangedNotification() call", e);
                }
                // Back-end method registerDisplayLibraryListCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayLibraryListCollectionChangedNotification", strWriter.toString());
            }
        });

        // Keep this handle for unregisterDisplayLibraryListCollectionChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister for the library collection notification. The reply, whatever its status,
     * drops the local registration.
     */
    public void unregisterDisplayLibraryListCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Unregisters the handle locally when the reply is delivered.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterDisplayLibraryListCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayLibraryListCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Marketing-slot collection variant with the same synchronous-registration, deferred-send
     * pattern.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayMarketingSlotCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Delivers the marketing-slot ID list on each status-1 notification.
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until unregistered through the matching method.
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
                // Back-end method registerDisplayMarketingSlotCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayMarketingSlotCollectionChangedNotification", strWriter.toString());
            }
        });

        // Keep this handle for unregisterDisplayMarketingSlotCollectionChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister for the marketing-slot collection notification.
     */
    public void unregisterDisplayMarketingSlotCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Drops the notification registration locally as soon as the back-end replies.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterDisplayMarketingSlotCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayMarketingSlotCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Downloaded-book collection variant. The handle is returned right after the synchronous
     * registrations.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayDownloadedBookCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Delivers the downloaded-book ID list on each status-1 notification.
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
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
                // Back-end method registerDisplayDownloadedBookCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayDownloadedBookCollectionChangedNotification", strWriter.toString());
            }
        });

        // Keep this handle for unregisterDisplayDownloadedBookCollectionChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister for the downloaded-book collection notification.
     */
    public void unregisterDisplayDownloadedBookCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterDisplayDownloadedBookCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayDownloadedBookCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Update-book collection variant, the last of the five collection-change registrations, which
     * all share DisplayCollectionChangedNotificationCallbackWrapper.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerDisplayUpdateBookCollectionChangedNotification(OperationResultCallback resultCallback, DisplayCollectionChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Delivers the update-book ID list on each status-1 notification.
        DisplayCollectionChangedNotificationCallbackWrapper notificationCallbackWrapper = new DisplayCollectionChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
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
                // Back-end method registerDisplayUpdateBookCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerDisplayUpdateBookCollectionChangedNotification", strWriter.toString());
            }
        });

        // Keep this handle for unregisterDisplayUpdateBookCollectionChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister for the update-book collection notification.
     */
    public void unregisterDisplayUpdateBookCollectionChangedNotification(OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterDisplayUpdateBookCollectionChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterDisplayUpdateBookCollectionChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Per-item registration: the productListId names which list to watch, and each status-1
     * notification delivers the whole list rebuilt as an RDProductList.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerProductListChangedNotification(String productListId, OperationResultCallback resultCallback, ProductListChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Requires "v" to be an object on status 1; anything else is rethrown as a
        // RuntimeException from the notification wrapper.
        ProductListChangedNotificationCallbackWrapper notificationCallbackWrapper = new ProductListChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if (runCallbackOnMainThread) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);


        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // For list id L1 the message is
                    // {"productListId":"L1","resultCallbackId":R,"notificationCallbackId":N}.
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
                // Back-end method registerProductListChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerProductListChangedNotification", strWriter.toString());
            }
        });

        // Keep this handle, and the same productListId, for
        // unregisterProductListChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Sends the list ID and the notification ID together, so the back-end can match the
     * registration made for that list.
     */
    public void unregisterProductListChangedNotification(String productListId, OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            @Override
            public void run() {
                // Removes the local registration when the reply arrives, whatever its status.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if (runCallbackOnMainThread) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
                final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);

                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // Three keys: productListId, resultCallbackId, notificationCallbackId.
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
                // Back-end method unregisterProductListChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterProductListChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Progress notification wrapper. On status 1 it reads "v" as an int and passes it on; other
     * statuses are ignored.
     */
    private static class BookRevisionDownloadProgressNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private BookRevisionDownloadProgressNotificationCallback mCallback;

        public BookRevisionDownloadProgressNotificationCallbackWrapper(BookRevisionDownloadProgressNotificationCallback callback) {
            mCallback = callback;
        }

        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
                
                int status = argJsonObj.getInt("s");
                if ( status == 1 ) {
                    // getInt also accepts numeric strings and truncates decimals; for example
                    // "v":42.9 yields 42.
                    int progress = argJsonObj.getInt("v");

                    mCallback.call(progress);
                }
            } catch ( JSONException e ) {
                // A missing "v" on status 1 or malformed JSON is rethrown unchecked, and no
                // progress is reported for that message.
                throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.BookRevisionDownloadProgressNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    public static interface BookRevisionDownloadProgressNotificationCallback {
        /**
         * Receives the raw integer from "v"; this class applies no scaling or range check.
         */
        void call(int progress);
    }

    /**
     * Per-library-list registration. Each status-1 notification delivers the list rebuilt as an
     * RDLibraryList.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerLibraryListChangedNotification(final String libraryListId, OperationResultCallback resultCallback, LibraryListChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Requires an object "v" on status 1.
        LibraryListChangedNotificationCallbackWrapper notificationCallbackWrapper = new LibraryListChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // For list id B1 the message is
                    // {"libraryListId":"B1","resultCallbackId":R,"notificationCallbackId":N}.
                    jsonWriter.beginObject()
                                .name("libraryListId").value(libraryListId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerLibraryListChangedNotification() call", e);
                }
                // Back-end method registerLibraryListChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerLibraryListChangedNotification", strWriter.toString());
            }
        });
        // Keep this handle with the list ID for unregisterLibraryListChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister that repeats the list ID alongside the notification ID.
     */
    public void unregisterLibraryListChangedNotification(final String libraryListId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterLibraryListChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterLibraryListChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Per-product registration. Each status-1 notification delivers the product rebuilt as an
     * RDProduct.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerProductChangedNotification(final String productId, OperationResultCallback resultCallback, ProductChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Requires an object "v" on status 1; other statuses are ignored.
        ProductChangedNotificationCallbackWrapper notificationCallbackWrapper = new ProductChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // For product id p1 the message is
                    // {"productId":"p1","resultCallbackId":R,"notificationCallbackId":N}.
                    jsonWriter.beginObject()
                                .name("productId").value(productId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerProductChangedNotification() call", e);
                }
                // Back-end method registerProductChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerProductChangedNotification", strWriter.toString());
            }
        });
        // Keep this handle with the product ID for unregisterProductChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister that repeats the product ID.
     */
    public void unregisterProductChangedNotification(final String productId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterProductChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterProductChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Per-book registration. Each status-1 notification delivers the book rebuilt as an RDBook.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerBookChangedNotification(final String bookId, OperationResultCallback resultCallback, BookChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Requires an object "v" on status 1.
        BookChangedNotificationCallbackWrapper notificationCallbackWrapper = new BookChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // For book id b1 the message is
                    // {"bookId":"b1","resultCallbackId":R,"notificationCallbackId":N}.
                    jsonWriter.beginObject()
                                .name("bookId").value(bookId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerBookChangedNotification() call", e);
                }
                // Back-end method registerBookChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerBookChangedNotification", strWriter.toString());
            }
        });
        // Keep this handle with the book ID for unregisterBookChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister that repeats the book ID.
     */
    public void unregisterBookChangedNotification(final String bookId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterBookChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterBookChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Progress registration keyed by revisionId rather than bookId; each status-1 notification
     * carries one integer progress value.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerBookRevisionDownloadProgressChangedNotification(final String revisionId, OperationResultCallback resultCallback, BookRevisionDownloadProgressNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Parses "v" as an int on status 1.
        BookRevisionDownloadProgressNotificationCallbackWrapper notificationCallbackWrapper = new BookRevisionDownloadProgressNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent, because progress arrives repeatedly while a download runs.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // For revision id r1 the message is
                    // {"revisionId":"r1","resultCallbackId":R,"notificationCallbackId":N}.
                    jsonWriter.beginObject()
                                .name("revisionId").value(revisionId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerBookRevisionDownloadProgressChangedNotification() call", e);
                }
                // Back-end method registerBookRevisionDownloadProgressChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerBookRevisionDownloadProgressChangedNotification", strWriter.toString());
            }
        });
        // Keep this handle with the revision ID for the matching unregister call.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister that repeats the revision ID.
     */
    public void unregisterBookRevisionDownloadProgressChangedNotification(final String revisionId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterBookRevisionDownloadProgressChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterBookRevisionDownloadProgressChangedNotification", strWriter.toString());
            }
        });
    }

    /**
     * Per-marketing-slot registration. Each status-1 notification delivers the slot rebuilt as an
     * RDMarketingSlot.
     */
    public UnityInteropCallbackManager.RegisteredCallbackHandle registerMarketingSlotChangedNotification(final String marketingSlotId, OperationResultCallback resultCallback, MarketingSlotChangedNotificationCallback notificationCallback, boolean runCallbackOnMainThread) {
        final OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
        // Requires an object "v" on status 1.
        MarketingSlotChangedNotificationCallbackWrapper notificationCallbackWrapper = new MarketingSlotChangedNotificationCallbackWrapper(notificationCallback);
        Handler callbackHandler = null;
        if ( runCallbackOnMainThread ) {
            callbackHandler = mMainThreadHandler;
        }
        final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
        // Persistent until the matching unregister reply.
        final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
        WorkQueue.schedule(new Runnable() {
            public void run() {
                StringWriter strWriter = new StringWriter();
                try {
                    JsonWriter jsonWriter = new JsonWriter(strWriter);
                    jsonWriter.setIndent("");
                    // Key order is marketingSlotId, resultCallbackId, notificationCallbackId.
                    jsonWriter.beginObject()
                                .name("marketingSlotId").value(marketingSlotId)
                                .name("resultCallbackId").value(resultCallbackHandle.getId())
                                .name("notificationCallbackId").value(notificationCallbackHandle.getId())
                            .endObject()
                            .close();
                } catch ( IOException e ) {
                    throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerMarketingSlotChangedNotification() call", e);
                }
                // Back-end method registerMarketingSlotChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerMarketingSlotChangedNotification", strWriter.toString());
            }
        });
        // Keep this handle with the slot ID for unregisterMarketingSlotChangedNotification.
        return notificationCallbackHandle;
    }

    /**
     * Deferred unregister that repeats the slot ID.
     */
    public void unregisterMarketingSlotChangedNotification(final String marketingSlotId, final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
        WorkQueue.schedule(new Runnable() {
            public void run() {
                // Removes the local registration when the reply arrives.
                UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread ) {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration for the reply.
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
                // Back-end method unregisterMarketingSlotChangedNotification.
                mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterMarketingSlotChangedNotification", strWriter.toString());
            }
        });
    }
	
	/**
	 * Ownership-change registration with no item ID. A status-1 notification whose "v" is null
	 * delivers a null ownership.
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerCurrentSubscriptionOwnershipChangedNotification(final OperationResultCallback resultCallback, CurrentSubscriptionOwnershipChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		// Builds an RDOwnership only when "v" is non-null on status 1.
		CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper notificationCallbackWrapper = new CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper(notificationCallback);
		
		Handler callbackHandler = null;
		if (runCallbackOnMainThread) {
			callbackHandler = mMainThreadHandler;
		}
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
		// Persistent until the matching unregister reply.
		final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
		
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				StringWriter strWriter = new StringWriter();
				
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");

					// The message is {"resultCallbackId":R,"notificationCallbackId":N}.
					jsonWriter
						.beginObject()
							.name("resultCallbackId").value(resultCallbackHandle.getId())
							.name("notificationCallbackId").value(notificationCallbackHandle.getId())
						.endObject()
					.close();
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerCurrentSubscriptionOwnershipChangedNotification() call", e);
				}
				
				// Back-end method registerCurrentSubscriptionOwnershipChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerCurrentSubscriptionOwnershipChangedNotification", strWriter.toString());
			}
		});
		
		// Keep this handle for unregisterCurrentSubscriptionOwnershipChangedNotification.
		return notificationCallbackHandle;
	}
	
	/**
	 * Deferred unregister for ownership notifications.
	 */
	public void unregisterCurrentSubscriptionOwnershipChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				// Removes the local registration when the reply arrives.
				UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration for the reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterCurrentSubscriptionOwnershipChangedNotification() call", e);
				}
				
				// Back-end method unregisterCurrentSubscriptionOwnershipChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterCurrentSubscriptionOwnershipChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * User-info change registration. Each status-1 notification passes three optional strings read
	 * from "v".
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerUserInfoChangedNotification(final OperationResultCallback resultCallback, UserInfoChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		// Maps userId, userName and sessionId from "v" onto the interface's authUserId,
		// displayUserId and authSessionId, in that order.
		UserInfoChangedNotificationCallbackWrapper notificationCallbackWrapper = new UserInfoChangedNotificationCallbackWrapper(notificationCallback);
		
		Handler callbackHandler = null;
		if (runCallbackOnMainThread) {
			callbackHandler = mMainThreadHandler;
		}
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
		// Persistent until the matching unregister reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerUserInfoChangedNotification() call", e);
				}
				
				// Back-end method registerUserInfoChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerUserInfoChangedNotification", strWriter.toString());
			}
		});
		
		// Keep this handle for unregisterUserInfoChangedNotification.
		return notificationCallbackHandle;
	}
	
	/**
	 * Deferred unregister for user-info notifications.
	 */
	public void unregisterUserInfoChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				// Removes the local registration when the reply arrives.
				UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration for the reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterUserInfoChangedNotification() call", e);
				}
				
				// Back-end method unregisterUserInfoChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterUserInfoChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * User-setting change registration; each status-1 notification carries the auto-update boolean
	 * from "v".
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerUserSettingChangedNotification(final OperationResultCallback resultCallback, UserSettingChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		// Requires "v" to be readable as a boolean on status 1; otherwise the wrapper throws.
		UserSettingChangedNotificationCallbackWrapper notificationCallbackWrapper = new UserSettingChangedNotificationCallbackWrapper(notificationCallback);
		
		Handler callbackHandler = null;
		if (runCallbackOnMainThread) {
			callbackHandler = mMainThreadHandler;
		}
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
		// Persistent until the matching unregister reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerUserSettingChangedNotification() call", e);
				}
				
				// Back-end method registerUserSettingChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerUserSettingChangedNotification", strWriter.toString());
			}
		});
		
		// Keep this handle for unregisterUserSettingChangedNotification.
		return notificationCallbackHandle;
	}
	
	/**
	 * Deferred unregister for user-setting notifications.
	 */
	public void unregisterUserSettingChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				// Removes the local registration when the reply arrives.
				UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration for the reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterUserSettingChangedNotification() call", e);
				}
				
				// Back-end method unregisterUserSettingChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterUserSettingChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * Server-setting change registration; each status-1 notification carries the current host as
	 * an int read from "v".
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerServerSettingChangedNotification(final OperationResultCallback resultCallback, ServerSettingChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		// Parses "v" with getInt on status 1.
		ServerSettingChangedNotificationCallbackWrapper notificationCallbackWrapper = new ServerSettingChangedNotificationCallbackWrapper(notificationCallback);
		
		Handler callbackHandler = null;
		if (runCallbackOnMainThread) {
			callbackHandler = mMainThreadHandler;
		}
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
		// Persistent until the matching unregister reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerServerSettingChangedNotification() call", e);
				}
				
				// Back-end method registerServerSettingChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerServerSettingChangedNotification", strWriter.toString());
			}
		});
		
		// Keep this handle for unregisterServerSettingChangedNotification.
		return notificationCallbackHandle;
	}
	
	/**
	 * Deferred unregister for server-setting notifications.
	 */
	public void unregisterServerSettingChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				// Removes the local registration when the reply arrives.
				UnregisterResultCallbackWrapper callbackWrapper = new UnregisterResultCallbackWrapper(resultCallback, notificationCallbackHandle);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// One-shot registration for the reply.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterServerSettingChangedNotification() call", e);
				}
				
				// Back-end method unregisterServerSettingChangedNotification.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterServerSettingChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * Synchronous purchase request: it registers on the caller's thread, always delivers the
	 * result on the main thread, and sends without WorkQueue.
	 */
	public void initiatePurchase(final String productId, OperationResultCallback resultCallback) {
		OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		
		// One-shot on the main-thread Handler; there is no caller choice of thread here.
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);
		
		StringWriter strWriter = new StringWriter();
		
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent("");

			// For product id p1 the message is {"productId":"p1","resultCallbackId":R}.
			jsonWriter
				.beginObject()
					.name("productId").value(productId)
					.name("resultCallbackId").value(resultCallbackHandle.getId())
				.endObject()
			.close();
		}
		catch (IOException e) {
			throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.initiatePurchase() call", e);
		}
		
		// Back-end method initiatePurchase.
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "initiatePurchase", strWriter.toString());
	}
	
	/**
	 * Synchronous request for a management URL. The reply's "v" must be an object holding
	 * subscriptionManagementUrl, and parse failures arrive as a JSON_PARSING_ERROR rather than an
	 * exception.
	 */
	public void getSubscriptionManagementUrl(final String productId, final String refreshUrl, GetSubscriptionManagementUrlResultCallback resultCallback) {
		GetSubscriptionManagementUrlResultCallbackWrapper resultCallbackWrapper = new GetSubscriptionManagementUrlResultCallbackWrapper(resultCallback);
		
		// One-shot on the main-thread Handler.
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);
		
		StringWriter strWriter = new StringWriter();
		
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent("");

			// Key order is productId, refreshUrl, resultCallbackId; null strings are written as
			// JSON null.
			jsonWriter
				.beginObject()
					.name("productId").value(productId)
					.name("refreshUrl").value(refreshUrl)
					.name("resultCallbackId").value(resultCallbackHandle.getId())
				.endObject()
			.close();
		}
		catch (IOException e) {
			throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getSubscriptionManagementUrl() call", e);
		}
		
		// Back-end method getSubscriptionManagementUrl.
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "getSubscriptionManagementUrl", strWriter.toString());
	}
	
	/**
	 * Same synchronous shape as initiatePurchase, addressed to performGooglePlayStorePurchase. The
	 * result reports only success or an error.
	 */
	public void performGooglePlayStorePurchase(final String productId, OperationResultCallback resultCallback) {
		OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		
		// One-shot on the main-thread Handler.
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);
		
		StringWriter strWriter = new StringWriter();
		
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent("");

			// For product id p1 the message is {"productId":"p1","resultCallbackId":R}.
			jsonWriter
				.beginObject()
					.name("productId").value(productId)
					.name("resultCallbackId").value(resultCallbackHandle.getId())
				.endObject()
			.close();
		}
		catch (IOException e) {
			throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.performGooglePlayStorePurchase() call", e);
		}
		
		// Back-end method performGooglePlayStorePurchase.
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "performGooglePlayStorePurchase", strWriter.toString());
	}

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: CurrentSubscriptionOwnershipChangedNotificationCallback

    public interface CurrentSubscriptionOwnershipChangedNotificationCallback
    {
        /**
         * Receives null when the notification's "v" is null, otherwise an RDOwnership built from
         * it.
         */
        public void call( ReaderStoreUiBackEndDataType.RDOwnership currentActiveOwnership );
    }

    /**
     * Ignores every status other than 1, so a failure-status notification produces no call.
     */
    private static class CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private CurrentSubscriptionOwnershipChangedNotificationCallback mCallback = null;

        public CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper( CurrentSubscriptionOwnershipChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                // Same object-cast assumption as the other wrappers: a non-object reply raises
                // ClassCastException.
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    // Starts as null so that a JSON null "v" is forwarded as "no ownership" rather
                    // than rejected.
                    ReaderStoreUiBackEndDataType.RDOwnership currentActiveOwnership = null;
                    // isNull is true both when "v" is missing and when it is JSON null, so both
                    // cases yield null.
                    if ( !argJsonObj.isNull( "v" ) )
                    {
                        JSONObject jsonObj = argJsonObj.getJSONObject( "v" );
                        currentActiveOwnership = new ReaderStoreUiBackEndDataType.RDOwnership( jsonObj );
                    }
                    // Called only on status 1, with either the parsed ownership or null.
                    mCallback.call( currentActiveOwnership );
                }
            }
            catch ( JSONException e )
            {
                // Malformed replies are rethrown unchecked and the callback is skipped.
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: UserInfoChangedNotificationCallback

    public interface UserInfoChangedNotificationCallback
    {
        /**
         * The parameter names differ from the JSON keys: authUserId comes from userId,
         * displayUserId from userName, and authSessionId from sessionId.
         */
        public void call( String authUserId, String displayUserId, String authSessionId );
    }

    /**
     * Forwards only status-1 notifications; any other status produces no call.
     */
    private static class UserInfoChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private UserInfoChangedNotificationCallback mCallback = null;

        public UserInfoChangedNotificationCallbackWrapper( UserInfoChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    // On status 1 "v" must be an object, even if all three fields inside it are
                    // null.
                    JSONObject jsonObj = argJsonObj.getJSONObject( "v" );

                    String userId = null;
                    String userName = null;
                    String sessionId = null;

                    // Each field is optional: a missing or JSON-null key leaves the matching
                    // argument null, while a present value is read as a string.
                    if ( !jsonObj.isNull( "userId" ) )
                    {
                        userId = jsonObj.getString( "userId" );
                    }

                    if ( !jsonObj.isNull( "userName" ) )
                    {
                        userName = jsonObj.getString( "userName" );
                    }

                    if ( !jsonObj.isNull( "sessionId" ) )
                    {
                        sessionId = jsonObj.getString( "sessionId" );
                    }

                    // The order userId, userName, sessionId matches the interface order
                    // authUserId, displayUserId, authSessionId.
                    mCallback.call( userId, userName, sessionId );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.UserInfoChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: UserSettingChangedNotificationCallback

    public interface UserSettingChangedNotificationCallback
    {
        /**
         * Receives the auto-update flag from a status-1 notification.
         */
        public void call( boolean shouldAutoUpdate );
    }

    /**
     * Ignores statuses other than 1.
     */
    private static class UserSettingChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private UserSettingChangedNotificationCallback mCallback = null;

        public UserSettingChangedNotificationCallbackWrapper( UserSettingChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    // getBoolean also accepts the strings "true" and "false"; any other value
                    // throws and is rethrown below.
                    boolean shouldAutoUpdate = argJsonObj.getBoolean( "v" );
                    mCallback.call( shouldAutoUpdate );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.UserSettingChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: ServerSettingChangedNotificationCallback

    public interface ServerSettingChangedNotificationCallback
    {
        /**
         * Receives the current host as an int, while setServerHost sends the host as a string.
         */
        public void call( int currentServerHost );
    }

    /**
     * Ignores statuses other than 1.
     */
    private static class ServerSettingChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private ServerSettingChangedNotificationCallback mCallback = null;

        public ServerSettingChangedNotificationCallbackWrapper( ServerSettingChangedNotificationCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 1 )
                {
                    // getInt also accepts numeric strings; a missing "v" throws.
                    int currentServerHost = argJsonObj.getInt( "v" );
                    mCallback.call( currentServerHost );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetSubscriptionManagementUrlResultCallback

    public interface GetSubscriptionManagementUrlResultCallback
    {
        /**
         * Exactly one of the two arguments is normally non-null: the error on failure or parse
         * problems, the URL on success.
         */
        public void call( UnityInteropError error, String subscriptionManagementUrl );
    }

    /**
     * Unlike most wrappers, this one never throws on bad JSON. It always makes exactly one call,
     * with a local JSON_PARSING_ERROR if parsing fails.
     */
    private static class GetSubscriptionManagementUrlResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetSubscriptionManagementUrlResultCallback mCallback = null;

        public GetSubscriptionManagementUrlResultCallbackWrapper( GetSubscriptionManagementUrlResultCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            // Both results start as null, so whichever branch runs leaves the other argument null.
            UnityInteropError error = null;
            String subscriptionManagementUrl = null;

            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 0 )
                {
                    // Status 0: "v" must be the serialized error object.
                    error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                }
                else
                {
                    // Any other status: the URL is read from the subscriptionManagementUrl key
                    // inside the "v" object, not from "v" directly.
                    subscriptionManagementUrl = argJsonObj.getJSONObject( "v" ).getString( "subscriptionManagementUrl" );
                }
            }
            catch ( JSONException e )
            {
                // Parse failures carry the original JSON text in the message and a translated
                // exception, so the caller gets an error object instead of a RuntimeException.
                error = new UnityInteropError( "UnityInterop", "JSON_PARSING_ERROR", "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetSubscriptionManagementUrlResultCallbackWrapper.call():  " + e.getMessage() + " [JSON argument string = \"" + argJsonStr + "\"]", UnityInteropExceptionTranslatorSingleton.getInstance().translateException( e ) );
            }

            // Called once, outside the try, so the callback runs on success, on back-end error and
            // on parse failure alike.
            mCallback.call( error, subscriptionManagementUrl );
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetServerApiVersionResultCallback

    public interface GetServerApiVersionResultCallback
    {
        /**
         * Receives either an error with a null version or a null error with the version string.
         */
        public void call( UnityInteropError error, String serverApiVersion );
    }

    /**
     * Unlike the URL wrapper, this one throws on bad JSON instead of producing an error object.
     */
    private static class GetServerApiVersionResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetServerApiVersionResultCallback mCallback = null;

        public GetServerApiVersionResultCallbackWrapper( GetServerApiVersionResultCallback callback )
        {
            mCallback = callback;
        }

        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                // Status 0: "v" is the serialized error, and the version argument is null.
                if ( status == 0 )
                {
                    UnityInteropError error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                    mCallback.call( error, null );
                }
                else
                {
                    // Any other status: "v" itself is the version string; getString would also
                    // turn a number into text, for example 3 into "3".
                    String result = argJsonObj.getString( "v" );
                    mCallback.call( null, result );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetShouldPlayIntroVideoResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetAppLaunchMarketingImageResultCallback

    public interface GetAppLaunchMarketingImageResultCallback
    {
        /**
         * result may be null even on success, when the back-end sends a null "v".
         */
        public void call( UnityInteropError error, ReaderStoreUiBackEndDataType.RDMarketingSlot result );
    }

    /**
     * Throws on malformed JSON, but tolerates a null "v" on success.
     */
    private static class GetAppLaunchMarketingImageResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetAppLaunchMarketingImageResultCallback mCallback = null;

        public GetAppLaunchMarketingImageResultCallbackWrapper( GetAppLaunchMarketingImageResultCallback callback )
        {
            mCallback = callback;
        }

        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 0 )
                {
                    UnityInteropError error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                    mCallback.call( error, null );
                }
                else
                {
                    // Stays null unless "v" is present and non-null.
                    ReaderStoreUiBackEndDataType.RDMarketingSlot result = null;

                    // Allows the back-end to answer "no image" with a JSON null rather than an
                    // error.
                    if (!argJsonObj.isNull("v")) {
                        JSONObject result_obj = argJsonObj.getJSONObject("v");
                        result = new ReaderStoreUiBackEndDataType.RDMarketingSlot(result_obj);
                    }

                    mCallback.call( null, result );
                }
            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetAppLaunchMarketingImageResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interface: GetReadingLevelFilterResultCallback

    public interface GetReadingLevelFilterResultCallback
    {
        /**
         * The list is null only with an error; on success it may be empty.
         */
        public void call( UnityInteropError error, List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter);
    }

    /**
     * Turns an array of ordinals back into ReadingLevel constants, mirroring how
     * setReadingLevelFilter sends them.
     */
    private static class GetReadingLevelFilterResultCallbackWrapper implements UnityInteropCallbackManager.Callback
    {
        private GetReadingLevelFilterResultCallback mCallback = null;

        public GetReadingLevelFilterResultCallbackWrapper( GetReadingLevelFilterResultCallback callback )
        {
            mCallback = callback;
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        public void call( String argJsonStr )
        {
            try
            {
                JSONObject argJsonObj = (JSONObject)new JSONTokener( argJsonStr ).nextValue();

                int status = argJsonObj.getInt( "s" );

                if ( status == 0 )
                {
                    UnityInteropError error = UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError( argJsonObj.getJSONObject( "v" ) );
                    mCallback.call( error, null );
                }
                else
                {
                    // On success "v" must be a JSON array.
                    JSONArray json_array = argJsonObj.getJSONArray( "v" );
                    List<ReaderStoreUiBackEndDataType.ReadingLevel> list = new ArrayList<>();
                    try {
                        for (int i = 0; i < json_array.length(); i++) {
                            // Each element must be an Integer index into ReadingLevel.values();
                            // for example, [0,2] yields the first and third constants. An index
                            // outside the enum's range raises ArrayIndexOutOfBoundsException, and
                            // a non-Integer element raises ClassCastException, neither of which is
                            // caught here.
                            list.add ((ReaderStoreUiBackEndDataType.ReadingLevel.values()[( (Integer) json_array.get(i)).intValue()]));
                        }
                    }
                    catch ( JSONException e )
                    {
                        throw new RuntimeException( "Failed to parse JSON argument JSONArray passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e );
                    }
                    mCallback.call( null, list );
                }

            }
            catch ( JSONException e )
            {
                throw new RuntimeException( "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.GetUserSettingResultCallbackWrapper call():  " + e.getMessage(), e );
            }
        }
    };

    /**
     * Synchronous cancellation request for a product, with the result always delivered on the main
     * thread.
     */
    public void cancelGooglePlayStoreSubscription( String productId, final OperationResultCallback resultCallback )
    {
        OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper( resultCallback );
        // One-shot on the main-thread Handler, registered before the message is built.
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( resultCallbackWrapper, mMainThreadHandler, true );

        StringWriter strWriter = new StringWriter();
        try
        {
            android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
            jsonWriter.setIndent( "" );
            // For product id p1 the message is {"productId":"p1","resultCallbackId":R}.
            jsonWriter.beginObject()
                    .name( "productId" ).value( productId )
                    .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                    .endObject()
                    .close();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.cancelGooglePlayStoreSubscription() call", e );
        }

        // Back-end method cancelGooglePlayStoreSubscription.
        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "cancelGooglePlayStoreSubscription", strWriter.toString() );
    }

    /**
     * Synchronous promo-code request. The code is sent as a JSON string, and the outcome is only
     * success or an error.
     */
    public void applyPromoCode( String promoCode, final OperationResultCallback resultCallback )
    {
        OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper( resultCallback );
        // One-shot on the main-thread Handler.
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( resultCallbackWrapper, mMainThreadHandler, true );

        StringWriter strWriter = new StringWriter();
        try
        {
            android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
            jsonWriter.setIndent( "" );
            // For code c the message is {"promoCode":"c","resultCallbackId":R}.
            jsonWriter.beginObject()
                    .name( "promoCode" ).value( promoCode )
                    .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                    .endObject()
                    .close();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.applyPromoCode() call", e );
        }

        // Back-end method applyPromoCode.
        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "applyPromoCode", strWriter.toString() );
    }

    /**
     * Deferred request for the server API version; the reply's "v" is the version string itself.
     */
    public void getServerApiVersion(  final GetServerApiVersionResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule( new Runnable()
        {
            @Override
            public void run()
            {
                // The wrapper throws on bad JSON rather than reporting a parse error.
                GetServerApiVersionResultCallbackWrapper callbackWrapper = new GetServerApiVersionResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration made inside the Runnable.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    // The message is only {"resultCallbackId":R}.
                    jsonWriter.beginObject()
                            .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                            .endObject()
                            .close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.getServerApiVersion() call", e );
                }

                // Back-end method getServerApiVersion.
                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "getServerApiVersion", strWriter.toString() );
            }
        } );
    }

    /**
     * Deferred request for the launch marketing image; a null "v" on success yields a null slot
     * with a null error.
     */
    public void getAppLaunchMarketingImage( final GetAppLaunchMarketingImageResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule( new Runnable()
        {
            @Override
            public void run()
            {
                // Uses the wrapper that tolerates a null result.
                GetAppLaunchMarketingImageResultCallbackWrapper callbackWrapper = new GetAppLaunchMarketingImageResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    jsonWriter.beginObject()
                            .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                            .endObject()
                            .close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.getAppLaunchMarketingImage() call", e );
                }

                // Back-end method getAppLaunchMarketingImage.
                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "getAppLaunchMarketingImage", strWriter.toString() );
            }
        } );

    }

    /**
     * Deferred request for the reading-level filter; the reply is an array of enum ordinals
     * converted back to ReadingLevel values.
     */
    public void getReadingLevelFilter(final GetReadingLevelFilterResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        WorkQueue.schedule( new Runnable()
        {

            @Override
            public void run() {
                // Conversion depends on ReadingLevel's declaration order matching the back-end's
                // numbering.
                GetReadingLevelFilterResultCallbackWrapper callbackWrapper = new GetReadingLevelFilterResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    jsonWriter.beginObject()
                            .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                            .endObject()
                            .close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.getReadingLevelFilter() call", e );
                }

                // Back-end method getReadingLevelFilter.
                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "getReadingLevelFilter", strWriter.toString() );

            }

        } );
    }

    /**
     * Sends the filter as an array of ReadingLevel ordinals. readingLevelFilter must be non-null
     * because it is iterated; an empty list is sent as [].
     */
    public void setReadingLevelFilter( final List<ReaderStoreUiBackEndDataType.ReadingLevel> readingLevelFilter
            , final OperationResultCallback resultCallback
            , final boolean runCallbackOnMainThread )
    {
        // As with the other setters, nothing is registered or sent until WorkQueue runs the
        // Runnable.
        WorkQueue.schedule(new Runnable(){

            @Override
            public void run() {
                OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper( resultCallback );
                Handler callbackHandler = null;
                if ( runCallbackOnMainThread )
                {
                    callbackHandler = mMainThreadHandler;
                }
                // One-shot registration.
                UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( callbackWrapper, callbackHandler, true );

                StringWriter strWriter = new StringWriter();
                try
                {
                    new JSONArray(readingLevelFilter);
                    android.util.JsonWriter jsonWriter = new android.util.JsonWriter( strWriter );
                    jsonWriter.setIndent( "" );
                    // Written with separate calls rather than a chain because the array needs a
                    // loop. Key order here is resultCallbackId first, then readingLevelFilter.
                    jsonWriter.beginObject();
                    jsonWriter.name( "resultCallbackId" );
                    jsonWriter.value( resultCallbackHandle.getId() );
                    jsonWriter.name("readingLevelFilter");
                    // For a list of the second and first ReadingLevel constants, the array is
                    // [1,0]; the order of the list is kept.
                    jsonWriter.beginArray();
                    // Reading levels are sent by their ordinal
                    for( ReaderStoreUiBackEndDataType.ReadingLevel readingLevel : readingLevelFilter){
                        jsonWriter.value(readingLevel.ordinal());
                    }
                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    jsonWriter.close();
                }
                catch ( IOException e )
                {
                    throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.setUserSetting() call", e );
                }

                // Back-end method setReadingLevelFilter.
                mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "setReadingLevelFilter", strWriter.toString() );
            }

        });
    }

    /**
     * Synchronous request whose only payload is the result callback ID. Its outcome comes back
     * through the ordinary operation-result path on the main thread.
     */
    public void testUnityInteropExceptionTranslation( OperationResultCallback resultCallback )
    {
        OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper( resultCallback );
        // One-shot on the main-thread Handler.
        UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback( resultCallbackWrapper, mMainThreadHandler, true );
        // Logs the registered ID under the tag ReaderStoreUiBackEnd, so the matching reply can be
        // traced.
        Log.d( "ReaderStoreUiBackEnd", "testUnityInteropExceptionTranslation() - Registered result callback (ID = " + resultCallbackHandle.getId() + ")" );

        StringWriter msgArgsStrWriter = new StringWriter();
        try
        {
            android.util.JsonWriter jsonWriter = new android.util.JsonWriter( msgArgsStrWriter );
            jsonWriter.setIndent( "" );
            jsonWriter.beginObject()
                    .name( "resultCallbackId" ).value( resultCallbackHandle.getId() )
                    .endObject()
                    .close();
        }
        catch ( IOException e )
        {
            throw new RuntimeException( "Failed to generate JSON argument string for ReaderStoreUiBackEnd.testUnityInteropExceptionTranslation() call", e );
        }

        // Back-end method testUnityInteropExceptionTranslation.
        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "testUnityInteropExceptionTranslation", msgArgsStrWriter.toString() );
    }

    /**
     * Fire-and-forget: no callback is registered and no reply is expected.
     */
    public void exitSnappBook(String reason) {
        // The reason is sent as the raw message argument, not wrapped in JSON, so the back-end
        // receives exactly the given string.
        mUnityPlayer.UnitySendMessage( "UnitySendMessageMethod", "exitSnappBook", reason);
    }
    // Nested Java interfaces for UnityInteropCallbackManager
    public interface MarketingSlotChangedNotificationCallback {
        /**
         * Receives the slot rebuilt from each status-1 notification for the watched slot ID.
         */
        void call(ReaderStoreUiBackEndDataType.RDMarketingSlot argMarketingSlot);
    }
    public interface LibraryListChangedNotificationCallback {
        /**
         * Receives the library list rebuilt from each status-1 notification.
         */
        void call(ReaderStoreUiBackEndDataType.RDLibraryList argLibraryList);
    }
    public interface DisplayCollectionChangedNotificationCallback {
        /**
         * Receives the collection's IDs in array order, each turned into a string by
         * JSONArrayToList.
         */
        void call(List<java.lang.String> argDisplayIds);
    }
    public interface ProductChangedNotificationCallback {
        /**
         * Receives the product rebuilt from each status-1 notification.
         */
        void call(ReaderStoreUiBackEndDataType.RDProduct argProduct);
    }
    public interface ProductListChangedNotificationCallback {
        /**
         * Receives the product list rebuilt from each status-1 notification.
         */
        void call(ReaderStoreUiBackEndDataType.RDProductList argProductList);
    }
    public interface BookChangedNotificationCallback {
        /**
         * Receives the book rebuilt from each status-1 notification.
         */
        void call(ReaderStoreUiBackEndDataType.RDBook argBook);
    }
    public interface GetMarketingSlotByIdResultCallback {
        /**
         * Receives the error with a null slot on status 0, otherwise a null error with the parsed
         * slot.
         */
        void call(UnityInteropError argError, ReaderStoreUiBackEndDataType.RDMarketingSlot argMarketingSlot);
    }
    public interface GetPurchaseByIdResultCallback {
        /**
         * Receives either the error or the purchase; parse failures arrive as a JSON_PARSING_ERROR
         * with a null purchase.
         */
        void call(UnityInteropError argError, ReaderStoreUiBackEndDataType.RDPurchase argPurchase);
    }
    public interface GetUserInfoResultCallback {
        /**
         * Receives the error with three nulls on status 0; on success, any of the three strings
         * may still be null.
         */
        void call(UnityInteropError argError, java.lang.String argUserId, java.lang.String argUserName, java.lang.String argSessionId);
    }

    public interface GetServerDetailListResultCallback {
        /**
         * On error the list is null and argCurrentServerHost is -1; on success both come from the
         * "v" object.
         */
        void call(UnityInteropError argError, List<ReaderStoreUiBackEndDataType.RDServerDetail> argServerDetailList,
                int argCurrentServerHost);
    }

    public interface GetCurrentSubscriptionOwnershipResultCallback {
        /**
         * On success argOwnership may be null, when the back-end sends a null "v".
         */
        void call(UnityInteropError argError, ReaderStoreUiBackEndDataType.RDOwnership argOwnership);
    }

    public interface GetPurchasableBookListSubscriptionProductResultCallback {
        /**
         * Both arguments can be null together: success with a null "v" means no product.
         */
        void call(UnityInteropError argError, com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct argProduct);
    }

    public interface GetShouldPlayIntroVideoResultCallback {
        /**
         * A primitive flag, so an error result still carries a value; the wrapper passes true in
         * that case.
         */
        void call(UnityInteropError argError, boolean argShouldPlayIntroVideo);
    }

    // Wrappers that parse the JSON passed by UnityInteropCallbackManager and forward it to the interfaces above
    private static class BookChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; the wrapper is registered persistently by
         * registerBookChangedNotification.
         */
        private BookChangedNotificationCallback mCallback;

        public BookChangedNotificationCallbackWrapper(final BookChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Only status 1 is acted on; any other status is ignored without a call.
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    // RDBook is built directly from the "v" object; a non-object "v" throws before
                    // the callback runs.
                    ReaderStoreUiBackEndDataType.RDBook book = new ReaderStoreUiBackEndDataType.RDBook(jsonObj);
                    mCallback.call(book);
                }
            } catch (JSONException e) {
                // Rethrown unchecked out of call(), so the notification is lost rather than
                // delivered half-parsed.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.BookChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    private static class DisplayCollectionChangedNotificationCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        /**
         * Shared by all five display-collection change registrations.
         */
        private DisplayCollectionChangedNotificationCallback mCallback;

        public DisplayCollectionChangedNotificationCallbackWrapper(
                final DisplayCollectionChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Only status 1 is acted on.
                if (argJsonObj.getInt("s") == 1) {
                    // On status 1 "v" must be a JSON array. An empty array produces an empty list
                    // and still triggers the callback.
                    JSONArray json_array = argJsonObj.getJSONArray("v");
                    List<String> list = JSONArrayToList(json_array);
                    mCallback.call(list);
                }
            } catch (JSONException e) {
                // The message text names ListCollectionChangedNotificationCallbackWrapper; search
                // for that string when tracing this wrapper's failures.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ListCollectionChangedNotificationCallbackWrapper call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetCurrentSubscriptionOwnershipResultCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
        private GetCurrentSubscriptionOwnershipResultCallback mCallback;

        public GetCurrentSubscriptionOwnershipResultCallbackWrapper(
                GetCurrentSubscriptionOwnershipResultCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                // Status 0: "v" must hold the serialized error, and the ownership argument is
                // null.
                if (status == 0) {
                    JSONObject error = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            null);
                }
                else {
                    // A null or missing "v" on success is reported as null/null rather than as an
                    // error.
                    if (argJsonObj.isNull("v")) {
                        mCallback.call(null, null);
                    } else {
                        JSONObject result = argJsonObj.getJSONObject("v");

                        // Any other "v" must be an object to build the RDOwnership.
                        ReaderStoreUiBackEndDataType.RDOwnership ownership = new ReaderStoreUiBackEndDataType.RDOwnership(result);

                        mCallback.call(null, ownership);
                    }
                }
            }
            catch (JSONException e) {
                // Malformed replies are rethrown unchecked, so the callback is skipped.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetCurrentSubscriptionOwnershipResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetMarketingSlotByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // On success "v" must be an object; a JSON null here throws, unlike in the
                    // launch-image wrapper.
                    ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot = new ReaderStoreUiBackEndDataType.RDMarketingSlot(result);
                    mCallback.call(null, marketingSlot);
                }
            } catch (JSONException e) {
                // Parse failures are rethrown instead of being converted into an error object.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetMarketingSlotByIdResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetPurchaseByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
        private GetPurchaseByIdResultCallback mResultCallback;

        public GetPurchaseByIdResultCallbackWrapper(GetPurchaseByIdResultCallback resultCallback) {
            mResultCallback = resultCallback;
        }

        @Override
        public void call(String argJsonStr) {
            // Both results start as null so that each path leaves exactly the unused one null.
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
            // Always called exactly once, after parsing succeeds or fails.
            mResultCallback.call(error, result);
        }
    }

    /**
     * Persistently registered by registerMarketingSlotChangedNotification.
     */
    private static class MarketingSlotChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private MarketingSlotChangedNotificationCallback mCallback;

        public MarketingSlotChangedNotificationCallbackWrapper(final MarketingSlotChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Only status 1 is acted on.
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    // The slot is built from the "v" object; a non-object "v" throws.
                    ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot = new ReaderStoreUiBackEndDataType.RDMarketingSlot(jsonObj);
                    mCallback.call(marketingSlot);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.MarketingSlotChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }


    /**
     * Persistently registered by registerProductChangedNotification.
     */
    private static class ProductChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private ProductChangedNotificationCallback mCallback;

        public ProductChangedNotificationCallbackWrapper(final ProductChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Only status 1 is acted on.
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    // The product is built from the "v" object.
                    ReaderStoreUiBackEndDataType.RDProduct product = new ReaderStoreUiBackEndDataType.RDProduct(jsonObj);
                    mCallback.call(product);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ProductChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Persistently registered by registerProductListChangedNotification.
     */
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
                // Only status 1 is acted on.
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    // The product list is built from the "v" object.
                    ReaderStoreUiBackEndDataType.RDProductList productList = new ReaderStoreUiBackEndDataType.RDProductList(jsonObj);
                    mCallback.call(productList);
                }
            } catch (JSONException e) {
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ProductListChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    private static class GetPurchasableBookListSubscriptionProductResultCallbackWrapper
            implements UnityInteropCallbackManager.Callback {
        /**
         * Used only by the synchronous getPurchasableBookListSubscriptionProduct, which always
         * delivers on the main thread.
         */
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
            // Called once, outside the try, so parse failures still reach the callback as an
            // error.
            mResultCallback.call(error, result);
        }
    }

    private static class GetServerDetailListResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // -1 stands in for the host on failure, so callers should check the error
                    // before using that value.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), null, -1);
                } else {
                    JSONObject result = argJsonObj.getJSONObject("v");
                    // Every element of serverDetailList must be an object; one bad element aborts
                    // the whole reply with an exception.
                    JSONArray json_array = result.getJSONArray("serverDetailList");
                    List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList = new ArrayList<>();
                    for (int i = 0; i < json_array.length(); ++i) {
                        JSONObject server_detail_json = json_array.getJSONObject(i);
                        serverDetailList.add(new ReaderStoreUiBackEndDataType.RDServerDetail(server_detail_json));
                    }

                    // Read after the list, so a missing currentServerHost discards the
                    // already-built list along with the reply.
                    int currentServerHost = result.getInt("currentServerHost");
                    mCallback.call(null, serverDetailList, currentServerHost);
                }
            } catch (JSONException e) {
                // The message text names GetServerHostListResultCallbackWrapper; search for that
                // string when tracing this wrapper's failures.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetServerHostListResultCallbackWrapper " + "call():  "
                        + e.getMessage(), e);
            }
        }
    }

    private static class GetShouldPlayIntroVideoResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // Passes true alongside the error, so the flag must not be trusted when the
                    // error is non-null.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            true);
                } else { // On success, "v" holds the
                    // serialized result object.
                    boolean result = argJsonObj.getBoolean("v");
                    // getBoolean also accepts the strings "true" and "false".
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
        /**
         * Assigned once; used for one reply.
         */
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
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            null, null, null);
                } else { // On success, "v" holds the
                    // serialized result object.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    // Each of the three values stays null unless its key is present and non-null
                    // in "v".
                    String userId = null;
                    String userName = null;
                    String sessionId = null;
                    if (!result.isNull("userId")) {
                        userId = result.getString("userId");
                    }
                    if (!result.isNull("userName")) {
                        userName = result.getString("userName");
                    }
                    if (!result.isNull("sessionId")) {
                        sessionId = result.getString("sessionId");
                    }
                    // Called with a null error even when all three strings are null.
                    mCallback.call(null, userId, userName, sessionId);
                }
            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked, so no call is made.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.GetUserInfoResultCallbackWrapper " + "call():  " + e.getMessage(), e);
            }
        }
    }

    private static class GetUserSettingResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // before using autoUpdateFlag.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error),
                            true);
                } else { // On success, "v" holds the
                    // serialized result object.
                    boolean result = argJsonObj.getBoolean("v");
                    // Called with the parsed boolean and a null error.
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
        /**
         * Persistently registered by registerLibraryListChangedNotification.
         */
        private LibraryListChangedNotificationCallback mCallback;

        public LibraryListChangedNotificationCallbackWrapper(final LibraryListChangedNotificationCallback argCallback) {
            mCallback = argCallback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                // Only status 1 is acted on.
                if (argJsonObj.getInt("s") == 1) {
                    JSONObject jsonObj = argJsonObj.getJSONObject("v");
                    // The library list is built from the "v" object.
                    ReaderStoreUiBackEndDataType.RDLibraryList libraryList = new ReaderStoreUiBackEndDataType.RDLibraryList(jsonObj);
                    mCallback.call(libraryList);
                }
            } catch (JSONException e) {
                // The message text reuses the ProductListChangedNotificationCallbackWrapper name;
                // search for that string when tracing this wrapper.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.ProductListChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    /**
     * Result wrapper for every unregister request. It carries the notification handle so that the
     * reply itself ends the notification registration.
     */
    private static class UnregisterResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        private OperationResultCallback mCallback;
        /**
         * The notification registration to drop; it is used only once, when the reply arrives.
         */
        private UnityInteropCallbackManager.RegisteredCallbackHandle mNotificationHandle;

        public UnregisterResultCallbackWrapper(final OperationResultCallback argCallback,
            final UnityInteropCallbackManager.RegisteredCallbackHandle argHandle)
        {
            mCallback = argCallback;
            mNotificationHandle = argHandle;
        }

        @Override
        public void call(String argJsonStr) {
            // Runs before parsing, so the notification is unregistered locally on success, on
            // back-end failure, and even when the JSON below turns out to be malformed.
            mNotificationHandle.unregisterCallback();
            try {
                JSONObject argJsonObj = (JSONObject) (new JSONTokener(argJsonStr).nextValue());
                int status = argJsonObj.getInt("s");
                // Status 0 passes the deserialized error; any other status passes null, as in
                // OperationResultCallbackWrapper.
                if (status == 0) { // On failure, "s" is 0 and "v" holds the
                    // serialized UnityInteropError object.
                    JSONObject e = argJsonObj.getJSONObject("v");
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(e));
                } else { // Success carries no result
                    mCallback.call(null);
                }
            } catch (JSONException e) {
                // The message text names OperationResultCallbackWrapper; the local unregistration
                // has already happened by the time this is thrown.
                throw new RuntimeException("Failed to parse JSON argument string passed to "
                        + "ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(), e);
            }
        }
    }

    public interface OnLaunchedCallback {
        /**
         * Called without arguments once the back-end reports the launch with status 1.
         */
        void call();
    }

    private static class OnLaunchedCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Registered one-shot by startBookRevision.
         */
        private OnLaunchedCallback mCallback;

        public OnLaunchedCallbackWrapper(OnLaunchedCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // Any status other than 1 is ignored, so a failed launch is reported only through
                // the result or exit callbacks.
                if (status == 1) {
                    mCallback.call();
                }
            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked.
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OnLaunchedCallbackWrapper() callback:  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface OnExitCallback {
        /**
         * Receives null for a normal exit or when no reason was given, otherwise the reason string
         * from "v".
         */
        void call(String error);
    }

    private static class OnExitCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Registered one-shot by startBookRevision.
         */
        private OnExitCallback mCallback;

        public OnExitCallbackWrapper(OnExitCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                // Stays null for any status other than 1, so status 0 is reported as an exit
                // without a reason.
                String error = null;

                if (status == 1) {
                    // Exit reason, if any (stays null when "v" is null)
                    if (!argJsonObj.isNull("v")) {
                        error = argJsonObj.getString("v");
                    }
                }

                // Called for every parsed reply, whatever its status.
                mCallback.call(error);

            } catch (JSONException e) {
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OnExitCallbackWrapper() callback:  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface ExceptionCallback {
        /**
         * Receives the deserialized error and the whileStr text from a status-1 event; status 0
         * yields two nulls.
         */
        void call(UnityInteropError error, String whileStr);
    }

    private static class ExceptionCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Registered persistently by registerExceptionHandler.
         */
        private ExceptionCallback mCallback;

        public ExceptionCallbackWrapper(ExceptionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Failure status: pass on a null error and a null whileStr
                    mCallback.call(null, null);
                } else {
                    // On status 1 "v" must be an object holding an "error" object and a "whileStr"
                    // string; a missing one throws.
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    JSONObject error = resultJsonObj.getJSONObject("error");
                    String whileStr = resultJsonObj.getString("whileStr");
                    // The error is deserialized with the same helper used for failure replies
                    // elsewhere.
                    mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error), whileStr);
                }

            } catch (JSONException e) {
                // Malformed events are rethrown unchecked and are not delivered.
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.ExceptionCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface AnalyticsCallback {
        /**
         * eventName and detail are both null for a status-0 event; otherwise both are read from
         * "v".
         */
        void call(String eventName, JSONObject detail);
    }

    private static class AnalyticsCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Registered persistently by registerAnalyticsCallback.
         */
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
                    // On status 1 "v" must hold a string eventName and an object detail; detail is
                    // passed as the raw JSONObject, not converted to a map.
                    String eventName = resultJsonObj.getString("eventName");
                    JSONObject detail = resultJsonObj.getJSONObject("detail");
                    mCallback.call(eventName, detail);
                }

            } catch (JSONException e) {
                // Malformed events are rethrown unchecked.
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.AnalyticsCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface BookDownloadTransferStartEventCallback {
        /**
         * The parameter order puts bookName before bookVariant, the reverse of
         * BookDownloadTransferStopEventCallback, so check the position when implementing either
         * interface.
         */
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
        /**
         * Registered persistently by registerStartDownloadCallback.
         */
        private BookDownloadTransferStartEventCallback mCallback;

        public BookDownloadTransferStartEventCallbackWrapper(BookDownloadTransferStartEventCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {
            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    //  Failure status: pass on null and zero values
                    mCallback.call(null, null, null, null, null, null, null, 0, null, 0, null, 0);
                } else {
                    // Every key read below is required on status 1; any missing key aborts the
                    // event with an exception.
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    String bookId = resultJsonObj.getString("bookId");
                    String bookVariant = resultJsonObj.getString("bookVariant");
                    String bookName = resultJsonObj.getString("bookName");
                    String bookRevision = resultJsonObj.getString("bookRevision");
                    // The JSON key isFree supplies the argument named free, read as a string
                    // rather than a boolean.
                    String free = resultJsonObj.getString("isFree");
                    String backgrounded = resultJsonObj.getString("backgrounded");
                    double startFraction = resultJsonObj.getDouble("startFraction");
                    String startReason = resultJsonObj.getString("startReason");
                    // getInt truncates a fractional size; for example, 1024.7 becomes 1024.
                    int startSize = resultJsonObj.getInt("startSize");
                    String remoteUrl = resultJsonObj.getString("remoteUrl");
                    int totalSize = resultJsonObj.getInt("totalSize");
                    // The header object is turned into a HashMap, with nested objects becoming
                    // nested maps.
                    HashMap<String, Object> headerField = JSONObjectToMap(resultJsonObj.getJSONObject("headerField"));
                    // bookName is passed before bookVariant to match this interface's order,
                    // although the keys were read in the other order above.
                    mCallback.call(bookId, bookName, bookVariant, bookRevision, free, backgrounded, headerField, startFraction, startReason, startSize, remoteUrl, totalSize);
                }

            } catch (JSONException e) {
                // The message text names DownloadCompleteCallbackWrapper, the same text the stop
                // wrapper uses.
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                        "ReaderStoreUiBackEnd.DownloadCompleteCallbackWrapper call():  " +
                        e.getMessage(), e);
            }
        }
    }

    public interface BookDownloadTransferStopEventCallback {
        /**
         * Twenty-one values. bookVariant comes before bookName here, and errorObject may be null
         * while headerField is always a map on success.
         */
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
        /**
         * Registered persistently by registerDownloadCompleteCallback.
         */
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
                    // Every key read below is required on status 1 except errorObject.
                    JSONObject resultJsonObj = argJsonObj.getJSONObject("v");
                    String bookId = resultJsonObj.getString("bookId");
                    String bookVariant = resultJsonObj.getString("bookVariant");
                    String bookName = resultJsonObj.getString("bookName");
                    String bookRevision = resultJsonObj.getString("bookRevision");
                    String free = resultJsonObj.getString("isFree");
                    String backgrounded = resultJsonObj.getString("backgrounded");
                    // elapsedTimeMilliseconds and elapsedTime are both required ints, passed in
                    // that order.
                    int elapsedWallClockTimeMilliseconds = resultJsonObj.getInt("elapsedTimeMilliseconds");
                    int elapsedInternetTime = resultJsonObj.getInt("elapsedTime");
                    // errorDetails is required even when there is no error; a JSON null there
                    // would arrive as a string.
                    String errorDetails = resultJsonObj.getString("errorDetails");
                    Map<String, Object> errorObject = null;
                    // errorObject is optional: a missing or null key leaves it null, and an object
                    // becomes a nested HashMap.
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
                    // headerField is required and always converted to a map.
                    HashMap<String, Object> headerField = JSONObjectToMap(resultJsonObj.getJSONObject("headerField"));
                    // Arguments follow the interface order, with bookVariant before bookName.
                    mCallback.call(bookId, bookVariant, bookName, bookRevision, free, backgrounded, elapsedWallClockTimeMilliseconds, elapsedInternetTime, errorDetails, errorObject, headerField, remoteUrl, startFraction, stopFraction, startSize, stopSize, stopReason, totalSize, transferFraction, transferRate, transferSize);
                }

            } catch (JSONException e) {
                // Malformed events are rethrown unchecked and not delivered.
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.DownloadCompleteCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    private static class OnStartupCompletionListenerCallbackWrapper implements UnityInteropCallbackManager.Callback {

        /**
         * Assigned once; one wrapper serves a single waitForStartupCompletion call.
         */
        private OnStartupCompletionListener mOnStartupCompletionListener;

        public OnStartupCompletionListenerCallbackWrapper(OnStartupCompletionListener onStartupCompletionListener) {
            mOnStartupCompletionListener = onStartupCompletionListener;
        }

        @Override
        public void call(String argJsonStr) {

            // Stays null on success, so any status other than 0 reports startup as successful.
            UnityInteropError initializationError = null;

            try {
                JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();

                int status = argJsonObj.getInt("s");

                if (status == 0) {
                    // Status 0: "v" must be the serialized error.
                    initializationError =
                            UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(
                                    argJsonObj.getJSONObject("v"));
                }
            } catch (JSONException e) {
                // Parse failures become a JSON_PARSING_ERROR that includes the raw JSON text, so
                // the listener is still called rather than an exception being thrown.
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

            // Called exactly once per delivered reply, whatever the outcome.
            mOnStartupCompletionListener.onStartupCompletion(initializationError);
        }
    }

    public interface ReaderDataLoadedCallback {
        /**
         * readerDataFileExists is false whenever error is non-null, because the wrapper only sets
         * it on a successfully parsed success reply.
         */
        void onReaderDataLoaded(
                boolean readerDataFileExists,
                UnityInteropError error);
    }

    private static class ReaderDataLoadedCallbackWrapper implements UnityInteropCallbackManager.Callback {

        /**
         * Registered one-shot on the main thread by initializeReaderStoreUiBackEnd.
         */
        private ReaderDataLoadedCallback mCallback;

        public ReaderDataLoadedCallbackWrapper(ReaderDataLoadedCallback callback) {
            mCallback = callback;
        }

        @Override
        public void call(String argJsonStr) {

            // Defaults used on failure: no file and no error until a branch sets them.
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
                    // On success "v" must be an object with a boolean readerDataFileExists.
                    readerDataFileExists = vJsonObj.getBoolean("readerDataFileExists");
                }
            } catch (JSONException e) {
                // Parse failures become a JSON_PARSING_ERROR instead of a thrown exception, so the
                // callback is still made, with readerDataFileExists left false.
                error =
                        new UnityInteropError(
                                "UnityInterop",
                                "JSON_PARSING_ERROR",
                                "Failed to parse JSON argument string passed to " +
                                        "ReaderStoreUiBackEnd.ReaderDataLoadedCallbackWrapper.call():  " +
                                        e.getMessage(),
                                UnityInteropExceptionTranslatorSingleton.getInstance().translateException(e));
            }
            // Called exactly once per delivered reply.
            mCallback.onReaderDataLoaded(readerDataFileExists, error);
        }
    }

    public interface GetProductByIdResultCallback {
        // Note: Pass null for error argument when no error; pass null for product argument when error
        void call(
            UnityInteropError error,
            ReaderStoreUiBackEndDataType.RDProduct product);
    }

    private static class GetProductByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // On success "v" must be an object; a null "v" throws rather than yielding a
                    // null product.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDProduct product = new ReaderStoreUiBackEndDataType.RDProduct(result);
                    mCallback.call(null, product);
                }

            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked, so the callback is skipped.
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

    private static class GetBookByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // On success "v" must be an object describing the book.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDBook book = new ReaderStoreUiBackEndDataType.RDBook(result);
                    mCallback.call(null, book);
                }

            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked.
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
        /**
         * Shared by all six display-collection getters.
         */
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
                    // On success "v" must be an array; each element is turned into a string by
                    // JSONArrayToList.
                    JSONArray json_array = argJsonObj.getJSONArray("v");
                    List<String> list = JSONArrayToList(json_array);
                    mCallback.call(null, list);
                }

            } catch (JSONException e) {
                // The message names GetDisplayShortProductListCollectionResultCallbackWrapper
                // whichever getter made the request.
                throw new RuntimeException(
                    "Failed to parse JSON argument string passed to " +
                    "ReaderStoreUiBackEnd.GetDisplayShortProductListCollectionResultCallbackWrapper call():  " +
                    e.getMessage(), e);
            }
        }
    }

    public interface GetProductListByIdResultCallback {
        /**
         * Receives the error with a null list on status 0, otherwise a null error with the parsed
         * list.
         */
        void call(
                UnityInteropError error,
                ReaderStoreUiBackEndDataType.RDProductList productList);
    }

    private static class GetProductListByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // On success "v" must be an object.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDProductList productList = new ReaderStoreUiBackEndDataType.RDProductList(result);
                    mCallback.call(null, productList);
                }

            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked.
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

    private static class GetLibraryListByIdResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
        /**
         * Assigned once; used for one reply.
         */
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
                    // On success "v" must be an object.
                    JSONObject result = argJsonObj.getJSONObject("v");
                    ReaderStoreUiBackEndDataType.RDLibraryList libraryList = new ReaderStoreUiBackEndDataType.RDLibraryList(result);
                    mCallback.call(null, libraryList);
                }

            } catch (JSONException e) {
                // Malformed replies are rethrown unchecked.
                throw new RuntimeException(
                        "Failed to parse JSON argument string passed to " +
                                "ReaderStoreUiBackEnd.GetLibraryListByIdResultCallbackWrapper call():  " +
                                e.getMessage(), e);
            }
        }
    }

	/**
	 * Set once in the constructor and used by every request method to send its message.
	 */
	private UnityPlayerFactory.UnityPlayer mUnityPlayer;

	/**
	 * Set once in the constructor. It is passed to the callback manager for main-thread delivery
	 * and to the dialog factories at construction.
	 */
	private Handler mMainThreadHandler;

	/**
	 * Created in the constructor with this instance and the FragmentManager.
	 */
	private ReaderStoreUiBackEndExceptionHandler mExceptionHandler;

	/**
	 * Reached by the back-end through the persistent createMessagePopup callback.
	 */
	private UnityInteropGeneralInfoDialogFactory mGeneralInfoDialogFactory;

	/**
	 * Reached by the back-end through the persistent createYesNoConfirmationPopup callback.
	 */
	private UnityInteropGeneralQuestionDialogFactory mGeneralQuestionDialogFactory;

	/**
	 * Reached by the back-end through the persistent createIndeterminateProgressPopup callback.
	 */
	private UnityInteropIndefiniteProgressDialogFactory mIndefiniteProgressDialogFactory;

	/**
	 * Reached by the back-end through the persistent createPurchaseConfirmationPopup callback.
	 */
	private UnityInteropPurchaseDialogFactory mPurchaseDialogFactory;

}
