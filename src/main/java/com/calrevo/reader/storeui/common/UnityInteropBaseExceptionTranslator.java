/*
 * Converts any Exception into a General/UNKNOWN_ERROR UnityInteropError carrying the throwable's
 * message, then has the utility class attach the translated cause and basic debug info.
 * registerBaseExceptionTranslator installs it for Exception.class on the given
 * UnityInteropExceptionTranslator.
 */
package com.calrevo.reader.storeui.common;

public class UnityInteropBaseExceptionTranslator implements UnityInteropExceptionTranslator.ExceptionTranslator {
    public UnityInteropError translateException(Throwable t, UnityInteropExceptionTranslator exceptionTranslator) {
        UnityInteropError error = new UnityInteropError("General", "UNKNOWN_ERROR", t.getMessage());
        UnityInteropExceptionTranslationUtils.addCauseToError(error, t, exceptionTranslator);
        UnityInteropExceptionTranslationUtils.addBasicDebugInfoToError(error, t);

        return error;
    }

    public static void registerBaseExceptionTranslator(UnityInteropExceptionTranslator exceptionTranslator) {
        exceptionTranslator.registerExceptionTranslator(Exception.class, new UnityInteropBaseExceptionTranslator());
    }
}
