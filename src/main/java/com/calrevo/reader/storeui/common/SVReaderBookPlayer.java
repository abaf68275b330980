/*
 * Connects viewer book events to reading statistics and analytics for the book currently open. The
 * single instance keeps the open book's details in static fields set by setBookInfo and
 * setReaderStatisticsInfo. createReadStatisticsRecorder reads those fields into a new recorder, so
 * both setters must run first. Activity events then start, stop and feed that recorder; analytics
 * events are tagged with the book's name, revision and free flag and passed to the main activity's
 * collector; the exit event drops the recorder.
 */
package com.calrevo.reader.storeui.common;

import android.util.Log;

import com.calrevo.snappviewerx.SnappViewerX;
import com.calrevo.snappviewerx.helper.SnappViewerHelper;

import java.util.HashMap;

public class SVReaderBookPlayer implements SnappViewerX.SnappBookEventListener {
    private static final String TAG = "SVReaderBookPlayer";
    /**
     * Created lazily by the first getInstance call.
     */
    private static SVReaderBookPlayer mInstance;
    /**
     * Static, so setting it through any instance affects all of them. It must be set before any
     * analytics event arrives.
     */
    private static ReaderStoreUiMainActivity mReaderStoreUiMainActivity;

    private static String mBookEngineName;
    private static String mBookName;
    /**
     * Kept as a string; only the exact value "Y" counts as free when the recorder is built.
     */
    private static String mIsFreeBook;
    private static String mBookID;
    private static ReaderStoreUiBackEndDataType.BookRevisionType mRevisionType;
    private static String mSubscriptionID;

    private static String mDeviceID;
    private static String mBookRevisionString;

    // Path of statistics information.
    private static String mStatisticsFileDirectory;
    private ReadStatisticsRecorder mReadStatisticsRecorder ;

    private String mUnzippedFileLocation;
    private String mUserDataPath;

    public static SVReaderBookPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new SVReaderBookPlayer();

        }
        return mInstance;
    }

    public void setMainActivity(ReaderStoreUiMainActivity readerStoreUiMainActivity) {
        mReaderStoreUiMainActivity = readerStoreUiMainActivity;
    }

    public static void setReaderStatisticsInfo(String device_id, String statistics_file_directory) {
        mDeviceID = device_id;
        mStatisticsFileDirectory = statistics_file_directory;
    }

    public void createReadStatisticsRecorder() {
        // The current field values are passed now, so later setBookInfo calls do not change this
        // recorder.
        mReadStatisticsRecorder = new ReadStatisticsRecorder(
                mStatisticsFileDirectory,
                mDeviceID,
                mBookID,
                mRevisionType,
                "Y".equals(mIsFreeBook),
                mSubscriptionID);
    }
    public void setBookEngineName(String book_engine_name) {
        mBookEngineName = book_engine_name;
    }

    public String getUnzippedFileLocation() {
        return mUnzippedFileLocation;
    }

    public void setUnzippedFileLocation(String path) {
        mUnzippedFileLocation = path;
    }

    public String getUserDataPath() {
        return mUserDataPath;
    }

    public void setUserDataPath(String path) {
        mUserDataPath = path;
    }

    public String getBookEngineName() {
        return mBookEngineName;
    }

    public void setBookInfo(String revision_string,
                            String book_name,
                            String is_free_book,
                            String book_id,
                            ReaderStoreUiBackEndDataType.BookRevisionType revision_type,
                            String subscription_id) {
        mBookRevisionString = revision_string;
        mBookName = book_name;
        mIsFreeBook = is_free_book;
        mBookID = book_id;
        mRevisionType = revision_type;
        mSubscriptionID = subscription_id;
    }

    @Override
    public void sendDidLaunchEvent() {

        Log.d(TAG, "call sendDidLaunchEvent: ");

    }

    @Override
    public void sendUserIsActiveEvent(boolean is_active) {

        Log.d(TAG, "call sendUserIsActiveEvent: is_active:" + is_active);
        if (is_active) {
            // Requires a recorder created since the last exit event, because the exit handler sets
            // it to null.
            mReadStatisticsRecorder.start();
        } else {
            mReadStatisticsRecorder.stop();
        }

    }

    @Override
    public void sendUserActivityEvent() {
        Log.d(TAG, "call sendUserActivityEvent");
        mReadStatisticsRecorder.recordUserInteraction();
    }

    @Override
    public void sendAnalyticsEvent(String event_name, HashMap<String, Object> event_details) {
        Log.d(TAG, "call sendAnalyticsEvent: "
                + "bookName:" + mBookName
                + ", bookRevision:" + mBookRevisionString
                + ", isFree:" + mIsFreeBook);

        // Adds to the caller's map, replacing any existing entries under these three keys.
        event_details.put("bookName", mBookName);
        event_details.put("bookRevision", mBookRevisionString);
        event_details.put("isFree", mIsFreeBook);
        mReaderStoreUiMainActivity.getAnalyticsCollector().addEvent(event_name, event_details);
    }

    @Override
    public void sendRequestExitEvent(SnappViewerX.BookExitCodeType book_exit_code) {

        Log.d(TAG, "call sendRequestExitEvent: book_exit_code:" + book_exit_code.getValue());
    }

    @Override
    public void sendDidExitEvent(SnappViewerX.BookExitCodeType book_exit_code) {
        Log.d(TAG, "call sendDidExitEventJNI: book_exit_code:" + book_exit_code.getValue());
        // Before the next book sends activity events, createReadStatisticsRecorder must run again.
        mReadStatisticsRecorder = null;
    }

    public boolean isSnappBook(String book_engine_name) {
        // Delegates to the viewer helper's native check on the engine name.
        return SnappViewerHelper.nativeIsSnappBook(book_engine_name);
    }

}
