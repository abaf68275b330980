/*
 * Google Play Store form of the common reader store activity: the constructor builds one in-app
 * purchase manager and shares it with a Unity interop wrapper and a subscription manager. The
 * lifecycle overrides forward events to these managers, and the back end is initialized with the
 * interop wrapper.
 */
package com.calrevo.reader.storeui.googleplaystore;

import android.os.Bundle;
import android.os.Handler;

import com.calrevo.reader.storeui.common.AppDistributionChannel;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd;
import com.calrevo.reader.storeui.common.SubscriptionPurchaseManager;

public class ReaderStoreUiMainActivity extends com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity {
    private com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager mInAppPurchaseManager = null;
    private com.calrevo.reader.storeui.googleplaystore.UnityInteropGooglePlayStoreInAppPurchaseManager mUnityInteropInAppPurchaseManager = null;
    private com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreSubscriptionPurchaseManager mSubcriptionPurchaseManager = null;

    /**
     * The Handler is created with no Looper argument, so it binds to the looper of the thread that
     * constructs the activity; the interop wrapper posts all purchase work through it.
     */
    public ReaderStoreUiMainActivity(String inAppBillServiceIntentAction) {
        mInAppPurchaseManager = new com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreInAppPurchaseManager(this, inAppBillServiceIntentAction);
        mUnityInteropInAppPurchaseManager = new com.calrevo.reader.storeui.googleplaystore.UnityInteropGooglePlayStoreInAppPurchaseManager(this, mInAppPurchaseManager, new Handler());
        mSubcriptionPurchaseManager = new com.calrevo.reader.storeui.googleplaystore.GooglePlayStoreSubscriptionPurchaseManager(this, mInAppPurchaseManager);
    }

    /**
     * Android instantiates activities through a public no-argument constructor; this one passes
     * null as the intent action.
     */
    public ReaderStoreUiMainActivity() {
        this(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInAppPurchaseManager.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The in-app manager is resumed before the subscription manager that was built on it; on
        // pause, only the subscription manager is notified.
        mInAppPurchaseManager.onResume();
        mSubcriptionPurchaseManager.onResume();
    }

    @Override
    protected void onPause() {
        mSubcriptionPurchaseManager.onPause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mInAppPurchaseManager.onDestroy();

        super.onDestroy();
    }

    @Override
    public AppDistributionChannel getAppDistributionChannel() {
        return AppDistributionChannel.GOOGLE_PLAY_STORE;
    }

    @Override
    public SubscriptionPurchaseManager getSubscriptionPurchaseManager() {
        return mSubcriptionPurchaseManager;
    }

    @Override
    protected void getInitializeReaderStoreUiBackEndOptionalArgs(ReaderStoreUiBackEnd.InitializeReaderStoreUiBackEndOptionalArgs optionalArgs) {
        // Unity reaches the in-app purchase manager only through this wrapper, which parses
        // Unity's JSON arguments and answers through Unity callbacks.
        optionalArgs.googlePlayStoreInAppPurchaseManager = mUnityInteropInAppPurchaseManager;
    }
}
