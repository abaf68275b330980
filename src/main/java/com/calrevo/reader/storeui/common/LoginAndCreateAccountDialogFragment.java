/*
 * Shows one dialog with a login form and a create-account form, checks the input locally, and
 * sends it to the store back end reached through ReaderStoreUiMainActivity. Each button first
 * passes through onDialogButtonClicked and canExecuteButton, then calls disableButton so the
 * dialog cannot be cancelled while work is running. Child dialogs (info, progress, reset password,
 * skip question) are added by tag and committed at once, and canExecuteButton looks those tags up
 * to block further presses. Cancelling is allowed again only when the user confirms an info dialog
 * with OK or cancels the reset-password dialog. On success the owner is told through the result
 * listener with true.
 */
package com.calrevo.reader.storeui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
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

public class LoginAndCreateAccountDialogFragment extends ReaderDialogFragment {

    private Context mContext;

    /**
     * Created with the fragment, so it is bound to the Looper of the thread that builds it, and
     * the delayed outside-touch checks run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Read by every delayed outside-touch check at the moment the check runs, not at touch time;
     * disableButton and enableButton keep it equal to the DialogFragment cancelable flag.
     */
    private  boolean mCancelable = true;
    /**
     * Read only in onCreateView, so setSkipButtonVisibility has no effect once the view exists.
     */
    private boolean mSkipButtonVisibility = true;

    private LinearLayout mLoginBackground;
    private LinearLayout mCreateAccountBackground;

    private EditText mLoginEmailEditText;
    private EditText mLoginPasswordEditText;
    private EditText mCreateAccountAgeEditText;
    private EditText mCreateAccountEmailEditText;
    private EditText mCreateAccountPasswordEditText;
    private EditText mCreateAccountConfirmPasswordEditText;

    private Button mLoginButton;
    private Button mForgotPasswordButton;
    private Button mCreateAccountButton;
    private Button mSkipButton;

    /**
     * Called without a null check on every success path, so it must be set before a login, account
     * creation or skip can succeed.
     */
    private LoginAndCreateAccountResultListener mResultListener = null;

    public interface LoginAndCreateAccountResultListener {
        void loginAndCreateAccountResult(ReaderDialogFragment dialog, boolean result);
    }

    /**
     * The background layouts are assigned in onCreateView, which runs before onStart, so both are
     * non-null here.
     */
    public void onStart() {
        super.onStart();

        mLoginBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int touch_x = (int) event.getX();
                    final int touch_y = (int) event.getY();
                    // The coordinates are local to the touched background view and are handed to
                    // checkClickOutSide 250 ms later, only if cancelling is still allowed when the
                    // runnable runs.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (mCancelable) {
                                checkClickOutSide(v, touch_x, touch_y);
                            }
                        }
                    }, 250);
                    // Returning false leaves the touch unconsumed, so the fields and buttons
                    // inside the background still receive it.
                    return false;
                }
                return false;
            }
        });

        mCreateAccountBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int touch_x = (int) event.getX();
                    final int touch_y = (int) event.getY();
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (mCancelable) {
                                checkClickOutSide(v, touch_x, touch_y);
                            }
                        }
                    }, 250);
                    return false;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view holds reader_dialog_container_layout, and the inflated
        // login/create-account content is added into it further down.
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        final View createAccountView = inflater.inflate(R.layout.login_and_create_account_dialog_view, container, false);

        // Touches outside the dialog's bounds cancel it, unless an operation is in progress
        getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                final int touch_x = (int) event.getX();
                final int touch_y = (int) event.getY();
                // The 250 ms delay lets a button press in the same gesture call disableButton
                // first; because mCancelable is read only inside the runnable, that press then
                // prevents the cancel.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (mCancelable) {
                            Rect dialogBounds = new Rect();
                            v.getHitRect(dialogBounds);
                            // The hit rect is in parent coordinates while the touch point is in
                            // the decor view's own coordinates; a point outside it counts as
                            // outside the dialog.
                            if (!dialogBounds.contains(touch_x, touch_y)) {
                                Dialog dialog = getDialog();
                                // Cancel goes through the Dialog when one exists so cancel
                                // listeners run; dismiss is only the fallback.
                                if (dialog != null)
                                    dialog.cancel();
                                else
                                    dismiss();
                            }
                        }
                    }
                }, 250);
                // Always false, so the decor view never swallows touches meant for the dialog
                // content.
                return false;
            }
        });

        mLoginBackground = (LinearLayout)createAccountView.findViewById(R.id.login_dialog_background);
        mCreateAccountBackground = (LinearLayout)createAccountView.findViewById(R.id.create_account_dialog_background);
        mLoginEmailEditText = (EditText)createAccountView.findViewById(R.id.login_dialog_email_textfield);
        mLoginPasswordEditText = (EditText)createAccountView.findViewById(R.id.login_dialog_password_textfield);
        mCreateAccountAgeEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_age_textfield);
        mCreateAccountEmailEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_email_textfield);
        mCreateAccountPasswordEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_password_textfield);
        mCreateAccountConfirmPasswordEditText = (EditText)createAccountView.findViewById(R.id.create_account_dialog_confirm_password_textfield);
        mLoginButton = (Button)createAccountView.findViewById(R.id.login_dialog_login_button);
        mForgotPasswordButton = (Button)createAccountView.findViewById(R.id.login_dialog_forgot_password_button);
        mCreateAccountButton = (Button)createAccountView.findViewById(R.id.create_account_dialog_create_account_button);
        mSkipButton = (Button)createAccountView.findViewById(R.id.create_account_dialog_skip_button);

        if (mSkipButtonVisibility) {
            mSkipButton.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the button's space in the layout, so the other views do not move
            // when it is hidden.
            mSkipButton.setVisibility(View.INVISIBLE);
        }

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The base class is notified first; the action runs only if no info, progress or
                // reset-password dialog is already showing.
                onDialogButtonClicked(v);

                if (canExecuteButton())
                    login();
            }
        });

        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogButtonClicked(v);

                if (canExecuteButton())
                    forgotPassword();
            }
        });

        mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        mCreateAccountAgeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // Runs only when focus leaves the age field. An empty or non-numeric age
                    // throws and is ignored here; for example "12" clears all four create-account
                    // fields, while "abc" changes nothing.
                    if (!hasFocus && Integer.parseInt(getCreateAccountAge()) < 13) {
                        showInfoDialog("The account has to be created by your parents, please get your parents to create the account for you.");
                        mCreateAccountAgeEditText.setText("");
                        mCreateAccountEmailEditText.setText("");
                        mCreateAccountPasswordEditText.setText("");
                        mCreateAccountConfirmPasswordEditText.setText("");
                    }
                }
                catch (NumberFormatException exception) {
                }
            }
        });

        // Making the buttons focusable in touch mode lets the next-focus ids below move focus from
        // the last password field onto the button; that also takes focus off the age field and so
        // triggers its check.
        mLoginButton.setFocusableInTouchMode(true);
        mLoginPasswordEditText.setNextFocusForwardId(R.id.login_dialog_login_button);

        mCreateAccountButton.setFocusableInTouchMode(true);
        mCreateAccountConfirmPasswordEditText.setNextFocusForwardId(R.id.create_account_dialog_create_account_button);
        mCreateAccountConfirmPasswordEditText.setNextFocusDownId(R.id.create_account_dialog_create_account_button);

        LinearLayout linearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
        linearLayout.addView(createAccountView);

        // Keeps the soft keyboard hidden when the dialog first appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The window's own outside-touch cancel is turned off; the decor-view listener above
        // handles outside touches instead, gated by mCancelable.
        getDialog().setCanceledOnTouchOutside(false);

        return parentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
        super.onDismiss(dialog);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    public void setLoginAndCreateAccountResultListener(LoginAndCreateAccountResultListener loginAndCreateAccountResultListener) {
        mResultListener = loginAndCreateAccountResultListener;
    }

    public void setSkipButtonVisibility(boolean visiable) {
        mSkipButtonVisibility = visiable;
    }

    /**
     * Reads the live field text, so this and the other getters work only after onCreateView has
     * assigned the fields.
     */
    public String getLoginEmail() {
        return mLoginEmailEditText.getText().toString();
    }

    public String getLoginPassword() {
        return mLoginPasswordEditText.getText().toString();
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

    private void login() {
        // Cancelling is blocked from here on; the empty-email info dialog turns it back on when
        // the user presses OK.
        disableButton();

        if (getLoginEmail().equals("")) {
            showInfoDialog("Email address can not be empty.");
            return;
        }

        // The same progress dialog instance is kept so the callback removes exactly the one it
        // added.
        final IndefiniteProgressDialogFragment indefiniteProgressDialog = showIndefiniteProgressDialog();
        final ReaderDialogFragment fragment = this;
        ((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().loginUser(getLoginEmail(), getLoginPassword(), new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                dismissIndefiniteProgressDialog(indefiniteProgressDialog);

                if (error != null) {
                    // The three credential errors give the same message and clear only the
                    // password, leaving the email for another try.
                    if (error.domain.equals("ReaderServerApiError") && (error.code.equals("INVALID_PASSWORD") || error.code.equals("INVALID_EMAIL_ADDRESS") || error.code.equals("UNKNOWN_USER_ACCOUNT"))) {
                        showInfoDialog("Invalid email address or password.");
                        mLoginPasswordEditText.setText("");
                    }
                    else {
                        // Any other error is turned into text by the exception handler with the
                        // action name; if it returns null nothing is shown.
                        String errorMessage = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "loggin in");
                        if (errorMessage != null) {
                            showInfoDialog(errorMessage);
                        }
                    }
                } else if (getActivity() != null) {
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionAgeGatePassedEvent(0);
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionEmailAccountStagePassedEvent("Logged-in");
                    // Reached only on success while the fragment is still attached to an activity;
                    // the age-gate event is logged with age 0 because login asks for no age.
                    mResultListener.loginAndCreateAccountResult(fragment, true);
                }
            }
        }, true);
    }

    private void forgotPassword() {
        // Blocks cancelling while the reset dialog is open; enableButton runs again only on its
        // Cancel button or via the OK of the follow-up info dialog.
        disableButton();

        ResetPasswordDialogFragment resetPasswordDialog = new ResetPasswordDialogFragment();
        resetPasswordDialog.setResetPasswordResultListener(new ResetPasswordDialogFragment.ResetPasswordResultListener() {
            @Override
            public void resetPasswordResult(ReaderDialogFragment dialog) {
                // The reset dialog is dismissed before the confirmation appears, so the
                // "resetPasswordDialog" tag no longer blocks this dialog's buttons.
                dialog.dismiss();
                showInfoDialog("We have sent you an email with instruction to reset your password.");
            }
        });
        resetPasswordDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                if (buttonName.equals("Cancel"))
                    enableButton();
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(resetPasswordDialog, "resetPasswordDialog");
        fragmentTransaction.commit();
        // Running the transaction now puts the tag in the fragment manager at once, so
        // canExecuteButton rejects a second tap that arrives right after.
        getFragmentManager().executePendingTransactions();
    }

    private void createAccount() {
        // Each failed check below returns after showing an info dialog, whose OK button makes the
        // dialog cancelable again.
        disableButton();

        int age = 0;
        try {
            // An empty or non-numeric age throws NumberFormatException and is handled as a missing
            // age; an age under 13 keeps the age text but clears email and both passwords.
            age = Integer.parseInt(getCreateAccountAge());
            if (age < 13) {
                showInfoDialog("The account has to be created by your parents, please get your parents to create the account for you.");
                mCreateAccountEmailEditText.setText("");
                mCreateAccountPasswordEditText.setText("");
                mCreateAccountConfirmPasswordEditText.setText("");
                return;
            }
        }
        catch (NumberFormatException exception) {
            showInfoDialog("Please tell us your age.");
            mCreateAccountPasswordEditText.setText("");
            mCreateAccountConfirmPasswordEditText.setText("");
            return;
        }

        if (getCreateAccountEmail().equals("")) {
            showInfoDialog("Email address can not be empty.");
            mCreateAccountPasswordEditText.setText("");
            mCreateAccountConfirmPasswordEditText.setText("");
            return;
        }
        // Length is checked first: "Ab1" is rejected here for being shorter than 8, before any
        // character classes are examined.
        if (getCreateAccountPassword().length() < 8) {
            showInfoDialog("Password must be at least 8 characters long.");
            mCreateAccountPasswordEditText.setText("");
            mCreateAccountConfirmPasswordEditText.setText("");
            return;
        }

        boolean foundLowercaseChar = false;
        boolean foundUppercaseChar = false;
        boolean foundDigit = false;
        // Each character counts toward at most one class by the else-if order; symbols count
        // toward none. For example "abcdefg1" has lowercase letters and a digit but no uppercase
        // letter and is rejected, while "Abcdefg1" passes.
        for (char c : getCreateAccountPassword().toCharArray()) {
            if (Character.isLowerCase(c) == true)
                foundLowercaseChar = true;
            else if (Character.isUpperCase(c) == true)
                foundUppercaseChar = true;
            else if (Character.isDigit(c) == true)
                foundDigit = true;
        }

        // Unlike the earlier checks, these two failures keep the typed passwords in the fields.
        if (foundLowercaseChar == false || foundUppercaseChar == false || foundDigit == false) {
            showInfoDialog("Password must contain at least one lowercase letter, one uppercase letter, and one digit.");
            return;
        }
        else if (getCreateAccountPassword().equals(mCreateAccountConfirmPasswordEditText.getText().toString()) == false) {
            showInfoDialog("Password does not match.");
            return;
        }

        final IndefiniteProgressDialogFragment indefiniteProgressDialog = showIndefiniteProgressDialog();
        // Copied to a final local because the anonymous callback can only capture effectively
        // final values.
        final int finalAge = age;
        final ReaderDialogFragment fragment = this;
        ((ReaderStoreUiMainActivity)getActivity()).getReaderStoreUiBackEnd().registerUser(getCreateAccountEmail(), getCreateAccountPassword(), new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                dismissIndefiniteProgressDialog(indefiniteProgressDialog);

                if (error != null) {
                    // Each of the two known server codes shows its own message; every other error
                    // goes through the exception handler as in login.
                    if (error.domain.equals("ReaderServerApiError") && error.code.equals("INVALID_EMAIL_ADDRESS")) {
                        showInfoDialog("Invalid email address.");
                    }
                    else if (error.domain.equals("ReaderServerApiError") && error.code.equals("INTERNAL_SERVER_ERROR")) {
                        showInfoDialog("Account with this email address already exist.");
                    }
                    else {
                        String errorMessage = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(error, "creating an account");
                        if (errorMessage != null) {
                            showInfoDialog(errorMessage);
                        }
                    }
                } else if (getActivity() != null) {
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionAgeGatePassedEvent(finalAge);
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionEmailAccountStagePassedEvent("Created");
                    // Unlike login, the age-gate event carries the age the user entered.
                    mResultListener.loginAndCreateAccountResult(fragment, true);
                }
            }
        }, true);
    }

    private void skip() {
        // Unlike the other actions, skip does not call disableButton, so the dialog stays
        // cancelable while the question is shown.
        GeneralQuestionDialogFragment generalQuestionDialog = new GeneralQuestionDialogFragment();
        final ReaderDialogFragment fragment = this;
        generalQuestionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                // Only "YES" records the skip and reports success; every button closes the
                // question dialog.
                if (buttonName.equals("YES")) {
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionAgeGatePassedEvent(0);
                    ((ReaderStoreUiMainActivity)getActivity()).getAnalyticsCollector().addSubscriptionEmailAccountStagePassedEvent("Skipped");
                    mResultListener.loginAndCreateAccountResult(fragment, true);
                }
                dialog.dismiss();
            }
        });
        generalQuestionDialog.setQuestionString((String)mContext.getResources().getText(R.string.login_and_create_account_skip_note));

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(generalQuestionDialog, "generalQuestionDialog");
        fragmentTransaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    private void showInfoDialog(String infoString) {
        // A null fragment manager means this fragment is no longer attached, for example when a
        // back-end callback arrives after it was removed; the message is then dropped.
        if (getFragmentManager() == null)
            return;

        GeneralInfoDialogFragment infoDialog = new GeneralInfoDialogFragment();
        infoDialog.setInfoString(infoString);
        infoDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                // Only the OK button makes this dialog cancelable again; the "infoDialog" tag
                // blocks this dialog's buttons until the info dialog is gone.
                if (buttonName.equals("OK"))
                    enableButton();
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(infoDialog, "infoDialog");
        fragmentTransaction.commit();
        // Committing at once makes the "infoDialog" tag visible to canExecuteButton right away.
        getFragmentManager().executePendingTransactions();
    }

    private IndefiniteProgressDialogFragment showIndefiniteProgressDialog() {
        IndefiniteProgressDialogFragment indefiniteProgressDialog = new IndefiniteProgressDialogFragment();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(indefiniteProgressDialog, "indefiniteProgressDialog");
        fragmentTransaction.commit();
        getFragmentManager().executePendingTransactions();

        // The caller keeps this instance and passes it to dismissIndefiniteProgressDialog when the
        // back-end call finishes.
        return indefiniteProgressDialog;
    }

    private void dismissIndefiniteProgressDialog(IndefiniteProgressDialogFragment indefiniteProgressDialog) {
        // When detached, there is no fragment manager to remove it through, so the progress dialog
        // is dismissed directly.
        if (getFragmentManager() == null)
            indefiniteProgressDialog.dismiss();
        else {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(indefiniteProgressDialog);
            fragmentTransaction.commit();
            // Removing it at once clears the "indefiniteProgressDialog" tag before the callback
            // may add an info dialog or report success.
            getFragmentManager().executePendingTransactions();
        }
    }

    private boolean canExecuteButton() {
        // Returns true only when none of the three tagged child dialogs is in the fragment
        // manager.
        if (getFragmentManager().findFragmentByTag("infoDialog") != null ||
            getFragmentManager().findFragmentByTag("indefiniteProgressDialog") != null ||
            getFragmentManager().findFragmentByTag("resetPasswordDialog") != null)
            return false;
        else
            return true;
    }

    private void disableButton() {
        // Despite the name, no button is disabled; both the delayed outside-touch checks and the
        // DialogFragment's own cancel handling are turned off through the shared flag.
        mCancelable = false;
        setCancelable(mCancelable);
    }

    private void enableButton() {
        // Restores both the flag and the DialogFragment cancelable state, so outside touches and
        // cancel work again.
        mCancelable = true;
        setCancelable(mCancelable);
    }
}
