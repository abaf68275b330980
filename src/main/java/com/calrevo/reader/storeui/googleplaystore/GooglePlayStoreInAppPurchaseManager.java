package com.calrevo.reader.storeui.googleplaystore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.calrevo.bookengine.OnActivityResultListener;
import com.calrevo.reader.storeui.common.ListenerManager;
import com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that interacts with Google Play Store in-app purchase APIs directly.
 */
public class GooglePlayStoreInAppPurchaseManager
{
	private static final String LOG_TAG = "GooglePlayStoreInAppPurchaseManager";
	
	/**
	 * Sent as the API version with every billing call and recorded in every exception built here.
	 */
	private static final int IN_APP_BILLING_API_VERSION = 3;
	
	private static final String DEFAULT_IN_APP_BILLING_SERVICE_INTENT_ACTION =
			"com.android.vending.billing.InAppBillingService.BIND";
	
	private static final String DEFAULT_IN_APP_BILLING_SERVICE_PACKAGE = "com.android.vending";
	
	private ReaderStoreUiMainActivity	mReaderStoreUiMainActivity = null;
	private String						mInAppBillingServiceIntentAction = null;
	
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. Only
	 * checkIfBillingSupported tests it for null. The other AsyncTasks use it on their worker
	 * thread without a check, so a request made while it is null fails with a
	 * NullPointerException, which the task reports to its result callback as an error.
	 */
	private IInAppBillingService mGooglePlayStoreInAppBillingService = null;
	private GooglePlayStoreInAppBillingServiceConnection mGooglePlayStoreInAppBillingServiceConnection =
			new GooglePlayStoreInAppBillingServiceConnection();
	
	/**
	 * True only when bindService accepted the request. It decides whether onDestroy unbinds.
	 */
	private boolean mBoundBillingService = false;
	/**
	 * Starts false, so listeners registered before the first successful check are told that
	 * billing is unsupported.
	 */
	private boolean mBillingSupported = false;
	private ListenerManager<BillingSupportedChangeListener>
		mBillingSupportedChangeListenerManager =
		new ListenerManager<BillingSupportedChangeListener>();
	
	
	
	/**
	 * Instantiate new instance.
	 * 
	 * @param readerStoreUiMainActivity
	 *        Reference to the {@link ReaderStoreUiMainActivity} instance
	 *        owning this instance.
	 * @param inAppBillServiceIntentAction
	 *        Action to use to launch the Google Play Store in-app billing
	 *        service.  If {@code null} then the default
	 *        {@value #DEFAULT_IN_APP_BILLING_SERVICE_INTENT_ACTION} action will
	 *        be used.
	 */
	public GooglePlayStoreInAppPurchaseManager(ReaderStoreUiMainActivity readerStoreUiMainActivity,
	                                           String inAppBillServiceIntentAction)
	{
	    mReaderStoreUiMainActivity = readerStoreUiMainActivity;
	    mInAppBillingServiceIntentAction = inAppBillServiceIntentAction;
	    // Only null selects the default action. An empty string is kept and used as the action.
	    if (mInAppBillingServiceIntentAction == null)
			mInAppBillingServiceIntentAction = DEFAULT_IN_APP_BILLING_SERVICE_INTENT_ACTION;
    }
	
	/**
	 * Instantiate new instance.
	 * 
	 * @param readerStoreUiMainActivity
	 *        Reference to the {@link ReaderStoreUiMainActivity} instance
	 *        owning this instance.
	 */
	public GooglePlayStoreInAppPurchaseManager(ReaderStoreUiMainActivity readerStoreUiMainActivity)
	{
	    this(readerStoreUiMainActivity, null);
    }
	
	
	
	/**
	 * Must be called in the owning Activity's {@code onCreate()} method.
	 */
	public void onCreate()
	{
		// Bind to the Google Play Store in-app billing service.
		
		Log.d(LOG_TAG, "Attempting to bind Google Play Store in-app billing service.  Service "
				+ "intent action: \"" + mInAppBillingServiceIntentAction + "\"");
		Intent billingServiceIntent = new Intent(mInAppBillingServiceIntentAction);
		// The package is pinned only for the default action. An intent built from a custom action
		// is left without a package and is matched by its action alone.
		if (DEFAULT_IN_APP_BILLING_SERVICE_INTENT_ACTION.equals(mInAppBillingServiceIntentAction))
			billingServiceIntent.setPackage(DEFAULT_IN_APP_BILLING_SERVICE_PACKAGE);
		// bindService only starts the connection; mGooglePlayStoreInAppBillingService is set
		// later, on the main thread, in onServiceConnected. The returned flag is kept so that
		// onDestroy unbinds only a connection that was actually bound, because unbinding a
		// connection that is not bound throws IllegalArgumentException.
		mBoundBillingService = mReaderStoreUiMainActivity.bindService(
				billingServiceIntent,
				mGooglePlayStoreInAppBillingServiceConnection,
				Context.BIND_AUTO_CREATE);
		if (! mBoundBillingService)
			Log.e(LOG_TAG, "Failed to bind Google Play Store in-app billing service");
		else
			Log.d(LOG_TAG, "Successfully bound Google Play Store in-app billing service");
	}
	
	
	
	/**
	 * Must be called in the owning Activity's {@code onResume()} method.
	 */
	public void onResume()
	{
		// Support is re-checked each time the activity resumes. Before the service has connected
		// this only logs; onServiceConnected then runs the check itself.
		checkIfBillingSupported();
	}
	
	
	
	/**
	 * Must be called in the owning Activity's {@code onDestroy()} method.
	 */
	public void onDestroy()
	{
		// Unbinding does not call onServiceDisconnected, so mGooglePlayStoreInAppBillingService
		// and mBillingSupported keep their last values after this.
		if (mBoundBillingService)
			mReaderStoreUiMainActivity.unbindService(mGooglePlayStoreInAppBillingServiceConnection);
	}
	
	
	
	/**
	 * Register a listener that will be called with the current state of the
	 * {@code BILLING_SUPPORTED} property whenever the property changes.
	 * 
	 * This will also result in the listener being called immediately with
	 * the current state of the property the first time it is registered.
	 * 
	 * @param listener
	 *        Callback to call to notify of changes to the {@code
	 *        BILLING_SUPPORTED} property.  If the listener is already
	 *        registered its callback method will be called with the same data
	 *        as when the listener was originally registered but it will not
	 *        registered a second time.)
	 * @return
	 *         A listener handle that can be used to unregister the listener.
	 */
	public ListenerManager.ListenerHandle registerBillingSupportedChangeListener(BillingSupportedChangeListener listener)
	{
		// Register the listener.
		
		ListenerManager.ListenerHandle _listenerHandle = mBillingSupportedChangeListenerManager
				.registerListenerAndGetHandle(listener);
		
		// Send the listener the current value of BILLING_SUPPORTED.
		
		listener.onBillingSupportChange(mBillingSupported);
		
		// Return the listener handle.
		
		return _listenerHandle;
	}
	
	/**
	 * Make the callback calls of all registered
	 * {@link BillingSupportedChangeListener} objects.
	 */
	private void callBillingSupportChangeListeners()
	{
		// Runs on the main thread. It is reached only from onPostExecute or from
		// onServiceDisconnected, and Android calls both on the main thread.
		for (BillingSupportedChangeListener i : mBillingSupportedChangeListenerManager.getListenerIterable())
			i.onBillingSupportChange(mBillingSupported);
	}
	
	
	
	/**
	 * Perform a purchase.
	 * 
	 * @param productType
	 *        Type of product to purchase.  Valid values are:
	 *        <dl>
	 *          <dt>{@code inapp}
	 *          <dd>An in-apps product.  For use with any product that is not
	 *              subscription-based.
	 *          
	 *          <dt>{@code subs}
	 *          <dd>A subscription product.  For use with products that are
	 *              subscription-based.
	 *        </dl>
	 * @param productCode
	 *        Product code of the product to purchase.
	 * @param developerPayload
	 *        (Optional) Data to include in the purchase data object returned
	 *        for the purchase that will be returned in the
	 *        {@link #getPurchaseDetails(GetPurchaseDetailsResultCallback)}
	 *        API.  Can be {@code null} or an empty string to not include any
	 *        data.
	 * @param resultCallback
	 *        Callback to call with the result of the purchase operation when
	 *        it has finished.
	 */
	public void performPurchase(String productType,
	                            String productCode,
	                            String developerPayload,
	                            PerformPurchaseResultCallback resultCallback)
	{
		// Create the result callback wrapper for the final result.
		
		PerformPurchaseResultCallbackWrapper resultCallbackWrapper =
				new PerformPurchaseResultCallbackWrapper(resultCallback, productType, productCode,
						developerPayload);
		
		// A purchase runs in three steps: the AsyncTask fetches the buy intent, this callback
		// starts it, and a PerformPurchaseBuyIntentResultCallback reads the activity result. Every
		// step reports to resultCallbackWrapper, so every error that reaches resultCallback
		// carries the product type, code and payload.
		PerformPurchaseGetInAppPurchaseBuyIntentResultCallback getBuyIntentResultCallback =
				new PerformPurchaseGetInAppPurchaseBuyIntentResultCallback(productType, resultCallbackWrapper);
		
		GetInAppPurchaseBuyIntentAsyncTask getBuyIntentAsyncTask = new GetInAppPurchaseBuyIntentAsyncTask(
				productType, productCode, developerPayload, getBuyIntentResultCallback);
		// Returns at once. resultCallback is called later on the main thread, after the buy intent
		// has been fetched and, on success, after the purchase window has returned its result.
		getBuyIntentAsyncTask.execute();
	}
	
	
	
	/**
	 * Get details for all purchases performed by the current Google Play Store
	 * account.
	 * 
	 * @param resultCallback
	 *        Callback to call with the purchase detail data when all of the
	 *        purchase detail rests have been retrieved.
	 */
	public void getPurchaseDetails(final GetPurchaseDetailsResultCallback resultCallback)
	{
		Log.d(LOG_TAG, "Getting all Google Play Store purchase details...");
		
		// Create the final callback wrapper.
		
		final GetPurchaseDetailsResultCallback finalResultCallback =
				new GetPurchaseDetailsResultCallback() {
			public void call(Throwable error, List<PurchaseDetails> purchaseDetails) {
				
				// purchaseDetails is read only when error is null. On failure the chained
				// callbacks pass null.
				if (error == null)
					Log.d(LOG_TAG, String.format("Finished getting all Google Play Store " +
							"purchase details.  Found %s sets of the purchase details.",
							purchaseDetails.size()));
				else
					Log.d(LOG_TAG, "Failed to get Google Play Store purchase details.  " +
							"Error details:", error);
				
				// Always forwards the result, error or not; this wrapper only adds logging.
				resultCallback.call(error, purchaseDetails);
			}
		};
		
		// Retrieve the in-app purchase details.
		
		GetPurchaseDetailsGetInappPurchDetailsResultCallback getInappPurchaseDetailsResultCallback =
				new GetPurchaseDetailsGetInappPurchDetailsResultCallback(finalResultCallback);
		// Purchases are fetched by two tasks in sequence: "inapp" here, then "subs", started from
		// GetPurchaseDetailsGetInappPurchDetailsResultCallback once this one succeeds. The final
		// list holds all in-app purchases followed by all subscriptions.
		GetPurchaseDetailsAsyncTask getInappPurchaseDetailsAsyncTask = new GetPurchaseDetailsAsyncTask(
				"inapp", getInappPurchaseDetailsResultCallback);
		getInappPurchaseDetailsAsyncTask.execute();
	}
	
	
	
	/**
	 * Get details for the specified products.
	 * 
	 * @param productCodes
	 *        Product codes of the products to get details of.
	 * @param resultCallback
	 *        Callback to call with the product detail data when all of the
	 *        purchase detail rests have been retrieved.
	 */
	public void getProductDetails(List<String> productCodes,
	                              GetProductDetailsResultCallback resultCallback)
	{
		Log.d(LOG_TAG, "Getting Google Play Store product details...");
		
		// Retrieve the product details.
		
		GetProductDetailsAsyncTask getProductDetailsAsyncTask = new GetProductDetailsAsyncTask(
				productCodes, resultCallback);
		getProductDetailsAsyncTask.execute();
	}
	
	
	
	/**
	 * Set the new state of the {@code BILLING_SUPPORTED} property and, if
	 * changed, notify any registered {@link BillingSupportedChangeListener}
	 * objects.
	 * 
	 * @param billingSupported
	 *        New state of the {@code BILLING_SUPPORTED} property.
	 */
	private void setBillingSupported(boolean billingSupported)
	{
		// Change the state of the property.
		
		boolean oldBillingSupported = mBillingSupported;
		// Listeners hear only of real changes. Repeated checks that return the same value notify
		// nobody.
		mBillingSupported = billingSupported;
		
		// Notify listeners if the value has changed.
		
		if (oldBillingSupported != mBillingSupported)
			callBillingSupportChangeListeners();
	}
	
	
	
	/**
	 * Check if in-app purchase billing is supported by calling the
	 * {@code isBillingSupported} Google Play Store in-app billing service API
	 * and update the {@code BILLING_SUPPORTED} property based on its result.
	 */
	private void checkIfBillingSupported()
	{
		// Called from onResume and onServiceConnected, both on the main thread, so the service
		// field is read here on the same thread that sets it.
		Log.d(LOG_TAG, "Checking if Google Play Store billing is supported...");
		
		// If the Google Play Store billing service is not currently connected
		// then skip the billing supported API call (its call will fail).
		
		if (mGooglePlayStoreInAppBillingService == null)
		{
			Log.d(LOG_TAG, "No Google Play Store in-app billing service connected at this " +
					"time.  Skipping Google-Play-Store-billing-supported check for now.");
		}
		else
		{
			// Check if billing is supported.  If so update the value of the
			// BILLING_SUPPORTED property.
			
			IsBillingSupportedAsyncTask isBillingSupportedAsyncTask =
					new IsBillingSupportedAsyncTask(new CheckBillingSupportedIsBillingSupportedResultCallback());
			isBillingSupportedAsyncTask.execute();
		}
	}
	
	
	
	/**
	 * Result callback for in-app purchase billing service  {@code
	 * isBillingSupported} API calls.
	 */
	private interface IsBillingSupportedResultCallback
	{
		/**
		 * Called when the {@code isBillingSupported} API call has completed and the
		 * results determined.  The actual API result will be passed back as the
		 * parameters.
		 * 
		 * @param error
		 *        Error that occurred while calling the {@code
		 *        isBillingSupported} API.  Only populated if an error occurred
		 *        while trying to get the API results.  If no error occurred
		 *        then this parameter will be {@code null} and the characteristic
		 *        state values of the API results were used to populate the
		 *        other parameters.
		 * @param inappBillingSupported
		 *        {@code true} if in-app purchasing of products that are not
		 *        subscription based is supported.  {@code false} if not.
		 * @param subsBillingSupported
		 *        {@code true} if in-app purchasing of products that are
		 *        subscription based is supported.  {@code false} if not.
		 */
		public void call(Throwable error, boolean inappBillingSupported,
		                 boolean subsBillingSupported);
	}
	
	
	
	/**
	 * "Is billing supported" check result callback implementation for
	 * setting the value of the {@code BILLING_SUPPORTED} property.
	 */
	private class CheckBillingSupportedIsBillingSupportedResultCallback
			implements IsBillingSupportedResultCallback
	{
		@Override
        public void call(Throwable error, boolean inappBillingSupported, boolean subsBillingSupported)
		{
			// Starts false so that an error also leaves BILLING_SUPPORTED false.
			boolean billingSupported = false;
			if (error == null)
			{
				// Log the actual billing status.
				
				Log.d(LOG_TAG, String.format("Google Play Store in-app billing support:  " +
						"\"inapp\" supported = %b, \"subs\" supported = %b",
						inappBillingSupported, subsBillingSupported));
				
				// Determine if we consider in-app billing supported based on
				// what types of billing were reported to be supported.
				
				if (inappBillingSupported && subsBillingSupported)
					billingSupported = true;
				else
					billingSupported = false;
				
				// Log the resulting decision about the billing supported state.
				
				if (! billingSupported)
					Log.w(LOG_TAG, String.format("Google Play Store in-app billing not " +
							"currently supported (\"%s\" supported = %b, \"%s\" supported = %b)",
							"inapp", inappBillingSupported,
							"subs", subsBillingSupported));
			}
			else
				// Log the error that occurred.
				
				Log.e(LOG_TAG, "An error occurred while checking if Google Play Store in-app billing " +
						"is supported:",
						error);
			
			// Set the new state of the BILLING_SUPPORTED property.
			
			setBillingSupported(billingSupported);
        }
	}
	
	
	
	/**
	 * {@link AsyncTask} implementation for checking if Google Play Store
	 * in-app billing functionality is supported through the call of the
	 * {@code isBillingSupported} API.
	 */
	private class IsBillingSupportedAsyncTask
			extends AsyncTask<Void, Void, Void>
	{
		private final IsBillingSupportedResultCallback mResultCallback;
		
		private Throwable mError = null;
		private boolean mInappBillingSupported = false;
		private boolean mSubsBillingSupported = false;
		
		
		
		/**
		 * Instantiate new instance.
		 * 
		 * @param resultCallback
		 *        Callback to call with the results of the
		 *        {@code isBillingSupported} checks.
		 */
		public IsBillingSupportedAsyncTask(IsBillingSupportedResultCallback resultCallback)
		{
			mResultCallback = resultCallback;
		}
		
		
		
		/**
		 * Runs on a worker thread. The results are held in fields and handed to the callback in
		 * onPostExecute on the main thread. The service field is read again here, so a
		 * disconnection after the task was scheduled ends as a NullPointerException reported as an
		 * error.
		 */
		@Override
		protected Void doInBackground(Void... args)
		{
			// Call the Google Play Store in-app billing service
			// isBillingSupported for "inapp" and "subs" product types.
			// This may take a while.
			
			try
			{
				// The order matters. "inapp" is checked first. If that check throws, "subs" is
				// never checked and both flags keep their false defaults.
				mInappBillingSupported = checkIfBillingSupported("inapp");
				mSubsBillingSupported = checkIfBillingSupported("subs");
			}
			catch (Exception e)
			{
				mError = e;
			}
			
			return null;
		}



		@Override
		protected void onPostExecute(Void result)
		{
			// Call the isBillingSupported result callback with either an error,
			// if one occurred, or the results of the API call.
			
			mResultCallback.call(mError, mInappBillingSupported, mSubsBillingSupported);
		}
		
		
		
		/**
		 * Perform a single in-app billing service "isBillingSupported"
		 * API call for the specified type of billing.
		 * 
		 * @param type
		 *        Type of billing to check if supported.  Valid values are:
		 *        <dl>
		 *          <dt>{@code inapp}
		 *          <dd>In app.  For use with any product that is not
		 *              subscription-based.
		 *          
		 *          <dt>{@code subs}
		 *          <dd>Subscription.  For use with products that are
		 *              subscription-based.
		 *        </dl>
		 * @return
		 *         {@code true} if the specified type of billing is supported.
		 *         {@code false} if not.
		 * @throws Exception
		 *         If an error occurred while calling the API or interpreting
		 *         its results.
		 */
		private boolean checkIfBillingSupported(String type) throws Exception
		{
			// Do the API call.
			// This may result in Exceptions being thrown.
			
			int responseCodeInt = mGooglePlayStoreInAppBillingService.isBillingSupported(
					IN_APP_BILLING_API_VERSION,
					mReaderStoreUiMainActivity.getPackageName(),
					type);
			GooglePlayStoreInAppBillingServiceResposeCode responseCode =
					GooglePlayStoreInAppBillingServiceResposeCode.fromValue(responseCodeInt);
			
			// Interpret the response code to a boolean billing support
			// check result.
			
			boolean supported;
			switch (responseCode)
			{
				case RESULT_OK:
					// The requested type of billing is supported.
					supported = true;
					break;
				
				case RESULT_BILLING_UNAVAILABLE:
					// The requested type of billing is not available.
					supported = false;
					break;
				
				// Any response code other than RESULT_OK or RESULT_BILLING_UNAVAILABLE is treated
				// as an error, not as "unsupported". The exception ends doInBackground, so any
				// type not yet checked is skipped, and the callback sets BILLING_SUPPORTED to
				// false through its error path.
				default:
					// Something else went wrong.
					// Throw an exception.
					throw new GooglePlayStoreInAppBillingServiceException("Error occurred while " +
							"checking if \"" + type + "\" billing is supported via Google Play " +
							"Store in-app billing API",
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							type,
							responseCodeInt);
			}
			
			return supported;
		}
	}
	
	
	
	/**
	 * In-app purchase billing service connection callback handler.
	 */
	private class GooglePlayStoreInAppBillingServiceConnection
			implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Connect with and log the result.
			Log.d(LOG_TAG, "Google Play Store in-app billing service connected");
			
			// asInterface turns the raw binder into the AIDL proxy that every billing call in this
			// class uses.
			mGooglePlayStoreInAppBillingService = IInAppBillingService.Stub.asInterface(service);
			
			// Check if billing is supported.  If so update the value of the
			// BILLING_SUPPORTED property.
			
			checkIfBillingSupported();
		}
		
		/**
		 * Called when the connection to the service is lost, not on unbind. BILLING_SUPPORTED
		 * drops to false, and listeners are told only if it was true. Because the binding uses
		 * BIND_AUTO_CREATE, a later reconnection arrives through onServiceConnected, which checks
		 * support again.
		 */
		public void onServiceDisconnected(ComponentName name)
		{
			// Destroy the reference to the Google Play Store service.
			mGooglePlayStoreInAppBillingService = null;
			
			// Set the value of the BILLING_SUPPORTED property to false and
			// make any needed callbacks.
			
			setBillingSupported(false);
			
			// Log the event.
			Log.d(LOG_TAG, "Google Play Store in-app billing service disconnected");
		}
	};
	
	
	
	/**
	 * Callback that is called when the value of the {@code BILLING_SUPPORTED}
	 * property changes.
	 * 
	 */
	public static interface BillingSupportedChangeListener
	{
		/**
		 * Called when the value of the {@code BILLING_SUPPORTED} property
		 * changes.
		 * 
		 * @param billingSupported
		 *        New value of the {@code BILLING_SUPPORTED} property.
		 */
		public void onBillingSupportChange(boolean billingSupported);
		
	}
	
	
	
	/**
	 * Product details.
	 */
	public static class ProductDetails
	{
		public final String productCode;
		public final String productType;
		/**
		 * Holds the "price" field as text. It is not parsed or converted here.
		 */
		public final String productPrice;
		public final String productTitle;
		public final String productDescription;
		
		
		
		/**
		 * Instantiate new instance.
		 * 
		 * @param productCode
		 *        Product code of the product.
		 * @param productType
		 *        Product type of the product.  Will be one of:
		 *        <dl>
		 *          <dt>{@code inapp}
		 *          <dd>The product is an in-app product.
		 *          
		 *          <dt>{@code subs}
		 *          <dd>The product is a subscription-based product.
		 *        </dl>
		 * @param productPrice
		 *        Product price.
		 * @param productTitle
		 *        Product title.
		 * @param productDescription
		 *        Product description.
		 */
		public ProductDetails(String productCode,
				String productType,
				String productPrice,
				String productTitle,
				String productDescription)
		{
			this.productCode = productCode;
			this.productType = productType;
			this.productPrice = productPrice;
			this.productTitle = productTitle;
			this.productDescription = productDescription;
		}
		
	}
	
	
	
	/**
	 * Result callback {@link GooglePlayStoreInAppPurchaseManager#getProductDetails}.
	 */
	public static interface GetProductDetailsResultCallback
	{
		/**
		 * Called when the Google Play Store product details requested through
		 * {@link GooglePlayStoreInAppPurchaseManager#getProductDetails(List, GetProductDetailsResultCallback)}
		 * is complete.
		 * 
		 * @param error
		 *         {@code null} if the product detail retrieval operation
		 *         completed successfully.  If an error occurred while
		 *         retrieving the product details this parameter will not be
		 *         {@code null} and contain the error information.
		 * @param productDetails
		 *         If no error occurred then this will contain the product
		 *         detail data.  If an error did occur then its contents are
		 *         undefined.
		 */
		public void call(Throwable error, List<ProductDetails> productDetails);
		
	}
	
	
	
	/**
	 * {@link AsyncTask} implementation for retrieving details about
	 * a list of products from the Google Play Store.
	 * 
	 * @see #getProductDetails(List, GetProductDetailsResultCallback)
	 */
	private class GetProductDetailsAsyncTask
			extends AsyncTask<Void, Void, Void>
	{
		private final List<String> mProductCodes;
		private final String mProductType;
		private final GetProductDetailsResultCallback mResultCallback;
		
		private Throwable mError = null;
		/**
		 * Filled on the worker thread in doInBackground and read in onPostExecute. On error it may
		 * hold some entries and is passed to the callback as it is, alongside the error.
		 */
		private ArrayList<ProductDetails> mProductDetails =
				new ArrayList<GooglePlayStoreInAppPurchaseManager.ProductDetails>();
		
		
		
		/**
		 * Instantiate new instance.
		 */
		public GetProductDetailsAsyncTask(List<String> productCodes,
		                                  GetProductDetailsResultCallback resultCallback)
		{
			mProductCodes = productCodes;
			// Product details are always requested with type "subs", whatever codes are passed in.
			// The "inapp" type is never queried by this task.
			mProductType = "subs";
			mResultCallback = resultCallback;
		}
		
		
		
		@Override
		protected Void doInBackground(Void... args)
		{
			// Run the "get Google Play Store product details" operation.
			// This may take a while.
			
			try
			{
				getProductDetails();
			}
			catch (Exception e)
			{
				mError = e;
			}
			
			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Call the product details requests result callback with either an
			// error, if one occurred, or the product detail results.
			
			mResultCallback.call(mError, mProductDetails);
		}
		
		
		
		/**
		 * Run the "get Google Play Store product details" operation.
		 * 
		 * If this method throws an Exception {@link #mProductDetails} is left
		 * in an undefined state (i.e. it could be filled with any of the
		 * details not returned yet, or could also be empty).
		 * 
		 * @throws Exception
		 *         If an error occurred while retrieving or interpreting the
		 *         product details.
		 */
		private void getProductDetails()
				throws Exception
		{
			// Create the bundle to hold the product codes to get detail data
			// for.
			
			Bundle skusBundle = new Bundle();
			// putStringArrayList needs an ArrayList, so the caller's list is copied. A null
			// productCodes throws a NullPointerException here, inside doInBackground, and is
			// reported as an error.
			skusBundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(mProductCodes));
			
			// Do the API call to get the product details.
			
			Bundle productDetailsBundle = mGooglePlayStoreInAppBillingService.getSkuDetails(
					IN_APP_BILLING_API_VERSION,
					mReaderStoreUiMainActivity.getPackageName(),
					mProductType,
					skusBundle);
			
			// Get the response code and check it to see if everything is okay.
			
			if (! productDetailsBundle.containsKey("RESPONSE_CODE"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getSkuDetails() API did not return a response code",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			// Presence of RESPONSE_CODE is checked first because getInt returns 0 for a missing
			// key, and that default must not be read as a code from the service.
			int responseCodeInt = productDetailsBundle.getInt("RESPONSE_CODE");
			GooglePlayStoreInAppBillingServiceResposeCode responseCode =
					GooglePlayStoreInAppBillingServiceResposeCode.fromValue(responseCodeInt);
			if (! responseCode.equals(GooglePlayStoreInAppBillingServiceResposeCode.RESULT_OK))
				throw new GooglePlayStoreInAppBillingServiceException(
						"Error occurred while getting product details via " +
								"Google Play Store billing API",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType,
						responseCodeInt);
			
			// If we made it to here, then the product details were retrieved
			// successfully.  Interpret the results.
			
			// Get the product details JSON data list.
			
			if (! productDetailsBundle.containsKey("DETAILS_LIST"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getSkuDetails() API did not return " +
								"product detail list",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			ArrayList<String> productDetailJsonStrList =
					productDetailsBundle.getStringArrayList("DETAILS_LIST");
			// getStringArrayList returns null both when the value is null and when it is stored
			// under another type, so this one check covers both cases.
			if (productDetailJsonStrList == null)
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getSkuDetails() API returned product detail " +
								"list value that is either null or of the wrong type",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			// Process each product details JSON string.
			
			for (String productDetailJsonStr : productDetailJsonStrList)
			{
				try
				{
					// Every entry must have all five fields. A missing one makes getString throw,
					// which fails the whole request, not just that product.
					JSONObject argJsonObj = new JSONObject(productDetailJsonStr);
					ProductDetails productDetails = new ProductDetails(
							argJsonObj.getString("productId"),
							argJsonObj.getString("type"),
							argJsonObj.getString("price"),
							argJsonObj.getString("title"),
							argJsonObj.getString("description"));
					
					// Results follow the order of DETAILS_LIST as returned, which need not match
					// the order of mProductCodes.
					mProductDetails.add(productDetails);
				}
				catch (JSONException e)
				{
					// The JSONException is kept as the cause, so the failing key can be seen.
					throw new GooglePlayStoreInAppBillingException(
							"Google Play Store billing getSkuDetails() API returned product detail " +
									"list value that is either null or of the wrong type",
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							mProductType,
							e);
				}
			}
		}
		
		
		
	}
	
	
	
	/**
	 * In-app purchase details.
	 */
	public static class PurchaseDetails
	{
		public final String productType;
		public final String productCode;
		/**
		 * Kept exactly as the service returned it, because purchaseDataSignature signs that exact
		 * string. Reformatting or re-serialising the JSON would stop the signature from matching.
		 */
		public final String purchaseDataJsonStr;
		public final String purchaseDataSignature;
		
		
		
		/**
		 * Instantiate new instance.
		 * 
		 * @param productType
		 *        Product type of the purchased product.  Will be one of:
		 *        <dl>
		 *          <dt>{@code inapp}
		 *          <dd>The purchased product is an in-app product.
		 *          
		 *          <dt>{@code subs}
		 *          <dd>The purchased product is a subscription-based product.
		 *        </dl>
		 * @param productCode
		 *        Product code of the purchased product.
		 * @param purchaseDataJsonStr
		 *        Purchase data details in JSON string form.
		 * @param purchaseDataSignature
		 *        Signature for the purchase data details in JSON string form.
		 */
		public PurchaseDetails(String productType,
				String productCode,
				String purchaseDataJsonStr,
				String purchaseDataSignature)
		{
			this.productType = productType;
			this.productCode = productCode;
			this.purchaseDataJsonStr = purchaseDataJsonStr;
			this.purchaseDataSignature = purchaseDataSignature;
		}
		
		
		
		@Override
        public String toString()
		{
	        // Includes the full purchase data and signature, so anything that logs a
	        // PurchaseDetails logs both.
	        return String.format("<GooglePlayStoreInAppPurchaseManager.PurchaseDetails " +
	        		"Product Type = \"%s\", " +
	        		"Product Code = \"%s\", " +
	        		"Purchase Data JSON String = \"\"\"%s\"\"\"" +
	        		"Purchase Data Signature = \"%s\">",
	        		productType, productCode, purchaseDataJsonStr, purchaseDataSignature);
        }
		
	}
	
	
	
	/**
	 * Result callback {@link GooglePlayStoreInAppPurchaseManager#getPurchaseDetails}.
	 */
	public static interface GetPurchaseDetailsResultCallback
	{
		/**
		 * Called when the Google Play Store purchase details requested through
		 * {@link GooglePlayStoreInAppPurchaseManager#getPurchaseDetails(GetPurchaseDetailsResultCallback)}
		 * is complete.
		 * 
		 * @param error
		 *         {@code null} if the purchase detail retrieval operation
		 *         completed successfully.  If an error occurred while
		 *         retrieving the purchase details this parameter will not be
		 *         {@code null} and contain the error information.
		 * @param purchaseDetails
		 *         If no error occurred then this will contain the purchase
		 *         detail data.  If an error did occur then this will be {@code
		 *         null}.
		 */
		public void call(Throwable error, List<PurchaseDetails> purchaseDetails);
		
	}
	
	
	
	/**
	 * {@link AsyncTask} implementation for the part of the
	 * {@link GooglePlayStoreInAppPurchaseManager#getPurchaseDetails(GetPurchaseDetailsResultCallback)}
	 * operation that does the purchase details retrieval for a single product
	 * type.
	 * 
	 * @see #getPurchaseDetails(GetPurchaseDetailsResultCallback)
	 */
	private class GetPurchaseDetailsAsyncTask
			extends AsyncTask<Void, Void, Void>
	{
		private final String mProductType;
		private final GetPurchaseDetailsResultCallback mResultCallback;
		
		private Throwable mError = null;
		private ArrayList<PurchaseDetails> mPurchaseDetails = new ArrayList<PurchaseDetails>();
		
		
		
		/**
		 * Instantiate new instance.
		 */
		public GetPurchaseDetailsAsyncTask(String productType,
				GetPurchaseDetailsResultCallback resultCallback)
		{
			mProductType = productType;
			mResultCallback = resultCallback;
		}
		
		
		
		@Override
		protected Void doInBackground(Void... args)
		{
			// Run the "get Google Play Store purchase details" operation.
			// This will need to be called multiple times, one for each block
			// of results, until there are no more results to get.
			// This may take a while.
			
			try
			{
				// A null token requests the first page. Each page is appended to mPurchaseDetails
				// in order, and only a null token from a page ends the loop. An exception on any
				// page stops the loop and leaves the earlier pages in mPurchaseDetails, but the
				// chained callbacks then pass the error on with a null list.
				String continuationToken = null;
				do
				{
					 continuationToken = getPurchaseDetails(continuationToken);
				} while (continuationToken != null);
			}
			catch (Exception e)
			{
				mError = e;
			}
			
			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Call the purchase details requests result callback with either an
			// error, if one occurred, or the purchase results.
			
			mResultCallback.call(mError, mPurchaseDetails);
		}
		
		
		
		/**
		 * Run part of the "get Google Play Store purchase details" operation
		 * by getting the next block of results from the Google Play Store
		 * service.
		 * 
		 * If a single block of purchases does not have all of its purchase
		 * detail data set (i.e. purchase product code, purchase date JSON
		 * string, and purchase date signature) then this method will result
		 * in a {@link GooglePlayStoreInAppBillingException} being thrown.
		 * 
		 * If this method throws an Exception {@link #mPurchaseDetails} is left
		 * in an undefined state (i.e. it could be filled with any of the
		 * details not returned yet, or could also be empty).
		 * 
		 * @param continuationToken
		 *        The continuation token to pass to the billing API when
		 *        getting the next block of purchase detail results.  Pass
		 *        {@code null} to get the first block of results.
		 * @return
		 *         If there is still more purchase detail blocks left to be
		 *         retrieved then a continuation token to pass to the next
		 *         call of this method for getting the next block of purchase
		 *         detail results.  If there are no more purchase detail blocks
		 *         left to be retrieved then {@code null} will be returned.
		 * @throws Exception
		 *         If an error occurred while retrieving or interpreting the
		 *         product details.
		 */
		private String getPurchaseDetails(String continuationToken)
				throws Exception
		{
			// Run the Google Play Store getPurchases() operation for our
			// specified product type and the current continuation token.
			
			Bundle purchaseDetailsBundle = mGooglePlayStoreInAppBillingService.getPurchases(
					IN_APP_BILLING_API_VERSION,
					mReaderStoreUiMainActivity.getPackageName(),
					mProductType,
					continuationToken);
			
			// Get the response code and check it to see if everything is okay.
			
			if (! purchaseDetailsBundle.containsKey("RESPONSE_CODE"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API did not return a response code",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			int responseCodeInt = purchaseDetailsBundle.getInt("RESPONSE_CODE");
			GooglePlayStoreInAppBillingServiceResposeCode responseCode =
					GooglePlayStoreInAppBillingServiceResposeCode.fromValue(responseCodeInt);
			if (! responseCode.equals(GooglePlayStoreInAppBillingServiceResposeCode.RESULT_OK))
				throw new GooglePlayStoreInAppBillingServiceException(
						"Error occurred while getting purchase details via Google Play Store billing API",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType,
						responseCodeInt);
			
			// If we made it to here, then the purchase details were retrieved
			// successfully.  Interpret the results.
			
			// Get the lists in the result block that are part of our purchase
			// details (i.e. a list of purchase product codes, a list of
			// purchase data JSON strings, and a list of purchase signatures).
			// Sanity check them to make sure everything is okay.
			
			if (! purchaseDetailsBundle.containsKey("INAPP_PURCHASE_ITEM_LIST"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API did not return purchase product code list",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			if (! purchaseDetailsBundle.containsKey("INAPP_PURCHASE_DATA_LIST"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API did not return purchase data list",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			if (! purchaseDetailsBundle.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API did not return purchase data signature list",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			ArrayList<String> purchaseProductCodeList =
					purchaseDetailsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			if (purchaseProductCodeList == null)
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API returned purchase product code list value that is either null or of the wrong type",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			ArrayList<String> purchaseDataJsonStrList =
					purchaseDetailsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (purchaseDataJsonStrList == null)
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API returned purchase data list value that is either null or of the wrong type",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			ArrayList<String> purchaseDataSignatureList =
					purchaseDetailsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataSignatureList == null)
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getPurchases() API returned purchase data signature list value that is either null or of the wrong type",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			// Get the continuation token for the next call to this method to
			// use.
			
			String newContinuationToken =
					purchaseDetailsBundle.getString("INAPP_CONTINUATION_TOKEN");
			
			// Sanity check the sizes of the purchase data lists to make sure
			// everything is okay.
			
			int numPurchases = purchaseProductCodeList.size();
			// The three lists are parallel: entry i of each describes the same purchase, so their
			// lengths must be equal. For example, 3 product codes, 3 data strings and 2 signatures
			// fail the whole request here, with all three lists written into the message, so no
			// purchase is paired with another purchase's signature.
			if ((purchaseDataJsonStrList.size() != numPurchases) ||
			     (purchaseDataSignatureList.size() != numPurchases))
				throw new GooglePlayStoreInAppBillingException(
						String.format("Purchase product code, purchase data, and purchase data " +
								"signature lists returned by Google Play Store billing getPurchases() " +
								"API not have consistent sizes (size of purchase product code list = %s, " +
								"size of purchase data list = %s, size of purchase data signature " +
								"list = %s).\n" +
								"Purchase product code list:%s\n" +
								"Purchase data list:%s\n" +
								"Purchase data signature list:%s",
								purchaseProductCodeList.size(),
								purchaseDataJsonStrList.size(),
								purchaseDataSignatureList.size(),
								(purchaseProductCodeList.size() > 0) ?
										"\n  - \"" + TextUtils.join("\"\n  - \"",
												purchaseProductCodeList) + "\""
										: "  None",
								(purchaseDataJsonStrList.size() > 0) ?
										"\n  - \"\"\"" + TextUtils.join("\"\"\"\n  - \"\"\"",
												purchaseDataJsonStrList) + "\"\"\""
										: "  None",
								(purchaseDataSignatureList.size() > 0) ?
										"\n  - \"" + TextUtils.join("\"\n  - \"",
												purchaseDataSignatureList) + "\""
										: "  None"),
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			// Now create a PurchaseDetails object for each purchase in the
			// current purchase details block and add them to the results list.
			
			for (int i = 0; i < numPurchases; ++i)
				mPurchaseDetails.add(new PurchaseDetails(
						mProductType,
						purchaseProductCodeList.get(i),
						purchaseDataJsonStrList.get(i),
						purchaseDataSignatureList.get(i)));
	        
	        // The token was read before the size check but is returned only when the page passed
	        // every check. A missing key gives null, which ends the loop in doInBackground.
	        return newContinuationToken;
        }
		
	}
	
	
	
	/**
	 * {@link GetPurchaseDetailsResultCallback} implementation to call after
	 * the "get in-app product details" step of the
	 * {@link GooglePlayStoreInAppPurchaseManager#getPurchaseDetails(GetPurchaseDetailsResultCallback)}
	 * operation and run the "get subscription product details" part of the
	 * {@code getPurchaseDetails()} operation.
	 */
	private class GetPurchaseDetailsGetInappPurchDetailsResultCallback
			implements GetPurchaseDetailsResultCallback
	{
		private final GetPurchaseDetailsResultCallback mResultCallback;
		
		
		
		public GetPurchaseDetailsGetInappPurchDetailsResultCallback(GetPurchaseDetailsResultCallback resultCallback)
		{
			mResultCallback = resultCallback;
		}
		
		
		
		public void call(Throwable error, List<PurchaseDetails> purchaseDetails)
		{
			try
			{
				// If an error occurred while getting the details for the
				// in-app products then return the error and don't continue
				// with the "get subscription product details" operation.
				
				if (error != null)
				{
					// On error the subs step never runs, and the caller gets a null list rather
					// than the partial in-app results.
					mResultCallback.call(error, null);
					return;
				}
				
				// If we got here then the "get in-app prodcut details" step
				// of the job completed successfully and it is now time to run
				// the "get subscription product details" part of the operation.
				
				GetPurchaseDetailsGetSubsPurchDetailsResultCallback
						getSubsPurchaseDetailsResultCallback =
						new GetPurchaseDetailsGetSubsPurchDetailsResultCallback(
								purchaseDetails, mResultCallback);
				// This runs from onPostExecute of the in-app task, so execute() is called on the
				// main thread, as AsyncTask requires.
				GetPurchaseDetailsAsyncTask getSubsPurchaseDetailsAsyncTask =
						new GetPurchaseDetailsAsyncTask("subs",
								getSubsPurchaseDetailsResultCallback);
				getSubsPurchaseDetailsAsyncTask.execute();
			}
			catch (Exception e)
			{
				// A failure to create or start the subs task is handed to the final callback
				// instead of escaping onPostExecute.
				mResultCallback.call(e, null);
			}
		}
		
	}
	
	
	
	/**
	 * {@link GetPurchaseDetailsResultCallback} implementation to call after
	 * the "get subscription product details" step of the
	 * {@link GooglePlayStoreInAppPurchaseManager#getPurchaseDetails(GetPurchaseDetailsResultCallback)}
	 * operation.
	 */
	private class GetPurchaseDetailsGetSubsPurchDetailsResultCallback
			implements GetPurchaseDetailsResultCallback
	{
		private final List<PurchaseDetails> mInappPurchaseDetails;
		private final GetPurchaseDetailsResultCallback mResultCallback;
		
		
		
		public GetPurchaseDetailsGetSubsPurchDetailsResultCallback(List<PurchaseDetails> inappPurchaseDetails,
					GetPurchaseDetailsResultCallback resultCallback)
		{
			mInappPurchaseDetails = inappPurchaseDetails;
			mResultCallback = resultCallback;
		}
		
		
		
		public void call(Throwable error, List<PurchaseDetails> purchaseDetails)
		{
	        try
	        {
	        	// If an error occurred while getting the details for the
	        	// subscription products then return the error and don't
	        	// combine the results.
	        	
	        	if (error != null)
	        	{
	        		mResultCallback.call(error, null);
	        		return;
	        	}
	        	
	        	// If we got here then the "get subscription prodcut details"
	        	// step of the job completed successfully.
	        	// Combine the purchase details returned for the in-app products
	        	// and the purchase details returned by this step and call the
	        	// final result callback.
	        	
	        	List<PurchaseDetails> allPurchaseDetails = new ArrayList<PurchaseDetails>(
	        			mInappPurchaseDetails.size() + purchaseDetails.size());
	        	// In-app purchases come first, then subscriptions.
	        	allPurchaseDetails.addAll(mInappPurchaseDetails);
	        	allPurchaseDetails.addAll(purchaseDetails);
	        	
	        	mResultCallback.call(null, allPurchaseDetails);
	        }
	        catch (Exception e)
	        {
	        	mResultCallback.call(e, null);
	        }
        }
		
	}
	
	
	
	/**
	 * Callback that is used to handle the result of part 2 of the Google Play
	 * Store in-app purchase flow of calling a
	 * {@link ReaderStoreUiMainActivity#startIntentSenderForResult} operation with the buy
	 * intent that should have been returned to the caller of the
	 * {@link GooglePlayStoreInAppPurchaseManager#performPurchase} API.
	 */
	private class PerformPurchaseBuyIntentResultCallback
			implements OnActivityResultListener
	{
		/**
		 * Shadows the outer LOG_TAG. A non-static inner class may declare this static field only
		 * because it is a compile-time constant.
		 */
		private static final String LOG_TAG = "GooglePlayStoreInAppPurchaseManager.PerformPurchaseBuyIntentResultCallback";
		
		private final String mProductType;
		private final PerformPurchaseResultCallback mResultCallback;
		
		
		
		/**
		 * Instantiate new instance.
		 * 
		 * @param productType
		 *        Type of product being purchased.
		 * @param resultCallback
		 *        Callback to call with the result of the purchase.
		 */
		public PerformPurchaseBuyIntentResultCallback(String productType,
		                                              PerformPurchaseResultCallback resultCallback)
		{
			mProductType = productType;
			mResultCallback = resultCallback;
		}
		
		
		
		public void onActivityResult(int resultCode, Intent data)
		{
			try
			{
				// Any exception thrown while reading the result, including the deliberate ones
				// below, reaches resultCallback as an error with purchaseCanceled false.
				processActivityResult(resultCode, data);
			}
			catch (Exception e)
			{
				mResultCallback.call(e, false, null, null);
			}
		}
		
		
		
		/**
		 * Process the results of the buy intent {@link
		 * ReaderStoreUiMainActivity#startIntentSenderForResult} operation.
		 * 
		 * @see #onActivityResult
		 * 
		 * @param resultCode
		 *        Result code for the original buy intent operation passed
		 *        along by the Google Play Store service.  Possible values
		 *        are:
		 *        <dl>
		 *          <dt>{@code Activity.RESULT_OK}
		 *          <dd>The buy intent finished.  The purchase details, or
		 *              the user cancellation, will need to be extracted from
		 *              {@code data}.
		 *          
		 *          <dt>{@code Activity.RESULT_CANCELED}
		 *          <dd>Something, for some unknown reason, went wrong during
		 *              the purchase process.  No error information, unfortunately,
		 *              is provided, with only this result code to represent the
		 *              error.
		 *        </dl>
		 *         This callback will attempt to further interpret {@code
		 *         resultCode} into other error conditions if specified by the
		 *         Google Play Store service by using the response code returned
		 *         in the result data, {@code data}.
		 * @param data
		 *         Data from the buy intent operation.  This data holds the
		 *         error code, and other information, for the purchase
		 *         operation.
		 * @throws Exception
		 *         If an error occurred processing the buy intent result.
		 */
		private void processActivityResult(int resultCode, Intent data)
				throws Exception
		{
			// Process the result code.
			
			switch (resultCode)
			{
				// RESULT_OK only means the buy activity finished. Whether the purchase went
				// through, failed or was canceled is decided by the RESPONSE_CODE extra checked
				// below.
				case Activity.RESULT_OK:
					// This is a success case.
					break;
				
				// RESULT_CANCELED is always reported as an error here, never as a user
				// cancellation. A user cancellation is recognised only through the
				// RESULT_USER_CANCELED response code read from the extras below, and that check is
				// reached only when the activity result is RESULT_OK.
				case Activity.RESULT_CANCELED:
					// Something, for some unknown reason, went wrong during
					// the purchase process.  No error information, unfortunately,
					// is provided, with only this result code to represent the
					// error.
					
					throw new GooglePlayStoreInAppBillingException(
							"Google Play Store buy intent returned result code RESULT_CANCELED.  " +
									"Some unknown error occurred during the purchase process.",
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							mProductType);
				
				default:
					// I'm not sure if this situation is even possible, unless
					// the Google Play Store service fails to send a result code
					// corresponding to the static result codes of an Activity.
					// But we need to return an error if that happens.
					
					throw new GooglePlayStoreInAppBillingException(
							"Google Play Store buy intent returned unknown result code " +
							resultCode,
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							mProductType);
			}
			
			// Get the data returned by the buy intent operation.
			
			Bundle dataExtras = data.getExtras();
			// If data itself is null, the getExtras call just above throws a NullPointerException,
			// which onActivityResult reports as an error.
			if (dataExtras == null)
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store buy intent did not return any extras",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			// Get the response code and check it to see if everything is okay.
			
			if (! dataExtras.containsKey("RESPONSE_CODE"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store buy intent did not return a response code",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			int responseCodeInt = dataExtras.getInt("RESPONSE_CODE");
			GooglePlayStoreInAppBillingServiceResposeCode responseCode =
					GooglePlayStoreInAppBillingServiceResposeCode.fromValue(responseCodeInt);
			// A user cancellation is not an error. The callback gets a null error,
			// purchaseCanceled true, and null data and signature, and the wrapper passes this
			// through unchanged.
			if (responseCode.equals(GooglePlayStoreInAppBillingServiceResposeCode.RESULT_USER_CANCELED))
			{
				// If this is the RESULT_USER_CANCELED response code then call
				// the result callback with the canceled flag.  We should not
				// call the result callback with an exception since this
				// situation is not an error.
				
				Log.d(LOG_TAG, "processActivityResult() - Purchase canceled by user");
				mResultCallback.call(null, true, null, null);
			}
			else
			{
				// Every response code other than RESULT_USER_CANCELED and RESULT_OK fails the
				// purchase, with the raw code kept in the exception.
				if (!responseCode.equals(GooglePlayStoreInAppBillingServiceResposeCode.RESULT_OK))
					throw new GooglePlayStoreInAppBillingServiceException(
							"Error occurred while running Google Play Store billing buy intent",
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							mProductType,
							responseCodeInt);
				
				// If we made it to here then the purchase was completed
				// successfully.  We can now get the purchase details from the
				// result extras.
				
				if (! dataExtras.containsKey("INAPP_PURCHASE_DATA"))
					throw new GooglePlayStoreInAppBillingException(
							"Google Play Store buy intent did not return purchase data",
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							mProductType);
				
				if (! dataExtras.containsKey("INAPP_DATA_SIGNATURE"))
					throw new GooglePlayStoreInAppBillingException(
							"Google Play Store buy intent did not return purchase data signature",
							IN_APP_BILLING_API_VERSION,
							mReaderStoreUiMainActivity.getPackageName(),
							mProductType);
				
				// The purchase data and its signature are both written to the debug log in full.
				Log.d(LOG_TAG, String.format("processActivityResult() - Google Play Store purchase buy " +
						"intent returned successfully (purchase data string = \"%s\", " +
						"purchase data signature = \"%s\")",
						dataExtras.getString("INAPP_PURCHASE_DATA"),
						dataExtras.getString("INAPP_DATA_SIGNATURE")));
				
				// Key presence was checked above, but getString still returns null for a value
				// stored under another type, so null can reach the callback here.
				mResultCallback.call(null, false,
						dataExtras.getString("INAPP_PURCHASE_DATA"),
						dataExtras.getString("INAPP_DATA_SIGNATURE"));
			}
        }
		
	}
	
	
	
	/**
	 * {@link GetInAppPurchaseBuyIntentResultCallback} implementation for the
	 * {@link GooglePlayStoreInAppPurchaseManager#performPurchase} operation.
	 * 
	 * This callback simply starts the buy intent it is given via a call to
	 * {@link ReaderStoreUiMainActivity#startIntentSenderForResult} that will start the,
	 * presumed, Google Play Store purchase window that the user will interact
	 * with to perform the product purchase.  The
	 * {@link PerformPurchaseResultCallback} passed to the {@link
	 * GooglePlayStoreInAppPurchaseManager#performPurchase} operation will be
	 * called with the error if one occurred (if the pending intent is not
	 * successfully started) and the result of the {@link
	 * ReaderStoreUiMainActivity#startIntentSenderForResult} operation that gets run to start
	 * the buy intent.  The actual results of the purchase will be passed to the
	 * {@code PerformPurchaseResultCallback} by a
	 * {@link PerformPurchaseBuyIntentResultCallback} passed as the callback for
	 * the buy intent.
	 */
	private class PerformPurchaseGetInAppPurchaseBuyIntentResultCallback
			implements GetInAppPurchaseBuyIntentResultCallback
	{
		private final String mProductType;
		private final PerformPurchaseResultCallback mResultCallback;
		
		
		
		/**
		 * Instantiate new instance.
		 * 
		 * @param productType
		 *        Type of product being purchased.
		 * @param resultCallback
		 *        Callback to call with the result of the purchase.
		 */
		public PerformPurchaseGetInAppPurchaseBuyIntentResultCallback(String productType,
		                                                              PerformPurchaseResultCallback resultCallback)
		{
			mProductType = productType;
			mResultCallback = resultCallback;
		}
		
		
		
		@Override
        public void call(Throwable error, PendingIntent pendingBuyIntent)
		{
			// On this path no purchase window is shown.
			if (error != null)
			{
				// If an error occurred while trying to get the buy intent, call
				// the result callback with the error.
				
				mResultCallback.call(error, false, null, null);
			}
			else
			{
				// Start the buy intent.  This will start the,
				// presumed, Google Play Store purchase window that the user will interact
				// with to perform the product purchase and will result in a
				// PerformPurchaseBuyIntentResultCallback being called with the purchase
				// results.
				// If an error occurs at this step then the exception will catch it.
				
				try
				{
					// A null pendingBuyIntent fails here with a NullPointerException and is
					// reported through the catch below. The new
					// PerformPurchaseBuyIntentResultCallback receives the same wrapped callback,
					// so the final purchase result reaches the caller with the same error
					// wrapping.
					mReaderStoreUiMainActivity.startIntentSenderForResult(
							pendingBuyIntent.getIntentSender(),
							new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0),
							new PerformPurchaseBuyIntentResultCallback(mProductType, mResultCallback));
				}
				catch (Exception e)
				{
					// Call the result callback with the error that prevented
					// the start of the Google Play Store purchase customer
					// interaction window from starting.
					
					mResultCallback.call(e, false, null, null);
				}
			}
		}
		
	}
	
	
	
	/**
	 * Result callback for {@link GetInAppPurchaseBuyIntentAsyncTask}
	 * requests.
	 */
	private static interface GetInAppPurchaseBuyIntentResultCallback
	{
		
		/**
		 * Called when the {@link GetInAppPurchaseBuyIntentAsyncTask} within a
		 * call to {@link #performPurchase} has finished.
		 * 
		 * Either {@code error} or {@code pendingBuyIntent} will be non-null.
		 * 
		 * @param error
		 *         If an error occurred while performing the API call this will
		 *         be set to the Throwable representing the error.  This will
		 *         be {@code null} if no error occurred.
		 * @param pendingBuyIntent
		 *         Will be the pending buy intent.  This will be {@code null} if
		 *         an error occurred.
		 */
		public void call(Throwable error, PendingIntent pendingBuyIntent);
		
	}
	
	
	
	/**
	 * {@link AsyncTask} implementation for getting the pending buy intent
	 * from the Google Play Store for the sake of starting a purchase operation.
	 */
	private class GetInAppPurchaseBuyIntentAsyncTask
			extends AsyncTask<Void, Void, Void>
	{
		private final String mProductType;
		private final String mProductCode;
		private final String mDeveloperPayload;
		private final GetInAppPurchaseBuyIntentResultCallback mResultCallback;
		
		private Throwable mError = null;
		private PendingIntent mPendingBuyIntent = null;
		
		
		
		/**
		 * Instantiate new instance.
		 */
		GetInAppPurchaseBuyIntentAsyncTask(String productType,
		                                   String productCode,
		                                   String developerPayload,
		                                   GetInAppPurchaseBuyIntentResultCallback resultCallback)
		{
			mProductType = productType;
			mProductCode = productCode;
			mDeveloperPayload = developerPayload;
			mResultCallback = resultCallback;
		}
		
		
		
		@Override
        protected Void doInBackground(Void... params)
		{
			// Run the "get Google Play Store buy intent" operation.
			// This may take a while.
			
			try
			{
				mPendingBuyIntent = getBuyIntent();
			}
			catch (Exception e)
			{
				mError = e;
			}
			
			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Call the product purchase API result callback with either an
			// error, if one occurred, or the resulting pending buy intent.
			
			mResultCallback.call(mError, mPendingBuyIntent);
		}
		
		
		
		/**
		 * Run the API call to get the pending buy intent object for completing
		 * a product purchase operation.
		 * 
		 * @return
		 *         The pending buy intent to start to complete the product
		 *         purchase operation.
		 * @throws Exception
		 *         If an error occurred while trying to get or interpret the
		 *         pending intent.
		 */
		private PendingIntent getBuyIntent()
				throws Exception
		{
			// Run the Google Play Store getBuyIntent() operation for the
			// parameters given.
			
			Bundle buyIntentBundle = mGooglePlayStoreInAppBillingService.getBuyIntent(
					IN_APP_BILLING_API_VERSION,
					mReaderStoreUiMainActivity.getPackageName(),
					mProductCode,
					mProductType,
					mDeveloperPayload);
			
			// Get the response code and check it to see if everything is okay.
			
			if (! buyIntentBundle.containsKey("RESPONSE_CODE"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getBuyIntent() API did not return a response code",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			int responseCodeInt = buyIntentBundle.getInt("RESPONSE_CODE");
			GooglePlayStoreInAppBillingServiceResposeCode responseCode =
					GooglePlayStoreInAppBillingServiceResposeCode.fromValue(responseCodeInt);
			if (! responseCode.equals(GooglePlayStoreInAppBillingServiceResposeCode.RESULT_OK))
				throw new GooglePlayStoreInAppBillingServiceException(
						"Error occurred while getting Google Play Store billing buy intent",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType,
						responseCodeInt);
			
			// If we made it to here then we got and verified the pending buy
			// intent.  Return it.
			
			if (! buyIntentBundle.containsKey("BUY_INTENT"))
				throw new GooglePlayStoreInAppBillingException(
						"Google Play Store billing getBuyIntent() API did not return a buy intent",
						IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType);
			
			// getParcelable returns null for a value that is not Parcelable, and a Parcelable of
			// another class makes this cast throw ClassCastException. Either way the failure
			// surfaces as an error further along the callback chain.
			return (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
        }
		
	}
	
	
	
	/**
	 * Implementation of the {@link PerformPurchaseResultCallback} that is
	 * given to the call of {@link GooglePlayStoreInAppPurchaseManager#performPurchase}
	 * that will pass the final result onto the original callback given to {@link
	 * GooglePlayStoreInAppPurchaseManager#performPurchase}.
	 * 
	 * This implementation of {@code PerformPurchaseResultCallback} is able
	 * to generate more detailed error information than the simple exception
	 * that can be returned from the purchase process.  This output from this
	 * class is this more detailed product purchase exception that wraps the
	 * original purchase exception with error information unique to purchase
	 * operation.
	 * 
	 * @see PerformPurchaseResultCallback
	 */
	private class PerformPurchaseResultCallbackWrapper
			implements PerformPurchaseResultCallback
	{
		private final PerformPurchaseResultCallback mResultCallback;
		private final String mProductType;
		private final String mProductCode;
		private final String mDeveloperPayload;
		
		
		
		/**
		 * Instantiate new instance.
		 * 
		 * @param resultCallback
		 *        Callback to call with the final results of the purchase.
		 * @param productType
		 *        Type of product the purchase is for.
		 * @param productCode
		 *        Product code being purchased.
		 * @param developerPayload
		 *        (Optional) Developer payload included with the purchase
		 *        operation or {@code null} or empty string if not included.
		 */
		public PerformPurchaseResultCallbackWrapper(PerformPurchaseResultCallback resultCallback,
		                                            String productType,
		                                            String productCode,
		                                            String developerPayload)
		{
			mResultCallback = resultCallback;
			mProductType = productType;
			mProductCode = productCode;
			mDeveloperPayload = developerPayload;
		}
		
		
		
		@Override
        public void call(Throwable error, boolean purchaseCanceled,
                String purchaseDataJsonStr, String purchaseDataSignature)
        {
			// Only errors are wrapped; a success or a user cancellation passes through untouched.
			// Each purchase creates one wrapper and every step reports to it, so an error is
			// wrapped once, with this purchase's product type, code and payload.
			if (error != null)
				// Generate a more detailed error object specifically for
				// product purchase results.
				
				error = new GooglePlayStoreInAppBillingProductPurchaseException(
						String.format("An error occurred while trying to purchase the " +
					          "\"%s\" product \"%s\" using the Google Play Store " +
					          "billing API",
					          mProductType, mProductCode),
					    IN_APP_BILLING_API_VERSION,
						mReaderStoreUiMainActivity.getPackageName(),
						mProductType,
						mProductCode,
						mDeveloperPayload,
						error);
			
			// Call the final result callback with the result from the
			// original callback.
			
			mResultCallback.call(error, purchaseCanceled, purchaseDataJsonStr,
			                     purchaseDataSignature);
        }
		
	}
	
	
	
	/**
	 * Result callback for product purchase requests performed through {@link
	 * #performPurchase}.
	 */
	public static interface PerformPurchaseResultCallback
	{
		
		/**
		 * Called when the purchase operation started through a call to {@link
		 * #performPurchase} has finished.
		 * 
		 * @param error
		 *        If an error occurred while performing the purchase this will
		 *        be set to the Throwable representing the error.  This will
		 *        be {@code null} if no error occurred.
		 * @param purchaseCanceled
		 *        {@code true} if the purchase was canceled by the user.
		 *        {@code false} if not canceled.  If the purchase was canceled
		 *        then {@code purchaseDataJsonStr} and {@code
		 *        purchaseDataSignature} will both be {@code null}.
		 * @param purchaseDataJsonStr
		 *        JSON string containing the purchase date for the product that
		 *        was purchased.
		 * @param purchaseDataSignature
		 *        Digital signature of the purchase data contained within {@code
		 *        purchaseDataJsonStr}.
		 */
		public void call(Throwable error, boolean purchaseCanceled,
		                 String purchaseDataJsonStr, String purchaseDataSignature);
		
	}

}
