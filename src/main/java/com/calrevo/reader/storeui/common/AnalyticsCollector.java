/*
 * Turns reading, download, subscription and navigation activity into named analytics events, each
 * a map of properties, and sends them through the Keen client with a shared set of global
 * properties. The constructor asks the back end for the server list and registers listeners for
 * book engine and download events; collectGlobalProperties must be called separately, because only
 * its callbacks gather the user data, subscription status and server API version. Until those
 * three and the server details have all arrived, addEvent holds events in mEvents;
 * finalizeKeenClient then marks setup complete and replays them. A server change uploads the
 * pending events, re-initializes the client and hands over the global properties again.
 */
package com.calrevo.reader.storeui.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import io.keen.client.android.KeenClient;
import io.keen.client.android.UploadFinishedCallback;
import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * collects analytics events together with the properties that are global for every analytics request
 * and forwards them to the Keen client
 */
public class AnalyticsCollector {
    /**
     * Sent with every event as the "Analytics Version" global property.
     */
    private static final int ANALYTICS_VERSION = 4;

    /**
     * callback invoked when an upload of events to the analytics server has finished.
     */
    public static interface UploadDataFinishedCallback {
        /**
         * Runs from the Keen upload-finished callback in uploadData, after the upload attempt
         * ends.
         */
        public void call();
    }

    /**
     * subclass to hold structured data for a curated product list
     */
    public static class AnalyticsCuratedProductList {
        /**
         * The three values are copied as-is into the nested "Curated Product List" map as ID, Name
         * and Free.
         */
        public String mId;
        public String mName;
        public String mFree;

        /**
         * No field is checked here, so null values pass through to the event properties.
         */
        public AnalyticsCuratedProductList(String id, String name, String free) {
            mId = id;
            mName = name;
            mFree = free;
        }
    }

    /**
     * subclass to hold structured data for a catalog item action source
     */
    public static class AnalyticsCatalogItemActionSource {
        /**
         * Stored under "Action Source" in the nested map built by
         * AddCatalogItemActionSourceDetail.
         */
        public String mActionSource;
        public AnalyticsCuratedProductList mAnalyticsCuratedProductList;

        /**
         * A null list is allowed and leaves out the "Curated Product List" entry.
         */
        public AnalyticsCatalogItemActionSource(String actionSource, AnalyticsCuratedProductList analyticsCuratedProductList) {
            mActionSource = actionSource;
            mAnalyticsCuratedProductList = analyticsCuratedProductList;
        }

        /**
         * The curated list is built only when id is non-null; with a null id, name and free are
         * dropped even if they are set.
         */
        public AnalyticsCatalogItemActionSource(String actionSource, String id, String name, String free) {
            mActionSource = actionSource;
            if (id != null)
                mAnalyticsCuratedProductList = new AnalyticsCuratedProductList(id, name, free);
            else
                mAnalyticsCuratedProductList = null;
        }
    }

    /**
     * Cached so that a later server setting notification, which carries only an index, can pick a
     * new entry from the same list.
     */
    private List<ReaderStoreUiBackEndDataType.RDServerDetail> mServerDetails = null;
    /**
     * Index into mServerDetails; it changes on each server setting notification once the list has
     * arrived.
     */
    private int mCurrentServerIdx;

    /**
     * Set on the first successful server detail reply and never cleared; it is one of the
     * conditions finalizeKeenClient checks.
     */
    private boolean mServerDetailsReceived;

    /**
     * Filled by collectGlobalProperties and its callbacks, and handed to the Keen client as the
     * properties attached to every event.
     */
    final Map<String, Object> mGlobalProperties;

    /**
     * These three flags are set only by the callbacks in collectGlobalProperties; all three must
     * be true before the global properties reach the client.
     */
    private boolean mUserDataCollected;
    private boolean mSubscriptionStatusCollected;
    private boolean mServerApiCollected;
    /**
     * Once true, addEvent sends events straight to the client instead of queueing them; it is
     * never reset.
     */
    private boolean mSetupComplete;

    /**
     * Supplies the context, resources, package info and the back end that every callback is
     * registered with.
     */
    ReaderStoreUiMainActivity mReaderStoreUiMainActivity;

    /**
     * Stamped on book open and resume, and used to measure read spans on pause and close.
     */
    long mBookOpenTime;
    /**
     * Stamped on app resume and used to measure the span reported on app pause.
     */
    long mAppOpenTime;

    /**
     * Reset to zero on each resume or open, so each reported total covers only the spans since
     * then.
     */
    long mTotalAppUsageTime;
    long mTotalBookReadTime;
    /**
     * Set by addAppFirstLaunchEvent; addAppFirstReadyEvent measures from it.
     */
    long mAppFirstLaunchTime;

    /**
     * Set from outside this class; addBookOpenEvent attaches whatever value it holds when a book
     * opens, and null attaches nothing.
     */
    public AnalyticsCatalogItemActionSource mBookOpenActionSource;
    /**
     * Stored unchanged as the "User Group" global property, including when it is null.
     */
    private String mAnalyticsUserGroup;

    //store events if the keen client is not set up yet, these events are flushed when the client is set up.
    Vector<AnalyticsEvent> mEvents;

    /**
     * define an AnalyticsEvent class for use to store in mEvents in case the keen client has not been set up yet
     * when the event is recorded
     */

    private class AnalyticsEvent {
        /**
         * Holds the event name and the caller's property map as given, so it can be replayed later
         * through addEvent.
         */
        String eventName;
        Map<String, Object> propertiesMap;
    }

    /**
     * constructor
     * @param readerStoreUiMainActivity
     * @param analyticsUserGroup
     */
    public AnalyticsCollector( ReaderStoreUiMainActivity readerStoreUiMainActivity, String analyticsUserGroup) {
        Log.d("AnalyticsCollector", "constructor!");

        mReaderStoreUiMainActivity = readerStoreUiMainActivity;

        // Every flag starts false, so events recorded before the back end replies are queued.
        mSetupComplete = false;
        mGlobalProperties = new HashMap<String, Object>();
        mUserDataCollected = false;
        mSubscriptionStatusCollected = false;
        mServerApiCollected = false;
        mAnalyticsUserGroup = analyticsUserGroup;

        mEvents = new Vector<AnalyticsEvent>();
        mServerDetailsReceived = false;
        // The server list request is sent first; its reply may come at any time and finishes setup
        // only if collectGlobalProperties has already run.
        getServerDetails();
        registerBookEngineAnalyticsCallbacks();
        registerBookDownloadTransferStartCallbacks();
        registerBookDownloadTransferCompleteCallbacks();
    }

    /**
     * set the server details

     * @param serverDetailList
     * @param currentServerHost
     */
    private void setServersDetails(final List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList, final int currentServerHost) {
        Log.d("AnalyticsCollector", "setServersDetails");

        // The list and index are stored before the get below, so a later setting notification can
        // reuse them.
        mServerDetails = serverDetailList;
        mServerDetailsReceived = true;
        mCurrentServerIdx = currentServerHost;

        // The index comes from the back end unchanged; it must lie within the list or get throws.
        ReaderStoreUiBackEndDataType.RDServerDetail serverDetail = mServerDetails.get(mCurrentServerIdx);

       //if the AnalyticsCollector has already been set up, upload the events of its previous client
        if (mSetupComplete)
            uploadData();

        // Reinitializes the client with the selected server's project id and write key. A failed
        // initialization is only printed, and finalizeGlobalProperties still runs below.
        try {
            KeenClient.initialize(mReaderStoreUiMainActivity.getApplicationContext(), serverDetail.analyticsProjectId,
                    serverDetail.analyticsWriteKey,
                    null);
        } catch (KeenInitializationException e) {
            // something was bad about the configuration values provided
            e.printStackTrace();
        }

        // Once the user data, subscription and server API version are in, this hands the global
        // properties to the newly initialized client; on the first call it may also complete setup.
        finalizeGlobalProperties();
    }

    /**
     * collect the global properties that apply for the initialization of the AnalyticsCollector
     *
     * Analytics Version
     * API Level
     * DPI
     * Device Model
     * User ID ("_ANONYMOUS_")
     * User Name
     */
    public void collectGlobalProperties() {
        // Global properties are stored under fixed display names; later puts under the same name
        // replace earlier values.
        Log.d("AnalyticsCollector", "collectGlobalProperties");

        //get the analytics version number
        mGlobalProperties.put("Analytics Version", ANALYTICS_VERSION);

        //get the os api level
        mGlobalProperties.put("API Level", android.os.Build.VERSION.SDK_INT);

        //hard code android as the OS type
        mGlobalProperties.put("OS", "Android");

        //get the os version
        mGlobalProperties.put("OS Version", android.os.Build.VERSION.RELEASE);

        // Display metrics give both the pixel size and the physical dpi used for the size estimate
        // below.
        DisplayMetrics displayMetrics = mReaderStoreUiMainActivity.getResources().getDisplayMetrics();

        //get the dpi for the device
        mGlobalProperties.put("DPI", displayMetrics.densityDpi);

        //get the screen resolution and store as a string "width x  height"
        int pixelWidth = displayMetrics.widthPixels;
        int pixelHeight = displayMetrics.heightPixels;
        // For example, 1080 by 1920 pixels is stored as "1080 x 1920".
        mGlobalProperties.put("Screen Resolution", Integer.toString(pixelWidth)+" x "+ Integer.toString(pixelHeight));

        // The diagonal is worked out from the pixel counts divided by the physical x and y dpi.
        double diagonalSizeInches;

        //physical diagonal size of the display
        double x = Math.pow(displayMetrics.widthPixels/displayMetrics.xdpi,2);
        // An int divided by a float dpi gives float division. For example, 1080 px at 480 xdpi is
        // 2.25 in, squared 5.0625; 1920 px at 480 ydpi is 4 in, squared 16.
        double y = Math.pow(displayMetrics.heightPixels/displayMetrics.ydpi,2);
         // Continuing the example, sqrt(5.0625 + 16) is about 4.589, which the format below stores
         // as "4.59 inches".
         diagonalSizeInches = Math.sqrt(x+y);

        //limit to 2 decimal places
        mGlobalProperties.put("Screen Size",String.format("%.2f", diagonalSizeInches)+" inches");

        //get the model of the device
        mGlobalProperties.put("Device Model", android.os.Build.MODEL);

        //get the localization that was set by the user
        Locale current = Locale.getDefault();
        // Stores the language name as shown in the default locale, not a language code.
        mGlobalProperties.put("Localization", current.getDisplayLanguage());

        // Stores the enum constant's name, so renaming a constant changes the reported value.
        mGlobalProperties.put("Distribution Channel", mReaderStoreUiMainActivity.getAppDistributionChannel().name());
        // This listener may fire more than once; each call overwrites the user fields and, when a
        // session ID is present, hands the map to the client again.
        ReaderStoreUiBackEnd.UserInfoChangedNotificationCallback user_info_callback = new ReaderStoreUiBackEnd.UserInfoChangedNotificationCallback() {
            @Override
            public void call(final String userId, final String userName, final String sessionId) {
                Log.d("AnalyticsCollector", "user_info_callback: callback received");

                // A non-null user ID is stored as given, and registration is decided by whether a
                // user name came with it.
                if (userId != null) {
                    mGlobalProperties.put("User ID", userId);

                    //if the user ID was not anonymous, set the user name to what it was too.
                    //also add a field that says the user is registered in this case
                    if (userName != null) {
                        mGlobalProperties.put("User Name", userName);
                        // A user with an ID but no name keeps any earlier "User Name" value,
                        // because only the registration status is changed.
                        mGlobalProperties.put("Registration Status", "Registered");
                    } else {
                        //otherwise leave the user name unchanged and add a field that says the user is not registered
                        mGlobalProperties.put("Registration Status", "Not Registered");
                    }
                } else {
                    // With no user ID, both ID and name are set to the anonymous marker, replacing
                    // any earlier values.
                    mGlobalProperties.put("User ID", "_ANONYMOUS_");
                    mGlobalProperties.put("User Name", "_ANONYMOUS_");

                    //if the user id was anonymous, the user is not registered
                    mGlobalProperties.put("Registration Status", "Not Registered");
                }

                // Only a notification that carries a session ID counts as collected user data;
                // until one arrives, setup cannot complete.
                if (sessionId != null) {
                    mGlobalProperties.put("Session ID",sessionId);
                    mUserDataCollected = true;
                    finalizeGlobalProperties();
                } else {
                    Log.d("AnalyticsCollector","session ID is null");
                }
            }
        };

        // Reports only whether registering the listener succeeded; the user data itself comes
        // through user_info_callback.
        ReaderStoreUiBackEnd.OperationResultCallback register_userInfo_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(final UnityInteropError error) {
                Log.d("AnalyticsCollector", "register_user_info received ");

                if (error != null){
                    Log.d("AnaylticsCollector","register_userInfo_callback: register unsuccessful");
                    Log.d("AnalyticsCollector","register_userInfo_callback: error: "+error.msg);
                }

            }
        };

       // Registers the acknowledgement callback and the listener together; the user fields fill in
       // when the back end sends a notification.
       mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerUserInfoChangedNotification(register_userInfo_callback, user_info_callback, false);

        //check the user's subscription to add that to the globalProperties too
        ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback subscription_change_callback = new ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback() {
            // Each ownership change rewrites "Subscription" and hands the global properties to the
            // client again once all three flags are set.
            @Override
            public void call(ReaderStoreUiBackEndDataType.RDOwnership ownership) {
                Log.d("AnalyticsCollector", "subscription_info_callback: callback received");
                // Null ownership means no subscription. Otherwise NOT_EXPIRED maps to "Current",
                // EXPIRING to "Expiring", and any other state to "Expired".
                if(ownership != null ) {
                    ReaderStoreUiBackEndDataType.SubscriptionExpirationState subscriptionState = ownership.subscriptionExpirationState;
                    if (subscriptionState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.NOT_EXPIRED)
                        mGlobalProperties.put("Subscription", "Current");
                    else if (subscriptionState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.EXPIRING)
                        mGlobalProperties.put("Subscription", "Expiring");
                    else
                        mGlobalProperties.put("Subscription","Expired");
                } else {
                    mGlobalProperties.put("Subscription","Not Subscribed");
                }
                // The flag is set on every reply, including "Not Subscribed", so a user without a
                // subscription does not hold up setup.
                mSubscriptionStatusCollected = true;
                finalizeGlobalProperties();
            }
        };

        // Only logs the result of registering the subscription listener.
        ReaderStoreUiBackEnd.OperationResultCallback register_subscription_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(final UnityInteropError error) {
                Log.d("AnalyticsCollector", "register_subscription_callback received ");

                if (error != null){
                    Log.d("AnaylticsCollector","register_subscription_callback: register unsuccessful");
                    Log.d("AnalyticsCollector","register_subscription_callback: error: "+error.msg);
                }

            }
        };

        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerCurrentSubscriptionOwnershipChangedNotification(register_subscription_callback, subscription_change_callback, false);
        // The error argument is not checked: the version string is stored as received and the flag
        // is set on every reply, so any reply counts toward setup.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().getServerApiVersion(new ReaderStoreUiBackEnd.GetServerApiVersionResultCallback() {
            @Override
            public void call(UnityInteropError error, String serverApiVersion) {
                mGlobalProperties.put("Server API Version", serverApiVersion);
                mServerApiCollected = true;
                finalizeGlobalProperties();
            }
        }, true);

        try {
            // Reads this app's own package info to report its version name.
            PackageInfo pInfo = mReaderStoreUiMainActivity.getPackageManager().getPackageInfo(mReaderStoreUiMainActivity.getPackageName(), 0);
            mGlobalProperties.put("App Version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, "App Version" is left out and collection goes on.
            Log.d("AnalyticsCollector", "cannot get version!!!!");
        }

        // Set after the asynchronous requests have been sent, so a reply that arrives first can
        // finalize without this property.
        mGlobalProperties.put("User Group", mAnalyticsUserGroup);
    }

    /**
     * set the global properties in the analytics client if and only if the user data, the subscription status
     * and the server api version have been collected
     */
    private void finalizeGlobalProperties() {
        // Runs from each of the three callbacks in collectGlobalProperties and from each client
        // initialization in setServersDetails; it acts once all three are in. The server details
        // flag is not part of this check; finalizeKeenClient checks it.
        if (mUserDataCollected && mSubscriptionStatusCollected && mServerApiCollected) {
            // Runs again on each later qualifying callback or client re-initialization, so changed
            // values reach the client.
            KeenClient.client().setGlobalProperties(mGlobalProperties);
            // Setup completion also needs the server details, which finalizeKeenClient checks
            // separately.
            finalizeKeenClient();
        }
    }

    /**
     * if the client is not already set up and all data has been received, set mSetupComplete to true
     * and dequeue all the events in mEvents
     */
    private void finalizeKeenClient(){
        // Runs its body at most once, because mSetupComplete is never cleared; later calls do
        // nothing.
        if (!mSetupComplete && mUserDataCollected && mSubscriptionStatusCollected && mServerDetailsReceived && mServerApiCollected) {
            // This must be set before the replay below, so that addEvent sends each stored event
            // to the client instead of queueing it again.
            mSetupComplete = true;
            if (!mEvents.isEmpty())
                dequeueAllEvents();
        }
    }

    /**
     * add an event to the AnalyticsCollector. If the Keen Client is not set up yet, then the event is stored in
     * AnalyticsCollector until the event is set up.
     * @param event
     */
    public void addEvent(final AnalyticsEvent event){
        Log.d("AnalyticsCollector","addEvent(AnalyticsEvent)");
        // Unpacks the stored name and map and takes the same send-or-queue path as a new event.
        addEvent(event.eventName,event.propertiesMap);
    }

    /**
     * add an event to the AnalyticsCollector. If the Keen Client is not set up yet, then the event is stored in
     * AnalyticsCollector until the event is set up.
     * @param eventName
     * @param propertiesMap
     */
    public void addEvent(final String eventName, final Map<String, Object> propertiesMap) {

        Log.d("AnalyticsCollector", "addEvent");
        Log.d("AnalyticsCollector", "\teventName:"+eventName);
        // Every property is logged one per line, so propertiesMap must not be null.
        for (Map.Entry<String, Object> detailEntry : propertiesMap.entrySet()) {
            Log.d("AnalyticsCollector", "\tdetail key: " + detailEntry.getKey() + " value:" + detailEntry.getValue());
        }

        //if the client has been set up, queue the event normally
        if (mSetupComplete) {
            try {
                // Events go to the client current at the time of the call; after a server change,
                // later events use the re-initialized client.
                KeenClient.client().addEvent(eventName, propertiesMap);
            } catch (KeenException e) {
                // A rejected event is only printed, not queued again, so it is lost.
                e.printStackTrace();
            }
        } else  {
            //otherwise, store the event in the events queue for later
            Log.d("AnalyticsCollector", "queueEvent");
            // The caller's map is kept as is, not copied, so it must not be changed after this
            // call.
            AnalyticsEvent ae = new AnalyticsEvent();
            ae.eventName = eventName;
            ae.propertiesMap = propertiesMap;
            // Queued events keep their order and are replayed oldest first by dequeueAllEvents.
            mEvents.addElement(ae);
        }
    }

    /**
     * add an appFirstLaunch event
     */
    public void addAppFirstLaunchEvent() {
        // The launch time is stamped before the event is built, so addAppFirstReadyEvent can
        // measure from it.
        mAppFirstLaunchTime = System.currentTimeMillis();
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("appFirstLaunch", eventProperties);
    }

    /**
     * add an appLaunch event
     */
    public void addAppLaunchEvent() {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("appLaunch", eventProperties);
    }

    /**
     * add an appFirstReady event
     */
    public void addAppFirstReadyEvent() {
        final long currentTime = System.currentTimeMillis();
        // For example, a launch at 10000 ms and ready at 13750 ms gives 3750 ms, stored as 3
        // because toSeconds truncates.
        final long elapsedTime = currentTime - mAppFirstLaunchTime;
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Elapsed Time (Seconds)", TimeUnit.MILLISECONDS.toSeconds(elapsedTime));
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("appFirstReady", eventProperties);
    }

    /**
     * add an appPause event
     */
    public void addAppPauseEvent() {
        final long currentTime = System.currentTimeMillis();
        // Measures from the last addAppResumeEvent.
        final long elapsedTime = currentTime - mAppOpenTime;
        // The total was reset on resume, so it equals this one span. For example, resume at 1000
        // ms and pause at 61500 ms gives 60500 ms, reported as 60 seconds.
        mTotalAppUsageTime += elapsedTime;
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Device Orientation", DeviceOrientation());
        eventProperties.put("App Usage Time (Seconds)", TimeUnit.MILLISECONDS.toSeconds(mTotalAppUsageTime));
        addEvent("appPause", eventProperties);
    }

    /**
     * add an appResume event
     */
    public void addAppResumeEvent() {
        // Each resume starts a new span and clears the total, so each pause reports only the time
        // since the latest resume.
        mAppOpenTime = System.currentTimeMillis();
        mTotalAppUsageTime = 0;
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("appResume", eventProperties);
    }

    /**
     * The elapsed time is passed in by the caller and stored in milliseconds, along with the
     * fraction, reason and video name as given.
     */
    public void addAppLaunchVideoDismissalEvent(final int elapsedTimeMilliseconds, final double elapsedFraction, final String dismissalReason, final String videoFilenameBase) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Elapsed Time", elapsedTimeMilliseconds);
        eventProperties.put("Elapsed Fraction", elapsedFraction);
        eventProperties.put("Dismissal Reason", dismissalReason);
        eventProperties.put("Video Filename", videoFilenameBase);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("appLaunchVideoDismissal", eventProperties);
    }
    

    /**
     * add a book download start event
     * @param bookId
     * @param bookName
     * @param bookVariant
     * @param bookRevision
     * @param isFreeBook
     * @param analyticsCatalogItemActionSource
     */
    public void addBookDownloadStartEvent(final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook, final AnalyticsCatalogItemActionSource analyticsCatalogItemActionSource ) {
        // Builds the common book fields and, when a source is given, a nested catalog item action
        // source map.
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        // A null action source leaves out "Catalog Item Action Source".
        AddCatalogItemActionSourceDetail(eventProperties, analyticsCatalogItemActionSource);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookDownloadStart", eventProperties);
    }

    /**
     * add a book download transfer start event
     * @param bookId
     * @param bookName
     * @param bookVariant
     * @param bookRevision
     * @param isFreeBook
     * @param isBackgrounded
     * @param headerFields
     * @param startFraction
     * @param startReason
     * @param startSize
     * @param remoteURL
     * @param totalSize
     */
    public void addBookDownloadTransferStartEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook, final String isBackgrounded,
                                                   final Map<String, Object> headerFields, final double startFraction, final String startReason, final int startSize,
                                                   final String remoteURL, final int totalSize) {
        // Takes the parameters of the back end's transfer start callback and stores each under a
        // display name, with the header map nested as given.
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Backgrounded", isBackgrounded);
        eventProperties.put("HTTP Header Fields", headerFields);
        eventProperties.put("Start Fraction", startFraction);
        eventProperties.put("Start Reason",startReason);
        eventProperties.put("Start Size", startSize);
        eventProperties.put("Remote URL",remoteURL);
        eventProperties.put("Total Size", totalSize);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookDownloadTransferStart", eventProperties);
    }

    /**
     * add a book download transfer stop event, and a book download complete event if the transfer completed
     * @param bookId
     * @param bookVariant
     * @param bookName
     * @param bookRevision
     * @param isFreeBook
     * @param isBackgrounded
     * @param elapsedTimeMilliseconds
     * @param elapsedTimeSeconds
     * @param errorDetails
     * @param errorObject
     * @param headerFields
     * @param remoteURL
     * @param startFraction
     * @param stopFraction
     * @param startSize
     * @param stopSize
     * @param stopReason
     * @param totalSize
     * @param transferFraction
     * @param transferRate
     * @param transferSize
     */
    public void addBookDownloadTransferStopEvent (final String bookId, final String bookVariant, final String bookName, final String bookRevision, final String isFreeBook, final String isBackgrounded,
                                                  final int elapsedTimeMilliseconds, final int elapsedTimeSeconds, final String errorDetails, final Map<String,Object> errorObject,
                                                  final Map<String, Object> headerFields, final String remoteURL, final double startFraction, final double stopFraction, final int startSize,
                                                  final int stopSize, final String stopReason, final int totalSize, final double transferFraction, final int transferRate,
                                                  final int transferSize) {
        // Note the parameter order: variant comes before name here, unlike the other book methods,
        // and registerBookDownloadTransferCompleteCallbacks passes them in this order.
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Backgrounded", isBackgrounded);
        eventProperties.put("Elapsed Time (Milliseconds)", elapsedTimeMilliseconds);
        eventProperties.put("Elapsed Time (Seconds)", elapsedTimeSeconds);
        eventProperties.put("Error Details (On Failed)", errorDetails);
        eventProperties.put("Error Object (On Failed)", errorObject);
        eventProperties.put("HTTP Header Fields", headerFields);
        eventProperties.put("Remote URL",remoteURL);
        eventProperties.put("Start Fraction", startFraction);
        eventProperties.put("Stop Fraction", stopFraction);
        eventProperties.put("Start Size", startSize);
        eventProperties.put("Stop Size", stopSize);
        eventProperties.put("Stop Reason", stopReason);
        eventProperties.put("Total Size", totalSize);
        eventProperties.put("Transfer Fraction", transferFraction);
        eventProperties.put("Transfer Rate (Bytes/Sec)", transferRate);
        eventProperties.put("Transfer Size", transferSize);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookDownloadTransferStop", eventProperties);

        // stopReason must not be null. Only the exact, case-sensitive "Complete" adds a second
        // event; any other reason records the stop alone.
        if (stopReason.equals("Complete")) {
            // The completion event repeats only the book fields and orientation, not the transfer
            // figures.
            final Map<String, Object> bookDownloadCompleteEventProperties = new HashMap<String, Object>();
            bookDownloadCompleteEventProperties.put("Book ID", bookId);
            bookDownloadCompleteEventProperties.put("Book Name", bookName);
            bookDownloadCompleteEventProperties.put("Book Variant", bookVariant);
            bookDownloadCompleteEventProperties.put("Book Revision", bookRevision);
            bookDownloadCompleteEventProperties.put("From Free Subscription", isFreeBook);
            bookDownloadCompleteEventProperties.put("Device Orientation", DeviceOrientation());
            addEvent("bookDownloadComplete", bookDownloadCompleteEventProperties);
        }
    }

    public void addBookOpenEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook) {
        // Opening a book stamps the start of a read span and clears the running total.
        mBookOpenTime = System.currentTimeMillis();
        mTotalBookReadTime = 0;
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        // The source is read from the shared field rather than a parameter, so it must be set
        // before the open arrives.
        AddCatalogItemActionSourceDetail(eventProperties, mBookOpenActionSource);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookOpen", eventProperties);
    }

    public void addBookPauseEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook) {
        final long currentTime = System.currentTimeMillis();
        // Measures from the last open or resume stamp.
        final long elapsedTime = currentTime - mBookOpenTime;
        // The span is added to the running total. For example, open at 0 and pause at 30000 ms
        // gives 30 seconds.
        mTotalBookReadTime += elapsedTime;
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        // toSeconds truncates, so the total is reported in whole seconds.
        eventProperties.put("Book Read Time (Seconds)", TimeUnit.MILLISECONDS.toSeconds(mTotalBookReadTime));
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookPause", eventProperties);
    }

    public void addBookResumeEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook) {
        // Resume restamps the span start but keeps the total, so the next pause or close adds to
        // it.
        mBookOpenTime = System.currentTimeMillis();
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookResume", eventProperties);
    }

    public void addBookCloseEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook) {
        final long currentTime = System.currentTimeMillis();
        // Continuing the example, resume at 100000 ms and close at 145000 ms adds 45000 ms, for a
        // total of 75 seconds.
        final long elapsedTime = currentTime - mBookOpenTime;
        mTotalBookReadTime += elapsedTime;
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Book Read Time (Seconds)", TimeUnit.MILLISECONDS.toSeconds(mTotalBookReadTime));
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookClose", eventProperties);
    }

    /**
     * Page and phase are stored as integers; the book engine listener parses them from strings
     * first.
     */
    public void addBookPageReadEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook, final int currentPage, final int currentPhase) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Current Page", currentPage);
        eventProperties.put("Current Phase", currentPhase);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("bookPageRead", eventProperties);
    }

    /**
     * The mode and the three personalization flags arrive as strings and are stored as received.
     */
    public void addQuickBookReadStartEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook,
                                            final String readingMode, final String useExistingReadingSession, final String textPersonalization, final String audioPersonalization) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Reading Mode", readingMode);
        eventProperties.put("Resuming Reading Session", useExistingReadingSession);
        eventProperties.put("Text Personalization Enabled", textPersonalization);
        eventProperties.put("Audio Personalization Enabled", audioPersonalization);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("quickBookReadStart", eventProperties);
    }

    /**
     * Carries only the common book fields and orientation.
     */
    public void addQuickBookPersonalizationSelectorOpenEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("quickBookPersonalizationSelectorOpen", eventProperties);
    }

    /**
     * Carries only the common book fields and orientation.
     */
    public void addQuickBookPersonalizationEditorOpenEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("quickBookPersonalizationEditorOpen", eventProperties);
    }

    public void addCatalogCategoryEnteredEvent (final String entryMethod, final AnalyticsCuratedProductList analyticsCuratedProductList) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Entry Method", entryMethod);
        // A null curated list leaves out "Curated Product List", so only the entry method and
        // orientation remain.
        AddAnalyticsCuratedProductListDetail(eventProperties, analyticsCuratedProductList);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("catalogCategoryEntered", eventProperties);
    }

    /**
     * Uses the same nesting as the download start event for its action source.
     */
    public void addCatalogDetailsPopupDisplayedEvent (final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook, final AnalyticsCatalogItemActionSource analyticsCatalogItemActionSource) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFreeBook);
        AddCatalogItemActionSourceDetail(eventProperties, analyticsCatalogItemActionSource);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("catalogDetailsPopupDisplayed", eventProperties);
    }

    /**
     * The body is empty, so nothing is recorded for these arguments.
     */
    public void addErrorAlertEvent (final String errorAlertTitle, final String errorAlertMessage, final String errorContext, final String errorSeverity, final String errorDetails, UnityInteropError errorObject) {
    }

    /**
     * All three values arrive as strings and are stored as given.
     */
    public void addFactoryResetRequestedEvent (final String currentServer, final String requestedServer, final String serverWillChange) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Current Server", currentServer);
        eventProperties.put("Requested Server", requestedServer);
        eventProperties.put("Server Will Change", serverWillChange);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("factoryResetRequested", eventProperties);
    }

    /**
     * Both the new and the previous section names are stored as given.
     */
    public void addMainSectionEnteredEvent (final String mainSection, final String previousMainSection) {
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Main Section", mainSection);
        eventProperties.put("Previous Main Section", previousMainSection);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("mainSectionEntered", eventProperties);
    }

    public void addSettingsSectionEnteredEvent (String settingsSection) {
        // Four lowercase section names are capitalized; any other name is stored unchanged, and a
        // null name throws.
        if (settingsSection.equals("account"))
            settingsSection = "Account";
        else if (settingsSection.equals("storage"))
            settingsSection = "Storage";
        else if (settingsSection.equals("update"))
            settingsSection = "Update";
        else if (settingsSection.equals("privacy"))
            settingsSection = "Privacy";
        final Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Settings Section", settingsSection);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("settingsSectionEntered", eventProperties);
    }

    /**
     * Records a subscribe click without book details; the book fields are stored as given
     * constants.
     */
    public void addSubscribeButtonClickedEvent(final String currentView) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Current View", currentView);
        eventProperties.put("Book ID", "");
        eventProperties.put("Book Name", "");
        eventProperties.put("Book Variant", "");
        eventProperties.put("Book Revision", "");
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscribeButtonClicked", eventProperties);
    }

    /**
     * The value is stored under "Birth Year", and only when it is positive; zero or a negative
     * value leaves the key out.
     */
    public void addSubscriptionAgeGatePassedEvent(final int age) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        if (age > 0)
            eventProperties.put("Birth Year", age);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscriptionAgeGatePassed", eventProperties);
    }

    /**
     * Stored under "Email-Status" with a hyphen, unlike the other property names.
     */
    public void addSubscriptionEmailAccountStagePassedEvent(final String emailStatus) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Email-Status", emailStatus);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscriptionEmailAccountStagePassed", eventProperties);
    }

    /**
     * This overload records the fixed view "End-of-book" and takes the book fields from the book
     * engine listener.
     */
    public void addSubscribeButtonClickedEvent(final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFree) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Current View", "End-of-book");
        eventProperties.put("Book ID", bookId);
        eventProperties.put("Book Name", bookName);
        eventProperties.put("Book Variant", bookVariant);
        eventProperties.put("Book Revision", bookRevision);
        eventProperties.put("From Free Subscription", isFree);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscribeButtonClicked", eventProperties);
    }

    /**
     * Records the view and product; the book fields are stored as given constants.
     */
    public void addSubscriptionPurchaseInitiatedEvent(final String currentView, final String productId, final String productName) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Current View", currentView);
        eventProperties.put("Book ID", "");
        eventProperties.put("Book Name", "");
        eventProperties.put("Book Variant", "");
        eventProperties.put("Book Revision", "");
        eventProperties.put("Product ID", productId);
        eventProperties.put("Product Name", productName);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscriptionPurchaseInitiated", eventProperties);
    }

    /**
     * Records product ID and name only, with orientation.
     */
    public void addSubscriptionPurchaseConfirmedEvent(final String productId, final String productName) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Product ID", productId);
        eventProperties.put("Product Name", productName);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscriptionPurchaseConfirmed", eventProperties);
    }

    /**
     * Also called from the book engine listener, which reads productId and productName from its
     * detail object.
     */
    public void addSubscriptionPurchaseCompletedEvent(final String productId, final String productName) {
        final HashMap<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put("Product ID", productId);
        eventProperties.put("Product Name", productName);
        eventProperties.put("Device Orientation", DeviceOrientation());
        addEvent("subscriptionPurchaseCompleted", eventProperties);
    }

    /**
     * dequeue all the events in mEvents
     */
    public void dequeueAllEvents() {
        Log.d("AnalyticsCollector","dequeueAllEvents");
        // The loop relies on mSetupComplete already being true, so that each addEvent call sends
        // the event rather than appending it to mEvents.
        if (!mEvents.isEmpty()) {
            // Iterates by index from oldest to newest, keeping the order in which the events were
            // recorded.
            for (int i = 0; i < mEvents.size(); i++) {
                final AnalyticsEvent event = mEvents.get(i);
                addEvent(event);
            }
        }
        // Clears the queue after the replay, so each stored event is sent once.
        mEvents.clear();
    }

    /**
     * Starts an upload with no completion callback.
     */
    public void uploadData() {
        uploadData(null);
    }

    /**
     * --KEEN API call to upload events to the analytics server, with optional finished callback
     * @param finishedCallback
     */
    public void uploadData(final UploadDataFinishedCallback finishedCallback) {
        Log.d("AnalyticsCollector", "uploadData");
        // Uploads through the current client; setServersDetails calls this before re-initializing,
        // so pending events go out to the previous server.
        KeenClient.client().upload(new UploadFinishedCallback() {
            @Override
            public void callback() {

                // A null finishedCallback is allowed, and then nothing runs when the upload ends.
                if (finishedCallback != null) {
                    finishedCallback.call();
                }
            }
        });
    }

    /**
     * get the server details from the ReaderStoreUiBackEnd
     */
    private void getServerDetails(){
        // Asks once for the full server list; the reply decides which entry the client is
        // initialized with.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().getServerDetailList(new ReaderStoreUiBackEnd.GetServerDetailListResultCallback() {

            @Override
            public void call(UnityInteropError error, final List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList, final int currentServerHost) {
                // On error the list stays unset, so the setup never completes and the events stay
                // queued; otherwise the list and index are passed on as received.
                if (error != null) {
                    Log.d("AnalyticsCollector", "getServerDetailList: error: " + error.msg);
                    return;
                }
                setServersDetails(serverDetailList, currentServerHost);
            }
        }, true);

        // Listens for later server setting changes so the client can be re-initialized for the new
        // server.
        ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallback server_info_callback = new ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallback() {
            @Override
            public void call(final int currentServerHost) {
                Log.d("AnalyticsCollector", "server_info_callback: callback received");
                // A server setting change carries only the new index, so the list cached from
                // getServerDetailList is reused with it, once it has arrived.
                if (mServerDetails != null)
                    setServersDetails(mServerDetails, currentServerHost);
            }

        };

        // Only logs the result of registering the server setting listener.
        ReaderStoreUiBackEnd.OperationResultCallback register_serverInfo_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(final UnityInteropError error) {
                Log.d("AnalyticsCollector", "register_server_info received ");

                if (error != null){
                    Log.d("AnaylticsCollector", "register_serverInfo_callback: register unsuccessful");
                    Log.d("AnalyticsCollector", "register_userInfo_callback: error: "+error.msg);
                }

            }
        };

        // Registered right after the list request, so a change notice can come before the list; it
        // is then ignored.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerServerSettingChangedNotification(register_serverInfo_callback, server_info_callback, false);

    }

    /**
     * register the AnalyticsCallback for the book engine analytics
     */
    private void registerBookEngineAnalyticsCallbacks(){

        // Maps named events from the book engine to the matching add methods, reading string
        // fields from the JSON detail object.
        ReaderStoreUiBackEnd.AnalyticsCallback analytics_callback = new ReaderStoreUiBackEnd.AnalyticsCallback() {
            @Override
            public void call(final String eventName, final JSONObject detail) {
                Log.d("AnalyticsCollector", "analytics_callback: callback received");

                // Any missing key in the detail object throws JSONException, which is turned into
                // a RuntimeException below.
                try {
                    if (eventName.equals("bookPageRead")) {
                    // Page and phase arrive as strings and are parsed to int with
                    // Integer.parseInt.
                    addBookPageReadEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"), Integer.parseInt(detail.getString("currentPage")), Integer.parseInt(detail.getString("currentPhase")));
                    } else if (eventName.equals("bookOpen")) {
                    addBookOpenEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("bookPause")) {
                    addBookPauseEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("bookResume")) {
                    addBookResumeEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("bookClose")) {
                    addBookCloseEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("quickBookReadStart")) {
                    addQuickBookReadStartEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"), detail.getString("readingMode"), detail.getString("resumingReadingSession"), detail.getString("textPersonalizationEnabled"), detail.getString("audioPersonalizationEnabled"));
                    } else if (eventName.equals("quickBookPersonalizationSelectorOpen")) {
                    addQuickBookPersonalizationSelectorOpenEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("quickBookPersonalizationEditorOpen")) {
                    addQuickBookPersonalizationEditorOpenEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("subscribeButtonClicked")) {
                    addSubscribeButtonClickedEvent (detail.getString("bookId"), detail.getString("bookName"), detail.getString("bookVariant"), detail.getString("bookRevision"), detail.getString("isFree"));
                    } else if (eventName.equals("subscriptionPurchaseCompleted")) {
                    // This event uses the productId and productName keys rather than the book
                    // keys.
                    addSubscriptionPurchaseCompletedEvent (detail.getString("productId"), detail.getString("productName"));
                    } else
                        {
                        // Event names not in this chain are logged and dropped.
                        Log.d("AnalyticsCollector", "unexpected event from book received:");
                        Log.d("AnalyticsCollector", eventName);
                    }
                }
                catch (JSONException e) {
                    // Rethrows the parse failure unchecked, keeping the JSON message and the
                    // cause.
                    throw new RuntimeException("Failed to parse JSON argument Analytics data passed to ReaderStoreUiBackEnd callback:  " +
                                                e.getMessage(),
                                                e);
                }
            }
        };
        // Only logs the result of registering the book engine listener.
        ReaderStoreUiBackEnd.OperationResultCallback register_analytics_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(final UnityInteropError error) {
                Log.d("AnalyticsCollector", "register_analytics received ");

                if (error != null){
                    Log.d("AnaylticsCollector", "register_analytics_callback: register unsuccessful");
                    Log.d("AnalyticsCollector", "register_analytics_callback: error: "+error.msg);
                }

            }
        };

        // Registration is asynchronous; its result reaches register_analytics_callback.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerAnalyticsCallback(register_analytics_callback, analytics_callback, false);

    }

    /**
     * register the bookDownloadTransferStart callback
     */
    private void registerBookDownloadTransferStartCallbacks() {
        // Forwards the back end's transfer start arguments unchanged to
        // addBookDownloadTransferStartEvent.
        ReaderStoreUiBackEnd.BookDownloadTransferStartEventCallback start_download_callback = new ReaderStoreUiBackEnd.BookDownloadTransferStartEventCallback() {
            @Override
            public void call(final String bookId, final String bookName, final String bookVariant, final String bookRevision, final String isFreeBook, final String isBackgrounded,
                             final Map<String, Object> headerFields, final double startFraction, final String startReason, final int startSize,
                             final String remoteURL, final int totalSize) {
                Log.d("AnalyticsCollector", "start_download_callback: callback received");
                addBookDownloadTransferStartEvent(bookId, bookName, bookVariant, bookRevision, isFreeBook, isBackgrounded, headerFields, startFraction, startReason, startSize, remoteURL, totalSize);
            }
        };
        // Only logs the result of registering the download start listener.
        ReaderStoreUiBackEnd.OperationResultCallback register_start_download_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(final UnityInteropError error) {
                Log.d("AnalyticsCollector", "register_start_download_callback received ");

                if (error != null){
                    Log.d("AnaylticsCollector", "register_start_download_callback: register unsuccessful");
                    Log.d("AnalyticsCollector", "register_start_download_callback: error: " + error.msg);
                }
            }
        };

        // Registers the acknowledgement callback and the start listener together.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerStartDownloadCallback(register_start_download_callback, start_download_callback, false);

    }

    /**
     * register the bookDownloadTransferStop callback
     */
    private void registerBookDownloadTransferCompleteCallbacks() {
        // Forwards the transfer stop arguments in the back end's order, variant before name, which
        // matches addBookDownloadTransferStopEvent.
        ReaderStoreUiBackEnd.BookDownloadTransferStopEventCallback download_complete_callback = new ReaderStoreUiBackEnd.BookDownloadTransferStopEventCallback() {
            @Override
            public void call(final String bookId, final String bookVariant, final String bookName, final String bookRevision, final String isFreeBook, final String isBackgrounded,
                             final int elapsedTimeMilliseconds, final int elapsedTimeSeconds, final String errorDetails, final Map<String,Object> errorObject,
                             final Map<String, Object> headerFields, final String remoteUrl, final double startFraction, final double stopFraction, final int startSize,
                             final int stopSize, final String stopReason, final int totalSize, final double transferFraction, final int transferRate,
                             final int transferSize) {
                Log.d("AnalyticsCollector", "download_complete_callback: callback received");
                // The stop reason passed here decides whether a bookDownloadComplete event also
                // follows.
                addBookDownloadTransferStopEvent (bookId, bookVariant, bookName, bookRevision, isFreeBook, isBackgrounded, elapsedTimeMilliseconds, elapsedTimeSeconds, errorDetails, errorObject, headerFields, remoteUrl, startFraction, stopFraction, startSize, stopSize, stopReason, totalSize, transferFraction, transferRate, transferSize);
            }
        };
        // Only logs the result of registering the download stop listener.
        ReaderStoreUiBackEnd.OperationResultCallback register_download_complete_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(final UnityInteropError error) {
                Log.d("AnalyticsCollector", "register_download_complete received ");

                if (error != null){
                    Log.d("AnaylticsCollector", "register_download_complete_callback: register unsuccessful");
                    Log.d("AnalyticsCollector", "register_download_complete_callback: error: " + error.msg);
                }
            }
        };

        // Registers the acknowledgement callback and the stop listener together.
        mReaderStoreUiMainActivity.getReaderStoreUiBackEnd().registerDownloadCompleteCallback(register_download_complete_callback, download_complete_callback, false);
    }

    /**
     * Adds a nested map, for example {"Catalog Item Action Source": {"Action Source": ...,
     * "Curated Product List": {"ID", "Name", "Free"}}}; a null source adds nothing.
     */
    private void AddCatalogItemActionSourceDetail(Map<String,Object> eventProperties, AnalyticsCatalogItemActionSource analyticsCatalogItemActionSource) {
        if (analyticsCatalogItemActionSource != null) {
            final Map<String, Object> catalogItemActionSourcePropertiesMap = new HashMap<String, Object>();
            catalogItemActionSourcePropertiesMap.put("Action Source", analyticsCatalogItemActionSource.mActionSource);

            // The curated list goes inside the action source map, not beside it at the top level
            // of the event.
            AddAnalyticsCuratedProductListDetail(catalogItemActionSourcePropertiesMap, analyticsCatalogItemActionSource.mAnalyticsCuratedProductList);
            eventProperties.put("Catalog Item Action Source", catalogItemActionSourcePropertiesMap);
        }
    }

    /**
     * Writes into whichever map it is given, either the event map itself or the nested action
     * source map.
     */
    private void AddAnalyticsCuratedProductListDetail(Map<String,Object> eventProperties, AnalyticsCuratedProductList analyticsCuratedProductList) {
        // A null list leaves the target map unchanged.
        if (analyticsCuratedProductList != null) {
            final Map<String, Object> curatedProductListPropertiesMap = new HashMap<String, Object>();
            curatedProductListPropertiesMap.put("ID", analyticsCuratedProductList.mId);
            curatedProductListPropertiesMap.put("Name", analyticsCuratedProductList.mName);
            curatedProductListPropertiesMap.put("Free", analyticsCuratedProductList.mFree);
            eventProperties.put("Curated Product List", curatedProductListPropertiesMap);
        }
    }

    /**
     * Reads the current configuration each time an event is built, so each event records the
     * orientation at that moment.
     */
    private String DeviceOrientation() {
        // Any orientation other than portrait, including undefined, is reported as "LANDSCAPE".
        return ((mReaderStoreUiMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "PORTRAIT" : "LANDSCAPE");
    }
}
