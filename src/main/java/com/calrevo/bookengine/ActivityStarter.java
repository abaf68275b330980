/*
 * Declares how callers launch an activity or intent sender and name a listener to receive its
 * result, instead of tracking request codes themselves.
 */
package com.calrevo.bookengine;

import android.content.Intent;
import android.content.IntentSender;

public interface ActivityStarter {

    void startActivityForResult(Intent intent, OnActivityResultListener listener);

    void startIntentSenderForResult( IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener) throws IntentSender.SendIntentException;

}
