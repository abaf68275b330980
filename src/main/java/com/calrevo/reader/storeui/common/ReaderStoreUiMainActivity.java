/*
 * Hosts the reader store UI as an Android activity that shares one screen between native Android
 * views and an embedded Unity player, swapping them through a ViewSwitcher and routing key events
 * to whichever one is shown. onCreate builds the Unity player first, then the ReaderStoreUiBackEnd
 * that takes it, then the store or bookshelf fragment, the splash and catalog dialogs, and
 * analytics. When onUnityInitialized runs, it moves to the UI thread to initialize the back end.
 * The back end's data-loaded callback then drives onReaderDataLoaded, which picks the bookshelf,
 * dismisses dialogs and shows the intro video or a launch marketing image. Two ThreadSafeFlags tie
 * the lifecycle to background work: onPause blocks on a detach download and starts an analytics
 * upload that onStop and onDestroy wait for, and onResume resets both flags. Snapp books open in
 * SnappLauncher, and its result is forwarded back to the back end.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.ActivityStarterImpl;
import com.calrevo.bookengine.OnActivityResultListener;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.imagecaching.Loader;
import com.calrevo.snappviewerx.SnappLauncher;
import com.calrevo.snappviewerx.SnappViewerX;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract so subclasses supply the distribution channel and subscription manager. ActivityStarter
 * is implemented by delegating to ActivityStarterImpl, which pairs each started activity with an
 * OnActivityResultListener.
 */
public abstract class ReaderStoreUiMainActivity extends Activity implements ActivityStarter {
    private static final String LOG_TAG = "ReaderStoreUiMainActivity";
    /**
     * Request code for SnappLauncher launches; onActivityResult compares against it to forward the
     * outcome to exitSnappBook.
     */
    private final static int SNAPP_LAUNCHER_REQUESTCODE = 1;
    /**
     * Shown in onCreate, or recovered by its "splash" tag after recreation, and dismissed on every
     * path that leads to showAppLaunchDialog.
     */
    SplashDialogFragment m_splash_popup ;
    /**
     * Created only when the back end reports that the intro video should play; its dismissal
     * dismisses the splash and continues to the launch dialog.
     */
    VideoDialogFragment m_video_popup ;

    public interface ReaderStoreUiBackEndInitializationListener {
        void onReaderStoreUiBackEndInitialization(ReaderStoreUiBackEnd readerStoreUiBackEnd);
    }

    private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;
    /**
     * Listeners are called with the back end only after initializeReaderStoreUiBackEnd reports
     * success; an error result reaches none of them.
     */
    private ListenerManager<ReaderStoreUiBackEndInitializationListener> mReaderStoreUiBackEndInitListenerManager = new ListenerManager<ReaderStoreUiBackEndInitializationListener>();

    private AnalyticsCollector mAnalyticsCollector;
    private Loader mImageLoader;
    private DownloadingCatalogPopupView mDownloadingCatalogDialog;
    /**
     * Selects what onCreate adds to the main container: false adds the store fragment and the
     * catalog dialog, true adds the bookshelf fragment.
     */
    private boolean mToShowBookshelfFirst = false;
    /**
     * Set to true by showAppLaunchDialog when a marketing image dialog opens, and read by other
     * code through isPopupEnabled.
     */
    private boolean mIsPopupEnabled = false;
    /**
     * Becomes true at the end of onReaderDataLoaded; before that, onPause does not wait on the
     * detach download flag.
     */
    private boolean mReaderStoreUiBackEndReady = false;

    /**
     * False when the reader data file already existed at load time, true otherwise.
     */
    private boolean mIsNewUser = true;

    /**
     * Fixed at construction; a dummy player leaves the Android view displayed from the start.
     */
    private boolean mUseDummyUnityPlayer;
    private UnityPlayerFactory.UnityPlayer mUnityPlayer;

    private CalrevoDeveloperSettings mCalrevoDeveloperSettings;

    /**
     * Created only when developer settings give a positive interval, and cancelled in onDestroy.
     */
    private Timer mMemoryUsageLogTimer;

    /**
     * Child indices inside the ViewSwitcher: index 0 is the Android view from the layout, index 1
     * the Unity view that initUnityPlayer adds.
     */
    private static final int UNITY_VIEW_SWITCHER_ANDROID_VIEW = 0;
    private static final int UNITY_VIEW_SWITCHER_UNITY_VIEW = 1;

    private ViewSwitcher mMainUnityViewSwitcher;
    private View mUnityPlayerView;

    /**
     * Set by the upload callback started in onPause and reset in onResume; onStop and onDestroy
     * wait on it for at most 2000 ms.
     */
    private ThreadSafeFlag mAnalyticsUploadCompletionFlag = new ThreadSafeFlag();
    private static final long ANALYTICS_UPLOAD_COMPLETION_WAIT_TIME_MILLIS = 2000;

    /**
     * Set by the back end's detach download notification and reset in onResume; onPause waits on
     * it with no timeout once the back end is ready.
     */
    private ThreadSafeFlag mDetachDownloadCompletionFlag;

    private HasOffersMobileAppTrackingManager mHasOffersMobileAppTrackingManager = null;

    /**
     * Records which listener belongs to which request, so onActivityResult can offer each result
     * to it before any other handling.
     */
    private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);
    /**
     * Refers to this activity; the runnables cast it back to ReaderStoreUiMainActivity to launch
     * SnappLauncher.
     */
    private Context mContext = this;

    static {
        // Runs once, when the class loads and before any instance exists, so the translator is
        // registered before any back end call can raise an error.
        registerExceptionTranslators();
    }
    /**
     * Static, so it reflects the most recent onCreate or onDestroy of any instance: set true at
     * the end of onCreate and cleared in onDestroy.
     */
    private static boolean mReaderStoreActivityInitialized = false;
    public static boolean checkStoreMainActivityInitialized(){
        return mReaderStoreActivityInitialized;
    }

    public ReaderStoreUiMainActivity(boolean useDummyUnityPlayer) {
        // Do not create any views inside the constructor since views cannot be created until after the
        // main activity's onCreate() method has been called
        mUseDummyUnityPlayer = useDummyUnityPlayer;
    }

    /**
     * Uses the real Unity player.
     */
    public ReaderStoreUiMainActivity() {
        this(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain store_ui_main_unity_view_switcher, because initUnityPlayer looks
        // it up.
        setContentView(R.layout.reader_store_ui_main);
        mCalrevoDeveloperSettings = new CalrevoDeveloperSettings();
        // setupMemoryUsageLog reads the interval from the settings assigned on the line above, so
        // the order of these two steps matters.
        setupMemoryUsageLog();

        // Initialize the Unity player before creating the reader store UI back end, which uses it
        initUnityPlayer();

        // The Handler is created on the UI thread, where onCreate runs, so it posts to the main
        // looper.
        mReaderStoreUiBackEnd = new ReaderStoreUiBackEnd(this, mUnityPlayer, new Handler(), getFragmentManager());
        mImageLoader = new Loader(this);

        // Check that the activity is using the layout that includes the fragment container
        if (findViewById(R.id.store_ui_main_container) != null) {
            // Get the top bar fragment
            TopBarFragment top_bar_fragment =
                    (TopBarFragment)getFragmentManager().findFragmentById(R.id.topbar_fragment);

            // Fragments are added only on a fresh start, because after recreation the
            // FragmentManager restores the ones already added; adding again would stack a
            // duplicate.
            if( mToShowBookshelfFirst == false ) {
                if (savedInstanceState == null) {
                    getFragmentManager().beginTransaction()
                            .add(R.id.store_ui_main_container, top_bar_fragment.getStoreFragment())
                            .commit();
                }

                // Display the "Loading Catalog" dialog
                mDownloadingCatalogDialog = (DownloadingCatalogPopupView) getFragmentManager().findFragmentByTag("downloading_catalog_dialog");
                showDownloadingCatalogDialog();

                // Passes false when the store fragment is shown and true when the bookshelf is
                // shown.
                top_bar_fragment.updateButtonStateForFragment(false);
            } else {
                if (savedInstanceState == null) {
                    getFragmentManager().beginTransaction()
                            .add(R.id.store_ui_main_container, top_bar_fragment.getBookshelfFragment())
                            .commit();
                }
                top_bar_fragment.updateButtonStateForFragment(true);
            }

            m_splash_popup = (SplashDialogFragment) getFragmentManager().findFragmentByTag("splash");
            if (m_splash_popup == null) {
                m_splash_popup = new SplashDialogFragment();
                m_splash_popup.show(getFragmentManager(), "splash");
            }
        }

        // A launch event is recorded on every onCreate, including recreation after a configuration
        // change.
        mAnalyticsCollector = new AnalyticsCollector(this, mCalrevoDeveloperSettings.AnalyticsUserGroup());
        mAnalyticsCollector.collectGlobalProperties();
        mAnalyticsCollector.addAppLaunchEvent();

        // Init the HasOffers tracking
        mHasOffersMobileAppTrackingManager = new HasOffersMobileAppTrackingManager(this, mCalrevoDeveloperSettings.AnalyticsUserGroup());

        // Register the detach download complete notification
        mDetachDownloadCompletionFlag = new ThreadSafeFlag();
        // This callback sets a ThreadSafeFlag, so it can run on any thread the back end uses
        // without further locking.
        ReaderStoreUiBackEnd.DetachDownloadCompleteNotificationCallback notificationCallback = new ReaderStoreUiBackEnd.DetachDownloadCompleteNotificationCallback()
        {
            @Override
            public void call()
            {
                Log.d(LOG_TAG, "detach download complete received ");
                mDetachDownloadCompletionFlag.setFlag();
            }
        };
        mReaderStoreUiBackEnd.registerDetachDownloadCompleteNotification(new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                if (error == null) {
                    Log.d(LOG_TAG, "registerDetachDownloadCompleteNotification successed ");
                } else {
                    Log.d(LOG_TAG, "registerDetachDownloadCompleteNotification failed ");
                }
            }
        }, notificationCallback, false);

        Log.d(LOG_TAG, "set SVReaderBookPlayer");
        // Set before the SnappViewerX hookup and cleared in onDestroy;
        // checkStoreMainActivityInitialized exposes it to other code.
        mReaderStoreActivityInitialized = true;

        // The SVReaderBookPlayer singleton gets this activity, and SnappViewerX sends its book
        // events to that same singleton.
        SVReaderBookPlayer.getInstance().setMainActivity((ReaderStoreUiMainActivity)mContext);
        SnappViewerX.SetSnappBookEventListner(SVReaderBookPlayer.getInstance());

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("initializedFragment") &&
                    savedInstanceState.getBoolean("initializedFragment")) {
                // Nothing to do when the fragment was already initialized
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unity is resumed and told it has focus on every resume, in addition to the focus change
        // that onWindowFocusChanged forwards.
        mUnityPlayer.resume();

        mHasOffersMobileAppTrackingManager.onResume();
        mUnityPlayer.windowFocusChanged(true);

        mAnalyticsCollector.addAppResumeEvent();

        // Reset the analytics upload and detach download completion flags
        mAnalyticsUploadCompletionFlag.resetFlag();
        // Resetting both flags means the next pause waits for a signal given after this resume,
        // not one left over from an earlier cycle.
        mDetachDownloadCompletionFlag.resetFlag();
    }

    @Override
    protected void onPause() {
        // Unity is paused first, so it is idle while the UI thread may block below.
        mUnityPlayer.pause();

        // Wait for the detach download to finish
        if (mReaderStoreUiBackEndReady) {
            try {
                // Blocks the UI thread with no timeout until the detach notification sets the
                // flag; if interrupted, it logs and carries on with the pause.
                mDetachDownloadCompletionFlag.waitForFlag();
            } catch (InterruptedException e) {
                Log.d(LOG_TAG,"mDetachDownloadCompletionFlag InterruptedException " + e.getMessage());
            }
        }

        mHasOffersMobileAppTrackingManager.onPause();
        mAnalyticsCollector.addAppPauseEvent();
        // The upload is asynchronous; its callback sets the flag that
        // waitForAnalyticsUploadCompletion waits on.
        mAnalyticsCollector.uploadData(
                new AnalyticsCollector.UploadDataFinishedCallback() {
                    @Override
                    public void call() {
                        // Set the analytics flag
                        mAnalyticsUploadCompletionFlag.setFlag();
                    }
                });

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when finishing does stop already wait for analytics and quit Unity; onDestroy
        // repeats both steps in every case.
        if (isFinishing()) {
            waitForAnalyticsUploadCompletion();
            mUnityPlayer.quit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The boolean result is not checked, so a timed-out upload still lets teardown continue
        // after at most 2000 ms.
        waitForAnalyticsUploadCompletion();
        mUnityPlayer.quit();

        if (mMemoryUsageLogTimer != null) {
            mMemoryUsageLogTimer.cancel();
        }

        // Calls the static WorkQueue.terminate, then clears the static initialized flag.
        WorkQueue.terminate();
        mReaderStoreActivityInitialized = false;
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for changes the activity handles itself instead of being
        // recreated, so Unity must be told about them here.
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Unity receives every focus change, gained or lost.
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // This is the marker that onCreate checks for under "initializedFragment".
        savedInstanceState.putBoolean("initializedFragment", true);
    }

    // Key events go to the Unity player while its view is displayed

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        // Keys go to Android while child 0 is displayed and to Unity otherwise; with the dummy
        // player the switcher normally stays at 0, so keys use the default Activity handling.
        return mMainUnityViewSwitcher.getDisplayedChild() == UNITY_VIEW_SWITCHER_ANDROID_VIEW
                ? super.onKeyMultiple(keyCode, repeatCount, event) : mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mMainUnityViewSwitcher.getDisplayedChild() == UNITY_VIEW_SWITCHER_ANDROID_VIEW
                ? super.onKeyDown(keyCode, event) : mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mMainUnityViewSwitcher.getDisplayedChild() == UNITY_VIEW_SWITCHER_ANDROID_VIEW
                ? super.onKeyUp(keyCode, event) : mUnityPlayer.onKeyUp(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG,String.format(
                "onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s"
                , requestCode, resultCode, data));

        // Handle activity result requests from ActivityStarter
        if (!mActivityStarterImpl.onActivityResult(requestCode, resultCode, data)) {
            // ActivityStarterImpl returns true when a listener took the result; otherwise the
            // default Activity handling runs.
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Checked whatever ActivityStarterImpl returned. RESULT_OK forwards the "result_code"
        // string extra, while RESULT_CANCELED forwards "Canceled" and also marks this activity's
        // own result as canceled.
        if(requestCode == SNAPP_LAUNCHER_REQUESTCODE) {
            if (resultCode == Activity.RESULT_OK){
                String result = data.getStringExtra("result_code");
                Log.d(LOG_TAG, "snapp launcher result ok: " + result);
                mReaderStoreUiBackEnd.exitSnappBook(result);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(LOG_TAG, "snapp launcher result cancelled");
                mReaderStoreUiBackEnd.exitSnappBook("Canceled");
                setResult(RESULT_CANCELED);
            }
        }
    }

    // Extension points

    public abstract AppDistributionChannel getAppDistributionChannel();
    /**
     * Together with getAppDistributionChannel, this must be supplied by every concrete subclass.
     */
    public abstract SubscriptionPurchaseManager getSubscriptionPurchaseManager();

    // Reader store UI back end access methods

    public ReaderStoreUiBackEnd getReaderStoreUiBackEnd() {
        // Assigned in onCreate; before that it is null.
        return mReaderStoreUiBackEnd;
    }

    public void registerReaderStoreUiBackEndInitializationListener(ReaderStoreUiBackEndInitializationListener listener) {
        mReaderStoreUiBackEndInitListenerManager.registerListener(listener);
    }

    public void unregisterReaderStoreUiBackEndInitializationListener(ReaderStoreUiBackEndInitializationListener listener) {
        mReaderStoreUiBackEndInitListenerManager.unregisterListener(listener);
    }

    private void callReaderStoreUiBackEndInitializationListeners() {
        // Called only from the success path of the back end initialization result callback.
        for (ReaderStoreUiBackEndInitializationListener listener : mReaderStoreUiBackEndInitListenerManager.getListenerIterable()) {
            listener.onReaderStoreUiBackEndInitialization(mReaderStoreUiBackEnd);
        }
    }

    // Analytics methods

    public AnalyticsCollector getAnalyticsCollector() {
        return mAnalyticsCollector;
    }

    public Loader getImageLoader() {
        return mImageLoader;
    }

    public void setIsPopupEnabled(boolean isPopupEnabled) {
        mIsPopupEnabled = isPopupEnabled;
    }

    public boolean isPopupEnabled() {
        return mIsPopupEnabled;
    }

    public void switchToAndroidView() {
        // runOnUiThread lets back end or Unity threads call this; on the UI thread the runnable
        // runs at once instead of being queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainUnityViewSwitcher.setDisplayedChild(UNITY_VIEW_SWITCHER_ANDROID_VIEW);
            }
        });
    }

    public void switchToUnityView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainUnityViewSwitcher.setDisplayedChild(UNITY_VIEW_SWITCHER_UNITY_VIEW);
                // Focus moves to the Unity view along with the switch, so it can take input once
                // shown.
                mUnityPlayerView.requestFocus();
            }
        });
    }

    /**
     * Opens SnappLauncher for one book with the engine name and paths as extras, flagged as store
     * mode. CLEAR_TOP, NO_ANIMATION and overridePendingTransition(0, 0) remove the transition
     * animation.
     */
    public void switchToSnappView(final String book_engine_name, final String book_path, final String book_user_data_path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent();
                intent.setClass((ReaderStoreUiMainActivity) mContext, SnappLauncher.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                intent.putExtra("mgl__book_root_path", book_path);
                intent.putExtra("book_engine_name", book_engine_name);
                intent.putExtra("mgl__book_user_data_path",book_user_data_path);

                intent.putExtra("is_store_mode",true);
                ((ReaderStoreUiMainActivity) mContext).startActivityForResult(intent, SNAPP_LAUNCHER_REQUESTCODE);
                overridePendingTransition(0, 0);


            }
        });

    }

    public ReaderStoreUiBackEndDataType.RDServerDetail[] getAdditionalReaderServerDetails() {
        // Comes from CalrevoDeveloperSettings, like getAlternateContentRepositoryUrl below.
        return mCalrevoDeveloperSettings.AdditionalReaderServerDetails();
    }

    public String getAlternateContentRepositoryUrl() {
        return mCalrevoDeveloperSettings.AlternateContentRepositoryUrl();
    }

    public TopBarFragment getTopBarFragment() {
        // Looked up again on every call instead of being cached, so it reflects the current
        // fragment instance after recreation.
        return (TopBarFragment) getFragmentManager().findFragmentById(R.id.topbar_fragment);
    }

    // ActivityStarter interface implementation

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        mActivityStarterImpl.startActivityForResult(intent, listener);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
                    throws IntentSender.SendIntentException {
        mActivityStarterImpl.startIntentSenderForResult(
                intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener);
    }

    // Private methods

    private void initUnityPlayer() {
        // The factory receives the constructor flag that chooses between the dummy and the real
        // player.
        mUnityPlayer = UnityPlayerFactory.createUnityPlayer(this, mUseDummyUnityPlayer);

        // gles_mode comes from the player's settings, with 1 as the default when unset; 32-bit
        // colour is always off here.
        int gles_mode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean true_color8888 = false;
        mUnityPlayer.init(gles_mode, true_color8888);
        mUnityPlayerView = mUnityPlayer.getView();

        // Add the Unity player view to the view switcher
        mMainUnityViewSwitcher = (ViewSwitcher) findViewById(R.id.store_ui_main_unity_view_switcher);
        // ViewSwitcher accepts at most two children, and addView with an index past the current
        // child count throws, so the layout must supply exactly one child, the Android view, at
        // index 0.
        mMainUnityViewSwitcher.addView(mUnityPlayerView, UNITY_VIEW_SWITCHER_UNITY_VIEW,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The dummy player starts on the Android view; the real one starts on Unity until
        // onReaderDataLoaded switches to Android.
        if (mUseDummyUnityPlayer) {
            switchToAndroidView();
        } else {
            switchToUnityView();
        }
    }

    private void onUnityInitialized() {
        Log.d(LOG_TAG,"onUnityInitialized() called");
        // Back end initialization must run on the UI thread, so this posts it there whatever
        // thread reports that Unity is ready.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG,"onUnityInitialized() UI thread runnable running");
                initializeReaderStoreUiBackEnd();
            }
        });
    }

    // Extension points

    /**
     * Empty default implementation to avoid requiring child classes to override unnecessarily.
     */
    protected void getInitializeReaderStoreUiBackEndOptionalArgs(ReaderStoreUiBackEnd.InitializeReaderStoreUiBackEndOptionalArgs optional_args) {}

    /**
     * Lets a subclass fill in the optional arguments, then starts back end initialization with two
     * callbacks: the data-loaded one drives onReaderDataLoaded, and the result one logs an error
     * as JSON or notifies the registered listeners.
     */
    private void initializeReaderStoreUiBackEnd() {
        Log.d(LOG_TAG,"initializeReaderStoreUiBackEnd() called");
        ReaderStoreUiBackEnd.InitializeReaderStoreUiBackEndOptionalArgs backEndInitOptionalArgs = new ReaderStoreUiBackEnd.InitializeReaderStoreUiBackEndOptionalArgs();
        getInitializeReaderStoreUiBackEndOptionalArgs(backEndInitOptionalArgs);

        mReaderStoreUiBackEnd.initializeReaderStoreUiBackEnd(
                new ReaderStoreUiBackEnd.ReaderDataLoadedCallback() {
                    @Override
                    public void onReaderDataLoaded(boolean readerDataFileExists,
                            UnityInteropError error) {
                        Log.d(LOG_TAG,"initializeReaderStoreUiBackEnd() onReaderDataLoaded() callback called");
                        ReaderStoreUiMainActivity.this.onReaderDataLoaded(readerDataFileExists, error);
                    }
                },
                backEndInitOptionalArgs,
                new ReaderStoreUiBackEnd.OperationResultCallback() {
                    @Override
                    public void call(UnityInteropError error) {
                        Log.d(LOG_TAG,"initializeReaderStoreUiBackEnd() initialized result callback called");
                        if (error != null) {
                            Log.e(LOG_TAG, "Received error result while initializing reader native store UI back end: " +
                                    UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(error));
                        } else {
                            callReaderStoreUiBackEndInitializationListeners();
                        }
                    }
                });
    }

    private void onReaderDataLoaded(boolean readerDataFileExists,
            UnityInteropError error) {
        Log.d(LOG_TAG,"onReaderDataLoaded() called");

        // If the downloaded collection has at least one element, for example one book already on
        // the device, the UI jumps to the bookshelf.
        mReaderStoreUiBackEnd.getDisplayDownloadedBookCollection(new ReaderStoreUiBackEnd.GetDisplayCollectionResultCallback() {
            @Override
            public void call(UnityInteropError error, List<String> display_downloaded_book_collection_elements) {
                if(display_downloaded_book_collection_elements.size() > 0) {
                    ReaderStoreUiMainActivity.this.getTopBarFragment().switchToBookshelf();
                }
            }
        }, true);

        // An existing data file means a returning user, so the catalog dialog closes at once.
        // Otherwise this counts as a first launch and the dialog stays up until startup completes.
        if (readerDataFileExists) {
            dismissDownloadingCatalogDialog();

            // Set is_existing_user in Analytics
            mHasOffersMobileAppTrackingManager.setExistingUser(true);

            mIsNewUser = false;
        } else {
            // Wait for startup operations to complete then dismiss the downloading catalog dialog
            mReaderStoreUiBackEnd.waitForStartupCompletion(
                    new ReaderStoreUiBackEnd.OnStartupCompletionListener() {
                        @Override
                        public void onStartupCompletion(UnityInteropError error) {
                            if (error != null) {
                                Log.e(LOG_TAG, "Received error while waiting for reader native store UI back end to complete startup operations: " +
                                        UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(error));

                            }
                            // The dialog is dismissed and the first-ready event is recorded even
                            // when startup reported an error.
                            dismissDownloadingCatalogDialog();
                            mAnalyticsCollector.addAppFirstReadyEvent();
                        }
                    });

            mAnalyticsCollector.addAppFirstLaunchEvent();

            // Set is_existing_user in Analytics
            mHasOffersMobileAppTrackingManager.setExistingUser(false);

            mIsNewUser = true;
        }

        // Android views take over once reader data is loaded, whatever path was taken above.
        switchToAndroidView();

        // Every outcome ends in dismissing the splash and calling showAppLaunchDialog: at once on
        // error or when no video plays, otherwise when the video dialog is dismissed.
        getReaderStoreUiBackEnd().getShouldPlayIntroVideo(new ReaderStoreUiBackEnd.GetShouldPlayIntroVideoResultCallback() {
            @Override
            public void call(UnityInteropError error, boolean shouldPlayIntroVideo) {
                if (error == null) {
                    if (shouldPlayIntroVideo) {
                        m_video_popup = new VideoDialogFragment();
                        m_video_popup.setOnDismissedListener(new VideoDialogFragment.OnDismissedListener() {
                            @Override
                            public void call() {
                                m_splash_popup.dismiss();
                                showAppLaunchDialog();
                            }
                        });
                        m_video_popup.show(getFragmentManager(), "video");
                    } else {
                        m_splash_popup.dismiss();
                        showAppLaunchDialog();
                    }
                } else {
                    m_splash_popup.dismiss();
                    showAppLaunchDialog();
                }
            }
        }, true);

        // Set once the asynchronous requests above have been issued, not when they finish; from
        // here on onPause waits on the detach download flag.
        mReaderStoreUiBackEndReady = true;
    }

    /**
     * Shows the back end's app launch marketing slot, if it has one, in a MarketingImageDialog,
     * which clears the popup flag when it is dismissed.
     */
    private void showAppLaunchDialog() {
        // Only a non-null slot opens the dialog; its large image URL is what gets displayed.
        mReaderStoreUiBackEnd.getAppLaunchMarketingImage(new ReaderStoreUiBackEnd.GetAppLaunchMarketingImageResultCallback() {
            @Override
            public void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDMarketingSlot marketingSlot) {
                if (marketingSlot != null) {
                    setIsPopupEnabled(true);
                    MarketingImageDialog marketingImageDialog = new MarketingImageDialog();
                    marketingImageDialog.setImageUrl(marketingSlot.largeImageUrl);
                    marketingImageDialog.show(getFragmentManager(), "marketing_image_dialog");
                }
            }
        }, true);
    }

    private void showDownloadingCatalogDialog() {
        // The null check keeps a second dialog from stacking on top of one already shown.
        if (mDownloadingCatalogDialog == null) {
            mDownloadingCatalogDialog = new DownloadingCatalogPopupView();
            mDownloadingCatalogDialog.show(getFragmentManager(), "downloading_catalog_dialog");
        }
    }

    private void dismissDownloadingCatalogDialog() {
        // Nulling the field makes later calls do nothing and lets showDownloadingCatalogDialog
        // create a fresh dialog.
        if (mDownloadingCatalogDialog != null) {
            mDownloadingCatalogDialog.dismiss();
            mDownloadingCatalogDialog = null;
        }
    }

    private static void registerExceptionTranslators() {
        // The singleton translator is installed as the base translator for back end interop
        // errors.
        UnityInteropExceptionTranslator exceptionTranslator = UnityInteropExceptionTranslatorSingleton.getInstance();
        UnityInteropBaseExceptionTranslator.registerBaseExceptionTranslator(exceptionTranslator);
    }

    private void setupMemoryUsageLog() {
        int memory_usage_log_interval = mCalrevoDeveloperSettings.MemoryUsageLogInterval();
        // Zero or a negative interval turns the logging off, so no Timer is created.
        if (memory_usage_log_interval <= 0) {
            return;
        }

        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        mMemoryUsageLogTimer = new Timer();
        // The interval is in seconds: a setting of 30 gives a first run after 30000 ms and then
        // one every 30000 ms, on the Timer's own thread.
        mMemoryUsageLogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A single MemoryInfo object is refilled on each tick, not allocated each time.
                activityManager.getMemoryInfo(memoryInfo);
                Log.d(LOG_TAG, "System Memory Usage (availMem/threshold): "
                        + memoryInfo.availMem + "/" + memoryInfo.threshold);
                Log.d(LOG_TAG, "JVM Memory Usage (freeMemory/totalMemory/maxMemory): "
                        + Runtime.getRuntime().freeMemory()
                        + "/" + Runtime.getRuntime().totalMemory()
                        + "/" + Runtime.getRuntime().maxMemory());
            }
        }, memory_usage_log_interval * 1000, memory_usage_log_interval * 1000);
    }

    /**
     * Waits for analytics upload completion with a timeout (to avoid blocking indefinitely).
     *
     * @return  true if analytics completed in time; false otherwise.
     */
    private boolean waitForAnalyticsUploadCompletion() {
        // Returns true only if the flag was set within 2000 ms; it returns false on timeout or
        // interruption, and teardown goes on in either case.
        boolean completedInTime = false;
        try {
            completedInTime = mAnalyticsUploadCompletionFlag.waitForFlag(ANALYTICS_UPLOAD_COMPLETION_WAIT_TIME_MILLIS);
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Thread interrupted while waiting for analytics to finish uploading.  Continuing without "
                    + "waiting for analytics to finish uploading.  (InterruptedException message = \""
                    + e.getMessage() + "\")");
        }
        return completedInTime;
    }
}
