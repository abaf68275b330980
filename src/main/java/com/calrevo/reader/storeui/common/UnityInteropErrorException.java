/*
 * Unchecked exception that wraps a UnityInteropError, using its msg as the exception message and
 * returning the error from getError.
 */
package com.calrevo.reader.storeui.common;

public class UnityInteropErrorException extends RuntimeException {
    private UnityInteropError mError;

    public UnityInteropErrorException(UnityInteropError error) {
        super(error.msg);
        mError = error;
    }

    public UnityInteropError getError() {
        return mError;
    }
}
