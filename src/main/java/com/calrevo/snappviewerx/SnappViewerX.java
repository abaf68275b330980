/*
 * Hosts a Cocos2d-x native book player in an Android activity and gives the native side static
 * entry points for video, screen orientation, long sound effects, blow detection, audio recording
 * and file helpers. Each onResume reads the book path, user-data path, engine name and menu mode
 * from the launch intent, stores them in static fields, and starts a task that detects the
 * device's natural orientation. The static methods reach the activity through the static field me,
 * which is set in onResume, so they need the activity to have resumed at least once. Video
 * requests are packed into Messages and handled on the main looper by a Handler created in
 * onCreate. A draggable floating button opens an inflated system menu whose exit and home actions
 * run on the GL thread. Exiting sets the activity result, finishes the activity, ends the engine
 * and requests process termination.
 */
package com.calrevo.snappviewerx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrevo.snappviewerx.helper.SnappExpansionFileManager;
import com.calrevo.snappviewerx.helper.SnappViewerHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SnappViewerX extends Cocos2dxActivity {
	private static final String TAG = "SnappViewerX";
	/**
	 * Current activity, assigned at the start of onResume; every static helper that touches the UI
	 * or context goes through it and throws a NullPointerException if called before the first
	 * resume.
	 */
	private static Activity me = null;
	/**
	 * Main-looper handler built in onCreate; the static video methods post to it, so they must not
	 * run before onCreate.
	 */
	private static Handler mHandler = null;
	/**
	 * Root layout, looked up by id in onResume; it holds the system button, the inflated menu and
	 * every video view.
	 */
	private static RelativeLayout mRelativeLayout = null;
	private static boolean isLaunchedFromOutside = false;
	/**
	 * When true, exit() reports RESULT_CANCELED instead of RESULT_OK with the ExitBook extra; the
	 * exit broadcast receiver clears it before closing the book.
	 */
	private static boolean mNeedToRestart = false;

	/**
	 * Icon size in pixels, used to offset the icon while dragging and to place it at an edge;
	 * onResume resets it to 66 at 240 dpi, 88 at 320 or 480 dpi, and 44 otherwise.
	 */
	private int menuiconSize = 44;
	/**
	 * True while the inflated menu is on screen; touches on the floating button are ignored while
	 * this is set or while an edge-snap animation runs.
	 */
	private boolean systemMenuAppear;
	private boolean isSystemMenuAnimating;
	/**
	 * Kept static so finishedBookLaunching can reach the loading dialog of the latest task.
	 */
	private static performBackgroundTask loadBookTask = null;
	private BroadcastReceiver mReceiver = null;
	private boolean mIsStoreMode = false;
	private static String mPathString;
	private static String mBookEngineName;
	private static String mUserDataString;
	/**
	 * Both stay -1 until getScreenResolution fills them; the edge-snap animations divide by them
	 * to turn pixel positions into fractions of the parent.
	 */
	private static int screenWidth = -1;
	private static int screenHeight = -1;
	/**
	 * Set by the background task from PageOrientation; selects which rotation-to-orientation table
	 * setScreenOrientationLock uses.
	 */
	private static boolean naturalOrientationIsLandscape = false;

	/**
	 * Post-incremented by each readyForPlayVideo, so successive requests carry ids 9999, 10000,
	 * 10001 and so on.
	 */
	private static int VIDEO_VIEW_ID = 9999;

	/**
	 * Raw screen coordinates and time of the last touch-down on the floating button; ACTION_UP
	 * compares against them to tell a tap from a drag.
	 */
	private int mTouchDownX;
	private int mTouchDownY;
	private long mTouchStartTime;
	private static boolean mIsLandscape;
	private static boolean mIsLaunchedToWaitingPage;

	/**
	 * Gates deleteRecursive and the book-folder cleanup in exit(); it is separate from the
	 * useZipFile() method, which asks the expansion file manager instead.
	 */
	private static boolean useZipFile = false;
	/**
	 * Players created by the play-video message; read and changed only on the main thread by the
	 * handler and the video button callbacks.
	 */
	private ArrayList<SnappMediaPlayer> mVideoList;

	/**
	 * Message codes for the UI handler; the static video methods send them and generateUIHandler
	 * switches on them.
	 */
	private static final int MSG_PLAY_VIDEO = 991;
	private static final int MSG_ADD_VIDEO = 992;
	private static final int MSG_CLEAN_VIDEO = 993;
	private static final int MSG_PAUSE_VIDEO = 994;
	private static final int MSG_RESUME_VIDEO = 995;

	/**
	 * View ids used to find the inflated menu and the floating button again, both for replacement
	 * and for raising them above video views.
	 */
	private static final int SYSTEM_MENU_ID = 10;
	private static final int SYSTEM_BUTTON_ID = 20;

	private View mSystemMenuImageView = null;
	private Runnable m_splash_callback;
	private SplashDialogFragment m_splash_popup;

	private DisplayMetrics mDisplayMetrics;
	private String mSystemMenuType;

    /**
     * Created once in onResume with the current activity; every static long-sound method delegates
     * to it, so they need onResume to have run.
     */
    private static SnappLongSoundEffects mLongSoundEffectPlayer = null;

    /**
     * Blow-detection state: startBlowListening creates both, and cleanAudio cancels and releases
     * them under the class lock.
     */
    private static Timer timer;
    private static MediaRecorder recorder;
    private static SnappAudioRecorderHelper mSnappAudioRecorderHelper = null;

	static {
		// Loads the native library when the class loads, before any native method of the engine
		// can be called.
		System.loadLibrary("game");
	}

	/**
	 * Exit reasons shared with the listener; getValue returns the int passed to the constructor, 0
	 * through 5.
	 */
	public  enum BookExitCodeType {
		bookExitCodeTypeClose (0),
		bookExitCodeTypePurchase (1),
		bookExitCodeTypeLoadingError (2),
		bookExitCodeTypeVersionError (3),
		bookExitCodeTypeRuntimeError (4),
		bookExitCodeTypeForceClose (5);
		
		private int value;
		private BookExitCodeType(int val) {
			value = val;
		}
		public int getValue() {
			return value;
		}
	};
	

	/**
	 * Callbacks to the hosting app; each static send method below forwards to it and does nothing
	 * while no listener is registered.
	 */
	public interface SnappBookEventListener {
		public void sendDidLaunchEvent();

		public void sendUserIsActiveEvent(boolean is_active);

		public void sendUserActivityEvent();

		public void sendAnalyticsEvent(String event_name, HashMap<String, Object> event_details);

		public void sendRequestExitEvent(BookExitCodeType book_exit_code);

		public void sendDidExitEvent(BookExitCodeType code);

	}
	private static SnappBookEventListener mSnappBookEventListener = null;
	/**
	 * Replaces any previous listener; passing null silences every forwarded event.
	 */
	public static void SetSnappBookEventListner(SnappBookEventListener snappBookEventListener) {
		mSnappBookEventListener = snappBookEventListener;
	}
	
	public static void sendDidLaunchEvent() {
		if (mSnappBookEventListener != null) {
			mSnappBookEventListener.sendDidLaunchEvent();
		}
	}
	
	public static void sendUserIsActiveEvent(boolean is_active) {
		if (mSnappBookEventListener != null) {
			mSnappBookEventListener.sendUserIsActiveEvent(is_active);
		}
	}

	public static void sendUserActivityEvent() {
		if (mSnappBookEventListener != null) {
			mSnappBookEventListener.sendUserActivityEvent();
		}
	}

	public static void sendAnalyticsEvent(String event_name, HashMap<String, Object> event_details) {
		if (mSnappBookEventListener != null) {
			mSnappBookEventListener.sendAnalyticsEvent(event_name, event_details);
		}
	}

	public static void sendRequestExitEvent(BookExitCodeType book_exit_code) {
		if (mSnappBookEventListener != null) {
			mSnappBookEventListener.sendRequestExitEvent(book_exit_code);
		}
	}

	/**
	 * Exit codes for close, force close and purchase set no alert and call exit() at once. The
	 * three error codes, and any further constant, produce a titled alert, and exit() runs only
	 * when the user presses OK. The listener is notified after either branch. In the alert case
	 * this happens before the user answers, because the dialog is only posted to the UI thread.
	 */
	public static void sendDidExitEvent(BookExitCodeType book_exit_code, String book_exit_message) {

		Log.d(TAG, "Book Exited with *FAILURE* Code:[" + book_exit_code + "] Message: " + book_exit_message);

		String alert_msg = null;
		String alert_title = null;

		// Every current constant has its own case, so the default alert is reached only by a
		// constant added to the enum.
		switch (book_exit_code) {
		case bookExitCodeTypeClose:
			break;
		case bookExitCodeTypeForceClose:
			break;
		case bookExitCodeTypeLoadingError:
			alert_title = "Failure while Loading Book";
			alert_msg = "Cannot read this book. \nIt may be damaged. \n\nIf this persists, please delete it and send it again from the SnappBuilder before retrying.";
			break;
		case bookExitCodeTypeRuntimeError:
			alert_title = "Error while Reading Book";
			alert_msg = "An error occured while reading the book. \n\nIf this persists, please delete it and send it again from the SnappBuilder before retrying.";
			break;
		case bookExitCodeTypeVersionError:
			alert_title = "Newer SnappViewer Required";
			alert_msg = "Please update your SnappViewer to the latest available version in the Apple AppStore.\n\nThis book uses new features not supported by your currently installed version.";
			break;
		case bookExitCodeTypePurchase:
			break;
		default:
			alert_title = "Unexpected Failure";
			alert_msg = "An unexpected error occured with this book. \n\nIf this persists, please delete it and send it again from the SnappBuilder before retrying.";
			break;
		}

		// If we have an error(s) encountered, we won't exit the book until
		// they've acknowledged the error(s)
		// and pressed OK, which finishes the book and returns back to the
		// launcher.

		if (alert_title != null || alert_msg != null) {
			// Final copies are needed because the anonymous Runnable below captures them.
			final String title = alert_title;
			final String msg = alert_msg;
			// Posted to the UI thread so the dialog is built there whatever thread reports the
			// exit.
			me.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					(new AlertDialog.Builder(me)).setTitle(title).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					}).show();

				}
			});
		}

		else {
			exit();
		}


		if (mSnappBookEventListener != null) {
			mSnappBookEventListener.sendDidExitEvent(book_exit_code);
		}

	}

	/**
	 * Depth-first delete that acts only when useZipFile is true; each directory's entries are
	 * removed before the directory itself, because File.delete does not remove a non-empty
	 * directory.
	 */
	public static void deleteRecursive(String filename) {
		if (useZipFile == true) {
			Log.d("Delete File Name : ", filename);
			File file = new File(filename);
			if (file.exists()) {
				if (!file.isDirectory()) {
					file.delete();
				}

				else {
					String files[] = file.list();
					for (int i = 0; i < files.length; i++) {
						deleteRecursive(filename + "/" + files[i]);
					}
					file.delete();
				}
			}
		}

	}

	/**
	 * Refreshes the cached display metrics; callers run it before reading widthPixels or
	 * heightPixels because a rotation changes them.
	 */
	public void setDefaultValues() {
		mDisplayMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		Log.d("DefaultValue : ", Integer.toString(mDisplayMetrics.densityDpi) + ", " + Integer.toString(mDisplayMetrics.widthPixels) + ", " + Integer.toString(mDisplayMetrics.heightPixels));
	}

	/**
	 * Applies the flag to v and, recursively, to every descendant when v is a ViewGroup; a null
	 * view is skipped.
	 */
	private void setClickable(View v, boolean b) {
		if (v != null) {
			v.setClickable(b);
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					setClickable(vg.getChildAt(i), b);
				}
			}
		}
	}

	/**
	 * Removes any earlier menu first, so re-inflating after a rotation does not stack two copies.
	 * The value "simple" selects system_menu_simple and every other value gets system_menu. The
	 * layout is sized to the current display metrics, and the whole root tree is then made
	 * clickable so the menu buttons receive clicks. mSystemMenuType must be non-null here.
	 */
	private void LoadSystemMenu() {
		RelativeLayout old_rl = (RelativeLayout) findViewById(SYSTEM_MENU_ID);
		mRelativeLayout.removeView(old_rl);

		String system_layout_name = "system_menu";
		if (mSystemMenuType.equals("full")) {
			system_layout_name = "system_menu";
		}
		else if (mSystemMenuType.equals("simple")) {
			system_layout_name = "system_menu_simple";
		}

		Log.d(TAG, "loadSystemMenu: mSystemMenuType:" + mSystemMenuType + ", " + system_layout_name);

		RelativeLayout rl = (RelativeLayout) LayoutInflater.from(this).inflate(SnappLauncher.getResourceIdByName(getPackageName(), "layout", system_layout_name), null);
		RelativeLayout.LayoutParams layout_description = new RelativeLayout.LayoutParams(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
		rl.setLayoutParams(layout_description);
		rl.setId(SYSTEM_MENU_ID);
		mRelativeLayout.addView(rl);
		setClickable(mRelativeLayout, true);
	}

	/**
	 * Builds the floating button only once, since the view is kept in mSystemMenuImageView; later
	 * calls do nothing.
	 */
	protected void generateSystemMenu() {
		if (mSystemMenuImageView == null) {
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(SnappLauncher.getResourceIdByName(getPackageName(), "drawable", "btn_s_callmenu_normal"));
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			imageView.setId(SYSTEM_BUTTON_ID);

			imageView.bringToFront();

			// Fills mDisplayMetrics before the touch handler first reads it.
			setDefaultValues();

			mRelativeLayout.addView(imageView);
			mRelativeLayout.setClipChildren(true);
			mRelativeLayout.setClipToPadding(true);

			mRelativeLayout.setClickable(false);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);


			// For system button event
			imageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!systemMenuAppear && !isSystemMenuAnimating) {
						int action = event.getAction();
						switch (action) {
						case MotionEvent.ACTION_DOWN: {
							mTouchStartTime = Calendar.getInstance().getTimeInMillis();

							Log.d("Touched", "Touch Down " + mTouchStartTime);

							int x_cord = (int) event.getRawX();
							int y_cord = (int) event.getRawY();

							mTouchDownX = x_cord;
							mTouchDownY = y_cord;

							Log.d("Touched", "Touch down x = " + x_cord + "y = " + y_cord);
							break;
						}

						case MotionEvent.ACTION_UP: {
							setDefaultValues();

							long cur_time = Calendar.getInstance().getTimeInMillis();

							Log.d("Touched", "Touch Up " + cur_time);

							int x_cord = (int) event.getRawX();
							int y_cord = (int) event.getRawY();

							Log.d("Touched", "Touch Up x = " + x_cord + "y = " + y_cord);

							// A tap needs under 5 px of movement on each axis and under 300 ms;
							// for example, down at (100,200) and up at (103,202) after 250 ms
							// opens the menu, while up at (110,200) does not.
							if (Math.abs(mTouchDownX - x_cord) < 5 && Math.abs(mTouchDownY - y_cord) < 5 && (cur_time - mTouchStartTime) < 300) {
								LoadSystemMenu();
								systemMenuAppear = true;
							}

							else {
								imageView.bringToFront();
							}

							// The on-screen position is read before the layout params are reset,
							// because it becomes the animation's starting fraction.
							int[] locations = new int[2];
							imageView.getLocationOnScreen(locations);

							int x = locations[0];
							int y = locations[1];

							// Margins are reset to zero so the parent-relative translation starts
							// from the parent's top-left; MenuAnimationListener sets the final
							// margins when the animation ends.
							imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
							RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
							margin.setMargins(0, 0, 0, 0);

							imageView.setLayoutParams(margin);

							// The quadrant is chosen by halving the display metrics; for example,
							// on 1280x800 a release at (900,300) is quadrant 2, so the icon slides
							// to the top-right corner.
							if (x_cord <= mDisplayMetrics.widthPixels / 2 && y_cord <= mDisplayMetrics.heightPixels / 2) {
								Log.d("Touch up", "1");

								// Fractions of the parent: with x=320 and screenWidth=1280 the
								// animation starts at 0.25 and ends at 0, the left edge.
								TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, (float) x / screenWidth, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
										TranslateAnimation.RELATIVE_TO_PARENT, (float) y / screenHeight, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

								animation.setDuration(500);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.setAnimationListener(new MenuAnimationListener(imageView, 1));

								imageView.startAnimation(animation);
							}

							else if (x_cord > mDisplayMetrics.widthPixels / 2 && y_cord <= mDisplayMetrics.heightPixels / 2) {
								Log.d("Touch up", "2");

								// The end fraction (screenWidth - menuiconSize) / screenWidth puts
								// the icon's left edge one icon width from the right edge; with
								// 1280 and 88 that is 1192/1280, about 0.93.
								TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, (float) x / screenWidth, TranslateAnimation.RELATIVE_TO_PARENT, (float) (screenWidth - menuiconSize) / (float) screenWidth, TranslateAnimation.RELATIVE_TO_PARENT, (float) y / (float) screenHeight, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);

								animation.setDuration(500);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.setAnimationListener(new MenuAnimationListener(imageView, 2));

								imageView.startAnimation(animation);
							}

							else if (x_cord <= mDisplayMetrics.widthPixels / 2 && y_cord > mDisplayMetrics.heightPixels / 2) {
								Log.d("Touch up", "3");

								// Bottom-left corner: x goes to 0 and y goes to (screenHeight -
								// menuiconSize) / screenHeight.
								TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, (float) x / screenWidth, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
										TranslateAnimation.RELATIVE_TO_PARENT, (float) y / screenHeight, TranslateAnimation.RELATIVE_TO_PARENT, (float) (screenHeight - menuiconSize) / (float) screenHeight);

								animation.setDuration(500);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.setAnimationListener(new MenuAnimationListener(imageView, 3));

								imageView.startAnimation(animation);
							}

							else {
								Log.d("Touch up", "4" + " , " + Integer.toString(mDisplayMetrics.widthPixels) + ", " + Integer.toString(screenHeight) + ", "
										+ Integer.toString(y_cord / mDisplayMetrics.heightPixels) + ", " + Integer.toString((mDisplayMetrics.heightPixels - y_cord) / mDisplayMetrics.heightPixels));

								// Bottom-right corner: both axes end one icon size before the far
								// edge.
								TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, (float) x / screenWidth, TranslateAnimation.RELATIVE_TO_PARENT,
										(float) (screenWidth - menuiconSize) / screenWidth, TranslateAnimation.RELATIVE_TO_PARENT, (float) y / screenHeight, TranslateAnimation.RELATIVE_TO_PARENT,
										(float) (screenHeight - menuiconSize) / screenHeight);

								animation.setDuration(500);
								animation.setInterpolator(new DecelerateInterpolator());
								animation.setAnimationListener(new MenuAnimationListener(imageView, 4));

								imageView.startAnimation(animation);
							}
							break;
						}

						case MotionEvent.ACTION_MOVE: {
							long cur_time = Calendar.getInstance().getTimeInMillis();

							// Moves are applied only 100 ms or more after touch-down, so finger
							// jitter within a tap does not move the icon.
							if ((cur_time - mTouchStartTime) >= 100) {
								int x_cord = (int) event.getRawX();
								int y_cord = (int) event.getRawY();
								RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
								// Places the icon's top-left one icon size up and to the left of
								// the finger; for example, a finger at (500,400) with size 88
								// gives margins (412,312).
								margin.setMargins(x_cord - menuiconSize, y_cord - menuiconSize, 0, 0);
								imageView.setLayoutParams(margin);

								Log.d("Touched", "Touch move x = " + x_cord + "y = " + y_cord);
							}
							break;
						}

						default:
							break;
						}
					}

					// Returning true for every event, even ignored ones, claims the gesture so the
					// later MOVE and UP events keep arriving.
					return true;
				}
			});

			mSystemMenuImageView = imageView;
		}
	}

	/**
	 * A view animation only shifts the drawing and leaves the layout unchanged, so when the
	 * animation ends this sets real margins for corner 1 (top-left), 2 (top-right), 3
	 * (bottom-left) or 4 (bottom-right). It also re-enables touches.
	 */
	private class MenuAnimationListener implements Animation.AnimationListener {
		ImageView imageView;

		int position;

		MenuAnimationListener(ImageView imageView, int position) {
			this.imageView = imageView;
			this.position = position;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The finished animation is cleared so only the new margins place the icon.
			imageView.clearAnimation();
			imageView.setPadding(0, 0, 0, 0);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			switch (position) {
			case 1: {
				RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
				margin.setMargins(0, 0, 0, 0);
				imageView.setLayoutParams(margin);
				break;
			}

			case 2: {
				RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
				// Top-right corner: on a 1280-pixel-wide display with an 88-pixel icon, the left
				// margin is 1192.
				margin.setMargins(mDisplayMetrics.widthPixels - menuiconSize, 0, 0, 0);
				imageView.setLayoutParams(margin);
				break;
			}

			case 3: {
				RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
				margin.setMargins(0, mDisplayMetrics.heightPixels - menuiconSize, 0, 0);
				imageView.setLayoutParams(margin);
				break;
			}

			case 4: {
				RelativeLayout.LayoutParams margin = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
				margin.setMargins(mDisplayMetrics.widthPixels - menuiconSize, mDisplayMetrics.heightPixels - menuiconSize, 0, 0);
				imageView.setLayoutParams(margin);
				break;
			}

			default:
				break;
			}

			isSystemMenuAnimating = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			isSystemMenuAnimating = true;
		}
	}

	/**
	 * Called with the pressed menu button, or with null from the exit broadcast receiver. When the
	 * menu is open, the cast chain expects the button to sit in a LinearLayout inside the menu's
	 * RelativeLayout, and that menu is emptied. In either case the native exit is requested on the
	 * GL thread.
	 */
	public void exitBook(View v) {
		if (systemMenuAppear == true) {
			if (v != null) {
				((RelativeLayout) ((LinearLayout) v.getParent()).getParent()).removeAllViews();
			}

			setClickable(mRelativeLayout, false);

			Cocos2dxHelper.getCocos2dHelperListener().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					SnappViewerHelper.exitBook();
				}
			});
			systemMenuAppear = false;
		}

		else {
			Cocos2dxHelper.getCocos2dHelperListener().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					SnappViewerHelper.exitBook();
				}
			});
		}
	}

	/**
	 * Acts only while the menu is open, and v must then be a non-null button inside the menu; the
	 * engine is sent to the first page on the GL thread.
	 */
	public void homeBook(View v) {
		if (systemMenuAppear == true) {
			((RelativeLayout) ((LinearLayout) v.getParent()).getParent()).removeAllViews();
			setClickable(mRelativeLayout, false);

			Cocos2dxHelper.getCocos2dHelperListener().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					SnappViewerHelper.goFirstPage();
				}
			});
			systemMenuAppear = false;
		}
	}

	/**
	 * Closes the menu without calling the engine; root clickability is switched off again so
	 * touches reach the views below.
	 */
	public void resumeBook(View v) {
		if (systemMenuAppear == true) {
			((RelativeLayout) ((LinearLayout) v.getParent()).getParent()).removeAllViews();
			setClickable(mRelativeLayout, false);
			systemMenuAppear = false;
		}
	}

	/**
	 * The handler has to exist before the splash dismissal is posted to it a few lines below. In
	 * store mode the activity finishes at once with RESULT_CANCELED if the native store side
	 * reports that it is not initialized.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cleared so exit() reports RESULT_OK with the ExitBook extra.
				mNeedToRestart = false;
				exitBook(null);
			}
		};

		registerReceiver(mReceiver, new IntentFilter("EXIT_VIEWERX"));
		mHandler = generateUIHandler();

		Intent intent = getIntent();

		boolean isStandAloneBook = intent.getBooleanExtra("is_standalone_book", false);
		if (isStandAloneBook) {
			// Looks up an existing splash fragment by tag first, so a recreated activity does not
			// show a second one.
			m_splash_popup = (SplashDialogFragment) getFragmentManager().findFragmentByTag("splash");
			if (m_splash_popup == null) {
				m_splash_popup = new SplashDialogFragment();
				Log.d(TAG, "show splash screen");
				m_splash_popup.show(getFragmentManager(), "splash");
			}
			m_splash_callback = new Runnable() {				
				@Override
				public void run() {
					m_splash_popup.dismiss();
					m_splash_popup = null;
				}
			};
			// The splash is dismissed 2800 ms after onCreate.
			mHandler.postDelayed(m_splash_callback, 2800);
		}

		mIsStoreMode = intent.getBooleanExtra("is_store_mode", false);
		if (mIsStoreMode) {
			boolean isStoreInitialized = SnappViewerHelper.nativeCheckStoreMainActivityInitialized();
			if (!isStoreInitialized) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}


	/**
	 * Runs the whole book setup on every resume, including starting a new load task each time. The
	 * intent must carry mgl__resource_type and mgl__display_system_menu, because both are
	 * dereferenced without a null check. me is assigned before setBookPath and setUserDataPath,
	 * which read it.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		me = this;

		Intent intent = getIntent();
		String resourceType = intent.getStringExtra("mgl__resource_type");
		String bookPath = intent.getStringExtra("mgl__book_root_path");
		mBookEngineName = intent.getStringExtra("book_engine_name");
		String userDataPath = intent.getStringExtra("mgl__book_user_data_path");
		SnappViewerHelper.setupBookPlayerBridge();

		// For ZIP books the zip path is prepended with no separator added; for example, "/a/b" and
		// "/book" give "/a/b/book".
		if (resourceType.equalsIgnoreCase("ZIP")) {
			String zipPath = intent.getStringExtra("mgl__book_zip_path");
			bookPath = zipPath + bookPath;
		}
		setBookPath(bookPath);
		setUserDataPath(userDataPath);

		mRelativeLayout = (RelativeLayout) findViewById(119933);

        if (mLongSoundEffectPlayer == null) {
            mLongSoundEffectPlayer = new SnappLongSoundEffects(null, me);
        }

		mSystemMenuType = intent.getStringExtra("mgl__display_system_menu");
		// Only "full" and "simple" create the floating menu button; any other value shows none.
		if (mSystemMenuType.equals("full") || mSystemMenuType.equals("simple")) {
			setDefaultValues();

			///// MENU ICONICATION BUTTON SETTING /////////////////////////////////

			if (mDisplayMetrics.densityDpi == 240) {
				// 240 dpi scales the base size by 3/2, giving 66.
				menuiconSize = 44 * 3 / 2;
			}

			else if (mDisplayMetrics.densityDpi == 320 || mDisplayMetrics.densityDpi == 480) {
				menuiconSize = 44 * 4 / 2;
			}

			else {
				menuiconSize = 44;
			}

			generateSystemMenu();
		}

		loadBookTask = new performBackgroundTask();
		loadBookTask.execute();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	/**
	 * Unregisters the receiver registered in onCreate, then lets the native helper clean up.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		unregisterReceiver(mReceiver);
		SnappViewerHelper.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d(TAG, "onConfigurationChanged: landscape");
		}

		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.d(TAG, "onConfigurationChanged: portrait");
		}

		// An open menu is re-inflated so it matches the new display size, since LoadSystemMenu
		// sizes it from the refreshed metrics.
		if (systemMenuAppear == true) {
			Log.d(TAG, "call onConfigurationChanged: create system menu");

			setDefaultValues();
			LoadSystemMenu();
		}

	}

	/**
	 * Returns the static flag; no shown code sets it, so it keeps its default.
	 */
	public static boolean isLaunchedToWaitingPage() {
		return mIsLaunchedToWaitingPage;
	}

	public static void printDebugLog(final String tag, final String contents) {
		Log.d(TAG, "[ " + tag + " ] " + contents);
	}

	/**
	 * Packs the request into a Bundle and sends it to the UI handler, which resolves the path
	 * through the expansion file manager and builds the player on the main thread. The view is
	 * added to the screen only when addVideoView follows.
	 */
	public static void readyForPlayVideo(String path, int x, int y, int width, int height, boolean autoplay, boolean showControls) {
		Log.d(TAG, "readyForPlayVideo : " + path + " (" + Integer.toString(x) + "," + Integer.toString(y) + ") (" + Integer.toString(width) + "," + Integer.toString(height) + ")");

		if (autoplay) {
			Log.d(TAG, "readyForPlayVideo : autoPlay");
		}

		if (showControls) {
			Log.d(TAG, "readyForPlayVideo : showControls");
		}

		Message msg = new Message();
		Bundle b = new Bundle();

		b.putString("path", path);
		b.putInt("x", x);
		b.putInt("y", y);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putInt("viewid", VIDEO_VIEW_ID++);
		b.putBoolean("autoplay", autoplay);
		b.putBoolean("showControls", showControls);
		msg.setData(b);
		msg.what = MSG_PLAY_VIDEO;

		mHandler.sendMessage(msg);
	}

	/**
	 * Asks the handler to put every prepared player's view on screen, below the system button and
	 * the menu.
	 */
	public static void addVideoView() {
		Log.d(TAG, "add video view");
		Message msg = new Message();
		msg.what = MSG_ADD_VIDEO;
		mHandler.sendMessage(msg);
	}

	/**
	 * Asks the handler to clean every player, remove its view and drop the list.
	 */
	public static void cleanVideoView() {
		Log.d(TAG, "clean video view");
		Message msg = new Message();
		msg.what = MSG_CLEAN_VIDEO;
		mHandler.sendMessage(msg);
	}

	/**
	 * The handler saves each player's position before pausing it, so resumeVideoView can seek back
	 * to it.
	 */
	public static void pauseVideoView() {
		Log.d(TAG, "pause video view");
		Message msg = new Message();
		msg.what = MSG_PAUSE_VIDEO;
		mHandler.sendMessage(msg);
	}

	public static void resumeVideoView() {
		Log.d(TAG, "resume video view");
		Message msg = new Message();
		msg.what = MSG_RESUME_VIDEO;
		mHandler.sendMessage(msg);
	}

	/**
	 * Uses the GL view's size unless its shape disagrees with the requested orientation, in which
	 * case the display size is used. For example, with landscape requested and the GL view at
	 * 800x1280, the display size is returned. The result is also cached in screenWidth and
	 * screenHeight for the icon animations and returned as "width,height".
	 */
	public static String getScreenResolution() {
		Log.d(TAG, "enter getScreenResolution : ");
		Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) mRelativeLayout.findViewById(119934);
		Display display = me.getWindowManager().getDefaultDisplay();

		if (mIsLandscape) {
			if (glView.getWidth() < glView.getHeight()) {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			else {
				screenWidth = glView.getWidth();
				screenHeight = glView.getHeight();
			}
		}

		else {
			if (glView.getWidth() > glView.getHeight()) {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			else {
				screenWidth = glView.getWidth();
				screenHeight = glView.getHeight();
			}
		}

		String screenResolution = Integer.toString(screenWidth) + "," + Integer.toString(screenHeight);

		Log.d(TAG, "getScreenResolution : " + screenResolution);

		return screenResolution;
	}

	/**
	 * Rotations other than the four listed leave PageOrientationUnknown, which is 0.
	 */
	public static int getScreenOrientation() {
		// Maps the display rotation to the PageOrientation values

		int orientation = PageOrientation.PageOrientationUnknown;
		Log.d(TAG, "getScreenOrientation");

		WindowManager windowManager = me.getWindowManager();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			orientation = PageOrientation.PageOrientationPortrait;
			break;
		case Surface.ROTATION_90:
			orientation = PageOrientation.PageOrientationLandscapeLeft;
			break;
		case Surface.ROTATION_180:
			orientation = PageOrientation.PageOrientationPortraitUpsideDown;
			break;
		case Surface.ROTATION_270:
			orientation = PageOrientation.PageOrientationLandscapeRight;
			break;
		}

		return orientation;
	}

	/**
	 * The sensor variants let the screen follow either landscape or either portrait direction; the
	 * flag is saved for getScreenResolution and for releasing the lock.
	 */
	public static void setScreenOrientation(boolean isLandsacpe) {
		mIsLandscape = isLandsacpe;

		if (isLandsacpe) {
			me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			Log.d(TAG, "setScreenOrientation : Landscape mode");
		}

		else {
			me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			Log.d(TAG, "setScreenOrientation : Portrait mode");
		}
	}

	/**
	 * With isMoving true the current rotation is pinned to a fixed orientation. On a device whose
	 * natural orientation is landscape the table shifts by a quarter turn; for example, rotation
	 * 90 maps to reverse portrait there but to landscape on a natural-portrait device. With false,
	 * the sensor orientation chosen by setScreenOrientation is restored.
	 */
	public static void setScreenOrientationLock(boolean isMoving) {

		if (isMoving == true) {
			WindowManager windowManager = (WindowManager) me.getSystemService(WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			int rotation = display.getRotation();
			Log.d(TAG, "lock current rotation : " + rotation);

			if (naturalOrientationIsLandscape == false) {
				switch(rotation) {
				case Surface.ROTATION_0:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Surface.ROTATION_90:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_180:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_270:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				}
			}

			else {
				switch(rotation) {
				case Surface.ROTATION_0:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Surface.ROTATION_90:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				case Surface.ROTATION_180:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case Surface.ROTATION_270:
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				}
			}
		}

		else {
			if(mIsLandscape == true) {
				me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}

			else {
				me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	}

	public static void openURL(String URL) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		Log.d(TAG, "openURL ::" + URL);
		me.startActivity(intent);
	}

	/**
	 * Inserts a MediaStore row for the PNG at image_path with the given title, through the
	 * external images content URI.
	 */
	public static void saveToGallery(String image_path, String title) {
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.ImageColumns.DATA, image_path);
		me.getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static boolean hasDownloadedExpansionFile() {
		SnappExpansionFileManager downloadedFiles = SnappExpansionFileManager.getInstance();

		Log.d(TAG, "hasDownloaedExpansionFiles() : " + downloadedFiles.getHasExpansionFile());

		return downloadedFiles.getHasExpansionFile();
	}

	/**
	 * Asks the expansion file manager, unlike the static useZipFile field of the same name.
	 */
	public static boolean useZipFile() {
		SnappExpansionFileManager downloadedFiles = SnappExpansionFileManager.getInstance();
		return downloadedFiles.getResourceType().equalsIgnoreCase("ZIP");
	}

	public static String getBookPath() {
		Log.d(TAG, "getBookPath() : " + mPathString);
		return mPathString;
	}

	public static String getBookEngineName() {
		Log.d(TAG, "getBookEngineName() : " + mBookEngineName);
		return mBookEngineName;
	}

	public static String getExternalStoragePath() {
		Log.d(TAG, "getExternalStoragePath() : " + Environment.getExternalStorageDirectory().toString());
		String externalPath = Environment.getExternalStorageDirectory().toString();
		return externalPath;
	}
	
	public static String getUserDataPath() {
		Log.d(TAG, "getUserDataPath() : " + mUserDataString);
		return mUserDataString;
	}
	
	/**
	 * A missing directory is created first, so a newly made one returns 0; -1 means creation
	 * failed.
	 */
	public static int numberOfFilesInDirectory(String pathname){
		File storagePath = new File(pathname);

		if (!storagePath.exists())
			if (!storagePath.mkdirs()){
				return -1;
			}
		return storagePath.list().length;
	}

	/**
	 * The result has to be set before finish() for the caller to receive it. The engine is ended
	 * and process termination requested only after the activity finishes.
	 */
	public static void exit() {

		Log.d(TAG, "called exit()");
		
		if (useZipFile == true) {
			deleteRecursive(mPathString);
		}

		if (mNeedToRestart == true) {
			Log.d(TAG, "exit with canceled");
			me.setResult(Activity.RESULT_CANCELED);
		}

		else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result_code", "ExitBook");
			me.setResult(Activity.RESULT_OK, returnIntent);
		}

		me.finish();

		// The engine is ended and the process termination requested after the result is set and
		// the activity finished.
		Cocos2dxHelper.end();
		Cocos2dxHelper.terminateProcess();
	}

	/**
	 * A null or empty path falls back to the path_name string resource.
	 */
	private void setBookPath(String aPathString) {
		Log.d(TAG, "setBookPath:" + aPathString);

		if (aPathString == null || aPathString.length() == 0) {
			mPathString = me.getString(SnappLauncher.getResourceIdByName(getPackageName(), "string", "path_name"));
		}

		else {
			mPathString = aPathString;
		}
	}
	
	private void setUserDataPath(String aPathString) {
		Log.d(TAG, "setUserDataPath:" + aPathString);
		
		if (aPathString == null || aPathString.length() == 0) {
			mUserDataString = me.getString(SnappLauncher.getResourceIdByName(getPackageName(), "string", "path_name"));
		}

		else {
			mUserDataString = aPathString;
		}
	}


	/**
	 * Bound to the main looper so every video view is created and changed on the UI thread,
	 * whichever thread sends the message.
	 */
	private Handler generateUIHandler() {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case MSG_PLAY_VIDEO: {
					Log.d(TAG, "PLAY VIDEO");
					Bundle b = msg.getData();
					String path = b.getString("path");

					SnappExpansionFileManager downloadedFiles = SnappExpansionFileManager.getInstance();
					AssetFileDescriptor afd = downloadedFiles.getAssetFileDescriptor(me, path);
								
					SnappMediaPlayer mmp = new SnappMediaPlayer(me, msg, afd);

					// Every play message leaves the list holding only the newest player.
					if (mVideoList == null) {
						mVideoList = new ArrayList<SnappMediaPlayer>();
					}

					else {
						mVideoList.removeAll(mVideoList);
						mVideoList = null;
						mVideoList = new ArrayList<SnappMediaPlayer>();
					}

					mVideoList.add(mmp);
					break;
				}

				// After each player view is added, the system button and then the menu are brought
				// to the front, so they stay above the video and reachable.
				case MSG_ADD_VIDEO: {
					Log.d(TAG, "ADD VIDEO ");

					if (mVideoList != null) {
						for (SnappMediaPlayer mmp : mVideoList) {						
							mRelativeLayout.addView(mmp.getMediaPlayerView());
							mmp.getMediaPlayerView().bringToFront();

							for (int i = 0; i < mRelativeLayout.getChildCount(); i++) {
								if (mRelativeLayout.getChildAt(i).getId() == SYSTEM_BUTTON_ID) {
									mRelativeLayout.getChildAt(i).bringToFront();
									break;
								}
							}

							for (int i = 0; i < mRelativeLayout.getChildCount(); i++) {
								if (mRelativeLayout.getChildAt(i).getId() == SYSTEM_MENU_ID) {
									mRelativeLayout.getChildAt(i).bringToFront();
									break;
								}
							}
						}
					}

					break;
				}

				case MSG_CLEAN_VIDEO: {
					if (mVideoList != null) {
						Log.d(TAG, "number of video view : " + Integer.toString(mVideoList.size()));

						for (SnappMediaPlayer mmp : mVideoList) {
							mmp.clean();
							mRelativeLayout.removeView(mmp.getMediaPlayerView());
						}

						// The list is set to null after cleaning, so later pause, resume or add
						// messages do nothing until the next play.
						mVideoList.removeAll(mVideoList);
						mVideoList = null;
					}

					break;
				}

				case MSG_PAUSE_VIDEO: {
					if (mVideoList != null) {
						Log.d(TAG, "pause number of video view : " + Integer.toString(mVideoList.size()));

						for (SnappMediaPlayer mmp : mVideoList) {
							mmp.setPausedPosition(mmp.getCurrentPosition());
							mmp.pause();
						}
					}

					break;
				}

				case MSG_RESUME_VIDEO: {
					if (mVideoList != null) {
						Log.d(TAG, "resume number of video view : " + Integer.toString(mVideoList.size()));

						for (SnappMediaPlayer mmp : mVideoList) {
							mmp.seekTo(mmp.getPausedPosition());
							mmp.resume();
						}
					}


					break;
				}

				}
			}
		};

		return handler;
	}

    /**
     * Each long-sound method delegates to the player created in onResume.
     */
    public static float getSoundFileDuration(String s) {
        Log.d("getSoundFileDuration", s);
        return mLongSoundEffectPlayer.getSoundFileDuration(s);
    }

    public static boolean isLongSoundEffect(String s) {
        return mLongSoundEffectPlayer.isLongSoundEffect(s);
    }

    public static void playLongSoundEffect(String s) {
        mLongSoundEffectPlayer.playLongSoundEffect(s);
    }

    public static void playLongSoundEffectLoop(String s) {
        mLongSoundEffectPlayer.playLongSoundEffectLoop(s);
    }

    public static void unloadAllLongSoundEffects() {
        mLongSoundEffectPlayer.unloadAllLongSoundEffects();
    }

    public static void pauseAllLongSoundEffects() {
        mLongSoundEffectPlayer.pauseAllLongSoundEffects();
    }

    public static void resumeAllLongSoundEffects() {
        mLongSoundEffectPlayer.resumeAllLongSoundEffects();
    }

    public static void stopLongSoundEffect(String s) {
        mLongSoundEffectPlayer.stopLongSoundEffect(s);
    }

	/**
	 * Shows a loading dialog only when the activity was launched from outside and not in store
	 * mode. The background step just posts UI work back to the main thread. onPostExecute
	 * dismisses the dialog, and finishedBookLaunching can also dismiss it earlier.
	 */
	public class performBackgroundTask extends AsyncTask<Void, Void, Void> {
		public ProgressDialog Dialog = new ProgressDialog(SnappViewerX.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Log.d(TAG, "onPreExecute");
			Intent intent = getIntent();

			if (intent.getBooleanExtra("mgl__is_launched_from_outside", false) && !(intent.getBooleanExtra("is_store_mode", false))) {
				Log.d(TAG, "onPreExecute from outside");
				isLaunchedFromOutside = true;

				Dialog.show();
				// The dialog's content is replaced with the loading layout after it is shown.
				Dialog.setContentView(SnappLauncher.getResourceIdByName(getPackageName(), "layout", "loading_progressbar"));
			}
		}

		@Override
		protected void onPostExecute(Void v) {
			Log.d(TAG, "onPostExecute");
			super.onPostExecute(v);

			dismissDialogView();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Posted to the UI thread because it touches views and the window's display; it clears
			// the animation flag, records the natural orientation and lets children draw outside
			// the root's bounds.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isSystemMenuAnimating = false;
					PageOrientation po = new PageOrientation();
					naturalOrientationIsLandscape = po.getNaturalOrientationIsLandscape();
					mRelativeLayout.setClipChildren(false);
				}
			});

			return null;
		}

		/**
		 * Exceptions from dismiss are swallowed.
		 */
		public void dismissDialogView() {
			try {
				if (Dialog.isShowing()) {
					Dialog.dismiss();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lets the native side close the loading dialog once the book has launched.
	 */
	public static void finishedBookLaunching() {
		if (loadBookTask != null) {
			if (loadBookTask.Dialog.isShowing()) {
				loadBookTask.Dialog.dismiss();
			}
		}
	}

	/**
	 * Records the microphone to /dev/null and polls its amplitude every 500 ms, starting at once.
	 * The recorder must be assigned before the RecorderTask is built, because its constructor
	 * configures and starts it.
	 */
	public static void startBlowListening() {
		Log.d(TAG, "start blow listening " + Build.DEVICE + " " + Build.PRODUCT + " " + Build.MODEL + " " + Build.MANUFACTURER);
		
		// Blow detection is skipped on these Kindle Fire models.
		if (Build.MODEL.equals("Kindle Fire") != true && Build.MODEL.equals("KFOT") != true) {
			recorder = new MediaRecorder();
			timer = new Timer();
			timer.scheduleAtFixedRate(new RecorderTask(), 0, 500);
		}
	}

	public static synchronized void cleanAudio() {
		Log.d(TAG, "clean audio");

		// The timer is cancelled first so no new polls are scheduled while the recorder is torn
		// down.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (recorder != null) {
			// RecorderTask.run reads the recorder under the same class lock, so it never sees it
			// stopped or cleared.
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Reads the whole file as one JSON object; it returns null if the file is missing or the text
	 * is not valid JSON.
	 */
	public static JSONObject getMetaData(String filePath) {
		File contentfile = new File(filePath);
		try {
			FileInputStream readJsonTextfile = new FileInputStream(contentfile);
			InputStreamReader input = new InputStreamReader(readJsonTextfile);

			JSONObject jsonReaded = null;
			try {
				jsonReaded = new JSONObject(getStringFromInputStream(input));
				return jsonReaded;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Joins the lines with no separator, so "{\"a\":" and "1}" become "{\"a\":1}". Closing the
	 * BufferedReader also closes the reader it wraps. On an IOException whatever was read so far
	 * is returned.
	 */
	private static String getStringFromInputStream(InputStreamReader is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			br = new BufferedReader(is);
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("TEST", sb.toString());
		return sb.toString();
	}

	/**
	 * The constants are the values getScreenOrientation returns.
	 */
	public class PageOrientation {
		static final int PageOrientationUnknown = 0;
		static final int PageOrientationPortrait = 1;
		static final int PageOrientationPortraitUpsideDown = 2;
		static final int PageOrientationLandscapeLeft = 3;
		static final int PageOrientationLandscapeRight = 4;

		/**
		 * Undoes the current rotation to find the size in the natural rotation. For example, a
		 * 1920x1080 display at rotation 90 gives width 1080 and height 1920, so the natural
		 * orientation is portrait.
		 */
		public boolean getNaturalOrientationIsLandscape() {
			Display display = getWindow().getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			int height, width;
			height = width = 0;
			boolean isNaturalOrientationLandscape = false;
			switch(rotation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				Log.i(TAG, "Rotation is: 0 or 180");
				width = display.getWidth();
				height = display.getHeight();
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				Log.i(TAG, "Rotation is: 90 or 270");
				width = display.getHeight();
				height = display.getWidth();
				break;
			}

			if (width > height) {
				Log.i(TAG, "Natural Orientation is landscape");
				isNaturalOrientationLandscape = true;
			}
			else {
				Log.i(TAG, "Natural Orientation is portrait");
				isNaturalOrientationLandscape = false;
			}

			return  isNaturalOrientationLandscape;
		}
	}

	/**
	 * Toggles each player between pause and resume and sets the pressed button's icon to the
	 * matching state. mVideoList must be non-null.
	 */
	public void playVideo(View v) {
		Log.d("ViewerX", "play and pause buttonClicked");

		for (SnappMediaPlayer mPlayer : mVideoList) {
			if (mPlayer.isPlaying()) {
				Log.d("ViewerX", "pauseVideo");
				mPlayer.pause();
				v.setBackgroundResource(SnappLauncher.getResourceIdByName(getPackageName(), "drawable", "playicon"));
			}

			else {
				Log.d("ViewerX", "playVideo");
				mPlayer.resume();
				v.setBackgroundResource(SnappLauncher.getResourceIdByName(getPackageName(), "drawable", "pauseicon"));
			}
		}
	}

	/**
	 * Seeks every player to the start and starts it again.
	 */
	public void goBackVideo(View v) {
		Log.d("ViewerX", "go back buttonClicked");

		for (SnappMediaPlayer mPlayer : mVideoList) {
			Log.d("ViewerX", "go back to start");
			mPlayer.seekTo(0);
			mPlayer.start();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d("ViewerX", "onWindowFocusChanged");

		if (!hasFocus) {
			Log.d("ViewerX", "Don't have Focus");
		}
	}

	public static String getVersionNumber() {
		return SnappViewerHelper.nativeGetVersionNumber();
	}

    private static class RecorderTask extends TimerTask {
		
		/**
		 * Configures and starts the shared recorder, so SnappViewerX.recorder must already hold a
		 * fresh MediaRecorder.
		 */
		public RecorderTask() {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile("/dev/null");

			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			recorder.start();
		}
		
		@Override
		public void run() {

			synchronized (SnappViewerX.class) {
				// getMaxAmplitude returns the peak since the previous call, so each 500 ms window
				// is checked once; a peak above 16000 counts as a blow.
				if (recorder != null && recorder.getMaxAmplitude() > 16000) {
					SnappViewerHelper.detectedBlow();
				}
			}
		}
	}
	
    /**
     * Creates the helper lazily; every recorder method calls this first except clean and delete.
     */
    public static void audioRecorderInit() {
    	if (mSnappAudioRecorderHelper == null) {
    		mSnappAudioRecorderHelper = new SnappAudioRecorderHelper();
    	}
    }

    /**
     * Opens the file from its full path; a missing file surfaces as an IOException, which is
     * logged.
     */
    public static void audioRecorderPlay(String aFileName, int aNumberOfLoop) {
    	Log.d("SnappViewerX", "audioRecorderPlay 0: file_name:" + aFileName + ", loop:" + aNumberOfLoop);
    	audioRecorderInit();

    	if (mSnappAudioRecorderHelper != null) {
			try {

				FileInputStream fis = new FileInputStream (new File(aFileName));
				Log.d("SnappViewerX", "audioRecorderPlay: file_name:" + aFileName + ", loop:" + aNumberOfLoop);
				mSnappAudioRecorderHelper.startPlaying(fis, aNumberOfLoop);


			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }

    public static void audioRecorderStopPlay() {
    	audioRecorderInit();

    	if (mSnappAudioRecorderHelper != null) {
			mSnappAudioRecorderHelper.stopPlaying();
    	}
    }

    public static void audioRecorderRecord(String aFileName) {
    	audioRecorderInit();

    	if (mSnappAudioRecorderHelper != null) {
    		Log.d("SnappViewerX", "audioRecorderRecord 0: file_name:" + aFileName);
    		mSnappAudioRecorderHelper.startRecording(aFileName);
    	}
    }

    public static void audioRecorderStopRecord() {
    	audioRecorderInit();

    	if (mSnappAudioRecorderHelper != null) {
			mSnappAudioRecorderHelper.stopRecording();
    	}
    }

    /**
     * Keeps only the part after the last slash and opens it from the app's private files
     * directory; for example, "/x/y/rec.3gp" opens "rec.3gp". A name with no slash is used whole.
     * Returns 0.0 on failure.
     */
    public static float audioRecorderGetLength(String aFileName) {
    	audioRecorderInit();

    	if (mSnappAudioRecorderHelper != null) {
			try {
				int last_slash_index = aFileName.lastIndexOf('/');
				String new_name = aFileName.substring(last_slash_index+1);
				FileInputStream fis = me.openFileInput(new_name);

				return mSnappAudioRecorderHelper.getLength(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

    	return 0.0f;
    }

    /**
     * Nulled after cleaning, so the next recorder call creates a new helper.
     */
    public static void audioRecorderClean() {
    	if (mSnappAudioRecorderHelper != null) {
    		mSnappAudioRecorderHelper.clean();
    		mSnappAudioRecorderHelper = null;
    	}
    }

    /**
     * A missing file makes delete() return false, and that result is ignored.
     */
    public static void audioRecorderDeleteRecord(String aFileName) {
    	try {
    		File f = new File(aFileName);
    		f.delete();
		} catch (Exception e) {
			Log.d("SnappViewerX", "Could not delete file (maybe already deleted): " + aFileName);
			e.printStackTrace();
		}
    }

    /**
     * mkdirs creates every missing parent; an existing folder is left as is.
     */
    public static void createFolder(String destPath, String aFileName) {
    	try {
    		File dest = new File(destPath + File.separator + aFileName);

    		if (!dest.exists()) {
    			if (dest.mkdirs()) {
    				Log.d("SnappViewerX", "Create folder at:"+dest.getAbsolutePath());
    			}
    		}
		} catch (Exception e) {
			Log.d("SnappViewerX", "Could not create folder: " + aFileName);
			e.printStackTrace();
		}
    }

    public static boolean checkFileExist(String aFileName) {
    	try {
    		File dest = new File(aFileName);
    		if (dest.exists()) {
    			return true;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
}
