package com.calrevo.reader.storeui.googleplaystore;

import com.calrevo.reader.storeui.common.PurchaseException;

/**
 * An exception that occurred while attempting to purchase a product or subscription from the
 * Google Play Store.
 */
public class GooglePlayStorePurchaseException extends PurchaseException {
    /**
     * Creates a new {@link GooglePlayStorePurchaseException} object.
     */
    public GooglePlayStorePurchaseException(String message) {
        // Message and cause go to PurchaseException unchanged. The billing subclasses add their
        // details by overriding getMessage().
        super(message);
    }

    /**
     * Creates a new {@link GooglePlayStorePurchaseException} object.
     */
    public GooglePlayStorePurchaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
