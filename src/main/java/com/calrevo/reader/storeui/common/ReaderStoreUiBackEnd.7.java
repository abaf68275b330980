package com.calrevo.reader.storeui.common;

import android.os.Handler;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Callback wrappers that parse JSON replies from Unity, and methods that register and
 * unregister notification callbacks and start store actions by sending JSON arguments to Unity.
 */
public class ReaderStoreUiBackEnd {
	private UnityPlayerFactory.UnityPlayer mUnityPlayer;
	private Handler mMainThreadHandler;
	
	/**
	 * Receives the outcome of a single store action or of a register/unregister request; a null
	 * error means success.
	 */
	public interface OperationResultCallback {
		public void call(UnityInteropError error);
	}
	
	/**
	 * Turns Unity's reply of the form {"s":status,"v":value} into a single OperationResultCallback
	 * call.
	 */
	private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
		private OperationResultCallback mCallback;
		
		public OperationResultCallbackWrapper(OperationResultCallback callback) {
			mCallback = callback;
		}
		
		@Override
		public void call(String argJsonStr) {
			try {
				// The cast assumes the reply is a JSON object. A top-level array or string raises
				// ClassCastException, which the JSONException handler below does not catch.
				JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
				int status = argJsonObj.getInt("s");
				// Only status 0 is treated as failure. Any other status, not just 1, reaches the
				// callback as success with a null error, and "v" is not read in that case.
				if (status == 0) {
					// On failure "v" must be a JSON object; if it is missing or has another type,
					// getJSONObject throws and the reply surfaces as a RuntimeException.
					JSONObject error = argJsonObj.getJSONObject("v");
					
					mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
				}
				else {
					mCallback.call(null);
				}
			}
			catch (JSONException e) {
				// Malformed replies are not reported through the callback; the caller's callback
				// is never invoked for them.
				throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.OperationResultCallbackWrapper call():  " + e.getMessage(), e);
			}
		}
	}
	
	public interface CurrentSubscriptionOwnershipChangedNotificationCallback {
		public void call(ReaderStoreUiBackEndDataType.RDOwnership ownership);
	}
	
	public interface UserInfoChangedNotificationCallback {
		public void call(String passKitUrl, String displayName, String libraryUrl);
	}
	
	public interface ServerSettingChangedNotificationCallback {
		public void call(int serverHost);
	}
	
	/**
	 * Unlike the result wrapper, the notification wrappers act only on status 1. Every other
	 * status is dropped without any call, so a notification callback never learns about errors.
	 */
	private static class ServerSettingChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
		private ServerSettingChangedNotificationCallback mCallback;
		
		public ServerSettingChangedNotificationCallbackWrapper(ServerSettingChangedNotificationCallback callback) {
			mCallback = callback;
		}
		
		@Override
		public void call(String argJsonStr) {
			try {
				JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
				// getInt coerces numeric values, so a status of 1.0 also passes this check.
				if (argJsonObj.getInt("s") == 1) {
					int currentServerHost = argJsonObj.getInt("v");
					mCallback.call(currentServerHost);
				}
			}
			catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
			}
		}
	}
	
	public interface UserSettingChangedNotificationCallback {
		public void call(boolean shouldAutoUpdate);
	}
	
	/**
	 * Same contract as the server setting wrapper, but "v" must be readable as a boolean.
	 */
	private static class UserSettingChangedNotificationCallbackWrapper implements UnityInteropCallbackManager.Callback {
		private UserSettingChangedNotificationCallback mCallback;
		
		public UserSettingChangedNotificationCallbackWrapper(UserSettingChangedNotificationCallback callback) {
			mCallback = callback;
		}
		
		@Override
		public void call(String argJsonStr) {
			try {
				JSONObject argJsonObj = (JSONObject)new JSONTokener(argJsonStr).nextValue();
				if (argJsonObj.getInt("s") == 1) {
					boolean shouldAutoUpdate = argJsonObj.getBoolean("v");
					mCallback.call(shouldAutoUpdate);
				}
			}
			catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument string passed to ReaderStoreUiBackEnd.UserSettingChangedNotificationCallbackWrapper call():  " + e.getMessage(), e);
			}
		}
	}
	
	public interface GetSubscriptionManagementUrlResultCallback {
		public void call(UnityInteropError error, String url);
	}
	
	/**
	 * Both handles are registered before the message is scheduled, so their ids already exist when
	 * Unity sees them and can answer. The notification handle is returned because it is the one to
	 * pass to the matching unregister call. The result handle is registered with true and the
	 * notification handle with false.
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerCurrentSubscriptionOwnershipChangedNotification(final OperationResultCallback resultCallback, CurrentSubscriptionOwnershipChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper notificationCallbackWrapper = new CurrentSubscriptionOwnershipChangedNotificationCallbackWrapper(notificationCallback);
		
		// A null handler is passed when the caller does not ask for main-thread delivery; the
		// manager decides where the callback then runs.
		Handler callbackHandler = null;
		if (runCallbackOnMainThread) {
			callbackHandler = mMainThreadHandler;
		}
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(callbackWrapper, callbackHandler, true);
		final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(notificationCallbackWrapper, callbackHandler, false);
		
		// The message to Unity is sent later from WorkQueue, not on the calling thread, so this
		// method returns before Unity has received the request.
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				StringWriter strWriter = new StringWriter();
				
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					// An empty indent keeps the argument on one line, e.g.
					// {"resultCallbackId":<id>,"notificationCallbackId":<id>}.
					jsonWriter.setIndent("");

					// Key names are matched by the Unity side and must stay the same in the
					// register and unregister messages.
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
				
				// UnitySendMessage takes a receiver object name, a method name and one string
				// argument. The method name here must match the receiving method in Unity.
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerCurrentSubscriptionOwnershipChangedNotification", strWriter.toString());
			}
		});
		
		return notificationCallbackHandle;
	}
	
	/**
	 * Unlike registration, the result callback is created and registered inside the scheduled
	 * task. So its id exists only once WorkQueue runs, and this method returns without any handle.
	 */
	public void unregisterCurrentSubscriptionOwnershipChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
		WorkQueue.schedule(new Runnable() {
			@Override
			public void run() {
				// The wrapper is given the notification handle as well as the caller's result
				// callback.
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterCurrentSubscriptionOwnershipChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterCurrentSubscriptionOwnershipChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * Same sequence as registerCurrentSubscriptionOwnershipChangedNotification: register both
	 * callbacks, schedule the message, and return the notification handle for unregistering.
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerUserInfoChangedNotification(final OperationResultCallback resultCallback, UserInfoChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		UserInfoChangedNotificationCallbackWrapper notificationCallbackWrapper = new UserInfoChangedNotificationCallbackWrapper(notificationCallback);
		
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerUserInfoChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerUserInfoChangedNotification", strWriter.toString());
			}
		});
		
		return notificationCallbackHandle;
	}
	
	/**
	 * Counterpart of registerUserInfoChangedNotification; the handle passed in must be the one
	 * that method returned.
	 */
	public void unregisterUserInfoChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterUserInfoChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterUserInfoChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * Same sequence as the other register methods, for the auto-update user setting.
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerUserSettingChangedNotification(final OperationResultCallback resultCallback, UserSettingChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		UserSettingChangedNotificationCallbackWrapper notificationCallbackWrapper = new UserSettingChangedNotificationCallbackWrapper(notificationCallback);
		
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerUserSettingChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerUserSettingChangedNotification", strWriter.toString());
			}
		});
		
		return notificationCallbackHandle;
	}
	
	/**
	 * Counterpart of registerUserSettingChangedNotification; pass the handle that method returned.
	 */
	public void unregisterUserSettingChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterUserSettingChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterUserSettingChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * Same sequence as the other register methods, for the server host setting.
	 */
	public UnityInteropCallbackManager.RegisteredCallbackHandle registerServerSettingChangedNotification(final OperationResultCallback resultCallback, ServerSettingChangedNotificationCallback notificationCallback, final boolean runCallbackOnMainThread) {
		OperationResultCallbackWrapper callbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		ServerSettingChangedNotificationCallbackWrapper notificationCallbackWrapper = new ServerSettingChangedNotificationCallbackWrapper(notificationCallback);
		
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.registerServerSettingChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "registerServerSettingChangedNotification", strWriter.toString());
			}
		});
		
		return notificationCallbackHandle;
	}
	
	/**
	 * Counterpart of registerServerSettingChangedNotification; pass the handle that method
	 * returned.
	 */
	public void unregisterServerSettingChangedNotification(final OperationResultCallback resultCallback, final UnityInteropCallbackManager.RegisteredCallbackHandle notificationCallbackHandle, final boolean runCallbackOnMainThread) {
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
				}
				catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.unregisterServerSettingChangedNotification() call", e);
				}
				
				mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "unregisterServerSettingChangedNotification", strWriter.toString());
			}
		});
	}
	
	/**
	 * Unlike the notification methods, this one builds and sends the message on the calling
	 * thread, with no WorkQueue step. The result is always delivered through mMainThreadHandler.
	 */
	public void initiatePurchase(final String productId, OperationResultCallback resultCallback) {
		OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		
		// Registration comes before sending so that a reply from Unity finds the callback id
		// already registered.
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);
		
		StringWriter strWriter = new StringWriter();
		
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent("");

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
		
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "initiatePurchase", strWriter.toString());
	}
	
	/**
	 * Sent synchronously like initiatePurchase. The reply goes to a wrapper specific to this call,
	 * whose callback receives an error and a URL.
	 */
	public void getSubscriptionManagementUrl(final String productId, final String refreshUrl, GetSubscriptionManagementUrlResultCallback resultCallback) {
		GetSubscriptionManagementUrlResultCallbackWrapper resultCallbackWrapper = new GetSubscriptionManagementUrlResultCallbackWrapper(resultCallback);
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);
		
		StringWriter strWriter = new StringWriter();
		
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent("");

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
		
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "getSubscriptionManagementUrl", strWriter.toString());
	}
	
	/**
	 * Same shape and threading as initiatePurchase; only the Unity method name differs.
	 */
	public void performGooglePlayStorePurchase(final String productId, OperationResultCallback resultCallback) {
		OperationResultCallbackWrapper resultCallbackWrapper = new OperationResultCallbackWrapper(resultCallback);
		
		final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().registerCallback(resultCallbackWrapper, mMainThreadHandler, true);
		
		StringWriter strWriter = new StringWriter();
		
		try {
			JsonWriter jsonWriter = new JsonWriter(strWriter);
			jsonWriter.setIndent("");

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
		
		mUnityPlayer.UnitySendMessage("UnitySendMessageMethod", "performGooglePlayStorePurchase", strWriter.toString());
	}
}
