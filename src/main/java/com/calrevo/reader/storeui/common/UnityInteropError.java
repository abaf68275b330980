/*
 * Plain data holder for an error passed across the Unity interop boundary: domain, code and
 * message strings, an optional nested cause, and maps for extra and debug info. The no-argument
 * constructor leaves both maps null, while the others create empty maps.
 */
package com.calrevo.reader.storeui.common;

import java.util.HashMap;

public class UnityInteropError {
    public String domain;
    public String code;
    public String msg;
    public UnityInteropError cause;
    public HashMap<String, Object> extraInfo;
    public HashMap<String, Object> debugInfo;

    public UnityInteropError() { }

    public UnityInteropError(String domain, String code, String msg) {
        this(domain, code, msg, null);
    }

    public UnityInteropError(String domain, String code, String msg, UnityInteropError cause) {
        this.domain = domain;
        this.code = code;
        this.msg = msg;
        this.cause = cause;
        
        this.extraInfo = new HashMap<String, Object>();
        this.debugInfo = new HashMap<String, Object>();
    }
}
