package com.calrevo.reader.storeui.googleplaystore;

/**
 * An exception that occurred while attempting to use the Google Play Store billing API.
 */
public class GooglePlayStoreInAppBillingException extends GooglePlayStorePurchaseException {
    private final int mGooglePlayStoreBillingApiVersion;
    private final String mPackageName;
    private final String mProductType;

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingException} object.
     * @param message optional error message
     * @param googlePlayStoreBillignApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productType product type
     */
    public GooglePlayStoreInAppBillingException(String message, int googlePlayStoreBillignApiVersion, String packageName, String productType) {
        // Delegates with a null cause, so both constructors store the three billing details the
        // same way.
        this(message, googlePlayStoreBillignApiVersion, packageName, productType, null);
    }

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingException} object.
     * @param message optional error message
     * @param googlePlayStoreBillingApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productType product type
     * @param cause optional cause of the error
     */
    public GooglePlayStoreInAppBillingException(String message, int googlePlayStoreBillingApiVersion, String packageName, String productType, Throwable cause) {
        super(
                message,
                cause);

        mGooglePlayStoreBillingApiVersion = googlePlayStoreBillingApiVersion;
        mPackageName = packageName;
        mProductType = productType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        // The details suffix is always appended, so a log line always shows the API version,
        // package name and product type. Example: "Failed (Google Play Store billing API version =
        // 3, package name = "p", product type = "t")".
        String detailsStr = String.format(
                " (Google Play Store billing API version = %d, package name = \"%s\", product type = \"%s\")",
                mGooglePlayStoreBillingApiVersion, mPackageName, mProductType);

        String internalMsg = super.getMessage();

        // A null message is replaced by a generic one, so this method never returns null.
        if (internalMsg == null) {
            internalMsg = "An error occurred while using the Google Play Store billing API";
        }

        return internalMsg + detailsStr;
    }

    /**
     * Gets the Google Play Store billing API version.
     */
    public int getGooglePlayStoreBillingApiVersion() {
        return mGooglePlayStoreBillingApiVersion;
    }

    /**
     * Gets the Google Play Store application package name.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Gets the product type.
     */
    public String getProductType() {
        return mProductType;
    }
}
