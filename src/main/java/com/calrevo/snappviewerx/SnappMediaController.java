/*
 * Runs a translucent playback control panel (seek bar, elapsed-time label and a play/pause button
 * image) for a SnappMediaPlayer. The panel sits in its own window over an anchor view, added
 * through the Activity's WindowManager. Callers must call setAnchorView, which inflates the panel,
 * and setMediaPlayer before show or showControls have any effect. Touches and the
 * showControls/hideControls calls post FADE_IN and FADE_OUT messages to a handler that adds or
 * removes the window. SHOW_PROGRESS messages refresh the bar and time about once per second while
 * the panel is shown, the player is playing and no drag is in progress, and the shared mShowing
 * flag stops show() from adding the window twice.
 */
package com.calrevo.snappviewerx;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own SeekBar listener, so a drag pauses the periodic refresh and ends in a seek.
 */
public class SnappMediaController extends FrameLayout implements  SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "SnappMediaController";
    private SnappMediaPlayer mPlayer;
    private ViewGroup mAnchor;
    /**
     * Milliseconds the panel stays up after show() before a FADE_OUT removes it.
     */
    private static final int sDefaultTimeout = 4000;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, setProgress
     * leaves the bar alone and the SHOW_PROGRESS loop is not rescheduled.
     */
    private boolean         mDragging;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructs the
     * controller, and all three message kinds run there.
     */
    private Handler mHandler = new MessageHandler(this);
    private WindowManager mWindowManager;
    private View mRoot;
    private Context mContext;
    /**
     * True while this view is attached to the WindowManager; show() only adds the window when it
     * is false.
     */
    private boolean        mShowing = false;
    private SeekBar mSeekBar;
    private TextView mTimeTextView;
    static final int FADE_IN = 3;
    /**
     * Cleared by the first showControls call that finds the player not playing, which gates the
     * one-time rewind-and-pause.
     */
    private boolean mFirstTime = true;

    public SnappMediaController(Context context, boolean autoPlay) {
        super(context);
        mContext = context;
        // The context is cast to Activity, so constructing with any other Context throws
        // ClassCastException.
        mWindowManager = ((Activity)mContext).getWindowManager();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        Log.d("MMC", "onWindowFocusChanged");
        if (mShowing) {
            WindowManager.LayoutParams p = new WindowManager.LayoutParams();
            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.width = mAnchor.getWidth();
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.x = mAnchor.getLeft();
            // Unlike show(), which places the panel just below the anchor, this pulls it up by its
            // own measured height so it sits inside the anchor's bottom edge.
            p.y = mAnchor.getTop()+mAnchor.getHeight()-getMeasuredHeight();
            p.format = PixelFormat.TRANSLUCENT;
            p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                    WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
            p.token = null;
            p.windowAnimations = 0;
            // updateViewLayout requires the view to be attached already, which the mShowing check
            // ensures.
            mWindowManager.updateViewLayout(this, p);
        }
    }



    public void setMediaPlayer(SnappMediaPlayer snappMediaPlayer) {
        mPlayer = snappMediaPlayer;
    }

    /**
     * Must run before show(). It sets the anchor that show() checks and inflates the panel whose
     * views the other methods look up.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        View v = makeControllerView();
        // The panel is pinned to the bottom of this FrameLayout at full width.
        addView(v, frameParams);
    }

    protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is attached by the addView in setAnchorView.
        mRoot = inflate.inflate(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"layout","media_controller"), null);
        mRoot.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("SnappMediaController","onTouch");
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Both press and release re-show the panel with the icon for the current play
                    // state, which restarts the fade-out timer.
                    showControls(mPlayer.isPlaying());
                }
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    showControls(mPlayer.isPlaying());
                }
                // Returning false does not consume the event, so the root's normal touch handling
                // continues.
                return false;
            }
        });

        mSeekBar = (SeekBar) mRoot.findViewById(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"id","seekBar"));
        mSeekBar.setOnSeekBarChangeListener(this);
        mTimeTextView = (TextView) mRoot.findViewById(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"id","timeTextView"));

        return mRoot;
    }

    public void showPauseButton() {
        Log.d("MMC","showPauseButton");
        // The button is looked up on each call, and if the layout lacks it nothing changes.
        ImageButton iButton = (ImageButton) mRoot.findViewById(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"id","playBtn"));
        if(iButton != null){
            iButton.setBackgroundResource(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"drawable","pauseicon"));
        }
    }

    public void showPlayButton() {
        Log.d("MMC","showPauseButton");
        ImageButton iButton = (ImageButton) mRoot.findViewById(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"id","playBtn"));
        if(iButton != null){
            iButton.setBackgroundResource(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"drawable","playicon"));
        }
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * A timeout of 0 schedules no new fade-out and also leaves any FADE_OUT already queued in
     * place.
     */
    public void show(int timeout) {
        if (!mShowing && mAnchor != null) {

            WindowManager.LayoutParams p = new WindowManager.LayoutParams();
            p.gravity = Gravity.TOP | Gravity.LEFT;
            p.width = mAnchor.getWidth();
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.x = mAnchor.getLeft();
            // Places the window's top-left corner at the anchor's bottom-left, with the same width
            // as the anchor.
            p.y = mAnchor.getTop()+mAnchor.getHeight();
            p.format = PixelFormat.TRANSLUCENT;
            p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;
            p.token = null;
            p.windowAnimations = 0;
            mWindowManager.addView(this, p);

            mShowing = true;
        }

        Message msg_fade_out = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            // Removing first means repeated calls extend the visible time instead of stacking
            // several fade-outs.
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg_fade_out, timeout);
        }
        Message msg_show_progress = mHandler.obtainMessage(SHOW_PROGRESS);
        // Starts the progress loop at once; the handler reschedules it itself.
        mHandler.sendMessage(msg_show_progress);
    }

    public void showControls(boolean isPlaying){
        Log.d("MMC","showControls");
        if(mPlayer!=null){
            // FADE_IN makes the handler call show(), which re-adds the window if needed and
            // restarts the 4000 ms timeout.
            Message msg_fade_in = mHandler.obtainMessage(FADE_IN);
            mHandler.removeMessages(FADE_IN);
            mHandler.sendMessage(msg_fade_in);

            if(isPlaying){
                showPauseButton();
            }else{
                showPlayButton();

                // The first time, rewind and pause as soon as playback has actually started
                if(mFirstTime) {
                    mFirstTime = false;

                    // If playback has already moved off 0, rewind to the start and pause at once.
                    if(mPlayer.isPlaying() && mPlayer.getCurrentPosition() > 0) {
                        mPlayer.seekTo(0);
                        mPlayer.pause();
                        return;
                    }

                    // Otherwise poll the player in a tight loop on the calling thread while it
                    // plays at position 0. If the position passes 0 between the loop test and the
                    // inner check, it rewinds and pauses. If the loop test sees playback stop or
                    // leave 0 first, the loop simply ends.
                    while( mPlayer.isPlaying() && mPlayer.getCurrentPosition() == 0 ){
                        if(mPlayer.isPlaying() && mPlayer.getCurrentPosition() > 0) {
                            mPlayer.seekTo(0);
                            mPlayer.pause();
                            break;
                        }
                    }
                }
            }
        }
    }

    public void hideControls() {
        Log.d("MMC","hideControls");
        // Unlike hide(), this goes through the handler, so the removal runs on the handler's
        // thread after any messages already queued.
        Message msg_fade_out = mHandler.obtainMessage(FADE_OUT);
        mHandler.removeMessages(FADE_OUT);
        mHandler.sendMessage(msg_fade_out);
    }

    public boolean isShowing() {
        return mShowing;
    }
    public void hide() {
        if (mAnchor == null) {
            return;
        }

        try {
            // removeView throws IllegalArgumentException when the view is not attached. That case
            // is only logged, and mShowing is reset either way.
            mWindowManager.removeView(this);
            mHandler.removeMessages(FADE_OUT);
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.removeMessages(FADE_IN);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "already removed");
        }
        mShowing = false;
    }

    /**
     * Returns the current position in ms, or 0 while dragging or without a player. The
     * SHOW_PROGRESS handler uses the result to time its next tick.
     */
    private int setProgress() {

        if (mPlayer == null || mDragging) {
            Log.w(TAG, "is Dragging");
            return 0;
        }
        mSeekBar = (SeekBar) mRoot.findViewById(SnappLauncher.getResourceIdByName(mContext.getPackageName(),"id","seekBar"));
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // The bar's max is the duration in milliseconds, so progress values are milliseconds and
        // go straight to seekTo.
        mSeekBar.setMax(duration);

        if (mSeekBar != null) {
            mSeekBar.setProgress(position);
        }
        mSeekBar.setProgress(position);

        Log.w(TAG, "position : "+position);

        // Positions of an hour or more get h:mm:ss. For example, 3,725,000 ms gives 1 h, 62-60=2
        // min and 3725-3720=5 s, shown as 1:02:05. Shorter positions get m:ss, so 125,000 ms shows
        // as 2:05.
        if(TimeUnit.MILLISECONDS.toHours(position) > 0){
            mTimeTextView.setText(String.format("%d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours((long) position),
                TimeUnit.MILLISECONDS.toMinutes((long) position) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) position)),
                TimeUnit.MILLISECONDS.toSeconds((long) position) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) position))
            ));
        } else {
            mTimeTextView.setText(String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) position),
                    TimeUnit.MILLISECONDS.toSeconds((long) position) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) position))));
        }
        return position;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops setProgress from overwriting the thumb while the user moves it.
        mDragging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Seeks to the released thumb position in ms, then shows that time in the same format as
        // setProgress.
        mPlayer.seekTo(seekBar.getProgress());

        if(TimeUnit.MILLISECONDS.toHours(seekBar.getProgress()) > 0){
            mTimeTextView.setText(String.format("%d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours((long) seekBar.getProgress()),
                    TimeUnit.MILLISECONDS.toMinutes((long) seekBar.getProgress()) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) seekBar.getProgress())),
                    TimeUnit.MILLISECONDS.toSeconds((long) seekBar.getProgress()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) seekBar.getProgress()))
            ));
        } else {
            mTimeTextView.setText(String.format("%d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) seekBar.getProgress()),
                    TimeUnit.MILLISECONDS.toSeconds((long) seekBar.getProgress()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) seekBar.getProgress()))
            ));
        }

        // If a SHOW_PROGRESS tick arrived during the drag, the loop stopped then and only resumes
        // on the next show().
        mDragging = false;
    }

    /**
     * Holds the controller weakly so queued delayed messages do not keep it alive. Messages are
     * dropped once it is collected or while it has no player.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<SnappMediaController> mView;

        MessageHandler(SnappMediaController view) {
            mView = new WeakReference<SnappMediaController>(view);
        }
        @Override
        public void handleMessage(Message msg) {
            int pos;
            SnappMediaController view = mView.get();
            if (view == null || view.mPlayer == null) {
                return;
            }

            switch (msg.what) {
                case FADE_OUT:
                    view.hide();
                    view.mShowing = false;
                    break;
                case SHOW_PROGRESS:
                    pos = view.setProgress();
                    if (!view.mDragging && view.mShowing && view.mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Waits until the next whole second of playback: at 2350 ms it waits 1000
                        // - 350 = 650 ms, landing near 3000 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case FADE_IN:
                    // show() uses the default 4000 ms timeout and does not re-add the window if it
                    // is already showing.
                    view.show();
                    view.mShowing = true;
                    break;
            }
        }
    }

}
