/*
 * Holds one exception translator, created when the class loads, that every caller of getInstance
 * shares and registers translators into.
 */
package com.calrevo.reader.storeui.common;

public class UnityInteropExceptionTranslatorSingleton {

    private final static UnityInteropExceptionTranslator instance = new UnityInteropExceptionTranslator();

    private UnityInteropExceptionTranslatorSingleton() {
    }

    public static UnityInteropExceptionTranslator getInstance() {
        return instance;
    }

}
