package com.calrevo.reader.storeui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrevo.reader.R;

public class GeneralQuestionDialogFragment extends ReaderDialogFragment {
	
	private TextView mDialogTextView;
	private Button mYesButton;	
	private Button mNoButton;
	private ProgressBar mProgressBar;
	private String mQuestion;
	// If set to true, we show a progress bar on a yes button press.
	private boolean mDisplayProgressBarOnYesButtonPress = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate layout.
		View parentView = super.onCreateView(inflater, container, savedInstanceState);
		View generalQuestionView = inflater.inflate(R.layout.general_question_dialog_view, container, false);
		
		// Get layout elements.
		mDialogTextView = (TextView)generalQuestionView.findViewById(R.id.general_question_dialog_text);
		updateTextView();
		mYesButton = (Button)generalQuestionView.findViewById(R.id.general_question_dialog_yes_button);
		mNoButton = (Button)generalQuestionView.findViewById(R.id.general_question_dialog_no_button);
		mProgressBar = (ProgressBar)generalQuestionView.findViewById(R.id.general_question_dialog_progress_bar);
		
		// Prevent the user from accidentally closing the dialog by pressing anywhere outside of the dialog box.
        getDialog().setCanceledOnTouchOutside(false);
        // Set cancelable to false to prevent the user from accidentally hitting the back button and hiding the dialog.
        setCancelable(false);
		
		mYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogButtonClicked(v);
			}
		});
		mNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogButtonClicked(v);
			}
		});

		LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
		linearLayout.addView(generalQuestionView);
		return parentView;
	}

	public void setQuestionString(String question) {
		mQuestion = question;
		updateTextView();
	}
	
	public void setDisplayProgressBarOnYesButtonPress(boolean displayProgressBarOnYesButtonPress) {
		mDisplayProgressBarOnYesButtonPress = displayProgressBarOnYesButtonPress;
	}

	@Override
	protected void onDialogButtonClicked(View v) {
		if (v == mYesButton) {  // user pressed the yes button
			mYesButton.setClickable(false);  // ensure the button cannot be clicked again
			mNoButton.setClickable(false);  // cancel button should not be clickable anymore
			if (mDisplayProgressBarOnYesButtonPress) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}
				
		super.onDialogButtonClicked(v);
	}
	
	private void updateTextView() {
		if (mDialogTextView != null) {
			mDialogTextView.setText(mQuestion);
		}
	}
}
