/*
 * Static entry points into the book player's native library. Each method runs in native code, so
 * its name and signature must match the native side.
 */
package com.calrevo.snappviewerx.helper;

public class SnappViewerHelper {

	public static native boolean nativeCheckStoreMainActivityInitialized();

	public static native void nativeSetBookSize(int w, int h);

	public static native boolean nativeIsSnappBook(String filename);

	public static native void setupBookPlayerBridge();

	public static native void onDestroy();

	public static native void detectedBlow();

	public static native void exitBook();

	public static native void goFirstPage();

	public static native String nativeGetVersionNumber();
}
