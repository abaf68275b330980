/*
 * Base dialog fragment for the store screens. It makes the dialog window a transparent, untitled,
 * full-screen frame and inflates a shared container that subclasses add their own layout to. It
 * forwards cancel and dismiss events to optional listeners, reports button presses by button
 * label, and cancels the dialog when a touch hits a fully transparent pixel of a nine-patch
 * background.
 */
package com.calrevo.reader.storeui.common;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.calrevo.reader.R;

public class ReaderDialogFragment extends DialogFragment
{
    /**
     * Callers get the button's text, not its view or id, so labels are what tell the buttons
     * apart.
     */
    public interface OnDialogButtonClickListener
    {
        public void onDialogButtonClicked(ReaderDialogFragment fragment, String buttonText);
    }

    protected DialogInterface.OnCancelListener mOnCancelListener = null;

    protected DialogInterface.OnDismissListener mOnDismissListener = null;

    protected OnDialogButtonClickListener mListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The transparent window background lets the nine-patch's see-through areas show what lies
        // behind the dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        // Subclasses look up R.id.reader_dialog_container_layout in this view and add their
        // content to it.
        View readerDialogView = inflater.inflate(R.layout.reader_dialog_view, container, false);

        return readerDialogView;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The base class runs first, and the optional listener is then told about the same dialog.
        super.onCancel(dialog);

        if(mOnCancelListener != null)
        {
            mOnCancelListener.onCancel(dialog);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        mOnCancelListener = onCancelListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if(mOnDismissListener != null)
        {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        mOnDismissListener = onDismissListener;
    }

    public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener)
    {
        mListener = listener;
    }

    /**
     * v is expected to be a Button, and only its displayed text is passed to the listener.
     */
    protected void onDialogButtonClicked(View v)
    {
        if(mListener != null)
        {
            Button button = (Button)v;

            if(button != null)
            {
                mListener.onDialogButtonClicked(this, button.getText().toString());
            }
        }
    }

    /**
     * Only ACTION_DOWN is tested, so a single tap triggers one check rather than one per move or
     * up event.
     */
    protected void checkClickOutSide(View backgroundView, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {   
            int touchX = (int)event.getX();
            int touchY = (int)event.getY();
            
            checkClickOutSide(backgroundView, touchX, touchY);
        }
    }
    
    protected void checkClickOutSide(View backgroundView, int touchX, int touchY)
    {
        // The background must be a NinePatchDrawable, because this cast runs outside the try
        // block.
        NinePatchDrawable ninePatchDrawable = (NinePatchDrawable)backgroundView.getBackground();
        
        // A view that has not been laid out has zero-size bounds, and then the check is skipped.
        if ( ninePatchDrawable.getBounds().width() > 0 &&  ninePatchDrawable.getBounds().height() > 0)
        {
            try
            {
                // A transparent pixel of the background under the touch counts as outside the dialog
                Bitmap bitmap = Bitmap.createBitmap(ninePatchDrawable.getBounds().width(), ninePatchDrawable.getBounds().height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                ninePatchDrawable.draw(canvas);  
                // Coordinates are local to the background view. A touch outside the bitmap makes
                // getPixel throw, which is caught below, so the dialog stays open.
                int pixel = bitmap.getPixel(touchX, touchY);
                int alpha = Color.alpha(pixel);
                bitmap.recycle();
                
                // Only fully transparent pixels count, so a partly transparent edge such as alpha
                // 10 still counts as inside.
                if(alpha == 0)
                {
                    getDialog().cancel();
                }
            }
            catch ( Exception e)
            {
                // Any failure is only logged, and the dialog remains open.
                e.printStackTrace();
            }       
        }
    }
}
