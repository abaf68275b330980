/*
 * Shows a subscription-expiration prompt with check, purchase, exit and expire buttons and a
 * progress bar. The prompt is placed inside the frame that ReaderDialogFragment's onCreateView
 * builds. The dialog cannot be dismissed by a touch outside it, by cancel or by the back key.
 * Every button tap goes to onDialogButtonClicked, which disables all four buttons and shows the
 * progress bar before passing the tap to the superclass handler.
 */
package com.calrevo.reader.storeui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calrevo.reader.R;

public class SubscriptionExpirationDialogFragment extends ReaderDialogFragment {
	private ProgressBar mProgressBar;
	private Button mCheckButton = null;
	private Button mPurchaseButton = null;
	private Button mExitButton = null;
	private Button mExpireButton = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The superclass builds the dialog frame, and this fragment's content is added into that
    	// frame's reader_dialog_container_layout below.
    	final View parentView = super.onCreateView(inflater, container, savedInstanceState);
    	
        // attachToRoot is false because the view is added by hand to the parent's linear layout,
        // not to the container.
        final View v = inflater.inflate(R.layout.subscription_expiration_dialog_view,
                container, false);
        
        mCheckButton = (Button) v.findViewById(R.id.subscription_expiration_dialog_check_button);
        mPurchaseButton = (Button) v.findViewById(R.id.subscription_expiration_dialog_purchase_button);
        mExitButton = (Button) v.findViewById(R.id.subscription_expiration_dialog_exit_button);
        mExpireButton = (Button) v.findViewById(R.id.subscription_expiration_dialog_expire_button);
        mProgressBar = (ProgressBar) v.findViewById(R.id.subscription_expiration_dialog_progress_bar);
        
        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onDialogButtonClicked(view);
            }
        });
        
        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onDialogButtonClicked(view);
            }
        });
        
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onDialogButtonClicked(view);
            }
        });
        
        mExpireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onDialogButtonClicked(view);
            }
        });
        
        
        LinearLayout linearLayout = (LinearLayout) parentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.addView(v);
               
        // getDialog can return null, and then the non-dismissable setup is skipped.
        Dialog d = getDialog();
		if (d != null) {
			d.setCanceledOnTouchOutside(false);
			d.setCancelable(false);
			d.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes the back key so it cannot close the dialog. Every
					// other key returns false and is handled as usual.
					if (keyCode == KeyEvent.KEYCODE_BACK)
						return true;
					return false;
				}
			});
		}
        
        return parentView;
    }
    
    @Override
    protected void onDialogButtonClicked(View dialogButton) {
    	// All four branches do the same thing: they make every button unclickable and show the
    	// progress bar, so after the first tap no button in this dialog responds again.
    	if(dialogButton == mCheckButton) {
    		mCheckButton.setClickable(false);
    		mPurchaseButton.setClickable(false);
    		mExitButton.setClickable(false);
    		mExpireButton.setClickable(false);
    		
    		mProgressBar.setVisibility(ProgressBar.VISIBLE);
    		
    	} else if(dialogButton == mPurchaseButton) {
    		mCheckButton.setClickable(false);
    		mPurchaseButton.setClickable(false);
    		mExitButton.setClickable(false);
    		mExpireButton.setClickable(false);
    		
    		mProgressBar.setVisibility(ProgressBar.VISIBLE);
    		
    	} else if(dialogButton == mExitButton) {
    		mCheckButton.setClickable(false);
    		mPurchaseButton.setClickable(false);
    		mExitButton.setClickable(false);
    		mExpireButton.setClickable(false);
    		
    		mProgressBar.setVisibility(ProgressBar.VISIBLE);

    	}  else if(dialogButton == mExpireButton) {
    		mCheckButton.setClickable(false);
    		mPurchaseButton.setClickable(false);
    		mExitButton.setClickable(false);
    		mExpireButton.setClickable(false);
    		
    		mProgressBar.setVisibility(ProgressBar.VISIBLE);
    	} 
    	
    	// The superclass handler runs for every tap after the buttons are locked, including a view
    	// that matched none of the branches.
    	super.onDialogButtonClicked(dialogButton);
    }
}
