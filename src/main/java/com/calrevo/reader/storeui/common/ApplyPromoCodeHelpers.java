/*
 * Sequences promo-code redemption: the user is authenticated first, then the apply-promo-code
 * dialog is shown, and the caller's callback receives the outcome. Each step is a small callback
 * class that forwards an error straight through and starts the next step on success. Showing the
 * dialog is refused when a fragment with the same tag already exists or when the activity's popup
 * flag is set. Otherwise the flag is set, and a wrapper clears it when the dialog closes. A plain
 * dismiss reports null, a cancel reports ApplyPromoCodeDialogCanceledException, and exceptions
 * caught along the way are logged and passed to the callback as the error.
 */
package com.calrevo.reader.storeui.common;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.util.Log;

public final class ApplyPromoCodeHelpers {
  private static final String LOG_TAG = "ApplyPromoCodeHelpers";
  
  private ApplyPromoCodeHelpers()
  {
  }
  
  /**
   * displayCreateAccountOnly is passed unchanged to the authentication step. An exception thrown
   * while starting that step is reported to resultCallback instead of reaching the caller.
   */
  public static void performApplyPromoCodeOperations(
      ReaderStoreUiMainActivity readerStoreUiMainActivity,
      PerformApplyPromoCodeOperationsResultCallback resultCallback,
      boolean displayCreateAccountOnly)
  {
    try {
      UserAuthenticationHelpers.authenticateUser(
          readerStoreUiMainActivity,
          new PerfApplyPromoCodeOpsAuthUserResultCallback(
              readerStoreUiMainActivity, resultCallback),
          displayCreateAccountOnly);
    }
    catch (Exception e) {
      Log.e(LOG_TAG, "An unexpected error occurred while authenticating the user while " +
          "performing apply-promo-code operations", e);
      resultCallback.call(e);
    }
  }

  public static void displayApplyPromoCodeDialog(
      ReaderStoreUiMainActivity readerStoreUiMainActivity,
      DisplayApplyPromoCodeDialogResultCallback resultCallback)
  {
    // Exceptions thrown while checking for or building the dialog are logged and reported through
    // resultCallback rather than thrown to the caller.
    try {
      displayApplyPromoCodeDialogInner(readerStoreUiMainActivity, resultCallback);
    }
    catch (Exception e) {
      Log.e(LOG_TAG, "An unexpected error occurred while displaying the apply promo code dialog", e);
      resultCallback.call(e);
    }
  }

  private static void displayApplyPromoCodeDialogInner(
      ReaderStoreUiMainActivity readerStoreUiMainActivity,
      DisplayApplyPromoCodeDialogResultCallback resultCallback)
  {
    // "applyPromoCode" is the tag used when the fragment is added below, so this check finds a
    // dialog already added by an earlier call.
    if (readerStoreUiMainActivity.getFragmentManager().findFragmentByTag("applyPromoCode") != null) {
      resultCallback.call(
          new CannotDisplayApplyPromoCodeDialogException(
              "Cannot apply promo code dialog because another apply promo code dialog is " +
              "already being displayed"));
      return;
    }

    // These two refusals go to the unwrapped callback because the popup flag has not been set by
    // this call and must not be cleared by it.
    if (readerStoreUiMainActivity.isPopupEnabled()) {
      resultCallback.call(
          new CannotDisplayApplyPromoCodeDialogException(
              "Cannot display apply promo code dialog because some non-apply-promo-code-related " +
              "popup is being displayed and the apply promo code dialog would interfere with it"));
      return;
    }

    // From here on the flag is set, so outcomes are reported through the wrapper, which clears it
    // again.
    readerStoreUiMainActivity.setIsPopupEnabled(true);
    DispApplyPromoCodeDlgSetPopupDisabledResultCbWrapper resultCallbackWrapper =
        new DispApplyPromoCodeDlgSetPopupDisabledResultCbWrapper(
            readerStoreUiMainActivity, resultCallback);

    ApplyPromoCodeDialogFragment dialogFrag = new ApplyPromoCodeDialogFragment();

    dialogFrag.setOnDismissListener(new DispApplyPromoCodeDialogOnDismissListener(resultCallbackWrapper));
    dialogFrag.setOnCancelListener(new DispApplyPromoCodeDialogOnCancelListener(resultCallbackWrapper));

    try {
      FragmentTransaction transaction = readerStoreUiMainActivity.getFragmentManager().beginTransaction();
      transaction.add(dialogFrag, "applyPromoCode");
      transaction.commit();
      // Running pending transactions at once makes the fragment be added inside this try, so a
      // failure while adding it is caught here rather than later.
      readerStoreUiMainActivity.getFragmentManager().executePendingTransactions();
    }
    catch (Exception e) {
      Log.e(LOG_TAG, "An unexpected error occurred while displaying the apply promo code dialog", e);
      // Reporting through the wrapper clears the popup flag and marks the wrapper as called, so a
      // later dismiss or cancel event is ignored.
      resultCallbackWrapper.call(e);
    }
  }

  public static class CannotDisplayApplyPromoCodeDialogException extends Exception
  {
    public CannotDisplayApplyPromoCodeDialogException(String message)
    {
      super(message);
    }

    public CannotDisplayApplyPromoCodeDialogException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }
  
  public static interface PerformApplyPromoCodeOperationsResultCallback
  {
    // NOTE: The err parameter may be null.
    void call(Throwable err);
  }

  /**
   * First step of performApplyPromoCodeOperations. An authentication error ends the sequence;
   * otherwise the dialog is shown and its result is forwarded to the same caller callback.
   */
  private static class PerfApplyPromoCodeOpsAuthUserResultCallback
      implements UserAuthenticationHelpers.AuthenticateUserResultCallback
  {
    private final ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
    private final PerformApplyPromoCodeOperationsResultCallback mResultCallback;

    public PerfApplyPromoCodeOpsAuthUserResultCallback(
        ReaderStoreUiMainActivity readerStoreUiMainActivity,
        PerformApplyPromoCodeOperationsResultCallback resultCallback)
    {
      mReaderStoreUiMainActivity = readerStoreUiMainActivity;
      mResultCallback = resultCallback;
    }

    @Override
    public void call(Throwable err)
    {
      try {
        if (err != null) {
          mResultCallback.call(err);
          return;
        }

        ApplyPromoCodeHelpers.displayApplyPromoCodeDialog(
            mReaderStoreUiMainActivity,
            new PerfApplyPromoCodeOpsDispApplyPromoCodeDlgResultCb(mResultCallback));
      }
      catch (Exception e) {
        Log.e(LOG_TAG, "An unexpected error occurred while processing user authentication " +
            "results while performing apply-promo-code operations", e);
        mResultCallback.call(e);
      }
    }
  }

  /**
   * Passes the dialog's result, null or an error, to the caller unchanged.
   */
  private static class PerfApplyPromoCodeOpsDispApplyPromoCodeDlgResultCb
      implements DisplayApplyPromoCodeDialogResultCallback
  {
    private final PerformApplyPromoCodeOperationsResultCallback mResultCallback;

    public PerfApplyPromoCodeOpsDispApplyPromoCodeDlgResultCb(
        PerformApplyPromoCodeOperationsResultCallback resultCallback)
    {
      mResultCallback = resultCallback;
    }

    @Override
    public void call(Throwable err)
    {
      mResultCallback.call(err);
    }
  }

  private static class DispApplyPromoCodeDlgSetPopupDisabledResultCbWrapper
      implements DisplayApplyPromoCodeDialogResultCallback
  {
    private final ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
    private final DisplayApplyPromoCodeDialogResultCallback mResultCallback;
    /**
     * Makes the wrapper act only once, because both the cancel and dismiss listeners report to it.
     * If a cancel is reported and then a dismiss, the canceled exception clears the flag and
     * reaches the wrapped callback, and the later null is dropped.
     */
    private boolean mCalled = false;

    public DispApplyPromoCodeDlgSetPopupDisabledResultCbWrapper(
        ReaderStoreUiMainActivity readerStoreUiMainActivity,
        DisplayApplyPromoCodeDialogResultCallback resultCallback)
    {
      mReaderStoreUiMainActivity = readerStoreUiMainActivity;
      mResultCallback = resultCallback;
    }

    public void call(Throwable err)
    {
      if (mCalled) {
        return;
      }
      mCalled = true;
      mReaderStoreUiMainActivity.setIsPopupEnabled(false);
      mResultCallback.call(err);
    }
  }

  private static class DispApplyPromoCodeDialogOnDismissListener implements DialogInterface.OnDismissListener
  {
    private final DisplayApplyPromoCodeDialogResultCallback mResultCallback;

    public DispApplyPromoCodeDialogOnDismissListener(
        DisplayApplyPromoCodeDialogResultCallback resultCallback)
    {
      mResultCallback = resultCallback;
    }

    public void onDismiss(DialogInterface dialog)
    {
      // A dismiss counts as success and is reported as a null error.
      mResultCallback.call(null);
    }
  }

  private static class DispApplyPromoCodeDialogOnCancelListener implements DialogInterface.OnCancelListener
  {
    private final DisplayApplyPromoCodeDialogResultCallback mResultCallback;

    public DispApplyPromoCodeDialogOnCancelListener(
        DisplayApplyPromoCodeDialogResultCallback resultCallback)
    {
      mResultCallback = resultCallback;
    }

    public void onCancel(DialogInterface dialog)
    {
      // A cancel is reported as an error, so callers can tell it apart from a normal close.
      mResultCallback.call(
          new ApplyPromoCodeDialogCanceledException(
              "Apply promo code dialog canceled by user"));
    }
  }

  public static interface DisplayApplyPromoCodeDialogResultCallback
  {
    // NOTE: The err parameter may be null.
    void call(Throwable err);
  }

  public static class ApplyPromoCodeDialogCanceledException extends Exception
  {
    public ApplyPromoCodeDialogCanceledException(String message)
    {
      super(message);
    }

    public ApplyPromoCodeDialogCanceledException(String message, Throwable cause)
    {
      super(message, cause);
    }
  }
}
