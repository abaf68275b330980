/*
 * Shows a full-screen, borderless, black splash dialog whose centred logo fades and scales in,
 * then fades out. onCreateView configures the dialog window and hands off to
 * populateViewForOrientation. That method inflates the layout, sizes its container to the display,
 * picks a logo drawable by screen size, blocks every user way of dismissing the dialog and starts
 * the animation. On a configuration change the whole view is rebuilt the same way and swapped in,
 * so the logo choice and animation restart, and the dialog can only be closed from code.
 */
package com.calrevo.snappviewerx;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Constructs the splashframe view that will be shown
 */
public class SplashDialogFragment extends DialogFragment {

    /**
     * Logo view, recreated on each rebuild.
     */
    private ImageView mImageView;
    /**
     * Root of the most recently inflated splash layout; onCreateView returns the first one.
     */
    private View mParentView;

    /**
     * Override {{@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}} in order to:
     *
     *    1. Give the window a black background
     *    2. Request a borderless window
     *    3. Set the window's flags to fullscreen
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 1. Give the window a black background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));

        // 2. Request a borderless window
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // 3. Set the window's flags to fullscreen
        getDialog().getWindow().setFlags (
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);


        // Must come before the return, since this call is what assigns mParentView.
        populateViewForOrientation(inflater, container);

        return mParentView;
    }

    /**
     * Override {{@link #onConfigurationChanged(Configuration)}} passing in the current ViewGroup
     * as the container and the inflated splash screen frame view as the view.
     *
     * @param newConfig the new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getView() still returns the view that onCreateView returned, so the rebuilt tree is
        // nested inside it, replacing its children.
        ViewGroup rootView = (ViewGroup) getView();
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // The parent here only supplies layout params; inflate does not attach, so the addView
        // below is needed.
        populateViewForOrientation(factory, (ViewGroup) getView());

        if (rootView != null) {
            rootView.removeAllViews();
            rootView.addView(mParentView);
        }
    }

    /**
     * Builds the splash screen view from the incoming LayoutInflater
     * @param inflater the inflator that will grab the layout resource
     * @param viewGroup the viewgroup that will hold the logo imageview
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {

        // Grab the view from the resource XML
        mParentView = inflater.inflate(
                SnappLauncher.getResourceIdByName(((ContextWrapper)getDialog().getContext()).getPackageName(), "layout", "splashscreen_dialog_view"),
                viewGroup,
                false);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getDialog().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Log.d("DefaultValue : ", displayMetrics.densityDpi +", "+ displayMetrics.widthPixels +", "+ displayMetrics.heightPixels);

        // Uses 70% of the shorter display side, so both orientations give the same choice. A
        // 1080x1920 display gives 1080*0.7=756, which selects the 700 image.
        int minimumWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        float scaleFactor = (float)(0.7);
        minimumWidth = (int) (minimumWidth * scaleFactor);

        LinearLayout linearLayout = (LinearLayout) mParentView.findViewById(SnappLauncher.getResourceIdByName(((ContextWrapper)getDialog().getContext()).getPackageName(),"id","splashscreen_dialog_container_layout"));
        Point screenSize = new Point();
        getDialog().getWindow().getWindowManager().getDefaultDisplay().getSize(screenSize);

        // The container is sized to the full display in pixels.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(screenSize.x, screenSize.y));

        mImageView = new ImageView(mParentView.getContext());
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // CENTER draws the image unscaled in the middle, so the drawable's own pixel size decides
        // how large the logo appears.
        mImageView.setScaleType(ImageView.ScaleType.CENTER);

        // The thresholds are strict: exactly 1000 falls to the 700 image, and 300 or less sets no
        // image, leaving an empty view.
        if(minimumWidth > 1000) {
            mImageView.setImageResource(SnappLauncher.getResourceIdByName(((ContextWrapper)getDialog().getContext()).getPackageName(),"drawable","splashscreen_1000"));
        } else if(minimumWidth > 700) {
            mImageView.setImageResource(SnappLauncher.getResourceIdByName(((ContextWrapper)getDialog().getContext()).getPackageName(),"drawable","splashscreen_700"));
        } else if(minimumWidth > 500) {
            mImageView.setImageResource(SnappLauncher.getResourceIdByName(((ContextWrapper)getDialog().getContext()).getPackageName(),"drawable","splashscreen_500"));
        } else if(minimumWidth > 300) {
            mImageView.setImageResource(SnappLauncher.getResourceIdByName(((ContextWrapper)getDialog().getContext()).getPackageName(),"drawable","splashscreen_300"));
        }

        linearLayout.addView(mImageView);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // With outside touches and cancel both off, and back consumed below, the user cannot
            // close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    // Every back-key event is consumed, whatever its action; other keys are passed
                    // on.
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return true;
                        else {
                            return true; // consume the back key
                        }
                    } else
                        return false; // pass on to be processed as normal
                }
            });
        }

        // false lets each child keep its own interpolator instead of sharing the set's.
        AnimationSet animation = new AnimationSet(false);

        Animation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
        animationFadeIn.setDuration(400);
        animationFadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        animationFadeIn.setStartOffset(0);
        animation.addAnimation(animationFadeIn);

        // Scales from half size to 110% about the view's centre during the first 400 ms, alongside
        // the fade-in.
        Animation animationScale = new ScaleAnimation(
                0.5f, 1.1f,
                0.5f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationScale.setDuration(400);
        animationScale.setInterpolator(new AccelerateDecelerateInterpolator());
        animationScale.setStartOffset(0);
        animation.addAnimation(animationScale);

        // Settles from 110% back to full size between 400 and 500 ms.
        Animation animationScaleOriginal = new ScaleAnimation(
                1.1f, 1.0f,
                1.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animationScaleOriginal.setDuration(100);
        animationScaleOriginal.setInterpolator(new AccelerateDecelerateInterpolator());
        animationScaleOriginal.setStartOffset(400);
        animation.addAnimation(animationScaleOriginal);

        Animation animationFadeOut = new AlphaAnimation(1.0f, 0.0f);
        animationFadeOut.setDuration(300);
        // Fades out from 2500 ms to 2800 ms.
        animationFadeOut.setStartOffset(2500);
        animationFadeOut.setInterpolator(new AccelerateInterpolator());
        animation.addAnimation(animationFadeOut);


        mImageView.startAnimation(animation);
    }


}
