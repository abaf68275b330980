/*
 * Asks the user to confirm buying one item, with the item name and price set by the caller. The
 * text is rebuilt whenever either setter runs and again once the view exists, so the setters may
 * be called before or after the dialog is shown. Buy and cancel both report their button label
 * through the base class listener, and a touch on a transparent background pixel cancels the
 * dialog.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrevo.reader.R;

public class PurchaseDialogFragment extends ReaderDialogFragment
{
    private LinearLayout mBackground = null;

    private TextView mDialogTextView = null;

    private Button mBuyButton = null;

    private Button mCancelButton = null;

    private Context mContext = null;

    // Data
    private String mItemName = null;

    private String mItemPriceStr = null;

    /**
     * The two fragments combine as mTEXT1 + name + mTEXT2 + price + "?". A name of Atlas and a
     * price of $4.99 give: Do you want to buy "Atlas" for $4.99?
     */
    final String mTEXT1 = "Do you want to buy \"";

    final String mTEXT2 = "\" for ";

    public PurchaseDialogFragment()
    {

    }

    @Override 
    public void onStart()
    {
        super.onStart();
        // Set in onStart, after onCreateView has assigned mBackground.
        mBackground.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Checked on each touch with no delay, and only ACTION_DOWN gets as far as the
                // pixel test.
                checkClickOutSide(v, event);           
                
                return false;
            }         
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View parentView = super.onCreateView(inflater, container, savedInstanceState);

        View purchase_dialog_container_view = inflater.inflate(R.layout.purchase_dialog_view, container, false);

        mBackground = (LinearLayout)purchase_dialog_container_view.findViewById(R.id.purchase_dialog_background);

        mDialogTextView = (TextView)purchase_dialog_container_view.findViewById(R.id.purchase_dialog_text);

        // Applies any name and price set before the view existed, because the setters skip the
        // update while mDialogTextView is null.
        updateTextView();

        mBuyButton = (Button)purchase_dialog_container_view.findViewById(R.id.purchase_dialog_buy_button);

        mCancelButton = (Button)purchase_dialog_container_view.findViewById(R.id.purchase_dialog_cancel_button);

        // Both buttons share one handler, so the listener can tell them apart only by their label
        // text.
        mBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDialogButtonClicked(v);              
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDialogButtonClicked(v);  
            }
        });

        LinearLayout layout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
        layout.addView(purchase_dialog_container_view);

        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
        
        // The activity's popup flag is cleared first, then the base class notifies any dismiss
        // listener. mContext has to be a ReaderStoreUiMainActivity.
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mContext = activity;
    }

    /**
     * Safe to call before the dialog is shown, because updateTextView does nothing until the view
     * exists.
     */
    public void setItemName(String itemName)
    {
        mItemName = itemName;

        updateTextView();
    }

    public void setItemPriceStr(String itemPriceStr)
    {
        mItemPriceStr = itemPriceStr;

        updateTextView();
    }

    private void updateTextView()
    {
        if(mDialogTextView != null)
        {
            // Plain string concatenation, so an unset name or price shows up as the text null.
            String format = mTEXT1 + mItemName + mTEXT2 + mItemPriceStr + "?";

            mDialogTextView.setText(format);
        }
    }
}
