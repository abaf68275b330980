/*
 * Unity player activity that hands all start-for-result work to an ActivityStarterImpl built over
 * itself. Start calls pass straight through to that helper. Each incoming result is offered to the
 * helper first, and only results it reports as unhandled reach the superclass.
 */
package com.calrevo.bookengine.born;

import android.content.Intent;
import android.content.IntentSender;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.ActivityStarterImpl;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayerActivity;

public class AurBkEngBornActivity extends UnityPlayerActivity implements
                                                             ActivityStarter {

    /**
     * The helper touches the activity only inside its start methods, so passing this during
     * construction needs nothing set up by onCreate.
     */
    private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mActivityStarterImpl.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        mActivityStarterImpl.startActivityForResult(intent, listener);
    }

    public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask,
                                           int flagsValues, int extraFlags,
                                           OnActivityResultListener listener) throws IntentSender.SendIntentException {
        mActivityStarterImpl.startIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener);
    }
}
