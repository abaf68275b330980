/*
 * Copies details of a Java Throwable into a UnityInteropError in place. One helper fills the cause
 * by passing the throwable's own cause back to a translator. The other records the class name, the
 * string form and the printed stack trace in debugInfo.
 */
package com.calrevo.reader.storeui.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UnityInteropExceptionTranslationUtils {

    /**
     * Only the direct cause is handled here; deeper causes are reached only if the translator's
     * own handling calls this again.
     */
    public static void addCauseToError(UnityInteropError error, Throwable t,
                                       UnityInteropExceptionTranslator exceptionTranslator) {
        if (t.getCause() == null)
            error.cause = null;
        else
            error.cause = exceptionTranslator.translateException(t.getCause());
    }

    public static void addBasicDebugInfoToError(UnityInteropError error, Throwable t) {
        error.debugInfo.put("OriginalExceptionClass", t.getClass().getName());
        error.debugInfo.put("OriginalExceptionString", t.toString());

        // A throwable with no stack frames gets "N/A" instead of printed text.
        if (t.getStackTrace() == null || t.getStackTrace().length == 0) {
            error.debugInfo.put("OriginalExceptionStackTrace", "N/A");
        } else {
            StringWriter stackTraceStrWriter = new StringWriter();
            PrintWriter stackTracePrintWriter = new PrintWriter(stackTraceStrWriter);
            t.printStackTrace(stackTracePrintWriter);
            stackTracePrintWriter.flush();
            stackTraceStrWriter.flush();
            error.debugInfo.put("OriginalExceptionStackTrace", stackTraceStrWriter.toString());
        }
    }

}
