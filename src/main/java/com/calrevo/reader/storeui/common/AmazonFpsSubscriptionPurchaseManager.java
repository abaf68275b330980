/*
 * Drives the store UI's subscribe and manage buttons through a small PurchasingState machine and
 * runs the callback chains behind each button. The constructor registers for back-end
 * initialization and starts in LOADING. Once the back end arrives, the state moves to
 * READY_TO_INITIATE_PURCHASE and an ownership-change notification is registered; onResume and
 * onPause re-register and drop it. Every transition goes through setPurchasingState, which
 * rewrites the cached button fields, optionally runs an async step, then pushes the fields to both
 * listener sets. Purchase and manage actions set a transient INITIATING state first, and a wrapper
 * callback restores the resting state when the chain finishes.
 */
package com.calrevo.reader.storeui.common;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.GetCurrentSubscriptionOwnershipResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.GetPurchaseByIdResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.GetSubscriptionManagementUrlResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.OperationResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.PurchaseType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDOwnership;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDPurchase;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.SubscriptionExpirationState;
import com.calrevo.reader.storeui.common.SubscriptionPurchaseHelpers.CheckSubscriptionOwnershipResultCallback;
import com.calrevo.reader.storeui.common.SubscriptionPurchaseHelpers.PerformPreInitiatePurchaseOperationsResultCallback;
import com.calrevo.reader.storeui.common.UserAuthenticationHelpers.CannotStartUserAuthenticationException;

/**
 * All fields are plain instance state read and written from callbacks with no locking, so the code
 * relies on the activity and back end calling back in an order that does not interleave
 * transitions.
 */
public class AmazonFpsSubscriptionPurchaseManager implements SubscriptionPurchaseManager {
   private static final String LOG_TAG = "AmazonFpsSubscriptionPurchaseManager";



   /**
    * Supplies string resources for button text, launches the management URL intent, and is where
    * the back-end initialization listener is registered.
    */
   private ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
   /**
    * Stays null until the activity reports back-end initialization; while null, both button
    * actions complete with no error and do nothing, and notification registration is skipped.
    */
   private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;



   /**
    * Each newly registered listener gets the current button state at once, then a call on every
    * state change that setPurchasingState decides to announce.
    */
   private ListenerManager<SubscriptionPurchaseButtonStateChangeListener> mSubscriptionPurchaseButtonStateChangeListenerManager = new ListenerManager<>();
   private ListenerManager<SubscriptionManageButtonStateChangeListener> mSubscriptionManageButtonStateChangeListenerManager = new ListenerManager<>();

   /**
    * Written only by setPurchasingState; the action methods and completion wrappers read it to
    * decide whether an action may start and whether to restore a resting state.
    */
   private PurchasingState mCurPurchasingState = PurchasingState.LOADING;

   /**
    * The nine button fields below are a cache of what listeners were last told; setPurchasingState
    * and the promo async op are the only writers.
    */
   private boolean mPurchaseButtonVisible = false;
   private boolean mPurchaseButtonEnabled = false;
   private int mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
   private boolean mPurchaseButtonShowIndeterminateProgressIndicator = false;
   /**
    * Evaluated each time listeners are notified rather than stored as text, so a days-remaining
    * label reflects the clock at notification time; null means no extra text.
    */
   private StringGetter mPurchaseButtonExtraTextStringGetter = null;

   private boolean mManageButtonVisible = false;
   private boolean mManageButtonEnabled = false;
   private int mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
   private boolean mManageButtonShowIndeterminateProgressIndicator = false;

   /**
    * Non-null means a notification is registered; register and unregister use it as their guard so
    * repeated onResume calls do not register twice.
    */
   private UnityInteropCallbackManager.RegisteredCallbackHandle mCurSubOwnershipChangedCallbackHandle = null;

   /**
    * Transitions used: LOADING to READY on back-end init; READY or PROMO to INITIATING_PURCHASE
    * and back to READY; SUBSCRIPTION_OWNED to INITIATING_SUBSCRIPTION_MANAGEMENT and back;
    * ownership notifications may move to READY, PROMO or SUBSCRIPTION_OWNED at any time.
    */
   private static enum PurchasingState {
      LOADING,
      READY_TO_INITIATE_PURCHASE,
      INITIATING_PURCHASE,
      SUBSCRIPTION_OWNED,
      PROMO_SUBSCRIPTION_OWNED,
      INITIATING_SUBSCRIPTION_MANAGEMENT,
   }



   /**
    * Lets extra button text be computed lazily at notification time instead of fixed when the
    * state is set.
    */
   private interface StringGetter {
      public String getString();
   };

   /**
    * Extra work a state needs before listeners are told about it; it reports through the callback,
    * and setPurchasingState finishes the transition from there.
    */
   private interface SetPurchasingStateAsyncOp {
      public void run(ActionCompletionCallback completionCallback);
   }

   /**
    * Adapts the back end's OperationResultCallback to an ActionCompletionCallback, wrapping a
    * back-end error in UnityInteropErrorException and passing null on success; being static it
    * reads no manager state.
    */
   public static class InitPurchaseBackEndInitPurchaseResultCallback implements OperationResultCallback {
      private ActionCompletionCallback mCompletionCallback;

      public InitPurchaseBackEndInitPurchaseResultCallback(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(UnityInteropError launchPurchaseIntentError) {
         try {
            if (launchPurchaseIntentError != null) mCompletionCallback.call(new UnityInteropErrorException(launchPurchaseIntentError));
            else mCompletionCallback.call(null);
         } catch (Exception error) {
            Log.e(LOG_TAG, "An unexpected error occurred while processing initiate-purchase results while initiating an Amazon FPS purchase", error);
            mCompletionCallback.call(error);
         }
      }
   }

   /**
    * Safe to call before the back end exists or when already registered, since the register method
    * checks both conditions.
    */
   public void onResume() { registerCurrentSubscriptionOwnershipChangedNotification(); }

   /**
    * Drops the notification so no ownership changes are applied while paused; onResume registers a
    * fresh one.
    */
   public void onPause() { unregisterCurrentSubscriptionOwnershipChangedNotification(); }



   @Override
   public ListenerHandle registerSubscriptionPurchaseButtonStateChangeListener(SubscriptionPurchaseButtonStateChangeListener listener) {
      mSubscriptionPurchaseButtonStateChangeListenerManager.registerListener(listener);

      String purchaseButtonText = mReaderStoreUiMainActivity.getResources().getString(mPurchaseButtonTextResId);
      String purchaseButtonExtraText = (mPurchaseButtonExtraTextStringGetter == null) ? null : mPurchaseButtonExtraTextStringGetter.getString();
      listener.onSubscriptionPurchaseButtonStateChange(mPurchaseButtonVisible, mPurchaseButtonEnabled, purchaseButtonText, mPurchaseButtonShowIndeterminateProgressIndicator, purchaseButtonExtraText);

      // The handle is the only way to remove this listener again.
      return new SubscriptionPurchaseButtonStateChangeListenerHandle(listener);
   }

   /**
    * Text and extra text are resolved once per notification and the same values go to every
    * listener, so all listeners see one snapshot.
    */
   private void callSubscriptionPurchaseButtonStateChangeListeners() {
      String purchaseButtonText = mReaderStoreUiMainActivity.getResources().getString(mPurchaseButtonTextResId);
      String purchaseButtonExtraText = (mPurchaseButtonExtraTextStringGetter == null) ? null : mPurchaseButtonExtraTextStringGetter.getString();
      for (SubscriptionPurchaseManager.SubscriptionPurchaseButtonStateChangeListener listener : mSubscriptionPurchaseButtonStateChangeListenerManager.getListenerIterable()) {
         listener.onSubscriptionPurchaseButtonStateChange(mPurchaseButtonVisible, mPurchaseButtonEnabled, purchaseButtonText, mPurchaseButtonShowIndeterminateProgressIndicator, purchaseButtonExtraText);
      }
   }

   @Override
   public void performSubscriptionPurchaseButtonAction(ActionCompletionCallback completionCallback) {
      try {
         if (mReaderStoreUiBackEnd == null) completionCallback.call(null);
         else initiatePurchase(completionCallback);
      } catch (Exception error) {
         Log.e(LOG_TAG, "An unexpected error occurred while performing subscription-purchase-button action", error);
         completionCallback.call(error);
      }
   }



   @Override
   public ListenerHandle registerSubscriptionManageButtonStateChangeListener(SubscriptionManageButtonStateChangeListener listener) {
      mSubscriptionManageButtonStateChangeListenerManager.registerListener(listener);

      String manageButtonText = mReaderStoreUiMainActivity.getResources().getString(mManageButtonTextResId);
      listener.onSubscriptionManageButtonStateChange(mManageButtonVisible, mManageButtonEnabled, manageButtonText, mManageButtonShowIndeterminateProgressIndicator);

      return new SubscriptionManageButtonStateChangeListenerHandle(listener);
   }

   private void callSubscriptionManageButtonStateChangeListeners() {
      String manageButtonText = mReaderStoreUiMainActivity.getResources().getString(mManageButtonTextResId);
      for (SubscriptionPurchaseManager.SubscriptionManageButtonStateChangeListener listener : mSubscriptionManageButtonStateChangeListenerManager.getListenerIterable()) {
         listener.onSubscriptionManageButtonStateChange(mManageButtonVisible, mManageButtonEnabled, manageButtonText, mManageButtonShowIndeterminateProgressIndicator);
      }
   }

   @Override
   public void performSubscriptionManageButtonAction(ActionCompletionCallback completionCallback) {
      try {
         if (mReaderStoreUiBackEnd == null) completionCallback.call(null);
         else manageSubscription(completionCallback);
      } catch (Exception error) {
         Log.e(LOG_TAG, "An unexpected error occurred while performing subscription-manage-button action", error);
         completionCallback.call(error);
      }
   }



   /**
    * Sets the state, writes all button fields for it, runs the state's async op if it has one,
    * then announces the change. Listeners are notified only when the state differs from the old
    * one or forceNotification is set. Example: READY to INITIATING_PURCHASE notifies; PROMO to
    * PROMO still notifies, because the async op may have refreshed the days-remaining text.
    */
   private void setPurchasingState(PurchasingState purchasingState, final ActionCompletionCallback completionCallback) {
      // Captured before the assignment so the completion step can compare old and new and the
      // error log can name both.
      final PurchasingState oldPurchasingState = mCurPurchasingState;

      try {
         // Assigned before any field update or async op so code reached from the async op already
         // sees the new state.
         mCurPurchasingState = purchasingState;

         // Final because the anonymous completion callback below captures it.
         final boolean forceNotification;
         SetPurchasingStateAsyncOp setStateAsyncOp = null;
         // Each synchronous case writes every button field, so nothing from the previous state
         // leaks through; the PROMO case leaves them to its async op.
         switch (mCurPurchasingState) {
            case LOADING:
               forceNotification = false;

               mPurchaseButtonVisible = false;
               mPurchaseButtonEnabled = false;
               mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
               mPurchaseButtonShowIndeterminateProgressIndicator = false;
               mPurchaseButtonExtraTextStringGetter = null;

               mManageButtonVisible = false;
               mManageButtonEnabled = false;
               mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
               mManageButtonShowIndeterminateProgressIndicator = false;
               break;

            // Only the purchase button shows, enabled so a tap starts initiatePurchase.
            case READY_TO_INITIATE_PURCHASE:
               forceNotification = false;

               mPurchaseButtonVisible = true;
               mPurchaseButtonEnabled = true;
               mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
               mPurchaseButtonShowIndeterminateProgressIndicator = false;
               mPurchaseButtonExtraTextStringGetter = null;

               mManageButtonVisible = false;
               mManageButtonEnabled = false;
               mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
               mManageButtonShowIndeterminateProgressIndicator = false;
               break;

            // Purchase button stays visible but disabled, so a second tap cannot start another
            // purchase while one is in flight.
            case INITIATING_PURCHASE:
               forceNotification = false;

               mPurchaseButtonVisible = true;
               mPurchaseButtonEnabled = false;
               mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
               mPurchaseButtonShowIndeterminateProgressIndicator = false;
               mPurchaseButtonExtraTextStringGetter = null;

               mManageButtonVisible = false;
               mManageButtonEnabled = false;
               mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
               mManageButtonShowIndeterminateProgressIndicator = false;
               break;

            // Swaps the buttons: purchase hidden, manage shown and enabled.
            case SUBSCRIPTION_OWNED:
               forceNotification = false;

               mPurchaseButtonVisible = false;
               mPurchaseButtonEnabled = false;
               mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
               mPurchaseButtonShowIndeterminateProgressIndicator = false;
               mPurchaseButtonExtraTextStringGetter = null;

               mManageButtonVisible = true;
               mManageButtonEnabled = true;
               mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
               mManageButtonShowIndeterminateProgressIndicator = false;
               break;

            // Forced notification because re-entering PROMO from PROMO must still push the
            // recomputed extra text.
            case PROMO_SUBSCRIPTION_OWNED:
               setStateAsyncOp = new SetPromoSubOwnedPurchasingStateAsyncOp();
               forceNotification = true;
               break;

            // Manage button stays visible but disabled while the management chain runs, blocking a
            // second tap.
            case INITIATING_SUBSCRIPTION_MANAGEMENT:
               forceNotification = false;

               mPurchaseButtonVisible = false;
               mPurchaseButtonEnabled = false;
               mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
               mPurchaseButtonShowIndeterminateProgressIndicator = false;
               mPurchaseButtonExtraTextStringGetter = null;

               mManageButtonVisible = true;
               mManageButtonEnabled = false;
               mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
               mManageButtonShowIndeterminateProgressIndicator = false;
               break;

            // Not reached by the constants listed above; it only gives forceNotification a
            // definite value, and the fields keep their previous values.
            default:
               forceNotification = false;
               break;
         }

         // One completion path for both cases, so the notify and complete logic lives only in
         // setPurchasingStateAsyncOpCompletionCallback.
         ActionCompletionCallback asyncOpCompletionCallback = new ActionCompletionCallback() {
            @Override
            public void call(Throwable setStateCompletionError) {
               setPurchasingStateAsyncOpCompletionCallback(setStateCompletionError, oldPurchasingState, forceNotification, completionCallback);
            }
         };
         // Without an async op the callback runs synchronously, so the caller's completion
         // finishes before setPurchasingState returns.
         if (setStateAsyncOp != null) setStateAsyncOp.run(asyncOpCompletionCallback);
         else asyncOpCompletionCallback.call(null);
      } catch (Exception error) {
         Log.e(LOG_TAG, "An unexpected error occurred while attempting to set the purchasing state to \"" + purchasingState + "\" from \"" + oldPurchasingState + "\"", error);
         completionCallback.call(error);
      }
   }

   /**
    * Second half of setPurchasingState. On an async-op error the error is passed on and listeners
    * are not notified, even though the fields and state were already changed. On success the
    * listeners are notified when needed, then the caller is completed.
    */
   private void setPurchasingStateAsyncOpCompletionCallback(Throwable setStateCompletionError, PurchasingState oldPurchasingState, boolean forceNotification, ActionCompletionCallback completionCallback) {
      try {
         if (setStateCompletionError != null) completionCallback.call(setStateCompletionError);
         else {
            // Compares the state current at completion time, not the requested one; if another
            // transition ran during the async op, that later state is what gets compared with the
            // old one.
            if (forceNotification || !mCurPurchasingState.equals(oldPurchasingState)) {
               callSubscriptionPurchaseButtonStateChangeListeners();
               callSubscriptionManageButtonStateChangeListeners();
            }
            completionCallback.call(null);
         }
      } catch (Exception error) {
         Log.e(LOG_TAG, "An unexpected error occurred while attempting to set the purchasing state to \"" + mCurPurchasingState + "\" from \"" + oldPurchasingState + "\"", error);
         completionCallback.call(error);
      }
   }



   /**
    * Registers only once a back end exists and no handle is held. The handle is kept so unregister
    * can find it.
    */
   private void registerCurrentSubscriptionOwnershipChangedNotification() {
      if (mReaderStoreUiBackEnd != null && mCurSubOwnershipChangedCallbackHandle == null) {
         OperationResultCallback resultCallback = new OperationResultCallback() {
            @Override
            public void call(UnityInteropError registerNotificationError) {
               // On a registration failure the error is logged and the handle's callback is
               // unregistered; the field itself is not cleared here, so further register calls
               // stay no-ops until unregister clears it.
               if (registerNotificationError != null) {
                  Log.e(LOG_TAG, UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(registerNotificationError));

                  if (mCurSubOwnershipChangedCallbackHandle != null) mCurSubOwnershipChangedCallbackHandle.unregisterCallback();
               }
            }
         };

         // Each ownership notification is routed to onCurSubOwnershipChanged.
         CurrentSubscriptionOwnershipChangedNotificationCallback notificationCallback = new CurSubOwnershipChangedNotificationCallback();

         // The result callback also reads this field; its null check covers a result that runs
         // before this assignment.
         mCurSubOwnershipChangedCallbackHandle = mReaderStoreUiBackEnd.registerCurrentSubscriptionOwnershipChangedNotification(resultCallback, notificationCallback, true);
      }
   }

   /**
    * Calls disableCallback on the handle before asking the back end to unregister, then clears the
    * field at once without waiting for the result, so a following onResume can register again.
    */
   private void unregisterCurrentSubscriptionOwnershipChangedNotification() {
      if (mReaderStoreUiBackEnd != null && mCurSubOwnershipChangedCallbackHandle != null) {
         mCurSubOwnershipChangedCallbackHandle.disableCallback();

         OperationResultCallback resultCallback = new OperationResultCallback() {
            @Override
            public void call(UnityInteropError unregisterNotificationError) {
               // Unregistration failures are only logged; the field has already been cleared
               // either way.
               if (unregisterNotificationError != null) Log.e(LOG_TAG, UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(unregisterNotificationError));
            }
         };

         mReaderStoreUiBackEnd.unregisterCurrentSubscriptionOwnershipChangedNotification(resultCallback, mCurSubOwnershipChangedCallbackHandle, true);

         mCurSubOwnershipChangedCallbackHandle = null;
      }
   }

   /**
    * Maps an ownership report to a resting state. A null report or an EXPIRED expiration state
    * goes straight to READY_TO_INITIATE_PURCHASE; anything else needs the last purchase's type,
    * fetched asynchronously, to choose between PROMO_SUBSCRIPTION_OWNED and SUBSCRIPTION_OWNED.
    */
   private void onCurSubOwnershipChanged(RDOwnership subscriptionOwnership) {
      if (subscriptionOwnership == null || subscriptionOwnership.subscriptionExpirationState == SubscriptionExpirationState.EXPIRED) {
         setPurchasingState(PurchasingState.READY_TO_INITIATE_PURCHASE, new ActionCompletionCallback() {
            @Override
            public void call(Throwable setPurchasingStateError) {
               if (setPurchasingStateError != null) throw new RuntimeException("An error occurred while setting the purchase state to \"READY_TO_INITIATE_PURCHASE\" on current subscription ownership change", setPurchasingStateError);
            }
         });
      } else {
         // lastPurchaseId identifies the purchase behind the current ownership; the result
         // callback decides the state.
         mReaderStoreUiBackEnd.getPurchaseById(subscriptionOwnership.lastPurchaseId, new OnCurSubOwnershipChangedGetPurchaseByIdResultCallback(), true);
      }
   }



   /**
    * Routes synchronous exceptions from the inner method into the completion callback so the
    * button caller always hears back.
    */
   private void initiatePurchase(ActionCompletionCallback completionCallback) {
      try { initiatePurchaseInner(completionCallback); }
      catch (Exception error) {
         Log.e(LOG_TAG, "An unexpected error occurred while attempting to initiate an Amazon FPS purchase", error);
         completionCallback.call(error);
      }
   }

   /**
    * Allowed from READY or PROMO, so promo holders can still buy. The chain sets
    * INITIATING_PURCHASE, runs the pre-initiate operations, then asks the back end to start the
    * purchase; every outcome passes through the wrapper, which restores READY.
    */
   private void initiatePurchaseInner(ActionCompletionCallback completionCallback) {
      // Example: a tap while in SUBSCRIPTION_OWNED completes with
      // CannotStartPurchaseActionException and leaves the state unchanged, since the wrapper is
      // not involved on this path.
      if (!mCurPurchasingState.equals(PurchasingState.READY_TO_INITIATE_PURCHASE) && !mCurPurchasingState.equals(PurchasingState.PROMO_SUBSCRIPTION_OWNED)) {
         Log.w(LOG_TAG, "Cannot start initiating purchase because AmazonFpsSubscriptionPurchaseManager is not in either the READY_TO_INITIATE_PURCHASE state or the PROMO_SUBSCRIPTION_OWNED state (current purchasing state = " + mCurPurchasingState.name() + ")");
         completionCallback.call(new CannotStartPurchaseActionException("Cannot start initiating subscription purchase because AmazonFpsSubscriptionPurchaseManager is not in either the READY_TO_INITIATE_PURCHASE state or the PROMO_SUBSCRIPTION_OWNED state (current purchasing state = " + mCurPurchasingState.name() + ")"));
      } else {
         // The wrapper is built before the state change so that even a failure entering
         // INITIATING_PURCHASE goes through the same restore path.
         final InitPurchaseCompletionCallbackWrapper completionCallbackWrapper = new InitPurchaseCompletionCallbackWrapper(completionCallback);
         setPurchasingState(PurchasingState.INITIATING_PURCHASE, new ActionCompletionCallback() {
            @Override
            public void call(Throwable setPurchasingStateError) {
               if (setPurchasingStateError != null) completionCallbackWrapper.call(setPurchasingStateError);
               else SubscriptionPurchaseHelpers.performPreInitiatePurchaseOperations(mReaderStoreUiMainActivity, new InitPurchasePreInitOpsResultCallback(completionCallbackWrapper));
            }
         });
      }
   }

   /**
    * Restores READY_TO_INITIATE_PURCHASE only when the state is still INITIATING_PURCHASE; if an
    * ownership notification moved it elsewhere during the chain, that state is kept. A purchase
    * started from PROMO_SUBSCRIPTION_OWNED also lands on READY here until the next ownership
    * notification.
    */
   private class InitPurchaseCompletionCallbackWrapper implements ActionCompletionCallback {
      private ActionCompletionCallback mCompletionCallback;

      public InitPurchaseCompletionCallbackWrapper(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(final Throwable originalError) {
         try {
            if (mCurPurchasingState.equals(PurchasingState.INITIATING_PURCHASE)) {
               setPurchasingState(PurchasingState.READY_TO_INITIATE_PURCHASE, new ActionCompletionCallback() {
                  @Override
                  public void call(Throwable setPurchasingStateError) {
                     // The chain's own error wins over an error from restoring the state; for
                     // example, a back-end failure plus a restore failure reports the back-end
                     // failure.
                     Throwable finalError = originalError;
                     if (originalError == null) finalError = setPurchasingStateError;
                     mCompletionCallback.call(finalError);
                  }
               });
            } else mCompletionCallback.call(originalError);
         } catch (Exception error) {
            Log.e(LOG_TAG, "An unexpected error occurred in the completion callback wrapper for initiating an Amazon FPS purchase", error);
            mCompletionCallback.call(error);
         }
      }
   }

   /**
    * Interprets the pre-initiate results and either finishes early or asks the back end to start
    * the purchase.
    */
   private class InitPurchasePreInitOpsResultCallback implements PerformPreInitiatePurchaseOperationsResultCallback {
      private ActionCompletionCallback mCompletionCallback;

      public InitPurchasePreInitOpsResultCallback(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription, RDProduct purchasableSubscriptionProduct) {
         try { callInner(error, userOwnsSubscription, userOwnsPromoSubscription, purchasableSubscriptionProduct); }
         catch (Exception error2) {
            Log.e(LOG_TAG, "An unexpected error occurred while processing pre-initiate-purchase-operations results while initiating an Amazon FPS purchase", error2);
            mCompletionCallback.call(error2);
         }
      }

      /**
       * Checks run in order: error, then full ownership, then missing product, then purchase.
       * Example: owns true and promo true skips the ownership exit and purchases, so promo holders
       * can upgrade.
       */
      public void callInner(Throwable preInitOpsError, boolean userOwnsSubscription, boolean userOwnsPromoSubscription, RDProduct purchasableSubscriptionProduct) {
         if (preInitOpsError != null) {
            // An authentication already in progress becomes CannotStartPurchaseActionException,
            // keeping the original as the cause.
            if (preInitOpsError instanceof CannotStartUserAuthenticationException) {
               Log.w(LOG_TAG, "User authentication already in progress.  Cannot initiate new purchase until currently running user authentication process is complete:  " + preInitOpsError.toString());
               mCompletionCallback.call(new CannotStartPurchaseActionException("Cannot start initiatiing subscription purchase because user authentication is already in progress", preInitOpsError));
            }
            else mCompletionCallback.call(preInitOpsError);
         } else if (userOwnsSubscription && !userOwnsPromoSubscription) {
            // Treated as success without a purchase; the wrapper still resets to READY, and an
            // ownership notification can then move the state on.
            Log.i(LOG_TAG, "User already owns subscription.  No need to initiate purchase.");
            mCompletionCallback.call(null);
         } else if (purchasableSubscriptionProduct == null) {
            Log.e(LOG_TAG, "Attempting to initiate Amazon-FPS-based subscription purchase, but no purchasable subscription product was found.");
            mCompletionCallback.call(new PurchaseException("Attempting to initiate Amazon-FPS-based subscription purchase, but no purchasable subscription product was found."));
         } else {
            // The adapter turns the back end's result into this chain's completion, so the wrapper
            // runs once the back end reports.
            mReaderStoreUiBackEnd.initiatePurchase(purchasableSubscriptionProduct.productId, new InitPurchaseBackEndInitPurchaseResultCallback(mCompletionCallback));
         }
      }
   }



   /**
    * Same exception funnel as initiatePurchase, for the manage chain.
    */
   private void manageSubscription(ActionCompletionCallback completionCallback) {
      try { manageSubscriptionInner(completionCallback); }
      catch (Exception error) {
         Log.e(LOG_TAG, "An unexpected error occurred while attempting to manage Amazon-FPS-based subscription", error);
         completionCallback.call(error);
      }
   }

   /**
    * Requires SUBSCRIPTION_OWNED. The chain sets INITIATING_SUBSCRIPTION_MANAGEMENT, rechecks
    * ownership, loads the last purchase, asks for a management URL, and opens it; the wrapper then
    * restores SUBSCRIPTION_OWNED.
    */
   private void manageSubscriptionInner(ActionCompletionCallback completionCallback) {
      if (!mCurPurchasingState.equals(PurchasingState.SUBSCRIPTION_OWNED)) {
         Log.w(LOG_TAG, "Cannot start initiating subscription management because AmazonFpsSubscriptionPurchaseManager is not in the SUBSCRIPTION_OWNED state (current purchasing state = " + mCurPurchasingState.name() + ")");
         completionCallback.call(new CannotStartPurchaseActionException("Cannot start initiating subscription management because AmazonFpsSubscriptionPurchaseManager is not in the SUBSCRIPTION_OWNED state (current purchasing state = " + mCurPurchasingState.name() + ")"));
      } else {
         final ManageSubCompletionCallbackWrapper completionCallbackWrapper = new ManageSubCompletionCallbackWrapper(completionCallback);
         setPurchasingState(PurchasingState.INITIATING_SUBSCRIPTION_MANAGEMENT, new ActionCompletionCallback() {
            @Override
            public void call(Throwable error) {
               if (error != null) completionCallbackWrapper.call(error);
               else SubscriptionPurchaseHelpers.checkSubscriptionOwnership(mReaderStoreUiBackEnd, new ManageSubCheckSubOwnershipResultCallback(completionCallbackWrapper));
            }
         });
      }
   }

   /**
    * Returns to SUBSCRIPTION_OWNED only if still in INITIATING_SUBSCRIPTION_MANAGEMENT, so a state
    * set by an ownership notification mid-chain survives; the original error wins over a restore
    * error.
    */
   private class ManageSubCompletionCallbackWrapper implements ActionCompletionCallback {
      private ActionCompletionCallback mCompletionCallback;

      public ManageSubCompletionCallbackWrapper(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(final Throwable originalError) {
         try {
            if (mCurPurchasingState.equals(PurchasingState.INITIATING_SUBSCRIPTION_MANAGEMENT)) {
               setPurchasingState(PurchasingState.SUBSCRIPTION_OWNED, new ActionCompletionCallback() {
                  @Override
                  public void call(Throwable setPurchasingStateError) {
                     Throwable finalError = originalError;
                     if (originalError == null) finalError = setPurchasingStateError;
                     mCompletionCallback.call(finalError);
                  }
               });
            } else mCompletionCallback.call(originalError);
         } catch (Exception error) {
            Log.e(LOG_TAG, "An unexpected error occurred in the completion callback wrapper for managing an Amazon-FPS-based subscription", error);
            mCompletionCallback.call(error);
         }
      }
   }

   /**
    * Rechecks ownership because the cached state may be stale; a missing or promo-only
    * subscription ends the chain with PurchaseException.
    */
   private class ManageSubCheckSubOwnershipResultCallback implements CheckSubscriptionOwnershipResultCallback {
      ActionCompletionCallback mCompletionCallback;

      public ManageSubCheckSubOwnershipResultCallback(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription, RDOwnership subscriptionOwnership) {
         try {
            if (error != null) mCompletionCallback.call(error);
            else if (!userOwnsSubscription) mCompletionCallback.call(new PurchaseException("Cannot manage subscription because the user does not own a subscription"));
            else if (userOwnsPromoSubscription) mCompletionCallback.call(new PurchaseException("Cannot manage subscription because the user owns a promo subscription"));
            else mReaderStoreUiBackEnd.getPurchaseById(subscriptionOwnership.lastPurchaseId, new ManageSubGetCurSubPurchaseResultCallback(mCompletionCallback), true);
         } catch (Exception error2) {
            Log.e(LOG_TAG, "An unexpected error occurred while processing check-subscription-ownership results while managing an Amazon-FPS-based subscription", error2);
            mCompletionCallback.call(error2);
         }
      }
   }

   /**
    * Needs the purchase record only for its productId, which selects the management URL.
    */
   private class ManageSubGetCurSubPurchaseResultCallback implements GetPurchaseByIdResultCallback {
      ActionCompletionCallback mCompletionCallback;

      public ManageSubGetCurSubPurchaseResultCallback(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(UnityInteropError getPurchaseByIdError, RDPurchase subscriptionPurchase) {
         try {
            if (getPurchaseByIdError != null) mCompletionCallback.call(new UnityInteropErrorException(getPurchaseByIdError));
            else {
               // The fixed URI string is passed to the back end unchanged as the second argument
               // alongside the product id.
               if (subscriptionPurchase == null) mCompletionCallback.call(new PurchaseException("Received null purchase while querying purchase details while managing user subscription"));
               else mReaderStoreUiBackEnd.getSubscriptionManagementUrl(subscriptionPurchase.productId, "aurynstoriesalivereader://calrevo-storiesalive-reader/useCurrentAppStore", new ManageSubGetSubManageUrlResultCallback(mCompletionCallback));
            }
         } catch (Exception error) {
            Log.e(LOG_TAG, "An unexpected error occurred while processing get-current-subscription-purchase results while managing an Amazon-FPS-based subscription", error);
            mCompletionCallback.call(error);
         }
      }
   }

   /**
    * Completes with success once the intent is started; that means the URL was opened, not that
    * the user finished managing anything.
    */
   private class ManageSubGetSubManageUrlResultCallback implements GetSubscriptionManagementUrlResultCallback {
      ActionCompletionCallback mCompletionCallback;

      public ManageSubGetSubManageUrlResultCallback(ActionCompletionCallback completionCallback) {
         mCompletionCallback = completionCallback;
      }

      @Override
      public void call(UnityInteropError getSubscriptionManagementUrlError, String subscriptionManagementUrl) {
         try {
            if (getSubscriptionManagementUrlError != null) mCompletionCallback.call(new UnityInteropErrorException(getSubscriptionManagementUrlError));
            else {
               startSubscriptionManagementUrlIntent(subscriptionManagementUrl);
               mCompletionCallback.call(null);
            }
         } catch (Exception error) {
            Log.e(LOG_TAG, "An unexpected error occurred while processing get-subscription-management-URL results while managing an Amazon-FPS-based subscription", error);
            mCompletionCallback.call(error);
         }
      }
   }

   /**
    * Opens the URL with ACTION_VIEW; if no activity can handle it, startActivity throws and the
    * caller's catch reports the error.
    */
   private void startSubscriptionManagementUrlIntent(String subscriptionManagementUrl) {
      Intent openSubscriptionManagementUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionManagementUrl));
      mReaderStoreUiMainActivity.startActivity(openSubscriptionManagementUrlIntent);
   }



   @Override
   public void getPriceString(RDProduct product, PriceResultCallback resultCallback) {
      resultCallback.call("$" + product.price.doubleValue());
   }



   /**
    * Arrival of the back end ends LOADING.
    */
   private class ReaderStoreUiBackEndInitializationListener implements ReaderStoreUiMainActivity.ReaderStoreUiBackEndInitializationListener {
      @Override
      public void onReaderStoreUiBackEndInitialization(ReaderStoreUiBackEnd initializedReaderStoreUiBackEnd) {
         // Stored first so the register call below passes its back-end check.
         mReaderStoreUiBackEnd = initializedReaderStoreUiBackEnd;
         setPurchasingState(PurchasingState.READY_TO_INITIATE_PURCHASE, new ActionCompletionCallback() {
            @Override
            public void call(Throwable setPurchasingStateError) {
               if (setPurchasingStateError != null) throw new RuntimeException("An error occurred while setting the purchase state to \"READY_TO_INITIATE_PURCHASE\" after reader store UI back end initialization", setPurchasingStateError);
               // Registers only after READY is set, so a first ownership notification can then
               // replace READY with the real ownership state.
               registerCurrentSubscriptionOwnershipChangedNotification();
            }
         });
      }
   }

   /**
    * Forwards every ownership notification into the state mapping.
    */
   private class CurSubOwnershipChangedNotificationCallback implements CurrentSubscriptionOwnershipChangedNotificationCallback {
      @Override
      public void call(RDOwnership subscriptionOwnership) {
         onCurSubOwnershipChanged(subscriptionOwnership);
      }
   }

   /**
    * A back-end error is only logged and the state stays as it was; a PROMO_CODE purchase maps to
    * PROMO_SUBSCRIPTION_OWNED and any other type to SUBSCRIPTION_OWNED.
    */
   private class OnCurSubOwnershipChangedGetPurchaseByIdResultCallback implements GetPurchaseByIdResultCallback {
      @Override
      public void call(UnityInteropError getPurchaseByIdError, RDPurchase subscriptionPurchase) {
         if (getPurchaseByIdError != null) {
            Log.e(LOG_TAG, UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(getPurchaseByIdError));
         } else if (subscriptionPurchase.type.equals(PurchaseType.PROMO_CODE)) {
            setPurchasingState(PurchasingState.PROMO_SUBSCRIPTION_OWNED, new ActionCompletionCallback() {
               @Override
               public void call(Throwable setPurchasingStateError) {
                  if (setPurchasingStateError != null) throw new RuntimeException("An error occurred while setting the purchase state to \"PROMO_SUBSCRIPTION_OWNED\" on current subscription ownership change", setPurchasingStateError);
               }
            });
         } else {
            setPurchasingState(PurchasingState.SUBSCRIPTION_OWNED, new ActionCompletionCallback() {
               @Override
               public void call(Throwable setPurchasingStateError) {
                  if (setPurchasingStateError != null) throw new RuntimeException("An error occurred while setting the purchase state to \"SUBSCRIPTION_OWNED\" on current subscription ownership change", setPurchasingStateError);
               }
            });
         }
      }
   }

   /**
    * Runs when entering PROMO_SUBSCRIPTION_OWNED. The purchase button is shown and enabled so
    * promo holders can subscribe. The extra text needs the expiration time, so the current
    * ownership is fetched before setPurchasingState notifies listeners.
    */
   private class SetPromoSubOwnedPurchasingStateAsyncOp implements SetPurchasingStateAsyncOp {
      @Override
      public void run(final ActionCompletionCallback completionCallback) {
         // Perform basic updating synchronously first, before running any async operations
         mPurchaseButtonVisible = true;
         mPurchaseButtonEnabled = true;
         mPurchaseButtonTextResId = R.string.subscription_purchase_button_text_subscribe;
         mPurchaseButtonShowIndeterminateProgressIndicator = false;
         mPurchaseButtonExtraTextStringGetter = null;

         mManageButtonVisible = false;
         mManageButtonEnabled = false;
         mManageButtonTextResId = R.string.subscription_manage_button_text_manage;
         mManageButtonShowIndeterminateProgressIndicator = false;

         // Now, perform async "updating" for setting the "extra text" string of the purchase button
         mReaderStoreUiBackEnd.getCurrentSubscriptionOwnership(new GetCurrentSubscriptionOwnershipResultCallback() {
            @Override
            public void call(UnityInteropError getSubscriptionOwnershipError, RDOwnership subscriptionOwnership) {
               createExtraTextStringGetter(getSubscriptionOwnershipError, subscriptionOwnership, completionCallback);
            }
         }, true);
      }

      /**
       * On a back-end error or exception the getter is cleared and the error is passed on, so
       * setPurchasingState skips the notification. On success a getter is installed for the
       * expiration time and the transition completes normally.
       */
      private void createExtraTextStringGetter(UnityInteropError getSubscriptionOwnershipError, RDOwnership subscriptionOwnership, ActionCompletionCallback completionCallback) {
         try {
            if (getSubscriptionOwnershipError != null) {
               Log.e(LOG_TAG, "An unexpected error occurred while querying the current subscription ownership details while transitioning to the PROMO_SUBSCRIPTION_OWNED purchasing state: " + UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(getSubscriptionOwnershipError));
               mPurchaseButtonExtraTextStringGetter = null;
               completionCallback.call(new UnityInteropErrorException(getSubscriptionOwnershipError));
            } else {
               // Only the millisecond value is captured, so the getter does not hold the ownership
               // object.
               final long subscriptionExpirationTimeMillis = subscriptionOwnership.lastExpirationTime.getTime();
               mPurchaseButtonExtraTextStringGetter = new PromoSubOwnedPurchasingStatePurchaseBtnExtraTextGetter(subscriptionExpirationTimeMillis);
               completionCallback.call(null);
            }
         } catch (Exception error) {
            Log.e(LOG_TAG, "An unexpected error occurred while creating subscribe buton extra text getter while transitioning to the PROMO_SUBSCRIPTION_OWNED purchasing state:", error);
            mPurchaseButtonExtraTextStringGetter = null;
            completionCallback.call(error);
         }
      }
   }

   /**
    * Builds the days-remaining label from a fixed expiration time and the clock at each call.
    */
   private class PromoSubOwnedPurchasingStatePurchaseBtnExtraTextGetter implements StringGetter {
      private final long mSubscriptionExpirationTimeMillis;

      public PromoSubOwnedPurchasingStatePurchaseBtnExtraTextGetter(long subscriptionExpirationTimeMillis) {
         mSubscriptionExpirationTimeMillis = subscriptionExpirationTimeMillis;
      }

      @Override
      public String getString() {
         String purchaseButtonExtraText = null;

         long curTime = System.currentTimeMillis();
         long subscriptionExpirationTimeDifferenceMillis = mSubscriptionExpirationTimeMillis - curTime;
         // Clamped at zero so a promo that has already expired shows the less-than-one-day text,
         // not a negative count.
         subscriptionExpirationTimeDifferenceMillis = Math.max(subscriptionExpirationTimeDifferenceMillis, 0);
         // 86,400,000 ms per day fits in an int, so the int multiplication does not overflow
         // before widening.
         long millisPerDay = 1000 * 60 * 60 * 24;
         // Integer division rounds down: 2.5 days left gives 2, 36 hours gives 1, 10 hours gives
         // 0.
         long daysUntilSubscriptionExpiration = subscriptionExpirationTimeDifferenceMillis / millisPerDay;

         // Three resource strings: under one day, exactly one whole day, or a formatted count
         // passed as the format argument.
         if (daysUntilSubscriptionExpiration == 0) purchaseButtonExtraText = mReaderStoreUiMainActivity.getResources().getString(R.string.subscription_purchase_button_extra_text_promo_days_remaining_less_than_one);
         else if (daysUntilSubscriptionExpiration == 1) purchaseButtonExtraText = mReaderStoreUiMainActivity.getResources().getString(R.string.subscription_purchase_button_extra_text_promo_days_remaining_one);
         else purchaseButtonExtraText = mReaderStoreUiMainActivity.getResources().getString(R.string.subscription_purchase_button_extra_text_promo_days_remaining_more_than_one, daysUntilSubscriptionExpiration);

         return purchaseButtonExtraText;
      }
   }

   /**
    * Removes the purchase button listener and drops its reference.
    */
   private class SubscriptionPurchaseButtonStateChangeListenerHandle implements ListenerHandle {
      private SubscriptionPurchaseButtonStateChangeListener mListener;

      public SubscriptionPurchaseButtonStateChangeListenerHandle(SubscriptionPurchaseButtonStateChangeListener listener) {
         mListener = listener;
      }

      @Override
      public void unregisterListener() {
         mSubscriptionPurchaseButtonStateChangeListenerManager.unregisterListener(mListener);
         mListener = null;
      }
   }

   /**
    * Same removal for a manage button listener.
    */
   private class SubscriptionManageButtonStateChangeListenerHandle implements ListenerHandle {
      private SubscriptionManageButtonStateChangeListener mListener;

      public SubscriptionManageButtonStateChangeListenerHandle(SubscriptionManageButtonStateChangeListener listener) {
         mListener = listener;
      }

      @Override
      public void unregisterListener() {
         mSubscriptionManageButtonStateChangeListenerManager.unregisterListener(mListener);
         mListener = null;
      }
   }

   /**
    * Registers for back-end initialization, then sets LOADING. The state already starts at
    * LOADING, so no listeners are notified, and the fields match their initial values.
    */
   public AmazonFpsSubscriptionPurchaseManager(ReaderStoreUiMainActivity readerStoreUiMainActivity) {
      mReaderStoreUiMainActivity = readerStoreUiMainActivity;
      mReaderStoreUiMainActivity.registerReaderStoreUiBackEndInitializationListener(new ReaderStoreUiBackEndInitializationListener());

      setPurchasingState(PurchasingState.LOADING, new ActionCompletionCallback() {
         @Override
         public void call(Throwable setPurchasingStateError) {
            if (setPurchasingStateError != null) throw new RuntimeException("An error occurred while setting the purchase state to \"LOADING\" during AmazonFpsSubscriptionPurchaseManager initialization", setPurchasingStateError);
         }
      });
   }
}
