/*
 * Shows a marketing image in a dialog built inside the shared reader dialog container, and
 * dismisses it when a touch lands outside the content. The base class is created first, then this
 * layout is inflated into its container, and the image is requested in onStart. Both touch
 * listeners wait 250 ms before checking where the touch landed, and both run that check on
 * mHandler. A completed load shows the bitmap and hides the spinner, and dismissal clears the
 * hosting activity's popup flag.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.imagecaching.Loader;

public class MarketingImageDialog extends ReaderDialogFragment
{

    /**
     * Set in onAttach. It is read for display density in updateImage and cast to
     * ReaderStoreUiMainActivity in onDismiss, so it has to be attached before either runs.
     */
    private Context mContext = null;
    
    private LinearLayout mBackground = null;
    
    private ImageView mMarketingImageView = null;
    
    private ProgressBar mProgressBar = null;
    
    private String mImageUrl = null;
    
    /**
     * Bound to the looper of the thread that creates the fragment, normally the UI thread, so the
     * delayed outside-touch checks run there.
     */
    private Handler mHandler = new Handler();
    
    @Override
    public void onAttach(Activity activity)
    {
      super.onAttach(activity);
  
      mContext = activity;
    }
   
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {  
    final View parentView = super.onCreateView(inflater, container, savedInstanceState);
  
    View product_detail_dialog_view = inflater.inflate(R.layout.marketing_image_dialog, container, false);
     
    // Handles every touch event on the dialog window's root view, not only ACTION_DOWN, and each
    // event schedules its own delayed check.
    getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() 
    {
         public boolean onTouch(final View v, MotionEvent event) 
         {
             final int touchX = (int)event.getX();
             final int touchY = (int)event.getY();

             // The 250 ms delay lets the touch finish dispatching before the dialog may be
             // dismissed.
             mHandler.postDelayed(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     Rect rect = new Rect(); 
                     v.getHitRect(rect);//Decorview is bounded by the mDialog's size
                     if ( ( rect.contains(touchX,touchY) == false ) )
                     {
                         dismiss();    
                     }                         
                 }
             }, 250);
             
             
                       
             // Returning false leaves the event unconsumed, so child views still receive it.
             return false;
         }
    });
    
    
    mBackground = (LinearLayout)product_detail_dialog_view.findViewById(R.id.marketing_image_dialog_background);
   
    mMarketingImageView = (ImageView)product_detail_dialog_view.findViewById(R.id.marketing_image_dialog_marketing_image);
    
    mProgressBar = (ProgressBar)product_detail_dialog_view.findViewById(R.id.marketing_image_dialog_progress_bar);
  
    LinearLayout layout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
    layout.addView(product_detail_dialog_view);
    
    // The window's own outside-touch cancel is turned off, so the two touch listeners are the only
    // way a tap dismisses this dialog.
    getDialog().setCanceledOnTouchOutside(false);
    
    Log.d("MarketingImageDialog", "onCreateView");
    
    return parentView;
  }
  
  @Override
  public void onStart() 
  {
      Log.d("MarketingImageDialog", "onStart");
      
      super.onStart();
      
      // Registered here rather than in onCreateView because mBackground exists only after
      // onCreateView has run. On ACTION_DOWN the base class's transparent-pixel test runs after
      // the same 250 ms delay.
      mBackground.setOnTouchListener(new View.OnTouchListener() 
      {         
        @Override
        public boolean onTouch(final View v, MotionEvent event) 
        {
            if ( event.getAction() == MotionEvent.ACTION_DOWN )
            {
                final int touchX = (int)event.getX();
                final int touchY = (int)event.getY();
                
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() 
                    {  
                        checkClickOutSide(v, touchX, touchY);    
                    }
                }, 250);
            }                    
            return false;
        }
    });
    
    // Starts the image load on every onStart, so a URL set before the dialog was shown is picked
    // up here.
    updateImage();    
  }
  
  @Override
  public void onDismiss(DialogInterface dialog)
  {
      ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);  
      
      // The popup flag is cleared first, and then the base class notifies any dismiss listener.
      super.onDismiss(dialog);
  }
  
  public void setImageUrl(String imageUrl)
  {
      mImageUrl = imageUrl;
  }
  
  private void updateImage()
  {
      // Nothing loads unless the dialog is attached, the activity has a back end, and setImageUrl
      // has been called. Otherwise the spinner stays visible.
      if(getActivity() != null && ((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd() != null && mImageUrl != null)
      {
          // The loader is asked for only one of two density buckets. For example, 240 dpi is above
          // 160 and so requests 320, while 160 dpi or lower requests 160.
          int density = 160;

          if(mContext.getResources().getDisplayMetrics().densityDpi > 160)
          {
              density = 320;
          }
          
          ((ReaderStoreUiMainActivity)getActivity()).getImageLoader().LoadImage(mImageUrl, density, new Loader.FinishLoadingListener()
          {
            @Override
            public void onFinishLoading(Bitmap image, Loader.FinishLoadingResult result, Throwable exception) 
            {
                // Runs for every load result, including failures, so image may be whatever the
                // loader passes on failure.
                mMarketingImageView.setImageBitmap(image);
                mMarketingImageView.setVisibility(View.VISIBLE);
                
                // INVISIBLE hides the spinner but keeps its layout space, so the image does not
                // shift.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
          });
      }
  }
}
