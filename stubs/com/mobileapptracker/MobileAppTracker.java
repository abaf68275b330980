/*
 * Stand-in for the HasOffers MobileAppTracking SDK 3.x (com.mobileapptracker.MobileAppTracker), an
 * install and session tracking service, which is not rebuilt: the shared tracker keeps what it is
 * told and logs it (tag "MobileAppTracker"); it sends nothing, so the response listener it is
 * given is never called. Each init starts a new shared
 * tracker with the given ids.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String LOG_TAG = "MobileAppTracker";

    private static MobileAppTracker sInstance = null;

    private final String mAdvertiserId;
    private final String mConversionKey;
    private String mReferralSource;
    private String mSiteId;
    private boolean mExistingUser;
    private int mSessionCount;
    private MATResponse mResponse;

    private MobileAppTracker(String advertiserId, String conversionKey) {
        mAdvertiserId = advertiserId;
        mConversionKey = conversionKey;
    }

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        Log.i(LOG_TAG, "init advertiserId=" + advertiserId + " conversionKey=" + conversionKey);
        sInstance = new MobileAppTracker(advertiserId, conversionKey);
        return sInstance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setReferralSources(Activity activity) {
        mReferralSource = activity.getCallingPackage();
        Log.i(LOG_TAG, "setReferralSources " + mReferralSource);
    }

    public void setSiteId(String siteId) {
        mSiteId = siteId;
        Log.i(LOG_TAG, "setSiteId " + siteId);
    }

    public void setMATResponse(MATResponse response) {
        mResponse = response;
    }

    public void setExistingUser(boolean existingUser) {
        mExistingUser = existingUser;
        Log.i(LOG_TAG, "setExistingUser " + existingUser);
    }

    public void measureSession() {
        mSessionCount++;
        Log.i(LOG_TAG, "measureSession " + mSessionCount + " advertiserId=" + mAdvertiserId + " siteId=" + mSiteId
                + " existingUser=" + mExistingUser);
    }
}
