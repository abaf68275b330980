/*
 * Specializes the common store activity for the Amazon Appstore: it reports that channel and hands
 * out one AmazonFpsSubscriptionPurchaseManager as its purchase manager. The manager is resumed
 * after the activity resumes and paused before the activity pauses.
 */
package com.calrevo.reader.storeui.amazonappstore;

import com.calrevo.reader.storeui.common.AmazonFpsSubscriptionPurchaseManager;
import com.calrevo.reader.storeui.common.AppDistributionChannel;
import com.calrevo.reader.storeui.common.SubscriptionPurchaseManager;

public class ReaderStoreUiMainActivity extends com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity {
    /**
     * Made by the field initializer, so one manager lives exactly as long as this activity
     * instance.
     */
    private AmazonFpsSubscriptionPurchaseManager mSubcriptionPurchaseManager = new AmazonFpsSubscriptionPurchaseManager(this);

    @Override
    protected void onResume() {
        super.onResume();

        mSubcriptionPurchaseManager.onResume();
    }

    @Override
    protected void onPause() {
        mSubcriptionPurchaseManager.onPause();

        super.onPause();
    }

    @Override
    public AppDistributionChannel getAppDistributionChannel() {
        return AppDistributionChannel.AMAZON_APPSTORE;
    }

    @Override
    public SubscriptionPurchaseManager getSubscriptionPurchaseManager() {
        return mSubcriptionPurchaseManager;
    }
}
