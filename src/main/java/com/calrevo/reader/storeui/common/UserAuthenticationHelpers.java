/*
 * Runs the user sign-in flow and reports its single outcome through
 * AuthenticateUserResultCallback. authenticateUser refuses to start if a fragment tagged
 * "loginAndCreateAccount" already exists. Otherwise it turns popups on in the activity and asks
 * the back end for the current user's info. The user-info callback either reports success right
 * away, when a user name is present, or shows a create-account or login dialog whose result and
 * cancel listeners report the outcome. From the back-end call onward, every outcome passes through
 * a wrapper that turns popups off again before the caller's callback runs. Exceptions at each
 * stage are logged and delivered as the callback's argument rather than thrown.
 */
package com.calrevo.reader.storeui.common;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.util.Log;

public final class UserAuthenticationHelpers
{
  private static final String LOG_TAG = "UserAuthenticationHelpers";


  private UserAuthenticationHelpers()
  {
  }


  /**
   * Passed to the result callback when the user cancels the sign-in dialog.
   */
  public static class UserAuthenticationCanceledException extends Exception
  {
    public UserAuthenticationCanceledException(String message)
    {
      super(message);
    }


    public UserAuthenticationCanceledException(
        String message,
        Throwable throwable)
    {
      super(message, throwable);
    }
  }


  /**
   * Passed to the result callback when a sign-in dialog fragment is already attached.
   */
  public static class CannotStartUserAuthenticationException
      extends
      Exception
  {
    public CannotStartUserAuthenticationException(String message)
    {
      super(message);
    }


    public CannotStartUserAuthenticationException(
        String message,
        Throwable throwable)
    {
      super(message, throwable);
    }
  }


  public interface AuthenticateUserResultCallback
  {
    /**
     * The parameter will be:
     * <ul>
     * <li>null if authentication succeeded</li>
     * <li>a {@link CannotStartUserAuthenticationException} if user
     * authentication cannot start, for example because the user has already
     * launched another user authentication process that is still in progress</li>
     * <li>a {@link UserAuthenticationCanceledException} if user authentication
     * was canceled by the user</li>
     * <li>any other non-null object to indicate that an unexpected error
     * occurred</li>
     * </ul>
     */
    void call(Throwable result);
  }


  /**
   * Public entry point. Anything thrown synchronously by the inner method is logged and passed to
   * resultCallback, so the caller gets every outcome through the callback and none as a thrown
   * exception.
   */
  public static void authenticateUser(
      ReaderStoreUiMainActivity callersActivity,
      AuthenticateUserResultCallback resultCallback,
      boolean displayCreateAccountOnly)
  {
    try
    {
      authenticateUserInner(
          callersActivity,
          resultCallback,
          displayCreateAccountOnly);
    }
    catch (Exception e)
    {
      Log.e(
          LOG_TAG,
          "An unexpected error occurred while authenticating the user",
          e);
      resultCallback.call(e);
    }
  }


  private static void authenticateUserInner(
      ReaderStoreUiMainActivity readerStoreUiMainActivity,
      AuthenticateUserResultCallback resultCallback,
      boolean displayCreateAccountOnly)
  {
    FragmentManager fm = readerStoreUiMainActivity.getFragmentManager();
    // This is the tag the dialogs below are added under, so a sign-in dialog that is still
    // attached blocks a second run. In that branch the raw callback is used and the popup flag is
    // not touched.
    Fragment fragToCheckFor = fm.findFragmentByTag("loginAndCreateAccount");

    if (fragToCheckFor != null)
    {
      resultCallback.call(
          new CannotStartUserAuthenticationException(
              "Cannot start user authentication process because another user authentication process is already in progress"));
    }
    else
    {
      // Popups are switched on before the back-end request. Every path after this point turns them
      // off again: either the wrapper's call, or the catch below when the request throws at once.
      readerStoreUiMainActivity.setIsPopupEnabled(true);

      // resultCallback calls are passed through
      // AuthUserSetPopupDisabledResultCallbackWrapper first so that popups
      // are disabled again once authentication has finished.
      AuthUserSetPopupDisabledResultCallbackWrapper resultCallbackWrapper =
          new AuthUserSetPopupDisabledResultCallbackWrapper(
              readerStoreUiMainActivity,
              resultCallback);

      try
      {
        readerStoreUiMainActivity.getReaderStoreUiBackEnd().getUserInfo(
            new AuthenticateGetUserInfoResultCallback(
                readerStoreUiMainActivity,
                resultCallbackWrapper,
                displayCreateAccountOnly),
            true);
      }
      catch (RuntimeException e)
      {
        // The request failed before any callback could run, so the wrapper will never turn popups
        // off. The flag is reset here, and the rethrow lets authenticateUser log the error and
        // report it.
        readerStoreUiMainActivity.setIsPopupEnabled(false);
        throw e;
      }
    }

  }

  /**
   * Handles the back end's user-info reply and decides whether sign-in is needed. mResultCallback
   * here is always the popup-disabling wrapper.
   */
  private static class AuthenticateGetUserInfoResultCallback
      implements
      ReaderStoreUiBackEnd.GetUserInfoResultCallback
  {

    private ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
    private AuthenticateUserResultCallback mResultCallback;
    private boolean mDisplayCreateAccountOnly;


    public AuthenticateGetUserInfoResultCallback(
        ReaderStoreUiMainActivity readerStoreUiMainActivity,
        AuthenticateUserResultCallback resultCallback,
        boolean displayCreateAccountOnly)
    {
      mReaderStoreUiMainActivity = readerStoreUiMainActivity;
      mResultCallback = resultCallback;
      mDisplayCreateAccountOnly = displayCreateAccountOnly;
    }

    /**
     * Any exception from callInner is logged and passed to the wrapper, which also turns popups
     * off.
     */
    @Override
    public void call(
        UnityInteropError unityInteropError,
        String userId,
        String userName,
        String sessionId)
    {
      try
      {
        callInner(unityInteropError, userId, userName, sessionId);
      }
      catch (Exception e)
      {
        Log.e(
            LOG_TAG,
            "An unexpected error occurred while processing user authentication results",
            e);
        mResultCallback.call(e);
      }
    }


    /**
     * The decision depends only on whether userName is null. unityInteropError, userId and
     * sessionId are not read here.
     */
    public void callInner(
        UnityInteropError unityInteropError,
        String userId,
        String userName,
        String sessionId)
    {
      if (userName == null)
      {
        // With displayCreateAccountOnly set, only the create-account dialog is shown. Otherwise
        // the combined login and create-account dialog is shown. Both use the same result and
        // cancel listener classes.
        if (mDisplayCreateAccountOnly)
        {
          CreateAccountDialogFragment dialogFrag =
              new CreateAccountDialogFragment();

          dialogFrag
              .setCreateAccountResultListener(new AuthUserLoginAndCreateAccountDialogResultListener(
                  mResultCallback));

          dialogFrag
              .setOnCancelListener(new AuthUserLoginAndCreateAccountDialogOnCancelListener(
                  mResultCallback));

          FragmentManager fm = mReaderStoreUiMainActivity.getFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.add(dialogFrag, "loginAndCreateAccount");
          ft.commit();
          // Running the pending transaction at once attaches the fragment now, so an immediate
          // second authenticateUser call finds the tag and is refused.
          fm.executePendingTransactions();
        }
        else
        {
          LoginAndCreateAccountDialogFragment dialogFrag =
              new LoginAndCreateAccountDialogFragment();

          dialogFrag
              .setLoginAndCreateAccountResultListener(new AuthUserLoginAndCreateAccountDialogResultListener(
                  mResultCallback));

          dialogFrag
              .setOnCancelListener(new AuthUserLoginAndCreateAccountDialogOnCancelListener(
                  mResultCallback));

          FragmentManager fm = mReaderStoreUiMainActivity.getFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.add(
              dialogFrag,
              "loginAndCreateAccount");
          ft.commit();
          fm.executePendingTransactions();
        }
      }
      else
      {
        // An existing user name counts as already signed in. The two analytics events are recorded
        // with fixed values before success, which is a null result, is reported.
        mReaderStoreUiMainActivity
            .getAnalyticsCollector()
            .addSubscriptionAgeGatePassedEvent(0);
        mReaderStoreUiMainActivity
            .getAnalyticsCollector()
            .addSubscriptionEmailAccountStagePassedEvent("Logged-in");

        mResultCallback.call(null);
      }
    }

  }

  /**
   * Decorator so that every completion, whether success, cancel or error, first turns the
   * activity's popups off and then reaches the caller's callback.
   */
  private static class AuthUserSetPopupDisabledResultCallbackWrapper
      implements
      AuthenticateUserResultCallback
  {
    private final ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
    private final AuthenticateUserResultCallback mResultCallback;


    public AuthUserSetPopupDisabledResultCallbackWrapper(
        ReaderStoreUiMainActivity readerStoreUiMainActivity,
        AuthenticateUserResultCallback resultCallback)
    {
      mReaderStoreUiMainActivity = readerStoreUiMainActivity;
      mResultCallback = resultCallback;
    }


    @Override
    public void call(Throwable result)
    {
      mReaderStoreUiMainActivity.setIsPopupEnabled(false);
      mResultCallback.call(result);
    }
  }


  /**
   * Turns a dialog's boolean result into the callback's Throwable convention: true becomes null,
   * and false becomes a generic Exception.
   */
  private static class AuthUserLoginAndCreateAccountDialogResultListener
      implements
      LoginAndCreateAccountDialogFragment.LoginAndCreateAccountResultListener
  {
    private AuthenticateUserResultCallback mResultCallback;


    public AuthUserLoginAndCreateAccountDialogResultListener(
        AuthenticateUserResultCallback resultCallback)
    {
      mResultCallback = resultCallback;
    }

    @Override
    public void loginAndCreateAccountResult(
        ReaderDialogFragment dialog,
        boolean success)
    {
      try
      {
        // The dialog is dismissed before the result is reported. If dismiss or the callback
        // throws, the exception is logged and the callback is called with it.
        dialog.dismiss();

        Throwable error = null;
        if (!success)
          error = new Exception("LoginAndCreateAccountDialogFragment failed");
        mResultCallback.call(error);
      }
      catch (Exception e)
      {
        Log.e(
            LOG_TAG,
            "An unexpected error occurred while processing login-and-create-account dialog results while authenticating the user",
            e);
        mResultCallback.call(e);
      }
    }

  }


  /**
   * Reports a UserAuthenticationCanceledException when the dialog is canceled. This listener does
   * not dismiss the dialog itself.
   */
  private static class AuthUserLoginAndCreateAccountDialogOnCancelListener
      implements
      DialogInterface.OnCancelListener
  {
    private final AuthenticateUserResultCallback mResultCallback;


    public AuthUserLoginAndCreateAccountDialogOnCancelListener(
        AuthenticateUserResultCallback resultCallback)
    {
      mResultCallback = resultCallback;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      try
      {
        UserAuthenticationCanceledException userAuthCanceledEx =
            new UserAuthenticationCanceledException(
                "User authentication dialog canceled by user");
        // If the callback itself throws, the catch below calls it a second time, with that
        // exception.
        mResultCallback.call(userAuthCanceledEx);
      }
      catch (Exception e)
      {
        Log.e(
            LOG_TAG,
            "An unexpected error occurred while processing login-and-create-account dialog cancellation while authenticating the user",
            e);
        mResultCallback.call(e);
      }
    }

  }

}
