package com.calrevo.bookengine.abc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayer;

/**
 * Launches an android mail composer to send an email.
 */
public class AurBkEngAbcMailComposer {
    private String        mRecipient     = null;
    private String        mSubject       = null;
    private String        mBody          = null;
    private String        mImagePath     = null;
    private String        mListener      = null;
    private ActivityStarter mActivityStarter = null;

    /**
     * Sets the name of the game object that will listen to the result of the email composition (optional).
     * 
     * MUST HAVE AN OnMailComposerFinished METHOD.
     * 
     * @param listener The name of the listening game object.
     */
    public void setListener(String listener) {
        mListener = listener;
    }

    /**
     * Sets the reference to the activity starter (required).
     * 
     * @param activity The activity starter used to launch the mail composer.
     */
    public void setActivity(ActivityStarter activity) {
        mActivityStarter = activity;
    }

    /**
     * Sets the intended recipient (optional).
     * 
     * @param recipient The email address of the recipient.
     */
    public void setRecipient(String recipient) {
        mRecipient = recipient;
    }

    /**
     * Sets the subject of the email (optional).
     * 
     * @param subject The text for the subject of the email.
     */
    public void setSubject(String subject) {
        mSubject = subject;
    }

    /**
     * Sets the text in the body of the email (optional).
     * 
     * @param body The text for the body of the email.
     */
    public void setBody(String body) {
        mBody = body;
    }

    /**
     * Specifies the image to be attached to the email (optional).
     * 
     * @param imagePath The full path (including file name and extension) to the image to be attached.
     */
    public void attachImage(String imagePath) {
        mImagePath = imagePath;
    }

    /**
     * Launches the created intent that will in turn launch an email composer (required).
     */
    public void showMailComposer() {
        // Without an activity starter nothing is launched and the listener never gets a callback.
        if (mActivityStarter != null) {
            Intent email = new Intent(android.content.Intent.ACTION_SEND);
            if (mRecipient != null) {
                String[] recipients = new String[] { mRecipient };
                email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
            }
            if (mSubject != null) {
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
            }
            // When an image is attached, the setType call below replaces this one, so the intent
            // goes out typed image/png.
            email.setType("text/html");
            if (mBody != null) {
                // The body is parsed as HTML and passed as styled text.
                email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mBody));
            }
            if (mImagePath != null) {
                // Allows the chosen mail app to read the attached file through its URI.
                email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                email.setType("image/png");
                email.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mImagePath));
            }
            // The chooser lets the user pick a mail app. Its result code decides which message
            // goes to Unity.
            mActivityStarter.startActivityForResult(Intent.createChooser(email, "Send mail"), new OnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // Any code other than RESULT_OK, including a cancel, is reported as "Failed".
                    if (resultCode == Activity.RESULT_OK) {
                        // mListener is read when the result arrives, not at launch. A null name
                        // means no message is sent.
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
