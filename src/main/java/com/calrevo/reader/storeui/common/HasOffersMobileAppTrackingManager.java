/*
 * Sets up the MobileAppTracker SDK from per-server settings supplied by the reader store back end,
 * and reports app sessions to it and to the Facebook AppEventsLogger. The constructor requests the
 * server list and registers for server-change notifications; both callbacks go through
 * setCurrentServer, which builds a tracker from the chosen entry. A session is reported once three
 * conditions hold: a tracker exists, setExistingUser has been called, and no session has been sent
 * since the last onPause. Whichever of setExistingUser, setCurrentServer or onResume completes
 * that set sends it. The SDK calls are made only for the analytics group "NORMAL".
 */
package com.calrevo.reader.storeui.common;

import android.util.Log;

import com.facebook.AppEventsLogger;
import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HasOffersMobileAppTrackingManager {

	private static final String LOG_TAG = "HasOffersMobileAppTrackingManager";

	/**
	 * Passed, with the activity, to AppEventsLogger.activateApp when a session is measured.
	 */
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	private final ReaderStoreUiMainActivity mReaderStoreUiMainActivity;

	/**
	 * Null until the back end's list callback runs; it is indexed by the server index the back end
	 * reports.
	 */
	private List<ReaderStoreUiBackEndDataType.RDServerDetail> mServerDetailsList = null;
	/**
	 * -1 matches no valid index, so the first setCurrentServer call always creates a tracker.
	 */
	private int mCurServerIdx = -1;

	private MobileAppTracker mMobileAppTracker = null;

	private boolean mExistingUser = false;
	/**
	 * Separates "not yet told" from an explicit false in mExistingUser; nothing is measured until
	 * it is true.
	 */
	private boolean mExistingUserSet = false;
	/**
	 * Set after a session attempt and reset by onPause, which limits reporting to once per resume.
	 */
	private boolean mHasSentMeasureSession = false;
	/**
	 * Compared with "NORMAL" using equals, which is case-sensitive. Any other value skips the SDK
	 * calls but still marks the session as handled.
	 */
	private String mAnalyticsUserGroup;

	public HasOffersMobileAppTrackingManager(
			final ReaderStoreUiMainActivity readerStoreUiMainActivity,
			final String analyticsUserGroup) {
		mReaderStoreUiMainActivity = readerStoreUiMainActivity;
		mAnalyticsUserGroup = analyticsUserGroup;
		initServerDetails();
	}
	
	public void setExistingUser(boolean existingUser) {
		mExistingUser = existingUser;
		mExistingUserSet = true;
		// If a tracker already exists, this can complete the conditions and send the pending
		// session.
		attemptTrackAppInstallOrUpdateEvent();
	}

	public void onResume() {
		tryMeasureSession();
	}

	public void onPause() {
		// Lets the next onResume report a new session.
		mHasSentMeasureSession = false;
	}

	private void tryMeasureSession() {
		// onResume will be called before HasOffers is initialized so we
		// must check for null.
		if ((mMobileAppTracker != null) && (mExistingUserSet) && (!mHasSentMeasureSession)) {
			// Measure an app session.
			if (mAnalyticsUserGroup.equals("NORMAL")) {
				mMobileAppTracker.measureSession();
				AppEventsLogger.activateApp(mReaderStoreUiMainActivity, FACEBOOK_APP_ID);
			}
			// Set even when the group is not "NORMAL", so the check is not repeated until the next
			// pause.
			mHasSentMeasureSession = true;
		}

	}

	/**
	 * setCurrentServer throws if a change notification reaches it before the list callback has
	 * stored the list.
	 */
	private void initServerDetails() {
		// Fetch the server details and register for server changes; the current server triggers the tracker setup.
		mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().getServerDetailList(new BackEndGetServerDetailListResultCallback(), true);
		mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerServerSettingChangedNotification(
			new ReaderStoreUiBackEnd.OperationResultCallback() {
				@Override
				public void call(final UnityInteropError error) {
					// Any registration error is rethrown as an unchecked exception from inside
					// this callback.
					if (error != null) {
						throw new RuntimeException("Failed to register reader store UI back end server change notification listener",
								new UnityInteropErrorException(error));
					}
				}
			},
			new BackEndServerSettingChangedNotifResultCallback(),
			true
		);
	}

	/**
	 * Repeated notifications for the same index are ignored, so the tracker is rebuilt only on a
	 * real change. A null list or an index outside 0 to size-1 throws instead.
	 */
	private void setCurrentServer(int serverIdx) {
		// Only call MobileAppTracker functions if the server has changed.
		if (mCurServerIdx != serverIdx) {
			if (mServerDetailsList == null) {
				throw new RuntimeException(String.format("Attempting to set current server for HasOffersMobileAppTrackingManager, but the server details list is null (server index = %s)", serverIdx));
			}
			if ((serverIdx < 0) || (serverIdx >= mServerDetailsList.size())) {
				throw new RuntimeException(String.format("Attempting to set current server for HasOffersMobileAppTrackingManager, but the server index is out of bounds (server index = %s, size of server details list = %s)", serverIdx, mServerDetailsList.size()));
			}
			ReaderStoreUiBackEndDataType.RDServerDetail newCurServerDetails = mServerDetailsList.get(serverIdx);
			mCurServerIdx = serverIdx;
			createMobileAppTracker(newCurServerDetails.hasOffersMobileAppTrackingAdvertiserId, newCurServerDetails.hasOffersMobileAppTrackingConversionKey, newCurServerDetails.hasOffersMobileAppTrackingAppId);
			// Passes the existing-user flag to the new tracker. A session is measured only if none
			// has been sent since the last pause.
			attemptTrackAppInstallOrUpdateEvent();
		}
	}

	private void createMobileAppTracker(final String advertiserId, final String conversionKey, final String appId) {
		// Initialized with the application context; getInstance is read right after to obtain the
		// tracker used by the rest of the class.
		MobileAppTracker.init(mReaderStoreUiMainActivity.getApplicationContext(), advertiserId, conversionKey);
		mMobileAppTracker = MobileAppTracker.getInstance();
		mMobileAppTracker.setReferralSources(mReaderStoreUiMainActivity);
		mMobileAppTracker.setSiteId(appId);
		// The response callbacks only log; nothing in this class reacts to success or failure.
		mMobileAppTracker.setMATResponse(new MobileAppTrackingResponseListener());
	}

	private void attemptTrackAppInstallOrUpdateEvent() {
		if ((mMobileAppTracker != null) && (mExistingUserSet)){
			if (mAnalyticsUserGroup.equals("NORMAL")) {
				// Sent before tryMeasureSession below, and only for the "NORMAL" group.
				mMobileAppTracker.setExistingUser(mExistingUser);
			} 
			
			// Measure an app session.
			tryMeasureSession();
		}
	}

	private class MobileAppTrackingResponseListener implements MATResponse {

		@Override
		public void enqueuedActionWithRefId(String refId) {
			Log.d(LOG_TAG, "MobileAppTracking call has been queued, will be sent later.  refId = " + refId);
		}
		
		@Override
		public void didSucceedWithData(JSONObject data) {
			try {
				// toString(4) pretty-prints with four-space indentation and can throw
				// JSONException, in which case the unindented form is logged instead.
				Log.d(LOG_TAG, "Received HasOffers MobileAppTracking response:\n" + data.toString(4));
			}
			catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to generate JSON string with indentation for HasOffers MobileAppTracking response JSON data.  JSON string without indentation:\n" + data.toString() + "\nJSON string generation exception:", e);
			}
		}

		@Override
		public void didFailWithError(JSONObject error) {
			try {
				// Failures are logged at debug level, the same as successes; only a formatting
				// error goes to the error log.
				Log.d(LOG_TAG, "MobileAppTracking didFailWithError:\n" + error.toString(4));
			}
			catch (JSONException e) {
				Log.e(LOG_TAG, "Failed to generate JSON string with indentation for HasOffers MobileAppTracking error JSON data.  JSON string without indentation:\n" + error.toString() + "\nJSON string generation exception:", e);
			}
		}
		
	}

	private class BackEndGetServerDetailListResultCallback implements ReaderStoreUiBackEnd.GetServerDetailListResultCallback {

		@Override
		public void call(
				final UnityInteropError error, final List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList, final int currentServerHost) {
			if (error != null) {
				// Without the list no tracker can be created, so a back-end error here is turned
				// into an unchecked exception.
				throw new RuntimeException("Failed to get server details list from reader store UI back end while initializing HasOffersMobileAppTrackingManager.",
						new UnityInteropErrorException(error));
			}

			// Stored before setCurrentServer, which indexes into it.
			mServerDetailsList = serverDetailList;
			setCurrentServer(currentServerHost);
		}
	}

	private class BackEndServerSettingChangedNotifResultCallback implements ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallback {

		/**
		 * Each change goes through the same index check, so a notification that repeats the
		 * current index does nothing.
		 */
		@Override
		public void call(final int currentServerHost) {
			/* Called when the back end's server setting changes. */
			setCurrentServer(currentServerHost);
		}
	}

}
