/*
 * Turns Throwables into UnityInteropError by choosing a translator registered for the throwable's
 * class. Registration keeps each class after any registered supertype of it, and lookup scans from
 * the end, so the most specific matching translator is the one used. Each translator gets this
 * instance back so it can translate causes too.
 */
package com.calrevo.reader.storeui.common;

import java.util.ArrayList;

public class UnityInteropExceptionTranslator {

    public interface ExceptionTranslator {
        /**
         * Translate exception to equivalent UnityInteropError object.
         *
         * @param exception - exception to be translated.
         * @param parentTranslator - parent translator.  Can be used to translate any "caused by" errors.
         * @return UnityInteropError instance.
         */
        UnityInteropError translateException(Throwable exception, UnityInteropExceptionTranslator parentTranslator);
    }

    private static class ExceptionTranslatorEntry {
        public Class exceptionClass;
        public ExceptionTranslator exceptionTranslator;

        public ExceptionTranslatorEntry(Class exceptionClass, ExceptionTranslator exceptionTranslator) {
            this.exceptionClass = exceptionClass;
            this.exceptionTranslator = exceptionTranslator;
        }
    }

    private ArrayList<ExceptionTranslatorEntry> mTranslatorEntries = new ArrayList<>();

    /**
     * Scans backwards for the last entry whose class is a supertype of the new class and inserts
     * right after it; if none is found, i ends at -1 and the entry goes to index 0. Example: with
     * Exception then IOException registered, adding RuntimeException passes IOException, matches
     * Exception at 0 and lands at index 1. Registering the same class again puts it after the old
     * entry, so the later one wins.
     */
    public void registerExceptionTranslator(Class exceptionClass, ExceptionTranslator exceptionTranslator) {
        int i;
        for (i = mTranslatorEntries.size() - 1; i >= 0; i--) {
            ExceptionTranslatorEntry curTranslatorEntry = mTranslatorEntries.get(i);
            if (curTranslatorEntry.exceptionClass.isAssignableFrom(exceptionClass))
                break;
        }
        mTranslatorEntries.add(i + 1, new ExceptionTranslatorEntry(exceptionClass, exceptionTranslator));
    }

    public UnityInteropError translateException(Throwable t) {
        if (t == null)
            throw new RuntimeException("Cannot translate null exception to Unity-interop error format");
        // Scanning from the end means the first isInstance match is the most specific registered
        // type; a throwable with no match causes a RuntimeException.
        for (int i = mTranslatorEntries.size() - 1; i >= 0; i--) {
            ExceptionTranslatorEntry curTranslatorEntry = mTranslatorEntries.get(i);
            if (curTranslatorEntry.exceptionClass.isInstance(t))
                return curTranslatorEntry.exceptionTranslator.translateException(t, this);
        }
        throw new RuntimeException(
                String.format("Do not know how to translate exception of type \"%s\" to Unity-interop error format."
                        + "  Exception details:  %s", t.getClass().getName(), t.toString()));
    }

}
