/*
 * Shows one remote image in an icon view, loading it through a Loader and cross-fading it over the
 * previous image while the title and progress bar fade out. The constructor turns the requested
 * size and the screen density into a starting size variant. setImageUrl shows any smaller variant
 * already in memory, then asks the Loader for the target variant with a callback that steps down
 * one size on each failure and ends on a failure resource. displayImage runs the fades and, while
 * they run, keeps only the latest incoming bitmap, showing it once both fades end. cancel detaches
 * the callback and stops the fades.
 */
package com.calrevo.reader.storeui.common.imagecaching;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Manage loading image and its animation for the store UI.
 */
public class ImageLoader {
    
    Loader mLoader;
    Resources mResources;
    ImageView mIconImageView;
    ImageView mPlaceholderImageView;
    TextView mTitleTextView;
    ProgressBar mProgressBar;
    int mCornerRadius;
    int mPlaceholderBitmapResourceId;
    int mFailedBitmapResourceId;
    
    public enum ImageSize
    {
        ImageSizeNormal,
        ImageSizeLarge,
        ImageSizeExtraLarge,
    }
    
    public enum ActualImageSize
    {
        ImageSize1x,
        ImageSize2x,
        ImageSize4x,
        ImageSize8x,
    }
    
    /* URL of the image to be loaded. */
    String mImageUrl;
    /**
     * Latest bitmap that arrived while a cross-fade was running. A newer arrival replaces it, so
     * only the last one is shown once the fades end.
     */
    Bitmap mQueuedBitmap = null;
    /**
     * Title flag that belongs to mQueuedBitmap and is passed on with it when it is dequeued.
     */
    boolean mQueuedKeepPlaceholdertitle = false;
    /**
     * Kept so the same callback can be registered again for each smaller size after a failure, and
     * removed again by cancel.
     */
    Loader.FinishLoadingListener mFinishLoadingListener;
    
    /**
     * A non-null icon or placeholder animator means a cross-fade is in progress. Each end callback
     * resets its own field to null.
     */
    ViewPropertyAnimator mIconImageAnimator;
    ViewPropertyAnimator mPlaceholderImageAnimator;
    ViewPropertyAnimator mTitleTextAnimator;
    ViewPropertyAnimator mProgressBarAnimator;
    
    /* Short animation duration in milliseconds. */
    int mShortAnimDurationMillis = 0;
    
    /**
     * Source density handed to the Loader, which decodes against the device dpi. On a 480 dpi
     * screen, an image requested with 320 is scaled by 1.5.
     */
    int mDensity = DisplayMetrics.DENSITY_MEDIUM;
    ImageSize mImageSize = ImageSize.ImageSizeNormal;
    /**
     * Size variant to request next. The failure path lowers it, and the lowered value stays for
     * later URLs on this instance.
     */
    ActualImageSize mActualImageSize = ActualImageSize.ImageSize1x;
    
    public interface ImageChangedListener
    {
        void onImageChanged(Bitmap bitmap);
    }
    
    ImageChangedListener mListener;
    
    public ImageLoader(Loader loader, Resources resources, 
            ImageView iconImageView, ImageView placeholderImageView, 
            TextView titleTextView, ProgressBar progressBar,
            int cornerRadius, ImageSize imageSize, int placeholderBitmapResourceId,
            int failedBitmapResourceId)
    {
        mLoader = loader;
        mResources = resources;
        mIconImageView = iconImageView;
        mPlaceholderImageView = placeholderImageView;
        mTitleTextView = titleTextView;
        mProgressBar = progressBar;
        mCornerRadius = cornerRadius;
        mImageSize = imageSize;
        mPlaceholderBitmapResourceId = placeholderBitmapResourceId;
        mFailedBitmapResourceId = failedBitmapResourceId;
        
        // Retrieve and cache the system's default "short" animation time.
        mShortAnimDurationMillis = mResources.getInteger(
                android.R.integer.config_shortAnimTime);
        
        DisplayMetrics metrics = mResources.getDisplayMetrics();
        // Screens at or below medium density request the variant that matches the size, and denser
        // screens request one step larger. For example, ImageSizeLarge gives ImageSize2x at 160
        // dpi and ImageSize4x at 320 dpi.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
        {
            mDensity = DisplayMetrics.DENSITY_MEDIUM;
            
            switch (mImageSize)
            {
                case ImageSizeNormal:
                    mActualImageSize = ActualImageSize.ImageSize1x;
                    break;
                case ImageSizeLarge:
                    mActualImageSize = ActualImageSize.ImageSize2x;
                    break;
                case ImageSizeExtraLarge:
                    mActualImageSize = ActualImageSize.ImageSize4x;
                    break;
            }
        }
        else
        {
            // Every density above medium is treated as 320. A 240 dpi screen therefore gets images
            // decoded at a scale of 240/320 = 0.75.
            mDensity = DisplayMetrics.DENSITY_XHIGH;
            
            switch (mImageSize)
            {
                case ImageSizeNormal:
                    mActualImageSize = ActualImageSize.ImageSize2x;
                    break;
                case ImageSizeLarge:
                    mActualImageSize = ActualImageSize.ImageSize4x;
                    break;
                case ImageSizeExtraLarge:
                    mActualImageSize = ActualImageSize.ImageSize8x;
                    break;
            }
        }
    }
    
    public void setImageChangedListener(ImageChangedListener listener)
    {
        mListener = listener;
    }
    
    /**
     * Does nothing when the URL equals the current one, so binding the same URL again neither
     * restarts loading nor restarts the fades.
     */
    public void setImageUrl(String url)
    {
        if (mImageUrl == null || mImageUrl.equals(url) == false)
        {
            mImageUrl = url;
            
            // One callback instance serves the whole size ladder for this URL. It runs on
            // whichever thread the Loader notifies from: the caller's thread for memory hits and
            // the UI thread for downloads.
            mFinishLoadingListener = new Loader.FinishLoadingListener()
            {
                @Override
                public void onFinishLoading(Bitmap bitmap, Loader.FinishLoadingResult result, Throwable exception)
                {
                    // Memory and network results are handled alike. Rounding happens here, so the
                    // copy held in the Loader's memory cache keeps square corners.
                    if (result != Loader.FinishLoadingResult.FinishLoadingFailed)
                    {   // loaded success either from memory or from server.
                        if (mCornerRadius > 0)
                        {   // Rounded corner.
                            bitmap = getRoundedCornerBitmap(bitmap, mCornerRadius);
                        }
                        
                        displayImage(bitmap, false);
                    }
                    else
                    {
                        // Try the smaller image size.
                        if (mActualImageSize != ActualImageSize.ImageSize1x)
                        {
                            // Steps down one variant per failure. If 8x fails, then 4x, 2x and 1x
                            // are tried in turn, each as a fresh request that uses this same
                            // callback.
                            if (mActualImageSize == ActualImageSize.ImageSize8x)
                            {
                                mActualImageSize = ActualImageSize.ImageSize4x;
                            }
                            else if (mActualImageSize == ActualImageSize.ImageSize4x)
                            {
                                mActualImageSize = ActualImageSize.ImageSize2x;
                            }
                            else if (mActualImageSize == ActualImageSize.ImageSize2x)
                            {
                                mActualImageSize = ActualImageSize.ImageSize1x;
                            }
                            
                            mLoader.LoadImage(getFullImageUrl(mImageUrl, mActualImageSize), 
                                    mDensity, mFinishLoadingListener);
                        }
                        else
                        {
                            // The failure resource is shown only after the 1x request fails. The
                            // title is kept so the item still has a readable label.
                            Bitmap failedBitmap = BitmapFactory.decodeResource(
                                    mResources, mFailedBitmapResourceId);
                            
                            if (mCornerRadius > 0)
                            {   // Rounded corner.
                                failedBitmap = getRoundedCornerBitmap(failedBitmap, mCornerRadius);
                            }
                            
                            displayImage(failedBitmap, true);
                        }
                    }
                }
            };
            
            // Check if there is a cached bitmap for this image URL.
            Bitmap bitmap = null;
            // Falls through from the target size to smaller ones and stops at the first hit. A hit
            // at the target size is dropped, because the LoadImage call below finds it in memory
            // and delivers it through the callback. A hit at a smaller size is shown at once as an
            // interim image. Example: the target is 4x and memory holds only 2x, so 4x misses, 2x
            // hits and is displayed, and then 4x is requested.
            switch (mActualImageSize)
            {
                case ImageSize8x:
                    bitmap = mLoader.CheckImageInCache(getFullImageUrl(url, ActualImageSize.ImageSize8x));
                    if (bitmap != null)
                    {
                        bitmap = null;  // will check again in FinishLoadingListener.onFinishLoading.
                        break;
                    }
                case ImageSize4x:
                    bitmap = mLoader.CheckImageInCache(getFullImageUrl(url, ActualImageSize.ImageSize4x));
                    if (bitmap != null)
                    {
                        if (mActualImageSize == ActualImageSize.ImageSize4x)
                        {
                            bitmap = null;  // will check again in FinishLoadingListener.onFinishLoading.
                        }
                        break;
                    }
                case ImageSize2x:
                    bitmap = mLoader.CheckImageInCache(getFullImageUrl(url, ActualImageSize.ImageSize2x));
                    if (bitmap != null)
                    {
                        if (mActualImageSize == ActualImageSize.ImageSize2x)
                        {
                            bitmap = null;  // will check again in FinishLoadingListener.onFinishLoading.
                        }
                        break;
                    }
                case ImageSize1x:
                    bitmap = mLoader.CheckImageInCache(getFullImageUrl(url, ActualImageSize.ImageSize1x));
                    if (bitmap != null && mActualImageSize == ActualImageSize.ImageSize1x)
                    {
                        bitmap = null;  // will check again in FinishLoadingListener.onFinishLoading.
                    }
                    break;
            }
            
            if (bitmap != null)
            {
                displayImage(bitmap, false);
            }
            
            // Add a listener in.
            mLoader.LoadImage(getFullImageUrl(mImageUrl, mActualImageSize), 
                    mDensity, mFinishLoadingListener);
        }
    }
    
    /**
     * Cancel image loading of this session.
     */
    public void cancel()
    {
        // Uses the variant currently being requested. After fallbacks, that is the smaller size
        // the callback last registered under.
        if (mImageUrl != null && mFinishLoadingListener != null)
        {
            mLoader.removeListener(getFullImageUrl(mImageUrl, mActualImageSize), mFinishLoadingListener);
        }
        
        if (mIconImageAnimator != null)
        {
            mIconImageAnimator.cancel();
        }
        
        if (mPlaceholderImageAnimator != null)
        {
            mPlaceholderImageAnimator.cancel();
        }
        
        if (mTitleTextAnimator != null)
        {
            mTitleTextAnimator.cancel();
        }
        
        if (mProgressBarAnimator != null)
        {
            mProgressBarAnimator.cancel();
        }
        
        // Clearing the URL lets a later setImageUrl with the same URL load again. Dropping the
        // queued bitmap keeps a pending image from appearing after cancel.
        mListener = null;
        mImageUrl = null;
        mQueuedBitmap = null;
    }
    
    private void displayImage(Bitmap bitmap, boolean keepPlaceholdertitle)
    {
        // If either animator is non-null, a cross-fade is running. The bitmap then waits in the
        // queue, overwriting any bitmap queued earlier.
        if (mIconImageAnimator != null || mPlaceholderImageAnimator != null)
        {   // In animation. Wait until current animation finishes.
            mQueuedBitmap = bitmap;
            mQueuedKeepPlaceholdertitle = keepPlaceholdertitle;
        }
        else
        {
            // Cross fade the icon image.
            if (mIconImageView.getVisibility() == View.VISIBLE && mIconImageView.getDrawable() != null)
            {
                // Use the previous bitmap for placeholder.
                Bitmap oldBitmap = ((BitmapDrawable)mIconImageView.getDrawable()).getBitmap();
                // The outgoing image moves into the placeholder view at full opacity so the new
                // one can fade in over it. The cast requires the icon's drawable to be a
                // BitmapDrawable.
                mPlaceholderImageView.setImageBitmap(oldBitmap);
                mPlaceholderImageView.setAlpha(1.0f);
                mPlaceholderImageView.setVisibility(View.VISIBLE);
                
                mIconImageView.setVisibility(View.INVISIBLE);
            }
            
            mIconImageView.setImageBitmap(bitmap);
            mIconImageView.setAlpha(0.0f);
            mIconImageView.setVisibility(View.VISIBLE);
            
            // Animate the icon to fade in.
            mIconImageAnimator = mIconImageView.animate()
                    .alpha(1f)
                    .setDuration(mShortAnimDurationMillis)
                    .setListener(new AnimatorListenerAdapter() 
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            
                            // Reset before the check so that the dequeued display, which tests
                            // these fields, is not blocked by this finished animator.
                            mIconImageAnimator = null;
                            // An alpha below 1 means the fade stopped part-way. In that case
                            // nothing is dequeued.
                            if (mIconImageView.getAlpha() == 1f)
                            {
                                // Whichever of the two fades ends last finds both fields null and
                                // shows the queued bitmap. The same check appears in the
                                // placeholder callback.
                                if (mIconImageAnimator == null && mPlaceholderImageAnimator == null)
                                {   // Dequeue the latest bitmap.
                                    dequeueBitmapImage();
                                }
                            }
                        }
                    });
            
            // Animate the placeholder image to fade out.
            mPlaceholderImageAnimator = mPlaceholderImageView.animate()
                    .alpha(0f)
                    .setDuration(mShortAnimDurationMillis)
                    .setListener(new AnimatorListenerAdapter() 
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            
                            mPlaceholderImageAnimator = null;
                            // The placeholder is hidden only when it has fully faded out.
                            if (mPlaceholderImageView.getAlpha() == 0f)
                            {
                                mPlaceholderImageView.setVisibility(View.INVISIBLE);
                                
                                if (mIconImageAnimator == null && mPlaceholderImageAnimator == null)
                                {   // Dequeue the latest bitmap.
                                    dequeueBitmapImage();
                                }
                            }
                        }
                    });
            
            // Fade out the placeholder title.
            if (keepPlaceholdertitle == false)
            {
                // Skipped when keepPlaceholdertitle is set, as for the failure image. The title
                // fades in half the image's fade time.
                if (mTitleTextView != null && mTitleTextView.getVisibility() == View.VISIBLE)
                {
                    mTitleTextAnimator = mTitleTextView.animate()
                            .alpha(0f)
                            .setDuration(mShortAnimDurationMillis / 2)
                            .setListener(new AnimatorListenerAdapter() 
                            {
                                @Override
                                public void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    
                                    mTitleTextAnimator = null;
                                    if (mTitleTextView.getAlpha() == 0f)
                                    {
                                        mTitleTextView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                }
            }
            
            // Fade out the progress bar.
            if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE)
            {
                // Only a visible bar is faded, so later images on the same view start no new bar
                // animation.
                mProgressBarAnimator = mProgressBar.animate()
                        .alpha(0f)
                        .setDuration(mShortAnimDurationMillis)
                        .setListener(new AnimatorListenerAdapter() 
                        {
                            @Override
                            public void onAnimationEnd(Animator animation)
                            {
                                super.onAnimationEnd(animation);
                                
                                mProgressBarAnimator = null;
                                if (mProgressBar.getAlpha() == 0f)
                                {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
            }
            
            // The listener is told when the fade starts, not when it ends. A queued bitmap is
            // reported only once it is dequeued and displayed.
            if (mListener != null)
            {
                mListener.onImageChanged(bitmap);
            }
        }
    }
    
    /**
     * Clears the slot before displaying, because displayImage itself never clears it and the same
     * bitmap would otherwise be shown again.
     */
    private void dequeueBitmapImage()
    {
        if (mQueuedBitmap != null)
        {
            Bitmap bitmap = mQueuedBitmap;
            mQueuedBitmap = null;
            
            displayImage(bitmap, mQueuedKeepPlaceholdertitle);
        }
    }
    
    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves the input as it is. The corner
     * radius is pixels/2 in integer math, so 9 gives 4.0.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) 
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels/2;
        
        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so the area outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        
        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, weighted by its
        // alpha. Only the fill colour's alpha matters, not its grey value.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        return output;
    }
    
    private String getFullImageUrl(String url, ActualImageSize actualImageSize)
    {
        String actualSizeInString = "";
        switch (actualImageSize)
        {
            case ImageSize1x:
                actualSizeInString = "";
                break;
            case ImageSize2x:
                actualSizeInString = "@2x";
                break;
            case ImageSize4x:
                actualSizeInString = "@4x";
                break;
            case ImageSize8x:
                actualSizeInString = "@8x";
                break;
        }
        
        return url.substring(0, url.length() - 4) + actualSizeInString + url.substring(url.length() - 4, url.length());
    }
}
