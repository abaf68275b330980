/*
 * Drives the account screen of the reader store UI. It binds the buttons and labels of a given
 * layout and subscribes to back-end notifications for user info, subscription ownership, server
 * setting and the subscription manage button. It turns their results into one of the
 * UserViewStates, which UpdateState maps to visibilities. The constructor already requests the
 * server list; LoadUserInfo must be called to start the user and subscription notifications, and
 * unregisterFromNotifications releases every handle. Taps go through onClick, which sets the
 * activity's popup flag so only one popup runs at a time; a handler or its dialog callback clears
 * the flag again. The Context must be a ReaderStoreUiMainActivity, since every back-end call casts
 * it to that type.
 */
package com.calrevo.reader.storeui.common;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrevo.reader.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for all seven buttons and as the two-finger long-click listener for
 * the reset button, so each callback tells the source apart by comparing the view with the stored
 * button fields.
 */
public class AccountUserView implements View.OnClickListener, CustomFontButton.TwoFingerLongClickListener{
    
    private View mView;
    /**
     * Last dialog shown through ShowDialog; while it is still visible, further ShowDialog calls
     * are refused. Dialogs added directly by the login, create-account and promo-code error paths
     * are not tracked here.
     */
    private ReaderDialogFragment mCurrentDialog;
    private UserViewListener mListener;

    private String mUserId;
    private String mUserName;
    private Date mRenewalDate;
    /**
     * Starts as NOT_EXPIRED, so until ownership info arrives the promo-code flow is asked to
     * display create-account only; only the subscription callback changes it afterwards.
     */
    ReaderStoreUiBackEndDataType.SubscriptionExpirationState mSubscriptionState;

    private Button mSubscriptionButton;
    private Button mPasswordButton;
    private Button mLogoutButton;
    private Button mLoginButton;
    private Button mCreateAccountButton;
    private CustomFontButton mResetButton;
    private Button mApplyPromoCodeButton;

    private TextView mTextViewUserId;
    private TextView mTextViewUserName;
    private TextView mTextViewRenewalDate;
    private TextView mTextViewSubscriptionExpired;
    /**
     * Filled by the server list callback; mCurrentServer holds the name of the selected entry and
     * is handed to the reset dialog.
     */
    private List<ReaderStoreUiBackEndDataType.RDServerDetail> mServerList;
    private String mCurrentServer;

    /**
     * Handles returned by the back-end registrations. Each is non-null only while registered and
     * is set back to null after unregistering, so a repeated unregister call skips it.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mUserInfoRegisterHandle;
    private UnityInteropCallbackManager.RegisteredCallbackHandle mServerSettingChangedRegisterHandle;
    private UnityInteropCallbackManager.RegisteredCallbackHandle mSubOwnershipChangedCbRegisterHandle;
    /**
     * Guarded by a null check in registerSubscriptionManageButtonStateChangeListener, so calling
     * LoadUserInfo again does not add a second manage-button listener.
     */
    private SubscriptionPurchaseManager.ListenerHandle mSubManageBtnStateChangeListenerHandle = null;

    private Context mContext;
    /**
     * Set by the latest user-info or subscription callback and read only by UpdateState.
     */
    UserViewStates mUserViewState;

    /**
     * Set by a two-finger long press on the reset button so that the next plain click on that
     * button is swallowed instead of opening the reset dialog.
     */
    private boolean mIsLongClickRegistered;

    /**
     * unserview_unknown is the initial value and has no case of its own in UpdateState, so it
     * falls to the default branch that hides every account button and both status labels.
     */
    public enum UserViewStates {
        unserview_unknown,
        userview_new_user,
        userview_registered_user,
        userview_expired_user,
        userview_subscribed_user,
        userview_unregistered_expired_user,
        userview_unregistered_subscribed_user
    }

    /**
     * The view must contain all the listed ids, since each result is cast and used without a
     * check. The four labels start INVISIBLE, keeping their layout space, until data arrives. The
     * constructor ends by requesting the server list and registering for server changes, so
     * mCurrentServer can be known before the reset button is used.
     */
    public AccountUserView(View view, Context context){
        mView = view;
        mContext = context;
        mUserId = null;
        mUserName = null;
        mRenewalDate = null;
        mSubscriptionState = ReaderStoreUiBackEndDataType.SubscriptionExpirationState.NOT_EXPIRED;
        mSubscriptionButton = (Button) mView.findViewById(R.id.manage_button);
        mPasswordButton = (Button) mView.findViewById(R.id.change_password_button);
        mLogoutButton = (Button) mView.findViewById(R.id.logout_button);
        mLoginButton = (Button) mView.findViewById(R.id.login_button);
        mCreateAccountButton = (Button) mView.findViewById(R.id.create_account_button);
        mResetButton = (CustomFontButton) mView.findViewById(R.id.reset_button);
        mApplyPromoCodeButton = (Button) mView.findViewById(R.id.apply_promo_code_button);
        mTextViewUserId = (TextView) mView.findViewById(R.id.textview_user_id);
        mTextViewUserName = (TextView) mView.findViewById(R.id.textview_user_name);
        mTextViewRenewalDate= (TextView) mView.findViewById(R.id.textview_renew_date);
        mTextViewSubscriptionExpired = (TextView) mView.findViewById(R.id.textview_subscription_expired);

        mTextViewUserId.setVisibility(View.INVISIBLE);
        mTextViewUserName.setVisibility(View.INVISIBLE);
        mTextViewRenewalDate.setVisibility(View.INVISIBLE);
        mTextViewSubscriptionExpired.setVisibility(View.INVISIBLE);

        mSubscriptionButton.setOnClickListener(this);
        mPasswordButton.setOnClickListener(this);
        mLogoutButton.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mCreateAccountButton.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mResetButton.SetOnTwoFingerLongClickListener(this);
        mApplyPromoCodeButton.setOnClickListener(this);

        mUserViewState = UserViewStates.unserview_unknown;

        mIsLongClickRegistered = false;
        mCurrentDialog = null;

        getServerDetails();
    }

    /**
     * Starts the user-info and subscription-ownership notifications and the manage-button
     * listener. Results arrive later through callbacks, so mUserViewState stays unserview_unknown
     * until one of them fires.
     */
    public void LoadUserInfo(){
        GetUserInfo();
        GetSubscriptionInfo();
        registerSubscriptionManageButtonStateChangeListener();
    }
    
    /**
     * Applies mUserViewState to the logout, login, create-account and password buttons and to the
     * renewal and expired labels. The subscription, reset and promo buttons and the id and name
     * labels are not touched here. Registered and subscribed users get the same visibility. The
     * unregistered states show only create account, and the expired states swap the renewal date
     * for the expired label.
     */
    public void UpdateState(){
        switch(mUserViewState){
            case userview_new_user:{
                mLogoutButton.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.VISIBLE);
                mCreateAccountButton.setVisibility(View.GONE);
                mPasswordButton.setVisibility(View.GONE);
                mTextViewRenewalDate.setVisibility(View.GONE);
                mTextViewSubscriptionExpired.setVisibility(View.GONE);
            }
            break;

            case userview_registered_user:{
                mLogoutButton.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.GONE);
                mCreateAccountButton.setVisibility(View.GONE);
                mPasswordButton.setVisibility(View.VISIBLE);
                mTextViewRenewalDate.setVisibility(View.VISIBLE);
                mTextViewSubscriptionExpired.setVisibility(View.GONE);
            }
            break;

            case userview_subscribed_user:{
                mLogoutButton.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.GONE);
                mCreateAccountButton.setVisibility(View.GONE);
                mPasswordButton.setVisibility(View.VISIBLE);
                mTextViewRenewalDate.setVisibility(View.VISIBLE);
                mTextViewSubscriptionExpired.setVisibility(View.GONE);
            }
            break;

            case userview_expired_user:{
                mLogoutButton.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.GONE);
                mCreateAccountButton.setVisibility(View.GONE);
                mPasswordButton.setVisibility(View.VISIBLE);
                mTextViewRenewalDate.setVisibility(View.GONE);
                mTextViewSubscriptionExpired.setVisibility(View.VISIBLE);
            }
            break;

            case userview_unregistered_subscribed_user:{
                mLogoutButton.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.GONE);
                mCreateAccountButton.setVisibility(View.VISIBLE);
                mPasswordButton.setVisibility(View.GONE);
                mTextViewRenewalDate.setVisibility(View.VISIBLE);
                mTextViewSubscriptionExpired.setVisibility(View.GONE);
            }
            break;

            case userview_unregistered_expired_user:{
                mLogoutButton.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.GONE);
                mCreateAccountButton.setVisibility(View.VISIBLE);
                mPasswordButton.setVisibility(View.GONE);
                mTextViewRenewalDate.setVisibility(View.GONE);
                mTextViewSubscriptionExpired.setVisibility(View.VISIBLE);
            }
            break;

            // Reached for unserview_unknown: everything this method controls is hidden.
            default:{
                mLogoutButton.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.GONE);
                mCreateAccountButton.setVisibility(View.GONE);
                mPasswordButton.setVisibility(View.GONE);
                mTextViewRenewalDate.setVisibility(View.GONE);
                mTextViewSubscriptionExpired.setVisibility(View.GONE);
            }
        } 
    }

    public interface UserViewListener{        //Implemented by the hosting fragment
         void onUserInfoChanged();
    }

    /**
     * The listener must be the AccountFragment hosting this view, because ShowDialog casts it to
     * that type to obtain a fragment manager. With no listener set, no dialog is shown.
     */
    public void SetListener(UserViewListener listener){
        mListener = listener;
    }

    /**
     * Reached from the logout confirmation, where logout is carried out as a back-end factory
     * reset. The dialog passed in is dismissed in either outcome, and a failure is only logged.
     */
    public void onFactoryReset(ReaderDialogFragment dialog){
        Log.d("AccountUserView", "Executing Factory Reset");
        final ReaderDialogFragment fDialog = dialog;
        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().factoryReset(
                new ReaderStoreUiBackEnd.OperationResultCallback(){
                    @Override
                    public void call(UnityInteropError error) {
                        if(error==null){
                            Log.d("AccountUserView", "Factory Reset Successful!");
                            fDialog.dismiss();
                        }
                        else{
                            Log.d("AccountUserView", "Factory Reset Failed");
                            fDialog.dismiss();
                        }

                    }
                },
                /* invokeCallbackOnMainThread */ true);
    }

    /**
     * Registers for user-info change notifications and keeps the handle for
     * UnregisterUserInfoNotification. The registration result callback only logs a failure.
     */
    public void GetUserInfo(){
        final ReaderStoreUiBackEnd.UserInfoChangedNotificationCallback userInfoCallback = new ReaderStoreUiBackEnd.UserInfoChangedNotificationCallback() {
            @Override
            public void call(String userId, String userName, String sessionId) {
                Log.d("AccountUserView", "user_info_callback: callback received");
                // Only a non-null userId counts as info. userName may still be null, which
                // onUserInfoReceived treats as a new user; a null id leaves the view unchanged.
                if(userId != null){
                    Log.d("AccountUserView", "user_info_callback: user Id: " + userId);
                    mUserId = userId;
                    mUserName = userName;
                    onUserInfoReceived();
                }
                else{
                    Log.d("AccountUserView", "No user info received");
                }
            }
        };

        final ReaderStoreUiBackEnd.OperationResultCallback registerUserInfoCallback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountFragment", "register_user_info received ");
                if (error != null) {
                    Log.d("AccountFragment", "register_userInfo_callback: register unsuccessful");
                    Log.d("AccountFragment", "register_userInfo_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountFragment", "Registering get_user_info");
        mUserInfoRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerUserInfoChangedNotification(
                registerUserInfoCallback,
                userInfoCallback,
                true);
    }

    /**
     * Registers for subscription ownership changes. Each non-null ownership copies its last
     * expiration time and expiration state into the fields before the state is recomputed; null
     * means no subscription and changes nothing.
     */
    public void GetSubscriptionInfo(){
        final ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback subscriptionInfoCallback = new ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback() {
            @Override
            public void call(ReaderStoreUiBackEndDataType.RDOwnership currentOwnership) {
                Log.d("AccountUserView", "subscription_info_callback: callback received");
                if(currentOwnership != null){
                    mRenewalDate = currentOwnership.lastExpirationTime;
                    mSubscriptionState = currentOwnership.subscriptionExpirationState;
                    onSubscriptionInfoReceived();
                }
                else{
                    Log.d("AccountUserView", "subscription_info_callback: User not subscribed");
                }
            }
        };

        final ReaderStoreUiBackEnd.OperationResultCallback registerSubscriptionInfoCallback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountUserView", "register_subscriptionInfo_callback received ");
                if (error != null) {
                    Log.d("AccountUserView", "register_subscriptionInfo_callback: register unsuccessful");
                    Log.d("AccountUserView", "register_subscriptionInfo_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountUserView", "Registering subscriptionInfo");
        mSubOwnershipChangedCbRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerCurrentSubscriptionOwnershipChangedNotification(
                registerSubscriptionInfoCallback,
                subscriptionInfoCallback,
                true);
    }

    /**
     * Always shows the user id. A non-null user name gives userview_registered_user; otherwise the
     * result is userview_new_user, with the name label emptied and hidden. This overwrites any
     * subscribed or expired state set earlier, so the final state depends on which callback fired
     * last.
     */
    public void onUserInfoReceived(){
            mTextViewUserId.setText("User ID: " + mUserId);    //Set User Id
            mTextViewUserId.setVisibility(View.VISIBLE);
            if(mUserName != null){
                mUserViewState = UserViewStates.userview_registered_user;
                Log.d("AccountUserView", "user name: " + mUserName);
                mTextViewUserName.setText(mUserName);           //Set User Name
                mTextViewUserName.setVisibility(View.VISIBLE);
            }
            else {
                mUserViewState = UserViewStates.userview_new_user;
                mTextViewUserName.setText("");           //Set User Name
                mTextViewUserName.setVisibility(View.INVISIBLE);
                Log.d("AccountUserView", "received user name null");
            }
            UpdateState();
        
    }
    
    public void onSubscriptionInfoReceived(){
        // Pattern MM/dd/yyyy, using the device's default locale and time zone, since no others are
        // passed.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        mTextViewRenewalDate.setText(sdf.format(mRenewalDate));

        // NOT_EXPIRED and EXPIRING both count as subscribed, and the user name picks the
        // registered or unregistered variant. For example, EXPIRING with mUserName null gives
        // userview_unregistered_subscribed_user. If user info has not arrived yet, mUserName is
        // still null and the unregistered variant is chosen. Any other expiration state leaves
        // mUserViewState unchanged, though UpdateState still runs.
        if ((mSubscriptionState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.NOT_EXPIRED) ||
                (mSubscriptionState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.EXPIRING)) {
            if (mUserName != null) {
                mUserViewState = UserViewStates.userview_subscribed_user;
            } else {
                mUserViewState = UserViewStates.userview_unregistered_subscribed_user;
            }
        } else if (mSubscriptionState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.EXPIRED) {
            if (mUserName != null) {
                mUserViewState = UserViewStates.userview_expired_user;
            } else {
                mUserViewState = UserViewStates.userview_unregistered_expired_user;
            }
        }
        UpdateState();
    }

    /**
     * The listener forwards button state from the purchase manager straight onto
     * mSubscriptionButton; the handle is kept for
     * unregisterSubscriptionPurchaseButtonStateChangeListener.
     */
    private void registerSubscriptionManageButtonStateChangeListener() {
        if (mSubManageBtnStateChangeListenerHandle == null) {
            mSubManageBtnStateChangeListenerHandle =
                    ((ReaderStoreUiMainActivity)mContext)
                            .getSubscriptionPurchaseManager()
                            .registerSubscriptionManageButtonStateChangeListener(
                                    new SubManageBtnStateChangeListener());
        }
    }

    /**
     * The manage button's visibility, clickability and text come only from this listener, because
     * UpdateState never touches it. The indeterminate-progress flag is not used.
     */
    private class SubManageBtnStateChangeListener
            implements SubscriptionPurchaseManager.SubscriptionManageButtonStateChangeListener {

        @Override
        public void onSubscriptionManageButtonStateChange(
                boolean buttonVisible,
                boolean buttonEnabled,
                String buttonText,
                boolean showIndeterminateProgressIndicator) {
            mSubscriptionButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
            mSubscriptionButton.setClickable(buttonEnabled);
            mSubscriptionButton.setText(buttonText);
        }
    }

    /**
     * Releases all four registrations made by the constructor and LoadUserInfo. Each step checks
     * its own handle, so calling this twice, or before LoadUserInfo, skips handles that are
     * already null.
     */
    public void unregisterFromNotifications() {
        UnregisterServerInfoNotification();
        UnregisterUserInfoNotification();
        unregisterSubscriptionOwnershipChangedNotification();
        unregisterSubscriptionPurchaseButtonStateChangeListener();
    }
    private void UnregisterUserInfoNotification()
    {
        final ReaderStoreUiBackEnd.OperationResultCallback unregisterNotificationCallback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountUserView", "unregister_userInfo_callback received ");
                if (error != null) {
                    Log.d("AccountUserView", "unregister_userInfo_callback: register unsuccessful");
                    Log.d("AccountUserView", "unregister_userInfo_callback: error: " + error.msg);
                }
            }
        };

        Log.d("AccountUserView", "Unregistering get_user_info");
        // The handle's callback is disabled first, then the unregister request is sent with a
        // log-only result callback. The field is cleared afterwards so a repeated call skips this
        // block.
        if(mUserInfoRegisterHandle != null){
            mUserInfoRegisterHandle.disableCallback();
            ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterUserInfoChangedNotification(
                    unregisterNotificationCallback,
                    mUserInfoRegisterHandle,
                    true);
            mUserInfoRegisterHandle = null;
        }
    }

    private void unregisterSubscriptionOwnershipChangedNotification() {
        // Only logs the outcome of the unregister request; nothing else depends on it.
        ReaderStoreUiBackEnd.OperationResultCallback registerCbCallback =
                new ReaderStoreUiBackEnd.OperationResultCallback() {

                    @Override
                    public void call(UnityInteropError error) {
                        if (error == null) {
                            Log.d("AccountUserView",
                                    "unregisterSubOwnershipChangedNotification() - Successfully un"
                                            + "registered subscription ownership"
                                            + "changed notification callback");
                        } else {
                            Log.d("AccountUserView", "unregisterSubcriptionOwnershipChangedNotification()"
                                    + " - Failed to unregister subscription ownership"
                                    + "changed notification callback.  Error:  " + error.msg);
                        }
                    }
                };

        if (mSubOwnershipChangedCbRegisterHandle != null) {
            Log.d("AccountUserView",
                    "unregisterSubscriptionOwnershipChangedNotification() - Unregistering "
                            + "subscription ownership changed notification callback");
            mSubOwnershipChangedCbRegisterHandle.disableCallback();

            ((ReaderStoreUiMainActivity) mContext).getReaderStoreUiBackEnd()
                    .unregisterCurrentSubscriptionOwnershipChangedNotification(
                            registerCbCallback,
                            mSubOwnershipChangedCbRegisterHandle,
                            /*invokeCallbackOnMainThread=*/true);
            mSubOwnershipChangedCbRegisterHandle = null;
        }
    }

    private void unregisterSubscriptionPurchaseButtonStateChangeListener() {
        if (mSubManageBtnStateChangeListenerHandle != null) {
            // Unregister listener for subscription manage button state changes.
            mSubManageBtnStateChangeListenerHandle.unregisterListener();
            mSubManageBtnStateChangeListenerHandle = null;
        }
    }

    /**
     * Every tap first claims the activity-wide popup flag, and a tap is dropped while the flag is
     * set. The handler reached, or the dialog it opens, must clear the flag again; otherwise every
     * later tap on the screen is ignored.
     */
    @Override
    public void onClick(View v) {
        Log.d("AccountUserView","Button clicked");

        ReaderStoreUiMainActivity readerStoreUiMainActivity =
                (ReaderStoreUiMainActivity)mContext;
        if (readerStoreUiMainActivity.isPopupEnabled()) {
            // A popup is already shown, so ignore the tap.
            return;
        }
        readerStoreUiMainActivity.setIsPopupEnabled(true);

        if(v == mSubscriptionButton){
            onSubscriptionButtonClick();
            return;
        }
        else if(v == mPasswordButton){
            onPasswordButtonClick();
            return;
        }
        else if(v == mLogoutButton){
            onLogoutButtonClick();
            return;
        }
        else if(v == mLoginButton){
            onLoginButtonClick();
            return;
        }
        else if(v == mCreateAccountButton){
            onCreateAccountButtonClick();
            return;
        }
        else if(v == mResetButton){
            onResetButtonClick();
            return;
        }
        else if(v == mApplyPromoCodeButton){
            onApplyPromoCodeButtonClick();
            return;
        }
    }

    @Override
    public void OnTwoFingerLongClick(View v) {
        Log.d("AccountUserView", "2 Finger Long click registered for view");
        if(v == mResetButton){
            Log.d("AccountUserView", "Reset Button: two finger long touch received");
            mIsLongClickRegistered = true;
            ServerListDialogFragment serverListDialog = new ServerListDialogFragment();
            ShowDialog(serverListDialog, "Server List dialog");
        }
    }

    /**
     * Example: a long press sets the flag and opens the server list. The next onClick sets the
     * popup flag and comes here, which clears both flags and returns without a reset dialog. A
     * plain click without a prior long press opens the reset dialog with the current server name.
     */
    public void onResetButtonClick(){
        if(mIsLongClickRegistered){
            mIsLongClickRegistered = false;
            ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
            return;
        }
        Log.d("AccountUserView","Reset Button clicked");
        ResetAppDialogFragment resetAppDialog = new ResetAppDialogFragment();
        // mCurrentServer may still be null if the server list has not arrived yet or was refused.
        resetAppDialog.mCurrentServer = mCurrentServer;   //pass mcurrentserver for reset dialog
        ShowDialog(resetAppDialog, "Factory Reset Dialog");
    }

    /**
     * Delegates to the purchase manager, which decides what the manage button does. The popup flag
     * is cleared only in the completion callback.
     */
    public void onSubscriptionButtonClick(){
        SubscriptionPurchaseManager subPM =
                ((ReaderStoreUiMainActivity)mContext).getSubscriptionPurchaseManager();

        subPM.performSubscriptionManageButtonAction(new SubscriptionPurchaseManager.ActionCompletionCallback() {
            @Override
            public void call(Throwable error) {
                // The button becomes usable again whether or not the action succeeded.
                ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
                if (error == null) {
                    Log.d("AccountUserView",
                            "Subscription manage button action succeeded");
                } else {
                    Log.e("AccountUserView",
                            "Subscription manage button action failed:",
                            error);
                }
            }
        });
    }

    public void onPasswordButtonClick(){
        Log.d("AccountUserView","Password Button clicked");
        ChangePasswordDialogFragment changePasswordDialog = new ChangePasswordDialogFragment();
        ShowDialog(changePasswordDialog, "Change Password Dialog");
    }

    /**
     * Logout asks for confirmation. Only the exact button text YES proceeds, and it runs
     * onFactoryReset, which dismisses the dialog once the back end answers. Any other button
     * dismisses the dialog at once. The popup flag is cleared before either branch.
     */
    public void onLogoutButtonClick(){
        Log.d("AccountUserView","Logout Button clicked");
        GeneralQuestionDialogFragment dialog = new GeneralQuestionDialogFragment();
        dialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonText) {
                ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
                if(buttonText.equals("YES")){
                    onFactoryReset(dialog);
                }
                else{
                    dialog.dismiss();
                }
            }
        });
        dialog.setQuestionString("Are you sure you want to Logout?");
        ShowDialog(dialog, "Logout Dialog");
    }

    /**
     * This dialog is added with its own fragment transaction on the activity's fragment manager,
     * bypassing ShowDialog and mCurrentDialog. The skip button is hidden. A result, successful or
     * not, and a cancel both clear the popup flag.
     */
    public void onLoginButtonClick(){
        Log.d("AccountUserView","Login Button clicked");

        LoginAndCreateAccountDialogFragment dialogFrag =
                new LoginAndCreateAccountDialogFragment();

        dialogFrag.setSkipButtonVisibility(false);
        
        dialogFrag.setLoginAndCreateAccountResultListener(new LoginAndCreateAccountDialogFragment.LoginAndCreateAccountResultListener() {
            @Override
            public void loginAndCreateAccountResult(ReaderDialogFragment sender, boolean success) {
                ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
                dialogFrag.dismiss();
            }
        });

        dialogFrag.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
            }
        });

        FragmentTransaction transaction =
                ((ReaderStoreUiMainActivity) mContext).getFragmentManager().beginTransaction();
        transaction.add(dialogFrag, "loginAndCreateAccount");
        // commit only schedules the add; the executePendingTransactions call that follows runs it
        // right away.
        transaction.commit();

        ((ReaderStoreUiMainActivity) mContext).getFragmentManager().executePendingTransactions();
    }

    /**
     * Same flow as onLoginButtonClick, but with CreateAccountDialogFragment; it uses the same
     * fragment tag and result listener type.
     */
    public void onCreateAccountButtonClick(){
        Log.d("AccountUserView","Create Account Button clicked");

        CreateAccountDialogFragment dialogFrag =
                new CreateAccountDialogFragment();
        dialogFrag.setSkipButtonVisibility(false);

        dialogFrag.setCreateAccountResultListener(
                new LoginAndCreateAccountDialogFragment.LoginAndCreateAccountResultListener() {
                    @Override
                    public void loginAndCreateAccountResult(
                            ReaderDialogFragment sender, boolean success) {
                        ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
                        dialogFrag.dismiss();
                    }
                });

        dialogFrag.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((ReaderStoreUiMainActivity)mContext).setIsPopupEnabled(false);
            }
        });

        FragmentTransaction transaction = ((ReaderStoreUiMainActivity)mContext).getFragmentManager().beginTransaction();
        transaction.add(dialogFrag, "loginAndCreateAccount");
        transaction.commit();

        ((ReaderStoreUiMainActivity) mContext).getFragmentManager().executePendingTransactions();
    }

    /**
     * The promo button is made unclickable until ApplyPromoCodeOperationsResultCallback re-enables
     * it, so a second tap cannot start the operations again.
     */
    public void onApplyPromoCodeButtonClick() {
        Log.d("AccountUserView", "Apply promo code button clicked");

        mApplyPromoCodeButton.setClickable(false);

        // True for NOT_EXPIRED or EXPIRING, and false for EXPIRED. Before any ownership info
        // arrives, the default NOT_EXPIRED makes it true.
        boolean displayCreateAccountOnly = ((mSubscriptionState ==
                ReaderStoreUiBackEndDataType.SubscriptionExpirationState.NOT_EXPIRED)
                || (mSubscriptionState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.EXPIRING));

        ApplyPromoCodeHelpers.performApplyPromoCodeOperations(
                (ReaderStoreUiMainActivity)mContext,
                new ApplyPromoCodeOperationsResultCallback(),
                displayCreateAccountOnly);
    }

    /**
     * Sorts the outcome of the promo-code operations. Success and the four expected exception
     * types are only logged, and the button and popup flag are restored at once. The expected
     * types are: authentication could not start, authentication was canceled, the promo dialog
     * could not be shown, or it was canceled. Any other error keeps both as they are and shows a
     * translated error dialog.
     */
    private class ApplyPromoCodeOperationsResultCallback
            implements ApplyPromoCodeHelpers.PerformApplyPromoCodeOperationsResultCallback {

        @Override
        public void call(Throwable error) {
            boolean reenableApplyPromoCodeButton = true;

            if (error == null) {
                Log.d("AccountUserView",
                        "Apply promo code operations completed successfully.");

            } else if (error instanceof UserAuthenticationHelpers.CannotStartUserAuthenticationException) {

                Log.w("AccountUserView",
                        "Could not start user authentications while performing apply promo code"
                                + " operations:", error);

            } else if (error instanceof UserAuthenticationHelpers.UserAuthenticationCanceledException) {

                // The user canceled one of the dialogs.  Just log this information.
                Log.d("AccountUserView", "User authentication canceled by user while performing apply"
                        + " promo code operations.");
            } else if (error instanceof ApplyPromoCodeHelpers.CannotDisplayApplyPromoCodeDialogException) {

                Log.w("AccountUserView", "Could not display apply promo code dialog wile performing"
                        + " apply promo code operations:", error);
            } else if (error instanceof ApplyPromoCodeHelpers.ApplyPromoCodeDialogCanceledException) {

                // The user canceled one of the dialogs.  Just log this information.
                Log.d("AccountUserView", "Apply promo code dialog canceled by user while performing"
                        + " apply promo code operations.");
            } else {
                // Cleared so the block at the end leaves the button and popup flag alone; the
                // error dialog's button restores both.
                reenableApplyPromoCodeButton = false;

                Log.e("AccountUserView",
                        "An error occurred while performing apply promo code operations:",
                        error);

                // Fall back to the default error message translations and display error dialog.
                UnityInteropError unityInteropError =
                        UnityInteropExceptionTranslatorSingleton.getInstance()
                                .translateException(error);

                String errorMessageWhileStr = mContext.getResources().getString(R.string.account_apply_promo_code_while_text);
                // The translated error and the account_apply_promo_code_while_text resource are
                // passed to the shared handler, which builds the message the dialog shows.
                String errorMessage = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(
                        unityInteropError, errorMessageWhileStr);

                final GeneralInfoDialogFragment errorDialog = new GeneralInfoDialogFragment();
                errorDialog.setInfoString(errorMessage);

                errorDialog.setOnDialogButtonClickListener(
                        new ReaderDialogFragment.OnDialogButtonClickListener() {
                            @Override
                            public void onDialogButtonClicked(
                                    ReaderDialogFragment sender, String buttonText) {
                                // The button stays disabled until the error dialog is closed.
                                ((ReaderStoreUiMainActivity) mContext).setIsPopupEnabled(false);
                                mApplyPromoCodeButton.setClickable(true);

                                errorDialog.dismiss();
                            }
                        });

                // Shown directly on the activity's fragment manager rather than through
                // ShowDialog, so it is not blocked by, nor recorded as, mCurrentDialog.
                errorDialog.show(((ReaderStoreUiMainActivity) mContext).getFragmentManager(),
                        "AccountUserViewApplyPromoCodeButtonDialog");
            }

            if (reenableApplyPromoCodeButton) {
                // No error dialog is shown in this case, so the button is re-enabled right away.
                ((ReaderStoreUiMainActivity) mContext).setIsPopupEnabled(false);
                mApplyPromoCodeButton.setClickable(true);
            }
        }
    }

    /**
     * Shows a dialog through the hosting AccountFragment's fragment manager and records it as
     * mCurrentDialog. Nothing happens when no listener is set. While the previously recorded
     * dialog is still visible, the new one is dropped and only logged.
     */
    public void ShowDialog(ReaderDialogFragment dialog, String tag){
        AccountFragment frag = (AccountFragment) mListener;
        if(frag != null){
            if(mCurrentDialog!= null && mCurrentDialog.isVisible()) {
                Log.d("AccountUserView", "Prev dialog not dispatched yet");
            }
            else{
                mCurrentDialog = dialog;
                mCurrentDialog.show(frag.getFragmentManager(), tag);
            }
        }
    }

    /**
     * Issues a one-shot request for the server list and registers for server-setting changes. The
     * change callback resolves its index against the list stored by the first callback. For
     * example, with a list of two servers, a change to index 1 sets mCurrentServer to the second
     * entry's name.
     */
    private void getServerDetails(){
        ReaderStoreUiBackEnd.GetServerDetailListResultCallback GetServerDetailsListCallback = new ReaderStoreUiBackEnd.GetServerDetailListResultCallback() {
            @Override
            public void call(UnityInteropError error, List<ReaderStoreUiBackEndDataType.RDServerDetail> serverDetailList, int currentServerIndex) {
                Log.d("AccountUserView", "getServerDetailList: callback received");
                // On error the list is left unset. Otherwise assumes a non-null list and an
                // in-range currentServerIndex.
                if (error != null) {
                    Log.d("AccountUserView", "getServerDetailList: error: " + error.msg);
                    return;
                }
                mServerList = serverDetailList;
                mCurrentServer = serverDetailList.get(currentServerIndex).name;
            }
        };
        ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().getServerDetailList(GetServerDetailsListCallback, true);

        final ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallback serverInfoCallback = new ReaderStoreUiBackEnd.ServerSettingChangedNotificationCallback() {
            @Override
            public void call(int currentServerIndex) {
                Log.d("AccountUserView", "server_info_callback: callback received");
                // Server changes reported before the list has arrived, or after it was refused, are
                // ignored; the list callback sets mCurrentServer itself.
                if(mServerList != null){
                    mCurrentServer = mServerList.get(currentServerIndex).name;
                }
            }
        };

        final ReaderStoreUiBackEnd.OperationResultCallback registerServerInfoCallback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                Log.d("AccountUserView", "register_server_info received ");
                if (error != null) {
                    Log.d("AccountUserView", "register_serverInfo_callback: register unsuccessful");
                    Log.d("AccountUserView", "register_userInfo_callback: error: " + error.msg);
                }
            }
        };
        // The handle is released by UnregisterServerInfoNotification, the first step of
        // unregisterFromNotifications.
        mServerSettingChangedRegisterHandle = ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().registerServerSettingChangedNotification(
                registerServerInfoCallback,
                serverInfoCallback,
                true);
    }

    /**
     * Follows the same pattern as the other unregister methods. It does nothing without a handle;
     * otherwise it disables the handle's callback, requests unregistration with a log-only result,
     * then clears the field.
     */
    private void UnregisterServerInfoNotification()
    {
        final ReaderStoreUiBackEnd.OperationResultCallback unregisterNotificationCallback = new ReaderStoreUiBackEnd.OperationResultCallback() {

            @Override
            public void call(UnityInteropError error) {
                if (error == null) {
                    Log.d("AccountUserView",
                            "unregisterServerSettingChangedNotification() - Successfully unregistered server setting"
                                    + "changed notification callback");
                } else {
                    Log.d("AccountUserView", "unregisterServerSettingChangedNotification()"
                            + " - Failed to unregister server setting"
                            + "changed notification callback.  Error:  " + error.msg);
                }
            }
        };

        if (mServerSettingChangedRegisterHandle != null) {
            Log.d("AccountUserView",
                    "unregisterServerSettingChangedNotification() - Unregistering "
                            + "server setting changed notification callback");
            mServerSettingChangedRegisterHandle.disableCallback();
            ((ReaderStoreUiMainActivity)mContext).getReaderStoreUiBackEnd().unregisterServerSettingChangedNotification(
                    unregisterNotificationCallback,
                    mServerSettingChangedRegisterHandle,
                    true);
            mServerSettingChangedRegisterHandle = null;

        }
    }
}
