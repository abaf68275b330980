/*
 * Builds an ACTION_SEND intent from the recipient, subject, HTML body and optional image set
 * beforehand, then shows it in a chooser through the ActivityStarter. It reports the result to a
 * named Unity object as OnMailComposerFinished. The setters only store values, and any field left
 * null is omitted from the intent.
 */
package com.calrevo.bookengine.crazyhairday;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayer;

public class AurBkEngCrazyHairDayMailComposer 
{
	private String mRecipient = null;
	private String mSubject = null;
	private String mBody = null;
	private String mImagePath = null;

	private ActivityStarter mActivityStarter = null;
	private String mListener = null;
	
	public void setListener(String listenerName) 
	{ 
		mListener = listenerName;
	}

	public void setActivity(ActivityStarter a) 
	{
		mActivityStarter = a;
	}
	
	public void setRecipient(String r)
	{
		mRecipient = r;
	}
	
	public void setSubject(String s)
	{
		mSubject = s;
	}

	public void setBody(String s)
	{
		mBody = s;
	}

	public void attachImage(String path)
	{
		mImagePath = path;
	}
		
	public void showMailComposer()
	{
		// With no activity set, nothing is shown and no message is sent.
		if (mActivityStarter != null)
		{
			Intent mailIntent = new Intent(Intent.ACTION_SEND);

			if (mRecipient != null)
			{
				// EXTRA_EMAIL takes an array, so the single recipient is wrapped in a one-element
				// array.
				String [] recipients = new String [1];
				recipients[0] = mRecipient;
				mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			}
			
			if (mSubject != null)
				mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);

			mailIntent.setType("text/html");
			
			if (mBody != null)
				mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mBody));

			if (mImagePath != null)
			{
				mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// An attached image replaces the text/html type set above, so the chooser lists
				// apps that accept PNG images.
				mailIntent.setType("image/png");
				mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mImagePath));				
			}
						
			mActivityStarter.startActivityForResult(Intent.createChooser(mailIntent, "Send mail"), new OnActivityResultListener() {
					@Override
					public void onActivityResult(int resultCode, Intent data)
					{
						// Any result other than RESULT_OK, including a cancel, is reported as
						// Failed.
						if (resultCode == Activity.RESULT_OK)
						{
							// Message sent
							if (mListener != null) 
								UnityPlayer.UnitySendMessage(mListener, "OnMailComposerFinished", "Sent");
						}
						else
						{
							// User cancelled the mail composition
							if (mListener != null) 
								UnityPlayer.UnitySendMessage(mListener, "OnMailComposerFinished", "Failed");							
						}
					}				
			});	
		}
	}
}
