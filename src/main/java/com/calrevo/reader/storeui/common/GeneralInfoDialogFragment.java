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
import android.widget.TextView;

import com.calrevo.reader.R;

public class GeneralInfoDialogFragment extends ReaderDialogFragment {
	
	private TextView mDialogTextView;
	private Button mOkButton;
	private String mInfo;
	private String mButtonText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate layout.
		View parentView = super.onCreateView(inflater, container, savedInstanceState);
		View generalInfoView = inflater.inflate(R.layout.general_info_dialog_view, container, false);
		
		// Get layout elements.
		mDialogTextView = (TextView)generalInfoView.findViewById(R.id.general_info_dialog_text);
		updateTextView();
		mOkButton = (Button)generalInfoView.findViewById(R.id.general_info_dialog_ok_button);
		if (mButtonText != null) {
			mOkButton.setText(mButtonText);
		}
		
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDialogButtonClicked(v);
			}
		});

		// Set the popup to not be cancelable i.e. prevent the user from accidentally hitting the back button.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// Disable the back button press for this dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}

		// Add this layout inside our parent layout dialog.
		LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
		linearLayout.addView(generalInfoView);
		return parentView;
	}

	public void setInfoString(String info) {
		mInfo = info;
		updateTextView();
	}

	public void setButtonString(String buttonText) {
		mButtonText = buttonText;
	}

	@Override
	protected void onDialogButtonClicked(View v) {
		if ((v == mOkButton)) {  // user pressed the ok button
			mOkButton.setClickable(false);  // ensure the button cannot be clicked again
			getDialog().dismiss();
		}
		
		super.onDialogButtonClicked(v);
	}
	
	private void updateTextView() {
		if (mDialogTextView != null) {
			mDialogTextView.setText(mInfo);
		}
	}
}
