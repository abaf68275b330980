package com.calrevo.reader.storeui.common;

/**
 * Purchase exception for a purchase action that could not be started, optionally wrapping the root
 * cause.
 */
public class CannotStartPurchaseActionException extends PurchaseException {

    /**
     * Initialize the exception with an error message/description.
     *
     * @param errorMessage error message
     */
    public  CannotStartPurchaseActionException(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Initialize the exception with an error message and a root cause to be wrapped.
     *
     * @param errorMessage error message
     * @param rootCause an exception which is the root cause for this purchase
     */
    public CannotStartPurchaseActionException(String errorMessage, Throwable rootCause) {
        super(errorMessage, rootCause);
    }
}
