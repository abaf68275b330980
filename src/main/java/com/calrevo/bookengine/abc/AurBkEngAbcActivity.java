/*
 * Unity player activity that launches activities or intent senders for a listener and later hands
 * each result back to it. Each start call increments a counter, stores the listener under the new
 * value and uses that value as the request code. onActivityResult looks the code up, then either
 * calls and removes the listener or passes the result to the superclass when none is stored.
 */
package com.calrevo.bookengine.abc;

import android.content.Intent;
import android.content.IntentSender;
import android.util.SparseArray;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayerActivity;

public class AurBkEngAbcActivity extends UnityPlayerActivity implements
                                                             ActivityStarter {

    /**
     * Incremented before use, so the first request code is 1.
     */
    private int                               mListenerCount   = 0;
    private SparseArray<OnActivityResultListener> mIntentListenerMap = new SparseArray<OnActivityResultListener>();

    public void startActivityForResult(Intent intent,
                                       OnActivityResultListener listener) {
        mListenerCount++;
        mIntentListenerMap.put(mListenerCount, listener);
        startActivityForResult(intent, mListenerCount);
    }

    public void startIntentSenderForResult(IntentSender intent,
                                           Intent fillInIntent, int flagsMask,
                                           int flagsValues, int extraFlags,
                                           OnActivityResultListener listener)
                                           throws IntentSender.SendIntentException {
        mListenerCount++;
        mIntentListenerMap.put(mListenerCount, listener);
        startIntentSenderForResult(intent, mListenerCount, fillInIntent,
                flagsMask, flagsValues, extraFlags);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A code with no stored listener goes to super, so result handling outside this map still
        // runs.
        OnActivityResultListener listener = mIntentListenerMap.get(requestCode);

        if (null != listener) {
            listener.onActivityResult(resultCode, data);
            mIntentListenerMap.remove(requestCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
