/*
 * Records how long a book stays open by counting one-minute ticks from a background timer and
 * saving each count as an encrypted one-line record file. start() opens a record and schedules a
 * TickTimerTask whose run adds a tick on the timer thread; when a record reaches its tick limit it
 * is saved and a fresh one begins, and stop() cancels the timer and saves whatever has built up.
 * The current record (start time, tick count, confirmed flag) is shared between the caller's
 * thread and the timer thread, guarded by one mutex. Saving builds compact JSON, encrypts it with
 * DES, Base64-encodes it and writes it to a ".sta.part" file that is renamed to ".sta" only after
 * a complete write. start and stop must be called alternately, beginning with start.
 */
package com.calrevo.reader.storeui.common;

import android.util.Base64;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

//
// Writes encrypted read statistics record files while a book is open.
// Each record holds the book ID, variant, whether the book is free, and how long the book was open.
//

public class ReadStatisticsRecorder {
	
    private static final String LOG_TAG = "ReadStatisticsRecorder";

    /**
     * Length of the ".part" suffix, cut from the temp file path after a complete write:
     * "read_statistics_123.sta.part" minus 5 characters gives "read_statistics_123.sta". It must
     * change together with the suffix passed to createTempFile.
     */
    private static final int READ_STATISTICS_FILE_NAME_PARTIAL_EXT_LENGTH = 5;
    private static final String READ_STATISTICS_RECORD_ENCRYPTION_KEY_IV_ENCODING = "US-ASCII";
    /**
     * Its ASCII bytes serve as both the DES key and the IV in createEncryptedCurRecordStr; if
     * encoding fails or the key is rejected, that save ends with a logged error.
     */
    private static final String READ_STATISTICS_RECORD_ENCRYPTION_KEY_IV = "CHANGEME";
    private static final String READ_STATISTICS_RECORD_ENCODING = "UTF-8";
    private static final String READ_STATISTICS_RECORD_DATE_TIME_TIME_ZONE = "UTC";
    /**
     * Dates are formatted in UTC, so the Z pattern letter always yields "+0000" as the offset.
     */
    private static final String READ_STATISTICS_RECORD_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * With one tick every 60 seconds, a record covers at most 15 × 60 = 900 seconds before it is
     * saved and replaced; both values are also written into each record next to numTicks.
     */
    private static final int READ_STATISTICS_RECORD_MAX_TICKS = 15;
    private static final int READ_STATISTICS_RECORD_TICK_INTERVAL = 60;
    private static final int READ_STATISTICS_RECORD_FORMAT_VERSION = 1;
    
    /**
     * Absolute form of the constructor's path; createTempFile puts record files here, and the
     * final name is derived from the temp file's absolute path.
     */
    private final File mReadStatisticsDir;
    private final String mDeviceId;

	
	
    private final String mBookId; 
    private final ReaderStoreUiBackEndDataType.BookRevisionType mBookVariant;
    private final boolean mIsBookFree; // Is this book free to access?
    private final String mSubscriptionId; // Subscription the book belongs to

    /**
     * Non-null only between start() and stop(); both methods use it as the started/stopped state
     * and throw IllegalStateException on a repeated call.
     */
    private Timer mTickTimer = null;
    private TickTimerTask mTickTimerTask = null;
    /**
     * Guards the three mCurRecord fields, which both the caller's thread and the timer thread read
     * and write; it stays held through saveCurrentRecord, so a record is serialized from one
     * consistent snapshot.
     */
    private final Object mCurRecordMutex = new Object();
    /**
     * Null whenever the recorder is not started.
     */
    private Date mCurRecordStartDateTime = null;
    private int mCurRecordNumTicks = 0;
    /**
     * Set by recordUserInteraction and reset whenever a new record begins, so it shows whether any
     * interaction happened since this record's start time.
     */
    private boolean mCurRecordConfirmed = false;

    public ReadStatisticsRecorder(String readStatisticsDirPath, String deviceId, 
            String bookId, ReaderStoreUiBackEndDataType.BookRevisionType bookVariant, boolean isBookFree, String subscriptionId) {
        mReadStatisticsDir = new File(readStatisticsDirPath).getAbsoluteFile();
        mDeviceId = deviceId;
        mBookId = bookId;
        mBookVariant = bookVariant;
        mIsBookFree = isBookFree;
        mSubscriptionId = subscriptionId;
        
        // Verify that the read statistics directory exists

        if (!mReadStatisticsDir.mkdirs() && !mReadStatisticsDir.isDirectory()) { // This will return false when the directory already exists, so also check that the directory exists, in case it was unable to be created
            // Reached only when the directory could not be made and the path is still not a
            // directory, for example when it names a regular file.
            throw new IllegalArgumentException(String.format("Attempting to create ReadStatisticsRecorder, but read statistics directory does not exist and cannot be created (recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
            		mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId));
        }
    }
    
    //
    //start the tick timer
    //

    public void start() {
        if (mTickTimer != null) {
            throw new IllegalStateException(String.format("Trying to start ReadStatisticsRecorder that has already been started (recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
            		mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId));
        }

        // The record's start time is set before the timer exists, so the first tick, 60 seconds
        // later, always lands in a record that already has a start time.
        initCurrentRecord();
        
        mTickTimerTask = new TickTimerTask();
        mTickTimer = new Timer(String.format("ReadStatisticsRecorder Tick Timer (read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
        		mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId));
        // The first run comes after 60,000 ms and then every 60,000 ms; at a fixed rate, runs
        // delayed by a busy or stalled thread are caught up, so several ticks can arrive in quick
        // succession.
        mTickTimer.scheduleAtFixedRate(mTickTimerTask, READ_STATISTICS_RECORD_TICK_INTERVAL * 1000, READ_STATISTICS_RECORD_TICK_INTERVAL * 1000);
    }
    
    //stop the tick timer and save the current record
    
    public void stop() {
        if (mTickTimer == null) {
            throw new IllegalStateException(String.format("Trying to stop ReadStatisticsRecorder that has not been started (recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
            		mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId));
        }

        // Cancelling the task first waits for any run already inside TickTimerTask and sets its
        // canceled flag, so no tick can race the save below; cancel and purge then end the timer
        // thread and clear its queue.
        mTickTimerTask.cancel();
        mTickTimerTask = null;
        mTickTimer.cancel();
        mTickTimer.purge();
        mTickTimer = null;
        
        // The last record is saved even if no tick happened, so stopping within the first 60
        // seconds writes a record with numTicks 0.
        saveCurrentRecord();
        
        clearCurrentRecord();
    }
    
    //user interaction marks the current record as confirmed
    public void recordUserInteraction() {
        // May be called from any thread; if the timer thread rolls over right after, the flag is
        // saved with the finished record and the new record starts unconfirmed.
        synchronized (mCurRecordMutex) {
            mCurRecordConfirmed = true;
        }
    }
    
    
    //start a new reading statistics record
   
    private void initCurrentRecord() {
        synchronized (mCurRecordMutex) {
            mCurRecordStartDateTime = new Date();
            mCurRecordNumTicks = 0;
            mCurRecordConfirmed = false;
        }
    }
    
    //clear the current record
    private void clearCurrentRecord() {
        synchronized (mCurRecordMutex) {
            mCurRecordStartDateTime = null;
            mCurRecordNumTicks = 0;
            mCurRecordConfirmed = false;
        }
    }
    
    
    /**
     * Runs on the timer thread. Ticks 1 to 14 only count; the 15th saves a record with numTicks 15
     * and starts a new one with 0 ticks, unconfirmed, timed from this moment. Save and restart
     * happen under one lock, so no interaction or stop slips in between.
     */
    private void addTickToCurrentRecord() {
        synchronized (mCurRecordMutex) {
            mCurRecordNumTicks++;
            
          
            if (mCurRecordNumTicks >= READ_STATISTICS_RECORD_MAX_TICKS) {
               
                saveCurrentRecord();

                
                initCurrentRecord();
            }
        }
    }


    /**
     * Every failure is logged and answered with a return, never thrown, so a failed save loses
     * only that record and cannot break the timer or stop(). Callers hold the record mutex
     * already; taking it again here is allowed because Java locks are reentrant.
     */
    private void saveCurrentRecord() {
        synchronized (mCurRecordMutex) {
                
        	//save reading statistics files in the format "read_statistics_####.sta.part"
          
            File newPartialReadStatisticsFile = null;
            try {
                
                try {
                    // createTempFile creates a new empty file whose name is not yet in use in the
                    // directory, placed between the prefix and the ".sta.part" suffix, so records
                    // from several saves never overwrite each other.
                    newPartialReadStatisticsFile = File.createTempFile("read_statistics_", ".sta.part", mReadStatisticsDir);
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, String.format("Failed to create read statistics file while trying to save a read statistics record (partial read statistics file path = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
                    		newPartialReadStatisticsFile, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
                    return;
                }
                    
                String encryptedCurRecordStr;
                // createEncryptedCurRecordStr turns each checked failure into a RuntimeException,
                // which the catch below logs; the outer finally then deletes the empty temp file.
                try {
                	
                   // generate JSON in usual format, encrypt using simple DES, then base64 the ciphertext
                	
                	encryptedCurRecordStr = createEncryptedCurRecordStr();
                }
                catch (RuntimeException e) {
                    Log.e(LOG_TAG, String.format("Failed to create encrypted read statistics record while trying to save a read statistics record (partial read statistics file path = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
                    		newPartialReadStatisticsFile, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
                    return;
                }
                    
                OutputStreamWriter readStatisticsFileWriter = null;
                try {
                    
                	//create the file output stream with a UTF-8 encoder
                	
                    try {
                        // A writer built from a CharsetEncoder reports characters it cannot encode
                        // as an IOException instead of substituting them, so such a failure takes
                        // the logged-error path.
                        readStatisticsFileWriter = new OutputStreamWriter(new FileOutputStream(newPartialReadStatisticsFile), Charset.forName(READ_STATISTICS_RECORD_ENCODING).newEncoder());
                        readStatisticsFileWriter.write(encryptedCurRecordStr);
                        // The trailing newline ends the single record line; the record itself
                        // contains no line breaks.
                        readStatisticsFileWriter.write('\n');
                        readStatisticsFileWriter.flush();
                    }
                    catch (IOException e) {
                        Log.e(LOG_TAG, String.format("Failed to write read statistics record to file (partial read statistics file path = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
                        		newPartialReadStatisticsFile, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
                        return;
                    }
                    
                } finally {
                    // Close runs after both success and failure; a close failure also returns
                    // before the rename, so the file never gets the ".sta" name and the outer
                    // finally removes it.
                    if (readStatisticsFileWriter != null) {
                        try {
                            readStatisticsFileWriter.close();
                        }
                        catch (IOException e) {
                            Log.e(LOG_TAG, String.format("Failed to close read statistics file after writing read statistics record to file (partial read statistics file path = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
                            		newPartialReadStatisticsFile, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
                            return;
                        }
                    }
                }
                
                // the record was written to a .sta.part file
                // once complete, strip the .part extension so the file ends in .sta
                String newPartialReadStatisticsFilePath = newPartialReadStatisticsFile.getAbsolutePath();
                File newReadStatisticsFile = new File(newPartialReadStatisticsFilePath.substring(0, newPartialReadStatisticsFilePath.length() - READ_STATISTICS_FILE_NAME_PARTIAL_EXT_LENGTH));
                // renameTo reports failure by returning false rather than throwing; the partial
                // file then still exists and the outer finally deletes it, while after a
                // successful rename it no longer exists and nothing is deleted.
                if (!newPartialReadStatisticsFile.renameTo(newReadStatisticsFile)) {
                    Log.e(LOG_TAG, String.format("Failed to rename partial read statistics file after saving a read statistics record (partial read statistics file path = \"%s\", read statistics file path = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
                    		newPartialReadStatisticsFile, newReadStatisticsFile, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId));
                    return;
                }
                
            } finally {
                // Delete partial read statistics file (it could have been renamed)
                if (newPartialReadStatisticsFile != null && newPartialReadStatisticsFile.exists() && !newPartialReadStatisticsFile.delete()) {
                    Log.e(LOG_TAG, String.format("Failed to delete partial read statistics file during cleanup after attempting to save read statistics record (partial read statistics file path = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
                    		newPartialReadStatisticsFile, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId));
                    return;
                }
            }
        }
    }

    
    // Create encrypted base64 string from read statistics record
    
    private String createEncryptedCurRecordStr() {
       
    	// Convert date time to string
    	
    	SimpleDateFormat dateFormatter = new SimpleDateFormat(READ_STATISTICS_RECORD_DATE_TIME_FORMAT, Locale.US);
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        dateFormatter.setTimeZone(TimeZone.getTimeZone(READ_STATISTICS_RECORD_DATE_TIME_TIME_ZONE));
        
        // JSON to string
           
        StringWriter recordJsonStrWriter = new StringWriter();
        try {
            JsonWriter recordJsonWriter = new JsonWriter(recordJsonStrWriter);
            // An empty indent keeps the JSON on one line without whitespace.
            recordJsonWriter.setIndent("");
            // bookVariant is stored as the enum's ordinal, so reordering BookRevisionType changes
            // what existing records mean; a null string such as a null subscription ID is written
            // as JSON null.
            recordJsonWriter
                    .beginObject()
                        .name("version").value(READ_STATISTICS_RECORD_FORMAT_VERSION)
                        .name("deviceId").value(mDeviceId)
                        .name("bookId").value(mBookId)
                        .name("bookVariant").value(mBookVariant.ordinal())
                        .name("isFreeBook").value(mIsBookFree)
                        .name("subscriptionId").value(mSubscriptionId)
                        .name("maxTicks").value(READ_STATISTICS_RECORD_MAX_TICKS)
                        .name("tickInterval").value(READ_STATISTICS_RECORD_TICK_INTERVAL)
                        .name("startTime").value(dateFormatter.format(mCurRecordStartDateTime))
                        .name("numTicks").value(mCurRecordNumTicks)
                        .name("confirmed").value(mCurRecordConfirmed)
                    .endObject()
                    .close();
        }
        catch (IOException e) {
            // Rethrown unchecked so that saveCurrentRecord's RuntimeException catch handles it.
            throw new RuntimeException(String.format("Failed to generate JSON string for read statistics record (cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
            		mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
        }
        
        byte[] recordJsonStrBytes;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            recordJsonStrBytes = recordJsonStrWriter.toString().getBytes(READ_STATISTICS_RECORD_ENCODING);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("Failed to encode JSON string for read statistics record (encoding = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
            		READ_STATISTICS_RECORD_ENCODING, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
        }
        
        // Encrypt JSON with DES, using the same bytes as key and IV
        
        byte[] encryptionKeyIvBytes;
        try {
            encryptionKeyIvBytes = READ_STATISTICS_RECORD_ENCRYPTION_KEY_IV.getBytes(READ_STATISTICS_RECORD_ENCRYPTION_KEY_IV_ENCODING);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("Failed to encode read statistics record encryption key/IV (encoding = \"%s\", cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")", 
            		READ_STATISTICS_RECORD_ENCRYPTION_KEY_IV_ENCODING, mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
        }
        
        byte[] encryptedBytes;
        try {
            // A key rejected by encryptDes surfaces as InvalidKeyException, rethrown below so that
            // saveCurrentRecord logs it and deletes its temp file.
            encryptedBytes = CryptoUtils.encryptDes(encryptionKeyIvBytes, encryptionKeyIvBytes, recordJsonStrBytes);
        }
        catch (InvalidKeyException e) {
            throw new RuntimeException(String.format("Failed to encrypt read statistics record due to invalid key (cur record start time = \"%s\", cur record num ticks = %s, cur record confirmed = %s, recorder info: read statistics directory path = \"%s\", device ID = \"%s\", book ID = \"%s\", book variant = \"%s\", is book free = %s, subscription ID = \"%s\")",
            		mCurRecordStartDateTime, mCurRecordNumTicks, mCurRecordConfirmed, mReadStatisticsDir, mDeviceId, mBookId, mBookVariant, mIsBookFree, mSubscriptionId), e);
        }

        // Base-64 encode the encrypted JSON without line wrapping, so that the record stays on a single line of the read statistics file.
        
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP); 
    }


    /**
     * Bridges the timer thread to the recorder; start() makes a new instance each time, and stop()
     * cancels and drops it.
     */
    private class TickTimerTask extends TimerTask {
        
    	private final Object mCancellationMutex = new Object();       // Synchronization token held during cancellation and execution for purposes of mutual exclusion
        private boolean mCanceled = false;                                   // If true, the task has been canceled, as well as any scheduled future invocations
        
        /**
         * TimerTask.cancel alone stops only future runs; sharing a mutex with run makes cancel
         * wait for a run already in progress. run takes this mutex and then the record mutex, and
         * stop calls cancel without holding the record mutex, so the two locks are never taken in
         * opposite order.
         */
        @Override
        public boolean cancel() {
            synchronized (mCancellationMutex) {
                mCanceled = true;
                return super.cancel();
            }
        }        
        
        @Override
        public void run() { // Invoked on the timer thread
            // Checking the flag under the mutex means a run that starts after cancel returns adds
            // no tick.
            synchronized (mCancellationMutex) {
                if (!mCanceled) {
                	ReadStatisticsRecorder.this.addTickToCurrentRecord();
                }
            }
        }
    }
}
