/*
 * Unity player activity that gives its result-based launches to an ActivityStarterImpl built
 * around itself. It offers each incoming activity result to that helper before the Unity base
 * class, so plugin objects using it as their ActivityStarter get results through their listeners.
 */
package com.calrevo.bookengine.littlemermaid;

import android.content.Intent;
import android.content.IntentSender;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.ActivityStarterImpl;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayerActivity;

public class AurBkEngLittleMermaidActivity extends UnityPlayerActivity implements ActivityStarter
{
	/**
	 * The same helper both starts activities and receives onActivityResult, so results return to
	 * the place that launched them.
	 */
	private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if (!mActivityStarterImpl.onActivityResult(requestCode, resultCode, data)) {
			// if the event wasn't handled by mActivityStarterImpl, give super chance to handle it
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The listener is handed to the helper in place of a caller-chosen request code.
	 */
	public void startActivityForResult(Intent intent, OnActivityResultListener onActivityResultListener)
	{
		mActivityStarterImpl.startActivityForResult(intent, onActivityResultListener);
	}

	public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener onActivityResultListener) throws IntentSender.SendIntentException
	{
		mActivityStarterImpl.startIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, onActivityResultListener);
	}
}
