/*
 * Shows an account-creation form with age, email, password and confirmation fields inside the
 * shared reader dialog container. It validates the fields and registers the user through the store
 * back end, or lets the user skip after a confirmation question. The listener given to
 * setCreateAccountResultListener is called with true after a successful registration or a
 * confirmed skip. Info, progress and question dialogs are added as tagged fragments, and
 * canExecuteButton looks up those tags so the buttons do nothing while one is present. mCancelable
 * is cleared when account creation starts and set again when an info dialog's OK is pressed; while
 * it is false, the delayed outside-touch checks do nothing.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrevo.reader.R;

public class CreateAccountDialogFragment extends ReaderDialogFragment {

    private EditText mCreateAccountAgeEditText;
    private EditText mCreateAccountEmailEditText;
    private EditText mCreateAccountPasswordEditText;
    private EditText mCreateAccountConfirmPasswordEditText;
    private LinearLayout mCreateAccountBackground;
    private Button mCreateAccountButton;
    private Button mSkipButton;
    /**
     * Stores the activity from onAttach; onDismiss and skip use it.
     */
    private Context mContext;
    private Handler mHandler = new Handler();
    private boolean mCancelable = true;
    /**
     * Read in onCreateView, so setSkipButtonVisibility has effect only when called before the view
     * is created.
     */
    private boolean mSkipButtonVisibility = true;

    /**
     * Called on successful registration or on a confirmed skip, so it must be set before either
     * path is reached.
     */
    private LoginAndCreateAccountDialogFragment.LoginAndCreateAccountResultListener mResultListener = null;

    /**
     * The background listener is attached here because mCreateAccountBackground is assigned in
     * onCreateView, which runs before onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        mCreateAccountBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Only ACTION_DOWN schedules a check, 250 ms later. The check is skipped while
                // mCancelable is false.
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView =  super.onCreateView(inflater, container, savedInstanceState);

        View createAccountView = inflater.inflate(R.layout.create_account_dialog, container, false);

        // A decor touch is tested 250 ms later against the decor's hit rectangle. Outside it, the
        // dialog is cancelled if it exists; otherwise the fragment is dismissed.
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
                                Dialog dialog = getDialog();

                                if (dialog != null) {
                                    dialog.cancel();
                                }
                                else {
                                    dismiss();
                                }
                            }
                        }
                    }
                },250);

                return false;

            }

        });

        mCreateAccountBackground = (LinearLayout)createAccountView.findViewById(R.id.create_account_dialog_background);
        mCreateAccountAgeEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_age_textfield);
        mCreateAccountEmailEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_email_textfield);
        mCreateAccountPasswordEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_password_textfield);
        mCreateAccountConfirmPasswordEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_confirm_password_textfield);

        mCreateAccountButton = (Button)createAccountView.findViewById(R.id.create_account_dialog_create_account_button);
        mSkipButton = (Button)createAccountView.findViewById(R.id.create_account_dialog_skip_button);

        // INVISIBLE, unlike GONE, keeps the skip button's space in the layout.
        if (mSkipButtonVisibility) {
            mSkipButton.setVisibility(View.VISIBLE);
        }
        else {
            mSkipButton.setVisibility(View.INVISIBLE);
        }

        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base click handling always runs first. The action runs only when no info,
                // progress or reset-password dialog fragment is present.
                onDialogButtonClicked(v);
                if (canExecuteButton())
                    createAccount();
            }
        });

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogButtonClicked(v);
                if (canExecuteButton())
                    skip();
            }
        });

        mCreateAccountAgeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // When the age field loses focus holding an age below 13, all four fields are
                    // cleared and a message is shown. Empty or non-numeric input throws
                    // NumberFormatException and is ignored here, and createAccount reports it
                    // instead. For example, "12" clears the form, while "abc" does nothing.
                    if (!hasFocus && Integer.parseInt(getCreateAccountAge()) < 13) {
                        showInfoDialog("The account has to be created by your parents, please get your parents to create the account for you.");
                        mCreateAccountAgeEditText.setText("");
                        mCreateAccountEmailEditText.setText("");
                        mCreateAccountPasswordEditText.setText("");
                        mCreateAccountConfirmPasswordEditText.setText("");
                    }
                }
                catch (NumberFormatException e) {
                    // do nothing
                }
            }
        });

        // Lets the create button take focus when touched, which moves focus off whichever field
        // had it.
        mCreateAccountButton.setFocusableInTouchMode(true);

        // Next and down keyboard navigation from the confirm field both go to the create button.
        mCreateAccountConfirmPasswordEditText.setNextFocusForwardId(R.id.create_account_dialog_create_account_button);
        mCreateAccountConfirmPasswordEditText.setNextFocusDownId(R.id.create_account_dialog_create_account_button);

        LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.addView(createAccountView);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Outside touches are left to the delayed listeners above.
        getDialog().setCanceledOnTouchOutside(false);

        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    public void setCreateAccountResultListener(LoginAndCreateAccountDialogFragment.LoginAndCreateAccountResultListener listener) {
        mResultListener = listener;
    }

    public void setSkipButtonVisibility(boolean visiable) {
        mSkipButtonVisibility = visiable;
    }

    public String getCreateAccountAge() {
        return mCreateAccountAgeEditText.getText().toString();
    }

    public String getCreateAccountEmail() {
        return mCreateAccountEmailEditText.getText().toString();
    }

    public String getCreateAccountPassword() {
        return mCreateAccountPasswordEditText.getText().toString();
    }

    /**
     * Validates in this order: age parses and is at least 13, email is not empty, password has at
     * least 8 characters, password contains a lowercase letter, an uppercase letter and a digit,
     * and the confirmation matches. Each failure shows an info dialog whose OK turns cancelation
     * back on. For example, "Passw0rd" is 8 characters long, has P uppercase, the other letters
     * lowercase and 0 as a digit, so it passes.
     */
    private void createAccount() {
        disableButton();
        int age;
        try {
            age = Integer.parseInt(getCreateAccountAge());
            // For an age under 13, the email and both password fields are cleared, but the age
            // field keeps its value.
            if (age < 13) {
                showInfoDialog("The account has to be created by your parents, please get your parents to create the account for you.");
                mCreateAccountEmailEditText.setText("");
                mCreateAccountPasswordEditText.setText("");
                mCreateAccountConfirmPasswordEditText.setText("");
                return;
            }
        } catch (NumberFormatException e) {
            // An empty or non-numeric age clears only the two password fields.
            showInfoDialog("Please tell us your age.");
            mCreateAccountPasswordEditText.setText("");
            mCreateAccountConfirmPasswordEditText.setText("");
            return;
        }

        if (getCreateAccountEmail().equals("")) {
            showInfoDialog("Email address can not be empty.");
            mCreateAccountPasswordEditText.setText("");
            mCreateAccountConfirmPasswordEditText.setText("");
        }
        else if (getCreateAccountPassword().length() < 8)
        {
            showInfoDialog("Password must be at least 8 characters long.");
            mCreateAccountPasswordEditText.setText("");
            mCreateAccountConfirmPasswordEditText.setText("");
        }
        else {
            boolean foundLowercaseChar = false;
            boolean foundUppercaseChar = false;
            boolean foundDigit = false;
            // Each character counts toward at most one class; other characters count toward none.
            for(char c : getCreateAccountPassword().toCharArray())
            {
                if(Character.isLowerCase(c))
                    foundLowercaseChar = true;
                else if(Character.isUpperCase(c))
                    foundUppercaseChar = true;
                else if(Character.isDigit(c))
                    foundDigit = true;
            }
            if(foundLowercaseChar && foundUppercaseChar && foundDigit) {
                if (!getCreateAccountPassword().equals(mCreateAccountConfirmPasswordEditText.getText().toString())) {
                    showInfoDialog("Password does not match.");
                }
                else
                {
                    // The progress dialog is added at once and kept, so the callback can remove
                    // that exact fragment.
                    final IndefiniteProgressDialogFragment indefiniteProgressDialog = showIndefiniteProgressDialog();
                    // Copies the age into a final local so the callback can use it.
                    final int fianlAge = age;
                    final CreateAccountDialogFragment fragment = this;
                    ((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().registerUser(getCreateAccountEmail(), getCreateAccountPassword(),
                            new ReaderStoreUiBackEnd.OperationResultCallback() {
                                @Override
                                public void call(UnityInteropError error) {
                                    // The progress dialog is removed first. INVALID_EMAIL_ADDRESS
                                    // and INTERNAL_SERVER_ERROR from the server API get their own
                                    // messages. Other errors use the text from the exception
                                    // handler, which is shown only when it is non-null.
                                    dismissIndefiniteProgressDialog(indefiniteProgressDialog);
                                    if (error != null) {
                                        if (error.domain.equals("ReaderServerApiError") && error.code
                                                .equals("INVALID_EMAIL_ADDRESS")) {
                                            showInfoDialog("Invalid email address.");
                                        }
                                        else if (error.domain.equals("ReaderServerApiError") && error.code
                                                .equals("INTERNAL_SERVER_ERROR")) {
                                            showInfoDialog("Account with this email address already exist.");
                                        }
                                        else {
                                            String errorMessage = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "creating an account");
                                            if (errorMessage != null) {
                                                showInfoDialog(errorMessage);
                                            }
                                        }
                                    }
                                    else if (getActivity() != null) {
                                        ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionAgeGatePassedEvent(fianlAge);
                                        ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionEmailAccountStagePassedEvent("Created");
                                        mResultListener.loginAndCreateAccountResult(fragment, true);
                                    }
                                }
                            }, true);
                }
            }
            else
            {
                showInfoDialog("Password must contain at least one lowercase letter, one uppercase letter, and one digit.");
            }
        }
    }

    /**
     * Asks a confirmation question. Only a "YES" answer records age 0 and the "Skipped" event and
     * reports success to the listener, and any answer dismisses the question dialog. Its tag,
     * "generalQuestionDialog", is not among those that canExecuteButton checks.
     */
    private void skip() {
        GeneralQuestionDialogFragment generalQuestionDialog = new GeneralQuestionDialogFragment();
        final CreateAccountDialogFragment fragment = this;
        generalQuestionDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                if (buttonName.equals("YES")) {
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionAgeGatePassedEvent(0);
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionEmailAccountStagePassedEvent("Skipped");
                    mResultListener.loginAndCreateAccountResult(fragment, true);
                }

                dialog.dismiss();
            }
        });
        generalQuestionDialog.setQuestionString((String)mContext.getResources().getText(R.string.login_and_create_account_skip_note));
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(generalQuestionDialog, "generalQuestionDialog");
        transaction.commit();
        // Running the pending transactions makes the question dialog appear now instead of on a
        // later pass of the main loop.
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Does nothing when no fragment manager is available. Only a button named "OK" turns
     * cancelation back on.
     */
    private void showInfoDialog(String message) {
        if (getFragmentManager() != null) {
            GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();
            infoDialog.setInfoString(message);
            infoDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    if (buttonName.equals("OK"))
                        enableButton();
                }
            });
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(infoDialog, "infoDialog");
            transaction.commit();
            // Running the transaction at once puts the "infoDialog" tag in place before the next
            // button click checks it.
            getFragmentManager().executePendingTransactions();
        }
    }

    private IndefiniteProgressDialogFragment showIndefiniteProgressDialog() {
        IndefiniteProgressDialogFragment indefiniteProgressDialog = new IndefiniteProgressDialogFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(indefiniteProgressDialog, "indefiniteProgressDialog");
        transaction.commit();
        getFragmentManager().executePendingTransactions();

        return indefiniteProgressDialog;
    }

    /**
     * Without a fragment manager, the dialog is dismissed directly. Otherwise it is removed in a
     * transaction that runs at once, so its tag is gone before the next button check.
     */
    private void dismissIndefiniteProgressDialog(IndefiniteProgressDialogFragment indefiniteProgressDialog) {
        if (getFragmentManager() == null) {
            indefiniteProgressDialog.dismiss();
        }
        else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(indefiniteProgressDialog);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * True only when none of the three tags is present in the fragment manager.
     */
    private boolean canExecuteButton() {
        return getFragmentManager().findFragmentByTag("infoDialog") == null
            && getFragmentManager().findFragmentByTag("indefiniteProgressDialog") == null
            && getFragmentManager().findFragmentByTag("resetPasswordDialog") == null;
    }

    /**
     * Makes the fragment non-cancelable and turns off the outside-touch checks until an info
     * dialog's OK calls enableButton.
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
