package com.calrevo.reader.storeui.common;

/**
 * Base exception for a purchase that could not be made, optionally wrapping the root cause.
 */
public class PurchaseException extends Exception {

    /**
     * Initialize the exception with an error message/description.
     *
     * @param errorMessage error message
     */
    public PurchaseException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Initialize the exception with an error message and a root cause to be wrapped.
     *
     * @param errorMessage error message
     * @param rootCause an exception which is the root cause for this purchase
     */
    public PurchaseException(String errorMessage, Throwable rootCause) {
        super(errorMessage, rootCause);
    }
}
