/*
 * Shows a confirm dialog for a factory reset that cannot be closed by touching outside it or
 * pressing back. Yes logs an analytics event, shows a progress bar and asks the back end to reset,
 * then reports the outcome in a nested info dialog; No simply dismisses. Both buttons stay
 * disabled from the first click until the info dialog's button is pressed. Closing this dialog
 * clears the activity's popup flag.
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

public class ResetAppDialogFragment extends ReaderDialogFragment {
    private ProgressBar mProgressBar = null;
    private Button mYesButton;
    private Button mNoButton;
    /**
     * Blocks a second click while a reset or its result dialog is pending. It is kept in step with
     * the buttons' clickable state by disableButtons and enableButtons.
     */
    private boolean mIsButtonClickable = true;
    /**
     * Non-null while a result dialog is showing, so only one such dialog can be open at a time.
     */
    private GeneralInfoDialogFragment mInfoDialog = null;

    // 現在のサーバーの名前
    public String mCurrentServer;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        View restView = inflater.inflate(R.layout.reset_app_dialog_view, container, false);

        mProgressBar = (ProgressBar) restView.findViewById(R.id.reset_app_dialog_progress_bar);
        mYesButton  = (Button) restView.findViewById(R.id.reset_app_dialog_yes_button);
        mNoButton = (Button) restView.findViewById(R.id.reset_app_dialog_no_button);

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

        LinearLayout linearLayout = (LinearLayout) parentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.addView(restView);

        // The dialog may be null here, in which case the non-cancelable settings are skipped.
        Dialog dialog = this.getDialog();
        if (dialog != null)
        {
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    // Consumes back presses so the dialog stays up during a reset; other keys pass
                    // through unhandled.
                    return keyCode == KeyEvent.KEYCODE_BACK;

                }
            });
        }

        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity) getActivity()).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    @Override
    protected void onDialogButtonClicked(View v) {
        if (mIsButtonClickable) {
            disableButtons();
            if (v == mYesButton) {
                mProgressBar.setVisibility(View.VISIBLE);
                ((ReaderStoreUiMainActivity) getActivity()).getAnalyticsCollector().addFactoryResetRequestedEvent(mCurrentServer, mCurrentServer, "N");
                ((ReaderStoreUiMainActivity) this.getActivity()).getReaderStoreUiBackEnd().factoryReset(new ReaderStoreUiBackEnd.OperationResultCallback() {
                    @Override
                    public void call(UnityInteropError error) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // On error the failure dialog is created first, so the next call finds
                        // mInfoDialog set and shows nothing. The failure dialog leaves this dialog
                        // open, while the success one closes it.
                        if (error != null) {
                            showGeneralInfoDialog("Factory reset failed.", false);
                        }
                        showGeneralInfoDialog("Factory reset finished.", true);
                    }
                }, true);
            } else if (v == mNoButton) {
                this.getDialog().dismiss();
            }

            // Reached for both buttons, after this class's own handling, but only while clicks are
            // enabled.
            super.onDialogButtonClicked(v);
        }
    }

    private void showGeneralInfoDialog(final String info, final boolean shouldDismissAllAfterClick) {
        // Requests that arrive while a result dialog is showing are dropped.
        if (mInfoDialog == null) {
            mInfoDialog = new GeneralInfoDialogFragment();
            mInfoDialog.setInfoString(info);
            mInfoDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    // Re-enabling here lets the user try again after a failure, since that path
                    // keeps this dialog open.
                    enableButtons();

                    mInfoDialog.dismiss();
                    mInfoDialog = null;

                    if (shouldDismissAllAfterClick) {
                        getDialog().dismiss();
                    }
                }
            });
            mInfoDialog.show(this.getFragmentManager(), "Info Dialog");
        }
    }

    private void disableButtons() {
        mIsButtonClickable = false;

        mYesButton.setClickable(false);
        mNoButton.setClickable(false);
    }

    private void enableButtons() {
        mIsButtonClickable = true;

        mYesButton.setClickable(true);
        mNoButton.setClickable(true);
    }
}
