/*
 * Asks for an email address and requests a password reset from the back end. Submit rejects an
 * empty field, shows a progress dialog while the request runs, then either calls the registered
 * result listener or shows an info dialog with the error. Both buttons do nothing while an info or
 * progress dialog fragment is attached, found by their tags, so repeated taps cannot start a
 * second request.
 */
package com.calrevo.reader.storeui.common;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrevo.reader.R;

public class ResetPasswordDialogFragment extends ReaderDialogFragment {
    private Button mSubmitBtn;
    private Button mCancelBtn;
    private EditText mPasswordEditText;

    public interface ResetPasswordResultListener {
        void resetPasswordResult(ReaderDialogFragment dialogFragment);
    }

    /**
     * Must be set before a submit completes, because it is called without a null check on success
     * and on an unknown-account error.
     */
    private ResetPasswordResultListener mResultListener = null;

    public void setResetPasswordResultListener(ResetPasswordDialogFragment.ResetPasswordResultListener listener) {
        mResultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        View restView = inflater.inflate(R.layout.reset_password_dialog_view, container, false);

        mSubmitBtn = (Button) restView.findViewById(R.id.reset_password_submit_button);
        mCancelBtn = (Button) restView.findViewById(R.id.reset_password_cancel_button);
        mPasswordEditText = (EditText) restView.findViewById(R.id.reset_password_email_field);

        // Captured so the anonymous result callback can pass this dialog to the listener.
        final ReaderDialogFragment fragment = this;
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base handling runs on every click, before the busy check below.
                onDialogButtonClicked(v);
                if (canExecuteButton()) {
                    // Only an exactly empty string is rejected; whitespace is sent as typed.
                    if (mPasswordEditText.getText().toString().equals("")) {
                        showInfoDialog("Email address can not be empty.");
                    } else {
                        // Adding the progress dialog synchronously makes canExecuteButton return
                        // false for later taps until the callback removes it.
                        final IndefiniteProgressDialogFragment indefiniteProgressDialog = showIndefiniteProgressDialog();
                        ((ReaderStoreUiMainActivity) getActivity()).getReaderStoreUiBackEnd()
                                .resetPassword(mPasswordEditText.getText().toString(), new ReaderStoreUiBackEnd.OperationResultCallback () {
                                    @Override
                                    public void call(UnityInteropError error) {
                                        dismissIndefiniteProgressDialog(indefiniteProgressDialog);

                                        if (error != null) {
                                            if (error.domain.equals("ReaderServerApiError") && error.code.equals("INVALID_EMAIL_ADDRESS")) {
                                                showInfoDialog("Invalid email address.");
                                            } else if (error.domain.equals("ReaderServerApiError") && error.code.equals("UNKNOWN_USER_ACCOUNT")) {
                                                mResultListener.resetPasswordResult(fragment);
                                            } else {
                                                // A null message from the handler means no dialog is
                                                // shown for this error.
                                                String errorMessage = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "resetting password");
                                                if (errorMessage != null) {
                                                    showInfoDialog(errorMessage);
                                                }
                                            }
                                        } else {
                                            mResultListener.resetPasswordResult(fragment);
                                        }
                                    }
                                }, true);
                    }
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogButtonClicked(v);
                if (canExecuteButton()) {
                    // Cancel dismisses dialogue
                    ResetPasswordDialogFragment.this.dismiss();
                }
            }
        });

        LinearLayout linearLayout = (LinearLayout) parentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.addView(restView);
        this.getDialog().setCanceledOnTouchOutside(false);
        // Keeps the keyboard hidden when the dialog first appears.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return parentView;
    }

    private void showInfoDialog(final String message) {
        if (getFragmentManager() != null) {
            GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();
            infoDialog.setInfoString(message);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(infoDialog, "infoDialog");
            ft.commit();
            // Executing the transaction now registers the infoDialog tag at once, which
            // canExecuteButton relies on for the very next tap.
            getFragmentManager().executePendingTransactions();
        }
    }

    private IndefiniteProgressDialogFragment showIndefiniteProgressDialog() {
        IndefiniteProgressDialogFragment indefiniteProgressDialog = new IndefiniteProgressDialogFragment();
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(indefiniteProgressDialog, "indefiniteProgressDialog");
        ft.commit();
        getFragmentManager().executePendingTransactions();
        return indefiniteProgressDialog;
    }

    private void dismissIndefiniteProgressDialog(IndefiniteProgressDialogFragment indefiniteProgressDialog) {
        // Without a fragment manager the dialog is dismissed directly instead of through a
        // transaction.
        if (getFragmentManager() == null) {
            indefiniteProgressDialog.dismiss();
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(indefiniteProgressDialog);
            ft.commit();
            getFragmentManager().executePendingTransactions();
        }
    }

    // Returns true if neither the info dialog or indefinite progress dialog are showing.
    private boolean canExecuteButton() {
        // Both lookups use the tags given in showInfoDialog and showIndefiniteProgressDialog, so
        // those strings must stay in step.
        Fragment infoDialogFragment = getFragmentManager().findFragmentByTag("infoDialog");
        if (infoDialogFragment != null) {
            return false;
        }

        Fragment progressDialogFragment = getFragmentManager().findFragmentByTag("indefiniteProgressDialog");
        if (progressDialogFragment != null) {
            return false;
        }

        return true;
    }
}
