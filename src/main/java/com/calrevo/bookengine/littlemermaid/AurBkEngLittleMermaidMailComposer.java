/*
 * Builds an ACTION_SEND mail intent from values stored earlier by the setters, shows it in a
 * chooser via the given ActivityStarter, and tells a named Unity object whether it finished. Set
 * the activity and any of recipient, subject, HTML body and image path, then call
 * showMailComposer. Fields that are null are left out of the intent. Stored values remain after
 * sending and are reused by later calls unless set again.
 */
package com.calrevo.bookengine.littlemermaid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayer;

public class AurBkEngLittleMermaidMailComposer
{

	private String mRecipient = null;
	private String mSubject = null;
	private String mBody = null;
	private String mImagePath = null;

	private ActivityStarter mActivityStarter = null;
	/**
	 * Unity object name that gets OnMailComposerFinished; a null name means no message is sent.
	 */
	private String mListener = null;
	
	public AurBkEngLittleMermaidMailComposer () {
	}
	
	public void setListener(String listener) {
		mListener = listener;
	}
	
	public void setActivity (ActivityStarter activity) {
		mActivityStarter = activity;
	}
	
	public void setRecipient (String recipient) {
		mRecipient = recipient;
	}
	
	public void setSubject (String subject) {
		mSubject = subject;
	}
	
	public void setBody (String body) {
		mBody = body;
	}
	
	public void attachImage (String imagePath) {
		mImagePath = imagePath;
	}
	
	public void showMailComposer () {
		
		// With no activity set nothing is shown and the listener hears nothing.
		if (mActivityStarter != null) {
			
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			if (mRecipient != null) {
				// EXTRA_EMAIL expects an array, so the single recipient becomes a one-element
				// array.
				String[] address = {mRecipient};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
			}
			if (mSubject != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
			}
			
			emailIntent.setType("text/html");
			
			if (mBody != null) {
				// The body is read as HTML and passed on as styled text.
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mBody));
			}
			
			if (mImagePath != null) {
				
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				// Attaching an image overrides the text/html type, so such mails are sent as
				// image/png.
				emailIntent.setType("image/png");
				
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + mImagePath));
			}
			
	    	mActivityStarter.startActivityForResult(Intent.createChooser(emailIntent, "Send mail"), new OnActivityResultListener()
	    	{			
				public void onActivityResult(int resultCode, Intent data) {
					
					// Any result other than RESULT_OK, such as a cancelled chooser, is reported as
					// Failed.
					if (resultCode == Activity.RESULT_OK) {
						if (mListener != null) {
							UnityPlayer.UnitySendMessage(mListener, "OnMailComposerFinished", "Sent");
						}
					} else {
						if (mListener != null) {
							UnityPlayer.UnitySendMessage(mListener, "OnMailComposerFinished", "Failed");
						}
					}
				}
	    	});
		}
	}
}
