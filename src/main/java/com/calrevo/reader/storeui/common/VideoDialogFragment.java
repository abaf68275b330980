/*
 * Shows a full-screen, non-cancelable dialog that plays a bundled intro video. An overlay fades
 * out over the start of the video, and a touch on the video toggles two skip buttons. Every way
 * out goes through dismissVideo: the video finishing, a playback error, the back key, "skip once"
 * or "skip always". dismissVideo records an analytics event with the seconds and fraction watched,
 * stops playback, dismisses the dialog, and calls the dismissed listener. onPause and onResume
 * save and restore the playback position while the dialog stays open. A listener must be set with
 * setOnDismissedListener before the video can end, because dismissVideo calls it without a check.
 */
package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.VideoView;

import com.calrevo.reader.R;

public class VideoDialogFragment extends DialogFragment
{
  /**
   * Raw resource played by the video view. dismissVideo reports this same resource's entry name to
   * analytics.
   */
  private static final int VIDEO_RESOURCE_ID = R.raw.bobby_intro_v1;

  private VideoView mVideoView;
  private View mFadeView;
  private Button mSkipOnceButton;
  private Button mSkipAlwaysButton;

  /**
   * Playback position in milliseconds, saved by onPause. A value of 0 makes onResume skip the
   * seek.
   */
  private int mStopPosition;

  private OnDismissedListener mOnDismissedListener;


  // *******************************************************************
  // Lifecycle
  // *******************************************************************
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Applies a full-screen light theme with no action bar, so the video covers the whole screen.
    setStyle(
        DialogFragment.STYLE_NORMAL,
        android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
  }


  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState)
  {
    Log.d("VideoDialogFragment", "onCreateView");

    setStyle(
        DialogFragment.STYLE_NORMAL,
        android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

    Dialog currentDialog = getDialog();
    if (currentDialog != null)
    {
      // The dialog cannot be canceled by touching outside it or by the back key. The key listener
      // below turns the back key into an ordinary "Skip Once" dismissal instead.
      currentDialog.setCanceledOnTouchOutside(false);
      currentDialog.setCancelable(false);
      currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean result = false;

          // The back key's down and up events both arrive here. After the first one, mVideoView is
          // null, so dismissVideo returns at once on the second.
          if (keyCode == KeyEvent.KEYCODE_BACK)
          {
            dismissVideo("Skip Once");
            result = true;
          }

          return result;
        }
      });
    }


    View rootView = inflater.inflate(R.layout.intro_video_dialog, container, false);

    WindowManager.LayoutParams layoutParams =
        getDialog().getWindow().getAttributes();
    // The dim amount is set to zero and the dim flag cleared, so the activity behind the dialog is
    // not darkened.
    layoutParams.dimAmount = 0.0f;
    getDialog().getWindow().setAttributes(layoutParams);
    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


    mVideoView = (VideoView) rootView.findViewById(R.id.intro_video_view);
    mVideoView.setVideoURI(Uri.parse("android.resource://" + rootView.getContext().getPackageName() + "/" + VIDEO_RESOURCE_ID));
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer mp)
      {
        dismissVideo("Finished");
      }
    });
    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
        dismissVideo("Other");
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, which would report a second, "Finished" dismissal.
        return true;
      }
    });

    mFadeView = rootView.findViewById(R.id.intro_video_fade_view);
    // The overlay animates from fully opaque to fully transparent over 1500 ms. setFillAfter keeps
    // it transparent after the animation ends.
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(1500);
    anim.setFillAfter(true);
    mFadeView.startAnimation(anim);

    mVideoView.start();

    mSkipOnceButton = (Button) rootView.findViewById(R.id.skip_once_btn);
    mSkipOnceButton.setText("skip once");
    mSkipOnceButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dismissVideo("Skip Once");
      }
    });

    mSkipAlwaysButton = (Button) rootView.findViewById(R.id.skip_always_btn);
    mSkipAlwaysButton.setText("skip always");
    mSkipAlwaysButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Stores the preference not to play the intro again. The back end's reply is only logged,
        // and the video is dismissed at once without waiting for it.
        ReaderStoreUiBackEnd backEnd =
            ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd();

        backEnd.setShouldPlayIntroVideo(
            false,
            new ReaderStoreUiBackEnd.OperationResultCallback()
            {

              @Override
              public void call(UnityInteropError unityInteropError)
              {
                if (unityInteropError != null)
                  Log.d(
                      "VideoDialogFragment",
                      "failed to set should play intro video");
                else
                  Log.d(
                      "VideoDialogFragment",
                      "successfully set should play intro video");
              }

            },
            true);

        dismissVideo("Skip Always");
      }
    });

    mVideoView.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        Log.d("VideoDialogFragment", "onTouch");
        // Both buttons toggle together. Any state other than INVISIBLE, including GONE, counts as
        // shown and makes the next touch hide them. Returning false leaves the touch unconsumed.
        if (mSkipOnceButton.getVisibility() == View.INVISIBLE)
        {
          Log.d("VideoDialogFragment", "show button");
          mSkipOnceButton.setVisibility(View.VISIBLE);
          mSkipAlwaysButton.setVisibility(View.VISIBLE);
        }
        else
        {
          Log.d("VideoDialogFragment", "hide button");
          mSkipOnceButton.setVisibility(View.INVISIBLE);
          mSkipAlwaysButton.setVisibility(View.INVISIBLE);
        }

        return false;
      }
    });

    return rootView;
  }


  // *******************************************************************
  // Public Methods
  // *******************************************************************
  public void setOnDismissedListener(OnDismissedListener onDismissedListener)
  {
    // Must be called before the video can end, since dismissVideo calls the listener
    // unconditionally.
    mOnDismissedListener = onDismissedListener;
  }


  // *******************************************************************
  // Private Methods
  // *******************************************************************
  private void dismissVideo(String reason)
  {
    // A null mVideoView marks the video as already dismissed, so repeated triggers such as back
    // key up events do nothing.
    if (mVideoView == null)
      return;

    int elapsedTime = mVideoView.getCurrentPosition();
    int totalTime = mVideoView.getDuration();
    double totalFractionWatched = 0.0;

    // Example: 4500 ms played of 18000 ms gives a fraction of 0.25 and, by integer division, 4
    // seconds. "Finished" always counts as 1.0. A duration of zero or less, which means it is
    // unknown, leaves the fraction at 0.0.
    if (reason.equals("Finished"))
    {
      totalFractionWatched = 1.0;
    }
    else if (mVideoView.getDuration() > 0)
    {
      totalFractionWatched = (double) elapsedTime / totalTime;
    }

    ReaderStoreUiMainActivity mainActivity =
        (ReaderStoreUiMainActivity) getActivity();
    mainActivity.getAnalyticsCollector().addAppLaunchVideoDismissalEvent(
        elapsedTime / 1000, // Seconds
        totalFractionWatched,
        reason,
        getResources().getResourceEntryName(
            R.raw.bobby_intro_v1));



    // Playback is stopped and the view reference cleared before dismissing. Later onPause,
    // onResume and dismissVideo calls then skip the video, and only after that is the listener
    // notified.
    if (mVideoView != null)
      mVideoView.stopPlayback();
    mVideoView = null;

    dismiss();
    mOnDismissedListener.call();
  }


  @Override
  public void onResume()
  {
    super.onResume();
    Log.d("VideoDialogFragment", "onResume");
    // The position is restored only when the dialog is still showing its video. Resuming at
    // position 0 skips the seek and simply starts playback.
    if (mVideoView != null)
    {
      //When you home and return to app
      if (mStopPosition != 0)
        mVideoView.seekTo(mStopPosition);

      if (!mVideoView.isPlaying())
        mVideoView.start();
    }
  }


  @Override
  public void onPause()
  {
    super.onPause();
    Log.d("VideoDialogFragment", "onPause");
    // The position is saved only while playing, so a pause after the video has stopped keeps the
    // earlier value.
    if (mVideoView != null && mVideoView.isPlaying())
    {
      //When you home
      mStopPosition = mVideoView.getCurrentPosition();
      mVideoView.pause();
    }
  }



  // *******************************************************************
  // public interface
  // *******************************************************************
  public static interface OnDismissedListener
  {
    /**
     * Called once, after the dialog has been dismissed, whatever the reason for the dismissal.
     */
    public void call();
  }


}
