package com.calrevo.reader.storeui.common;

/**
 * An interop class that creates and calls functions on a ReadStatisticsRecorder, which cannot be
 * directly exposed to Unity.
 */
public class UnityInteropReadStatisticsRecorder {

    // Valid book variant type strings
    private static final String BOOK_VARIANT_TYPE_FULL_STR   = "FULL";
    private static final String BOOK_VARIANT_TYPE_SAMPLE_STR = "SAMPLE";

    // The read statistics recorder to use
    private final ReadStatisticsRecorder mReadStatisticsRecorder;


    /**
     * Creates a new interop read statistics recorder object wrapping a ReadStatisticsRecorder
     * created with the provided arguments.
     *
     * @param readStatisticsDirPath - The full path to the directory that the book's statistics
     *      should be saved to
     *
     * @param deviceId - The unique ID string for this device
     *
     * @param bookId - The unique ID of the book whose stats are being recorded
     *
     * @param bookVariant - The variant of the book that is being recorded.  This needs to be
     *      either FULL_REVISION or SAMPLE_REVISION.
     *
     * @param isBookFree - True if the book is free
     *
     * @param subscriptionId - The subscription ID, if any, through which the book was accessed
     */
    private UnityInteropReadStatisticsRecorder(String  readStatisticsDirPath,
                                               String  deviceId,
                                               String  bookId,
                                               ReaderStoreUiBackEndDataType.BookRevisionType bookVariant,
                                               boolean isBookFree,
                                               String  subscriptionId) {
        // Create a new read statistics recorder object
        mReadStatisticsRecorder = new ReadStatisticsRecorder(readStatisticsDirPath, deviceId, bookId,
                bookVariant, isBookFree, subscriptionId);
    }


    // METHODS USED BY UNITY

    // These methods all return Result objects that indicate whether a call to one of these
    // functions succeeded and what the return value was if it succeeded or the error message if it
    // didn't succeed.
    public static class Result {
        /**
         * When succeeded is true, value holds the return (null for the void calls) and
         * errorMessage is null. When it is false, value is null and errorMessage holds the
         * exception details.
         */
        public final boolean succeeded;
        public final Object  value;
        public final String  errorMessage;

        public Result(boolean succeeded, Object value, String errorMessage) {
            this.succeeded    = succeeded;
            this.value        = value;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Creates a new ReadStatisticsRecorder object that saves statistics to the provided directory
     * path.  The "start", "stop", and "recordUserInteraction" methods must be invoked at the right
     * times to cause the appropriate statistics to be updated.
     *
     * @param readStatisticsDirPath - The full path to the directory that the book's statistics
     *      should be saved to
     *
     * @param deviceId - The unique ID string for this device
     *
     * @param bookId - The unique ID of the book whose stats are being recorded
     *
     * @param bookVariantStr - The string representing the variant of the book that is being
     *      recorded.  This needs to be either "FULL" or "SAMPLE".
     *
     * @param isBookFree - True if the book is free
     *
     * @param hasSubscriptionId - True if subscriptionId contains a non-null value, false otherwise
     *
     * @param subscriptionId - The subscription ID, if any, through which the book was accessed
     *      (null if the book access is not through a subscription service)
     *
     * @return a Result object that indicates whether the creation succeeded and holds the new
     *      recorder object if it succeeded, or the error message if it didn't succeed
     */
    public static Result createReadStatisticsRecorder(String  readStatisticsDirPath,
                                                      String  deviceId,
                                                      String  bookId,
                                                      String  bookVariantStr,
                                                      boolean isBookFree,
                                                      boolean hasSubscriptionId,
                                                      String  subscriptionId) {
        // Every failure, including one from the ReadStatisticsRecorder constructor, is caught and
        // returned as a failed Result, so this never throws to Unity.
        Result result;
        try {
            // Check the book variant string and get the enum value
            ReaderStoreUiBackEndDataType.BookRevisionType bookVariant;
            // The match is exact and case-sensitive, so "full" or "Sample" is rejected. A null
            // string throws NullPointerException, which the catch turns into a failed Result.
            if (bookVariantStr.equals("FULL")) {
                bookVariant = ReaderStoreUiBackEndDataType.BookRevisionType.FULL_REVISION;
            } else if (bookVariantStr.equals("SAMPLE")) {
                bookVariant = ReaderStoreUiBackEndDataType.BookRevisionType.SAMPLE_REVISION;
            } else {
                throw new IllegalArgumentException(String.format("Book variant type string \"%s\" " +
                        "is not a valid book variant type (must be either \"FULL\" or \"SAMPLE\")",
                        bookVariantStr));
            }

            // Get the subscription ID to use in the subscription read stats
            String effectiveSubscriptionId = !hasSubscriptionId ? null : subscriptionId;

            // Create and return the interop recorder object
            UnityInteropReadStatisticsRecorder recorder = new UnityInteropReadStatisticsRecorder(
                    readStatisticsDirPath, deviceId, bookId, bookVariant, isBookFree,
                    effectiveSubscriptionId);
            // The interop wrapper is returned as value, so Unity calls start, stop and
            // recordUserInteraction on it. Its subscription ID is null whenever hasSubscriptionId
            // is false, whatever subscriptionId holds.
            result = new Result(true, recorder, null);
        } catch (Exception e) {
            result = new Result(false, null, ExceptionUtils.getExceptionDetailsStr(e));
        }
        return result;
    }

    /**
     * Calls the "start" method of the wrapped ReadStatisticsRecorder object.
     *
     * @return a Result object that indicates whether the call succeeded and what the return value
     *      was if it succeeded (always null) or the exception details if it didn't succeed
     */
    public Result start() {
        Result result;
        try {
            // Call the "start" method
            mReadStatisticsRecorder.start();
            // Exceptions from start() come back as a failed Result instead of propagating.
            result = new Result(true, null, null);
        } catch (Exception e) {
            result = new Result(false, null, ExceptionUtils.getExceptionDetailsStr(e));
        }
        return result;
    }

    /**
     * Calls the "stop" method of the wrapped ReadStatisticsRecorder object.
     *
     * @return a Result object that indicates whether the call succeeded and what the return value
     *      was if it succeeded (always null) or the exception details if it didn't succeed
     */
    public Result stop() {
        Result result;
        try {
            // Call the "stop" method
            mReadStatisticsRecorder.stop();
            // Exceptions from stop() come back as a failed Result instead of propagating.
            result = new Result(true, null, null);
        } catch (Exception e) {
            result = new Result(false, null, ExceptionUtils.getExceptionDetailsStr(e));
        }
        return result;
    }

    /**
     * Records a user's interaction with the device via the wrapped ReadStatisticsRecorder object.
     *
     * @return a Result object that indicates whether the call succeeded and what the return value
     *      was if it succeeded (always null) or the exception details if it didn't succeed
     */
    public Result recordUserInteraction() {
        Result result;
        try {
            // Call the "recordUserInteraction" method
            mReadStatisticsRecorder.recordUserInteraction();
            // Exceptions from recordUserInteraction() come back as a failed Result instead of
            // propagating.
            result = new Result(true, null, null);
        } catch (Exception e) {
            result = new Result(false, null, ExceptionUtils.getExceptionDetailsStr(e));
        }
        return result;
    }
}
