package com.calrevo.snappviewerx;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * Plays a video the book engine asks for (SnappViewerX.readyForPlayVideo) in a view over the book,
 * at the message's x, y, width and height, with SnappMediaController when the message asks for
 * controls. The video is read from the asset file descriptor or, when there is none, from the
 * path in the message. A video that cannot be opened leaves an empty view that never plays.
 */
public class SnappMediaPlayer implements SurfaceHolder.Callback {
	private static final String TAG = "SnappMediaPlayer";
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private boolean mPrepared = false;
	private FrameLayout mMediaPlayerView;
	private SnappMediaController mController;
	private int mPausedPosition = 0;

	public SnappMediaPlayer(Activity activity, Message msg, AssetFileDescriptor afd) {
		Bundle b = msg.getData();
		boolean autoplay = b.getBoolean("autoplay");

		mMediaPlayerView = new FrameLayout(activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(b.getInt("width"), b.getInt("height"));
		params.setMargins(b.getInt("x"), b.getInt("y"), 0, 0);
		mMediaPlayerView.setLayoutParams(params);
		mMediaPlayerView.setId(b.getInt("viewid"));

		SurfaceView surfaceView = new SurfaceView(activity);
		// The book's GL view is a surface too; the video's goes above it.
		surfaceView.setZOrderMediaOverlay(true);
		surfaceView.getHolder().addCallback(this);
		mMediaPlayerView.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		try {
			if (afd != null) {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mMediaPlayer.setDataSource(b.getString("path"));
			}
			mMediaPlayer.prepare();
			mPrepared = true;
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + b.getString("path") + ": " + e.getMessage());
		}

		if (b.getBoolean("showControls")) {
			mController = new SnappMediaController(activity, autoplay);
			mController.setMediaPlayer(this);
			mController.setAnchorView(mMediaPlayerView);
			// The controls show once the view is over the book, and again on each touch.
			mMediaPlayerView.post(new Runnable() {
				@Override
				public void run() {
					mController.showControls(isPlaying());
				}
			});
			mMediaPlayerView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mController.showControls(isPlaying());
					}
					return true;
				}
			});
		}

		if (autoplay) {
			start();
		}
	}

	public View getMediaPlayerView() {
		return mMediaPlayerView;
	}

	/**
	 * Stops the video for good and takes its controls away.
	 */
	public void clean() {
		if (mController != null) {
			mController.hide();
		}
		mPrepared = false;
		mMediaPlayer.release();
	}

	public void start() {
		if (mPrepared) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (isPlaying()) {
			mMediaPlayer.pause();
		}
		if (mController != null) {
			mController.showPlayButton();
		}
	}

	public void resume() {
		start();
		if (mController != null) {
			mController.showPauseButton();
		}
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : 0;
	}

	public int getPausedPosition() {
		return mPausedPosition;
	}

	public void setPausedPosition(int position) {
		mPausedPosition = position;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mPrepared) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
