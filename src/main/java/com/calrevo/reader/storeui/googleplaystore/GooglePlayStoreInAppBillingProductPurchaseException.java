package com.calrevo.reader.storeui.googleplaystore;

/**
 * An exception that occurred while attempting to use the Google Play Store billing API to purchase
 * a product.
 */
public class GooglePlayStoreInAppBillingProductPurchaseException extends GooglePlayStoreInAppBillingException {
    private final String mProductCode;
    private final String mDeveloperPayload;

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingProductPurchaseException} object.
     * @param message optional error message
     * @param googlePlayStoreBillignApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productCode product code
     * @param productType product type
     * @param developerPayload developer payload
     */
    public GooglePlayStoreInAppBillingProductPurchaseException(String message, int googlePlayStoreBillignApiVersion, String packageName, String productType,
            String productCode, String developerPayload) {

        // Passes a null cause. The product code and developer payload are kept only for the
        // message; no getter exposes them.
        this(message, googlePlayStoreBillignApiVersion, packageName, productType, productCode, developerPayload, null);
    }

    /**
     * Creates a new {@link GooglePlayStoreInAppBillingProductPurchaseException} object.
     * @param message optional error message
     * @param googlePlayStoreBillingApiVersion Google Play Store billing API version
     * @param packageName Google Play Store application package name
     * @param productCode product code
     * @param productType product type
     * @param developerPayload developer payload
     * @param cause optional cause of the error
     */
    public GooglePlayStoreInAppBillingProductPurchaseException(String message, int googlePlayStoreBillingApiVersion, String packageName, String productType,
            String productCode, String developerPayload, Throwable cause) {

        super(
                message,
                googlePlayStoreBillingApiVersion,
                packageName,
                productType,
                cause);

        mProductCode = productCode;
        mDeveloperPayload = developerPayload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        // super.getMessage() here is the billing exception's override. The result reads "<message>
        // (API version, package, type) (product code = "...", developer payload = "...")". A null
        // product code or payload prints as "null" inside the quotes.
        String detailsStr = String.format(
                " (product code = \"%s\", developer payload = \"%s\")",
                mProductCode, mDeveloperPayload);

        String internalMsg = super.getMessage();

        if (internalMsg == null) {
            internalMsg = "An error occurred while attempting to purchase a product using the Google Play Store billing API";
        }

        return internalMsg + detailsStr;
    }
}
