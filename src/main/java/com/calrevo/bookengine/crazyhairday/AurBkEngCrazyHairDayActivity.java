/*
 * Hosts the Unity player and lets plugin code start activities with a callback for each call. Both
 * start methods hand off to one ActivityStarterImpl, and every incoming result goes to that helper
 * first.
 */
package com.calrevo.bookengine.crazyhairday;

import android.content.Intent;
import android.content.IntentSender;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.ActivityStarterImpl;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayerActivity;

public class AurBkEngCrazyHairDayActivity extends UnityPlayerActivity implements ActivityStarter {

	/**
	 * Built with this activity as its argument; this one instance both starts the requests and
	 * receives their results.
	 */
	private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper's boolean says whether it took the result; only results it did not take reach
		// the Unity activity's own handling.
		if (!mActivityStarterImpl.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
		mActivityStarterImpl.startActivityForResult(intent, listener);
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener) 
		throws IntentSender.SendIntentException {
		mActivityStarterImpl.startIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener);
	}

}
