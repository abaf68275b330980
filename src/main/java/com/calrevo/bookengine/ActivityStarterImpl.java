/*
 * Maps request codes to listeners so that results from activities launched through the wrapped
 * Activity reach the listener that started them. Each start call registers the listener under a
 * free code and then launches with that code. The owning Activity must forward its
 * onActivityResult here so that the listener can be found, called and removed.
 */
package com.calrevo.bookengine;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

public class ActivityStarterImpl implements ActivityStarter {
    private static final String LOG_TAG = "ActivityStarterImpl";

    private Activity mActivity = null;
    /**
     * Codes are handed out from 1000 upward; with no listener pending, the first call returns 1000
     * and leaves 1001 here.
     */
    private int mNextRequestCode = 1000;
    private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<OnActivityResultListener>();

    public ActivityStarterImpl(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns true only when a listener was registered for the code. The listener is called once
     * and then dropped, so a second result for the same code returns false and should go to the
     * superclass.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG,  String.format("onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s", requestCode, resultCode, data));
        OnActivityResultListener listener = mRegisteredListeners.get(requestCode);
        boolean processedResult = false;
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
            mRegisteredListeners.remove(requestCode);
            processedResult = true;
        }

        return processedResult;
    }

    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        int requestCode = registerListener(listener);
        Log.d(LOG_TAG, String.format("startActivityForResult() - Intent = %s, listener = %s, request code = %s", intent, listener, requestCode));
        mActivity.startActivityForResult(intent, requestCode);
    }

    public void startIntentSenderForResult( IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener) throws IntentSender.SendIntentException {
        int requestCode = registerListener(listener);
        Log.d(LOG_TAG, String.format("startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s", intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener, requestCode));
        mActivity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Scans upward for a code with no pending listener, so a code still awaiting its result is
     * never reused. Once the counter passes Integer.MAX_VALUE it turns negative and is reset to 0,
     * because Android returns no result for a negative request code.
     */
    private int getNextRequestCode() {
        while (true) {
            if (mNextRequestCode < 0) {
                mNextRequestCode = 0;
            }
            if (mRegisteredListeners.indexOfKey(mNextRequestCode) < 0) {
                break;
            }
            ++mNextRequestCode;
        }

        return mNextRequestCode++;
    }

    private int registerListener(OnActivityResultListener listener) {
        int requestCode = getNextRequestCode();
        mRegisteredListeners.put(requestCode, listener);
        return requestCode;
    }
}
