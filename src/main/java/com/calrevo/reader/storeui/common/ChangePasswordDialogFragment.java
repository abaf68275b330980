/*
 * Shows a change-password form inside the shared reader dialog container and checks the three
 * fields locally. It then sends the old and new passwords to the store back end and reports the
 * outcome through a single info dialog. The mCancelable flag links these steps: it is cleared when
 * save is pressed and set again only when the info dialog's button is clicked. While it is false,
 * the outside-touch checks do nothing and the fragment is not cancelable. Touch listeners on the
 * window decor and on the form background both schedule those checks 250 ms after the touch.
 */
package com.calrevo.reader.storeui.common;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calrevo.reader.R;

public class ChangePasswordDialogFragment extends ReaderDialogFragment {

    private Button mSaveChangesButton = null;
    private EditText mOldPasswordEditText = null;
    private EditText mNewPasswordEditText = null;
    private EditText mConfirmPasswordEditText = null;
    private ProgressBar mProgressBar = null;
    /**
     * Holds the info dialog that is showing now. While it is non-null, further messages are
     * dropped, and it returns to null when its button is clicked.
     */
    private GeneralInfoDialogFragment mInfoDialog = null;
    /**
     * Runs the delayed outside-touch checks on the thread that created the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * True while outside touches may close the dialog; its value is also passed to setCancelable.
     */
    private boolean mCancelable = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView =  super.onCreateView(inflater, container, savedInstanceState);

        View changePasswordView = inflater.inflate(R.layout.change_password_dialog_view, container, false);

        // A decor touch is compared 250 ms later against the decor view's hit rectangle, and a
        // point outside it dismisses the dialog. Returning false leaves the event to normal
        // handling.
        getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                final int touch_x = (int)event.getX();
                final int touch_y = (int)event.getY();

                mHandler. postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelable) {
                            Rect dialogBounds = new Rect();
                            v.getHitRect(dialogBounds);
                            if (!dialogBounds.contains(touch_x, touch_y)) {
                                Log.e("test", "dialog ontouch outside");
                                dismiss();
                            }
                        }
                    }
                },250);

                return false;

            }

        });
        final LinearLayout changePasswordBackground = (LinearLayout) changePasswordView.findViewById(R.id.change_password_dialog_background);
        changePasswordBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Only ACTION_DOWN schedules a check, so one tap queues one check. The outside
                // test itself is left to the inherited checkClickOutSide.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    final int touch_x = (int)event.getX();
                    final int touch_y = (int)event.getY();
                    mHandler. postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCancelable) {
                                checkClickOutSide(v, touch_x, touch_y);
                            }
                        }
                    },250);

                }

                return false;
            }
        });

        mOldPasswordEditText = (EditText)changePasswordView.findViewById(R.id.change_password_dialog_old_password_textfield);
        mNewPasswordEditText = (EditText)changePasswordView.findViewById(R.id.change_password_dialog_new_password_textfield);
        mConfirmPasswordEditText = (EditText)changePasswordView.findViewById(R.id.change_password_dialog_confirm_password_textfield);
        mProgressBar = (ProgressBar)changePasswordView.findViewById(R.id.change_password_dialog_progress_bar);

        mSaveChangesButton = (Button)changePasswordView.findViewById(R.id.change_password_dialog_save_changes_button);
        mSaveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogButtonClicked(v);
            }
        });

        // The form goes into the container layout from the base dialog view, whose width is taken
        // from a dimension resource.
        LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
        ViewGroup.LayoutParams param = linearLayout.getLayoutParams();
        //Convert the dps to pixels
        float widthInDp = getResources().getDimension(R.dimen.change_password_dialog_width) / getResources().getDisplayMetrics().density;
        param.width = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp,
                getResources().getDisplayMetrics()));
        linearLayout.setLayoutParams(param);
        linearLayout.addView(changePasswordView);

        // Keeps the soft keyboard hidden when the dialog first opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The delayed listeners above handle outside touches instead of the platform, which lets
        // mCancelable suppress them.
        getDialog().setCanceledOnTouchOutside(false);

        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity)getActivity()).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    @Override
    protected void onDialogButtonClicked(View v) {
        // Cancelation is turned off before validation. Each validation failure shows an info
        // dialog whose button calls enableButton, so the dialog becomes cancelable again only
        // after the user acknowledges the message.
        disableButton();
        if (checkPassword()) {
            mSaveChangesButton.setClickable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            ((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd(). changePassword(mOldPasswordEditText.getText().toString(), mNewPasswordEditText.getText().toString(), new ReaderStoreUiBackEnd.OperationResultCallback() {
                @Override
                public void call(UnityInteropError error) {
                    mSaveChangesButton.setClickable(true);
                    mProgressBar.setVisibility(View.INVISIBLE);
                    if (error != null) {
                        if (error.domain.equals("ReaderServerApiError") && error.code.equals("INVALID_PASSWORD")) {
                            showGeneralInfoDialog("Original password is not valid.", false);
                        } else {
                            showGeneralInfoDialog("Password change failed.", false);
                        }
                    }
                    else {
                        showGeneralInfoDialog("Password changed successful.", true);
                    }
                }
            }, true);
            // The base click handling runs only when validation passed and the request was sent.
            super.onDialogButtonClicked(v);
        }
    }

    /**
     * Creates an info dialog only if none is showing, so a second message while one is open is
     * dropped. Its button restores cancelation, dismisses and clears the info dialog, and, when
     * shouldDismissAllAfterClick is true, also dismisses this dialog.
     */
    private void showGeneralInfoDialog(String info, final boolean shouldDismissAllAfterClick) {
        if (mInfoDialog == null) {
            mInfoDialog = new GeneralInfoDialogFragment();
            mInfoDialog.setInfoString(info);
            mInfoDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    enableButton();
                    mInfoDialog.dismiss();
                    mInfoDialog = null;
                    if (shouldDismissAllAfterClick) {
                        getDialog().dismiss();
                    }
                }
            });
            mInfoDialog.show(getFragmentManager(), "Info Dialog");
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, each with its own message: empty
     * old, empty new, empty confirm, new differs from confirm, new equals old, then character
     * classes. Returns true only when every check passes. For example, "abc123" has lowercase
     * letters and digits but no uppercase letter, so it fails the last check.
     */
    private boolean checkPassword() {
        boolean result = false;
        if (mOldPasswordEditText.getText().toString().equals("")) {
            showGeneralInfoDialog("Please enter old password.", false);
        } else if (mNewPasswordEditText.getText().toString().equals("")) {
            showGeneralInfoDialog("Please enter new password.", false);
        } else if (mConfirmPasswordEditText.getText().toString().equals("")) {
            showGeneralInfoDialog("Please confirm new password.", false);
        } else if (!mNewPasswordEditText.getText().toString().equals(mConfirmPasswordEditText.getText().toString())) {
            showGeneralInfoDialog("The new password doesn't match.", false);
        } else if (mOldPasswordEditText.getText().toString().equals(mNewPasswordEditText.getText().toString())) {
            showGeneralInfoDialog("The new password is the same as old password", false);
        } else {
            boolean foundLowercaseChar = false;
            boolean foundUppercaseChar = false;
            boolean foundDigit = false;
            // Each character counts toward at most one class. Characters such as punctuation count
            // toward none, so they neither help nor block the check.
            for(char c : mNewPasswordEditText.getText().toString().toCharArray())
            {
                if(Character.isLowerCase(c))
                    foundLowercaseChar = true;
                else if(Character.isUpperCase(c))
                    foundUppercaseChar = true;
                else if(Character.isDigit(c))
                    foundDigit = true;
            }
            if(foundLowercaseChar && foundUppercaseChar && foundDigit)
                result = true;
            else {
                showGeneralInfoDialog("Password must contain at least one lowercase letter, one uppercase letter, and one digit.", false);
            }
        }

        return result;
    }

    /**
     * Makes the fragment non-cancelable and turns off the outside-touch checks while a message or
     * request is pending.
     */
    private void disableButton() {
        mCancelable = false;
        setCancelable(mCancelable);
    }

    private void enableButton() {
        mCancelable = true;
        setCancelable(mCancelable);
    }
}
