package com.calrevo.reader.storeui.googleplaystore;

/**
 * An exception that occurred while attempting to perform an action using the Google Play Store billing API.
 */
public class GooglePlayStoreInAppBillingServiceException extends GooglePlayStoreInAppBillingException {
    private GooglePlayStoreInAppBillingServiceResposeCode mResposeCode;

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingServiceException} object.
     * @param message optional error message
     * @param googlePlayStoreBillignApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productType product type
     * @param responseCode Google Play Store billing service response code
     */
    public GooglePlayStoreInAppBillingServiceException(String message, int googlePlayStoreBillignApiVersion, String packageName, String productType,
            GooglePlayStoreInAppBillingServiceResposeCode responseCode) {

        // Delegates with a null cause, keeping the enum response code as given.
        this(message, googlePlayStoreBillignApiVersion, packageName, productType, responseCode, null);
    }

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingServiceException} object.
     * @param message optional error message
     * @param googlePlayStoreBillingApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productType product type
     * @param responseCode Google Play Store billing service response code
     * @param cause optional cause of the error
     */
    public GooglePlayStoreInAppBillingServiceException(String message, int googlePlayStoreBillingApiVersion, String packageName, String productType,
            GooglePlayStoreInAppBillingServiceResposeCode responseCode, Throwable cause) {

        super(
                message,
                googlePlayStoreBillingApiVersion,
                packageName,
                productType,
                cause);

        mResposeCode = responseCode;
    }

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingServiceException} object.
     * @param message optional error message
     * @param googlePlayStoreBillingApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productType product type
     * @param responseCode Google Play Store billing service response code
     */
    public GooglePlayStoreInAppBillingServiceException(String message, int googlePlayStoreBillingApiVersion, String packageName, String productType,
            int responseCode) {

        // The int response code selects the int overload, which maps it to the enum.
        this(message, googlePlayStoreBillingApiVersion, packageName, productType, responseCode, null);
    }

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingServiceException} object.
     * @param message optional error message
     * @param googlePlayStoreBillingApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productType product type
     * @param responseCode Google Play Store billing service response code
     * @param cause optional cause of the error
     */
    public GooglePlayStoreInAppBillingServiceException(String message, int googlePlayStoreBillingApiVersion, String packageName, String productType,
            int responseCode, Throwable cause) {
        
        // A constructor call must be the first statement. The int-to-enum mapping and message
        // rewriting therefore happen inside a holder built as an argument, and the private
        // constructor below unpacks it.
        this(new ConstructorMessageAndResponseCode(message, responseCode), googlePlayStoreBillingApiVersion, packageName, productType, cause);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        String internalMsg = super.getMessage();

        // The enum name is shown, so code 7 reads "Response code = RESULT_ITEM_ALREADY_OWNED".
        String responseCodeMsg = "Response code = " + mResposeCode.name();
        
        String msg;
        
        if (internalMsg != null) {
            msg = internalMsg + " (" + responseCodeMsg + ")";
        } else {
            msg = responseCodeMsg;
        }
        
        return msg;
    }

    public GooglePlayStoreInAppBillingServiceResposeCode getResponseCode() {
        return mResposeCode;
    }

    /**
     * Unpacks the holder into the enum constructor. It is private, so callers pass only an int or
     * an enum.
     */
    private GooglePlayStoreInAppBillingServiceException(ConstructorMessageAndResponseCode msgAndRespCode, int googlePlayStoreBillingApiVersion, String packageName, String productType, Throwable cause) {
        this(msgAndRespCode.message, googlePlayStoreBillingApiVersion, packageName, productType, msgAndRespCode.responseCode, cause);
    }

    private static class ConstructorMessageAndResponseCode {
        public final GooglePlayStoreInAppBillingServiceResposeCode responseCode;
        public final String message;
        
        public ConstructorMessageAndResponseCode(String message, int responseCodeInt) {
            // A value with no matching constant, such as 2, becomes RESULT_UNKNOWN. Without the
            // note added below, the raw number would be lost.
            this.responseCode = GooglePlayStoreInAppBillingServiceResposeCode.fromValue(responseCodeInt);
                
            if (this.responseCode == GooglePlayStoreInAppBillingServiceResposeCode.RESULT_UNKNOWN) {
                // Example: message "Query failed" with code 2 becomes "Query failed (Unknown
                // response code 2)". With a null message it is just "Unknown response code 2".
                String unknownResponseCodeMsg = "Unknown response code " + responseCodeInt;
                
                if (message != null) {
                    this.message = message + " (" + unknownResponseCodeMsg + ")";
                } else {
                    this.message = unknownResponseCodeMsg;
                }
            } else {
                this.message = message;
            }
        }
    }
}
