/*
 * Shows a dialog where the user types a promo code and sends it to the store back end, inside the
 * container view built by the ReaderDialogFragment base. A tap outside the dialog closes it after
 * a 250 ms delay, but only while mCancelable is true. Clicking Apply clears that flag and disables
 * the button until local validation fails or the back end's result callback runs. The callback
 * maps known server error codes to messages and falls back to a generic message builder. On
 * success it shows an info dialog whose button also closes this dialog.
 */
package com.calrevo.reader.storeui.common;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrevo.reader.R;

public class ApplyPromoCodeDialogFragment extends ReaderDialogFragment
{
  final static String LOG_TAG = "ApplyPromoCodeDialogFragment";

  private EditText mPromoCodeEditText = null;
  private Button mApplyPromoCodeButton = null;

  /**
   * Posts the delayed outside-touch checks to the looper of the thread that creates the fragment,
   * so each check runs 250 ms later instead of inside the touch event.
   */
  private Handler mHandler = new Handler();
  /**
   * Mirrors the value passed to setCancelable. The delayed touch handlers read it when they run,
   * not when the touch happened, so a tap made just before Apply is clicked will not close a
   * dialog that has become non-cancelable.
   */
  private boolean mCancelable = true;

  /**
   * Holds the one info dialog that may be shown at a time. While it is non-null, further messages
   * are dropped; it is cleared when that dialog's button is clicked.
   */
  private GeneralInfoDialogFragment mInfoDialog = null;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState)
  {
    View parentView = super.onCreateView(inflater, container, savedInstanceState);
    View mainDialogView = inflater.inflate(R.layout.apply_promo_code_dialog_view, container, false);

    // Touches on the window's decor view are tested against that view's hit rectangle after 250
    // ms. Returning false lets the touch keep flowing to child views.
    getDialog().getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(final View v, MotionEvent event) {
        final int touch_x = (int)event.getX();
        final int touch_y = (int)event.getY();

        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (mCancelable) {
              Rect dialogBounds = new Rect();
              v.getHitRect(dialogBounds);

              if (!dialogBounds.contains(touch_x, touch_y)) {
                dismiss();
              }
            }
          }
        }, 250);
        return false;
      }
    });

    LinearLayout dialogBackground = (LinearLayout)mainDialogView.findViewById(R.id.apply_promo_code_dialog_background);
    // On the background layout only ACTION_DOWN schedules a check, so one tap queues one check
    // rather than one per move or up event. The outside test itself is left to checkClickOutSide.
    dialogBackground.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          final int touch_x = (int)event.getX();
          final int touch_y = (int)event.getY();

          mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (mCancelable) {
                checkClickOutSide(v, touch_x, touch_y);
              }
            }
          }, 250);
        }

        return false;
      }
    });

    mPromoCodeEditText = (EditText)mainDialogView.findViewById(R.id.apply_promo_code_dialog_promo_code_textfield);

    mApplyPromoCodeButton = (Button)mainDialogView.findViewById(R.id.apply_promo_code_dialog_apply_promo_code_button);
    mApplyPromoCodeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onDialogButtonClicked(v);
      }
    });

    // The container from the base view is given this dialog's width before the promo-code content
    // is added to it.
    LinearLayout parentLinearLayout = (LinearLayout)parentView.findViewById(R.id.reader_dialog_container_layout);
    ViewGroup.LayoutParams param = parentLinearLayout.getLayoutParams();
    float widthInDp = this.getResources().getDimensionPixelSize(R.dimen.apply_promo_code_dialog_width);
    param.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, this.getResources().getDisplayMetrics());
    parentLinearLayout.setLayoutParams(param);

    parentLinearLayout.addView(mainDialogView);

    // Keeps the soft keyboard from opening when the dialog appears. The framework's own
    // outside-tap cancel is then turned off, so only the delayed handlers above, which honour
    // mCancelable, can close the dialog on an outside tap.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    getDialog().setCanceledOnTouchOutside(false);

    return parentView;
  }

  @Override
  protected void onDialogButtonClicked(View v)
  {
    // Only the Apply button starts a promo-code request; every click, Apply included, is then
    // passed on to the base class.
    if (v == mApplyPromoCodeButton) {
      onApplyPromoCodeButtonClicked();
    }

    super.onDialogButtonClicked(v);
  }

  private void onApplyPromoCodeButtonClicked()
  {
    // This bool variable lets the 'finally' block know whether or not the apply-promo-code
    // operation was successfully initiated.  If it was successfully initiated, then the cleanup for
    // it is handled by the associated result callback, so we don't have to worry about it here.
    boolean applyPromoCodeSuccessfullyInitiated = false;

    try {
      // Locking the button and cancellation first keeps a second tap or an outside tap from
      // starting a duplicate request or closing the dialog while a request is pending.
      mApplyPromoCodeButton.setClickable(false);
      disableDialogCancellation();

      String promoCode = mPromoCodeEditText.getText().toString();

      // Surrounding whitespace is dropped, so input such as "  " becomes empty and is rejected
      // below without contacting the back end.
      promoCode = promoCode.trim();

      if (promoCode.isEmpty()) {
        showInfoDialog(R.string.apply_promo_code_dialog_empty_promo_code_error_text, false);
        // Returning here leaves the started flag false, so the finally block makes the button
        // clickable and the dialog cancelable again while the error message is shown.
        return;
      }

      IndefiniteProgressDialogFragment applyPromoCodeIndefiniteProgressDialog =
          createAndDisplayApplyPromoCodeIndefiniteProgressDialog();

      ReaderStoreUiMainActivity mainActivity = (ReaderStoreUiMainActivity)getActivity();
      // If this call or creating the progress dialog throws, the flag stays false and the finally
      // block restores the controls; the exception still propagates to the caller.
      mainActivity.getReaderStoreUiBackEnd().applyPromoCode(
          promoCode, new ApplyPromoCodeResultCallback(applyPromoCodeIndefiniteProgressDialog));

      applyPromoCodeSuccessfullyInitiated = true;
    }
    finally {
      if (!applyPromoCodeSuccessfullyInitiated) {
        mApplyPromoCodeButton.setClickable(true);
        enableDialogCancellation();
      }
    }
  }

  /**
   * Shows a progress dialog titled for this operation and returns it, so the result callback can
   * dismiss it when the back end answers.
   */
  private IndefiniteProgressDialogFragment createAndDisplayApplyPromoCodeIndefiniteProgressDialog()
  {
    IndefiniteProgressDialogFragment applyPromoCodeIndefiniteProgressDialog = new IndefiniteProgressDialogFragment();

    String dialogTitle = getResources().getString(R.string.apply_promo_code_dialog_indefinite_progress_title);
    applyPromoCodeIndefiniteProgressDialog.setTitle(dialogTitle);

    applyPromoCodeIndefiniteProgressDialog.show(getFragmentManager(), "apply_promo_code_indefinite_progress_dialog");

    return applyPromoCodeIndefiniteProgressDialog;
  }

  private void showInfoDialog(int messageResId, final boolean shouldDismissAllAfterClick)
  {
    String message = getResources().getString(messageResId);
    showInfoDialog(message, shouldDismissAllAfterClick);
  }

  private void showInfoDialog(String message, final boolean shouldDismissAllAfterClick)
  {
    if (mInfoDialog == null) {
      mInfoDialog = new GeneralInfoDialogFragment();
      mInfoDialog.setInfoString(message);
      mInfoDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
        public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
          // Clicking the info dialog's button re-enables cancellation and clears mInfoDialog so
          // the next message can be shown. For the success message it also closes this dialog.
          enableDialogCancellation();
          mInfoDialog.dismiss();
          mInfoDialog = null;

          if (shouldDismissAllAfterClick) {
            getDialog().dismiss();
          }
        }
      });

      mInfoDialog.show(getFragmentManager(), "ApplyPromoDialogInfoDialog");
    }
  }

  private void disableDialogCancellation()
  {
    mCancelable = false;
    setCancelable(mCancelable);
  }

  private void enableDialogCancellation()
  {
    mCancelable = true;
    setCancelable(mCancelable);
  }

  /**
   * Runs when the back end finishes applying the code. It undoes the locks set on Apply and
   * removes the progress dialog before showing any result message.
   */
  private class ApplyPromoCodeResultCallback implements ReaderStoreUiBackEnd.OperationResultCallback
  {
    private final IndefiniteProgressDialogFragment mApplyPromoCodeIndefiniteProgressDialog;

    public ApplyPromoCodeResultCallback(
        IndefiniteProgressDialogFragment applyPromoCodeIndefiniteProgressDialog)
    {
      mApplyPromoCodeIndefiniteProgressDialog = applyPromoCodeIndefiniteProgressDialog;
    }

    public void call(UnityInteropError err)
    {
      mApplyPromoCodeButton.setClickable(true);
      enableDialogCancellation();
      mApplyPromoCodeIndefiniteProgressDialog.dismiss();

      if (err != null) {
        // Only errors in the ReaderServerApiError domain with one of four codes get a dedicated
        // message. For example, domain ReaderServerApiError with code PROMO_CODE_EXPIRED selects
        // the expired-code text, while any other domain or code goes to the generic branch.
        boolean gotErrorMsgResId = false;
        int errorMsgResId = -1;

        if ("ReaderServerApiError".equals(err.domain)) {
          if ("INVALID_PROMO_CODE".equals(err.code)) {
            errorMsgResId = R.string.apply_promo_code_dialog_invalid_promo_code_error_text;
            gotErrorMsgResId = true;
          }
          else if ("PROMO_CODE_EXPIRED".equals(err.code)) {
            errorMsgResId = R.string.apply_promo_code_dialog_expired_promo_code_error_text;
            gotErrorMsgResId = true;
          }
          else if ("PROMO_CODE_ALREADY_USED".equals(err.code)) {
            errorMsgResId = R.string.apply_promo_code_dialog_already_used_promo_code_error_text;
            gotErrorMsgResId = true;
          }
          else if ("PROMO_CODE_NOT_ALLOWED".equals(err.code)) {
            errorMsgResId = R.string.apply_promo_code_dialog_not_allowed_promo_code_error_text;
            gotErrorMsgResId = true;
          }
        }

        if (gotErrorMsgResId) {
          showInfoDialog(errorMsgResId, false);
        }
        else {
          // The generic branch builds its text from the error plus a phrase naming this operation,
          // using the shared back-end error handler.
          String errorMessageWhileStr = getResources().getString(R.string.apply_promo_code_dialog_generic_error_while_text);
          String errorMessage = ReaderStoreUiBackEndExceptionHandler.getErrorMessage(
              err, errorMessageWhileStr);
          showInfoDialog(errorMessage, false);
        }
      }
      else {
        // Passing true makes the info dialog's button also close this dialog, so a successful code
        // closes both.
        showInfoDialog(R.string.apply_promo_code_dialog_success_text, true);
      }
    }
  }
}
