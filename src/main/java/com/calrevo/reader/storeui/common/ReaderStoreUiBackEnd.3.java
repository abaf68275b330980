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
 * Sends store UI requests to the Unity player as JSON messages and routes the replies back through
 * registered callbacks. Every public method does its work later on WorkQueue, so it returns before
 * the request is sent. Each caller chooses per call whether replies go through the main-thread
 * handler.
 */
public class ReaderStoreUiBackEnd {
	
	private UnityPlayerFactory.UnityPlayer mUnityPlayer;
	private Handler mMainThreadHandler;
	
	public interface GetMarketingSlotByIdResultCallback {
		void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDMarketingSlot result);
	}
	
	public interface GetBookByIdResultCallback {
		void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDBook result);
	}
	
	public interface GetProductByIdResultCallback {
		void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDProduct result);
	}
	
	public interface GetLibraryListByIdResultCallback {
		void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDLibraryList result);
	}
	
	public interface GetProductListByIdResultCallback {
		void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDProductList result);
	}
	
	public interface GetDisplayCollectionResultCallback {
		void call(UnityInteropError error, List<String> result);
	}
	
	public interface OnExitCallback {
		void call(String videoId);
	}
	
	/**
	 * Turns an exit reply into a video id. The callback always runs, but it gets a non-null id
	 * only when status is 1 and "v" is present and not JSON null. Any other status, or a missing
	 * "v", passes null.
	 */
	private static class OnExitCallbackWrapper implements UnityInteropCallbackManager.Callback {
		private OnExitCallback mCallback;
		public OnExitCallbackWrapper(OnExitCallback callback) {
			mCallback = callback;
		}
		@Override
		public void call(String argJsonStr) {
			try {
				JSONTokener jsonTokener = new JSONTokener(argJsonStr);
				JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();

				int status = jsonObj.getInt("s");

				String videoId = null;
				
				if (status == 1) {
					if (!jsonObj.isNull("v")) {
						videoId = jsonObj.getString("v");
					}
				}
				
				mCallback.call(videoId);
			} catch (JSONException e1) {
				// Parse failures, including a missing or non-numeric "s", are rethrown unchecked
				// on whichever thread delivers the reply.
				throw new RuntimeException("Failed to parse JSON argument string passed to " +
						 "ReaderStoreUiBackEnd.OnExitCallbackWrapper() callback: " +
						 " " + e1.getMessage(), e1);
			}
		}
	}
	
	public interface OnLaunchedCallback {
		void call();
	}
	
	/**
	 * Runs the launch callback only for status 1. Replies with any other status are dropped
	 * without notice.
	 */
	private static class OnLaunchedCallbackWrapper implements UnityInteropCallbackManager.Callback {
		private OnLaunchedCallback mCallback;
		public OnLaunchedCallbackWrapper(OnLaunchedCallback callback) {
			mCallback = callback;
		}
		@Override
		public void call(String argJsonStr) {
			try {
				JSONTokener jsonTokener = new JSONTokener(argJsonStr);
				JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();

				int status = jsonObj.getInt("s");

				if (status == 1) {					
					mCallback.call();
				}
			} catch (JSONException e1) {
				throw new RuntimeException("Failed to parse JSON argument string passed to " +
						 "ReaderStoreUiBackEnd.OnLaunchedCallbackWrapper() callback: " +
						 " " + e1.getMessage(), e1);
			}
		}
	}
	
	/**
	 * Receives null on success and the deserialized error on failure.
	 */
	public interface OperationResultCallback {
		void call(UnityInteropError result);
	}
	
	/**
	 * Turns a reply into a single error-or-null result. Status 0 means failure, and "v" must then
	 * hold an error object. Every other status, not only 1, is reported as success with a null
	 * error.
	 */
	private static class OperationResultCallbackWrapper implements UnityInteropCallbackManager.Callback {
		private OperationResultCallback mCallback;
		public OperationResultCallbackWrapper(OperationResultCallback callback) {
			mCallback = callback;
		}
		@Override
		public void call(String argJsonStr) {
			try {
				JSONTokener jsonTokener = new JSONTokener(argJsonStr);
				JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();
				
				int status = jsonObj.getInt("s");
				
				// A status 0 reply without an object under "v" throws JSONException here. That
				// surfaces as the RuntimeException below and never reaches the callback.
				if (status == 0) {
					JSONObject error = jsonObj.getJSONObject("v");
					mCallback.call(UnityInteropErrorJsonSerializationUtils.deserializeJsonToUnityInteropError(error));
				} else {
					mCallback.call(null);
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument string passed to " +
						 "ReaderStoreUiBackEnd.OperationResultCallbackWrapper call(): " +
						 " " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Starts a book revision and reports back through three separately registered callbacks: the
	 * operation result, the launch and the exit. Each one gets its own id in the request.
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
				OnLaunchedCallbackWrapper onLaunchedCallbackWrapper = new OnLaunchedCallbackWrapper(onLaunchedCallback);
				OnExitCallbackWrapper onExitCallbackWrapper = new OnExitCallbackWrapper(onExitCallback);
				
				// A null handler means main-thread delivery was not requested. The thread then
				// used is left to the callback manager.
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				// All three callbacks are registered before the payload is built, because their
				// ids have to be written into it.
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(operationResultCallbackWrapper, callbackHandler, true);
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle onLaunchedCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(onLaunchedCallbackWrapper, callbackHandler, true);
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle onExitCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(onExitCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					// An empty indent keeps the payload on one line, e.g.
					// {"bookId":"b1","type":0,"resultCallbackId":...}.
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("bookId").value(bookId)
						.name("type").value(type.ordinal())
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.name("onLaunchedCallbackId").value(onLaunchedCallbackHandle.getId())
						.name("onExitCallbackId").value(onExitCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					// Writing to a StringWriter does not raise IOException. The catch is here
					// because JsonWriter declares it.
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.startBookRevision() call", e);
				}

				// The second argument is the request name and is kept equal to this method's name.
				// The payload carries the ids that route replies to the callbacks registered
				// above.
				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"startBookRevision",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Requests the short product list collection. Only the callback id is sent, and the list comes
	 * back as strings through GetDisplayCollectionResultCallback. The other
	 * getDisplay...Collection methods have the same shape and differ only in the request name.
	 */
	public void getDisplayShortProductListCollection(
			final GetDisplayCollectionResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				// The wrapper is created and registered on the WorkQueue thread. Replies can only
				// arrive for the id made here, after this run starts.
				GetDisplayCollectionResultCallbackWrapper getDisplayCollectionResultCallbackWrapper = new GetDisplayCollectionResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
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
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getDisplayShortProductListCollection() call", e);
				}

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayShortProductListCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Same request shape as the short list, sent under the name
	 * getDisplayLongProductListCollection.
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

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayLongProductListCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Same request shape as the short list, sent under the name getDisplayLibraryListCollection.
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

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayLibraryListCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Same request shape as the short list, sent under the name getDisplayMarketingSlotCollection.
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

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayMarketingSlotCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Same request shape as the short list, sent under the name
	 * getDisplayDownloadedBookCollection.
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

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayDownloadedBookCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Same request shape as the short list, sent under the name getDisplayUpdateBookCollection.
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

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getDisplayUpdateBookCollection",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Sends the product list id together with the callback id. A null id is written as JSON null
	 * rather than left out.
	 */
	public void getProductListById(
			final String productListId,
			final GetProductListByIdResultCallback resultCallback,
			final boolean runCallbackOnMainThread) {

		WorkQueue.schedule(new Runnable() {

			@Override
			public void run() {
				

				GetProductListByIdResultCallbackWrapper getProductListByIdResultCallbackWrapper = new GetProductListByIdResultCallbackWrapper(resultCallback);
				
				Handler callbackHandler = null;
				if (runCallbackOnMainThread) {
					callbackHandler = mMainThreadHandler;
				}
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getProductListByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("productListId").value(productListId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getProductListById() call", e);
				}

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getProductListById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Sends the library list id together with the callback id. A null id is written as JSON null.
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
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getLibraryListByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("libraryListId").value(libraryListId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getLibraryListById() call", e);
				}

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getLibraryListById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Sends the product id together with the callback id. A null id is written as JSON null.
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
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getProductByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("productId").value(productId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getProductById() call", e);
				}

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getProductById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Sends the book id together with the callback id. A null id is written as JSON null.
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
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getBookByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("bookId").value(bookId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getBookById() call", e);
				}

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getBookById",
						strWriter.toString());
			}
		});
	}
	
	/**
	 * Sends the marketing slot id together with the callback id. A null id is written as JSON
	 * null.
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
				
				final UnityInteropCallbackManager.RegisteredCallbackHandle resultCallbackHandle = UnityInteropCallbackManagerSingleton.getInstance().
						registerCallback(getMarketingSlotByIdResultCallbackWrapper, callbackHandler, true);
				
				StringWriter strWriter = new StringWriter();
				try {
					JsonWriter jsonWriter = new JsonWriter(strWriter);
					jsonWriter.setIndent("");
					jsonWriter.beginObject()
						.name("marketingSlotId").value(marketingSlotId)
						.name("resultCallbackId").value(resultCallbackHandle.getId())
						.endObject().close();
				} catch (IOException e) {
					throw new RuntimeException("Failed to generate JSON argument string for ReaderStoreUiBackEnd.getMarketingSlotById() call", e);
				}

				mUnityPlayer.UnitySendMessage(
						"UnitySendMessageMethod",
						"getMarketingSlotById",
						strWriter.toString());
			}
		});
	}
	
}
