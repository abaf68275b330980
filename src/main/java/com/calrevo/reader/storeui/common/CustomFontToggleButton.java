/*
 * A ToggleButton that sets its typeface from an asset path given in XML and can notify a listener
 * after two fingers stay down for ten seconds. Each touch event compares the current pointer count
 * with the count from the previous event. Stepping from one pointer to two schedules a Timer task;
 * any other count cancels and drops the timer. The task hops to the UI thread through post, and
 * the listener is only called if the timer is still present then. The previous count is a static
 * field shared by all instances.
 */
package com.calrevo.reader.storeui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.calrevo.reader.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomFontToggleButton extends ToggleButton {

	private static final String TAG = "CustomFontToggleButton";


	/**
	 * Static: holds the pointer count of the most recent event on any instance of this class that
	 * has a listener.
	 */
	private static int mTouchCount = 0;
	/**
	 * Present only while a two-finger hold may still complete; set to null on any event with a
	 * pointer count other than two.
	 */
	private Timer timer = null;

    TwoFingerLongClickListener mTwoFingerListener = null;

	public CustomFontToggleButton(Context context) {
		super(context);
	}

    public CustomFontToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCustomFont(context, attrs);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setCustomFont(context, attrs);
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: <" + asset + ">"
                    + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomFontTextView);
		// The first attribute of the CustomFontTextView styleable, joined to "fonts/" to form an
		// asset path. If the attribute is absent, the path ends in "null".
		String customFont = "fonts/" + a.getString(0);
		setCustomFont(context, customFont);
		// The TypedArray is returned to the system only after its string has been read.
		a.recycle();
	}

	/**
	 * The pressed state is not set while the parent is already pressed, but clearing it is always
	 * forwarded.
	 */
	@Override
	public void setPressed(boolean pressed) {
		// If this is a child of another pressed View, do not update UI by
		// marking itself as
		// pressed or not.
		if(pressed && (getParent() instanceof View) && ((View)getParent()).isPressed())
			return;
		super.setPressed(pressed);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mTwoFingerListener != null) {
			int ptrCount = event.getPointerCount();

			switch (ptrCount) {
				case 2:
					// Only the event where the count steps from 1 to 2 schedules. Moves with two
					// fingers already down see a stored count of 2, and a third finger goes
					// through the default branch.
					if (mTouchCount == 1) {//ensure that only the second finger press starts the timer.
						if (timer == null) {
							timer = new Timer();
						}
						// The task fires on the Timer's own thread 10000 ms later and only posts
						// to the view, because the listener touches views.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								// the listener works on views, so it runs on the UI thread
								post(new Runnable() {
									@Override
									public void run() {
										CustomFontToggleButton.this.triggerTwoFingerLongPress();
									}
								});
							}
						}, 10000);
					}
					break;
				default:
					/* Cancel the timer unless exactly two fingers are down. */
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					break;
			}
			// Recorded after the switch so the next event sees this event's count as its previous
			// one.
			mTouchCount = event.getPointerCount();
		}

		// The event is always passed on, so the toggle still changes state on a normal tap.
		return super.onTouchEvent(event);
	}

	public void SetOnTwoFingerLongClickListener(TwoFingerLongClickListener listener) {
		mTwoFingerListener = listener;

	}

	/**
	 * Executes on the UI thread. A null timer means a later touch event cancelled the hold after
	 * the task was posted, so the listener is skipped.
	 */
	private void triggerTwoFingerLongPress() {
		if (timer == null) {
			return; // the fingers were lifted before this ran
		}
		mTwoFingerListener.OnTwoFingerLongClick(this);
		// Stops the Timer's thread after the listener has run.
		timer.cancel();
	}

	public interface TwoFingerLongClickListener {
		public void OnTwoFingerLongClick(View v);
	}
}
