/*
 * Drives the subscribe and cancel-subscription buttons of the store UI for Google Play Store
 * subscriptions through a small state machine, and runs the asynchronous purchase and cancellation
 * flows those buttons start. Every state change goes through setPurchasingState, which rewrites a
 * shared set of button fields for the new PurchasingState and then pushes them to the registered
 * purchase-button and manage-button listeners. Until the back end reports its initialization, the
 * manager stays in LOADING and both button actions finish at once with no error. After that,
 * ownership-changed notifications from the back end, registered on resume and dropped on pause,
 * move it between READY_TO_PERFORM_PURCHASE, SUBSCRIPTION_OWNED and PROMO_SUBSCRIPTION_OWNED.
 * Purchase and cancellation each chain back-end callbacks, and a wrapper around the caller's
 * completion callback restores the resting state if the flow ends while still in its transient
 * state.
 */
package com.calrevo.reader.storeui.googleplaystore;

import android.util.Log;

import com.calrevo.reader.R;
import com.calrevo.reader.storeui.common.CannotStartPurchaseActionException;
import com.calrevo.reader.storeui.common.ListenerManager;
import com.calrevo.reader.storeui.common.PurchaseException;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType;
import com.calrevo.reader.storeui.common.SubscriptionPurchaseHelpers;
import com.calrevo.reader.storeui.common.SubscriptionPurchaseManager;
import com.calrevo.reader.storeui.common.UnityInteropCallbackManager;
import com.calrevo.reader.storeui.common.UnityInteropError;
import com.calrevo.reader.storeui.common.UnityInteropErrorException;
import com.calrevo.reader.storeui.common.UnityInteropErrorJsonSerializationUtils;
import com.calrevo.reader.storeui.common.UserAuthenticationHelpers;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayStoreSubscriptionPurchaseManager implements SubscriptionPurchaseManager {
    /**
     * Shared by every log call in the file, including the static nested result callbacks, which
     * can reach it because it is static.
     */
    private static final String LOG_TAG = "GooglePlayStoreSubscriptionPurchaseManager";

    /**
     * Every state uses this text resource for the purchase button. The three promo resources below
     * are only the extra text, chosen by how many whole days remain on a promo subscription.
     */
    private static final int PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE = R.string.subscription_purchase_button_text_subscribe;
    private static final int PURCHASE_BUTTON_EXTRA_TEXT_RES_ID_PROMO_DAYS_REMAINING_MORE_THAN_ONE =
            R.string.subscription_purchase_button_extra_text_promo_days_remaining_more_than_one;
    private static final int PURCHASE_BUTTON_EXTRA_TEXT_RES_ID_PROMO_DAYS_REMAINING_ONE =
            R.string.subscription_purchase_button_extra_text_promo_days_remaining_one;
    private static final int PURCHASE_BUTTON_EXTRA_TEXT_RES_ID_PROMO_DAYS_REMAINING_LESS_THAN_ONE =
            R.string.subscription_purchase_button_extra_text_promo_days_remaining_less_than_one;
    /**
     * Every state sets the manage button to this same text resource, so only its visibility and
     * enabled flag really change.
     */
    private static final int MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB = R.string.google_play_store_subscription_manage_button_text_cancel_sub;

    /**
     * Supplies the resources that resolve button text, the analytics collector used after a
     * purchase, and the back-end initialization registration made in the constructor.
     */
    private ReaderStoreUiMainActivity mReaderStoreUiMainActivity;

    /**
     * Only getPriceString uses this, to look up store prices by product code.
     */
    private GooglePlayStoreInAppPurchaseManager mInAppPurchaseManager;

    /**
     * Null until ReaderStoreUiBackEndInitializationListener stores it. The button actions and the
     * ownership registration check it for null, and most other back-end calls assume a state that
     * can only be reached after it is set.
     */
    private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;

    /**
     * Each listener registered here is called once at registration with the current state, and
     * again on every notifying transition.
     */
    private ListenerManager<SubscriptionPurchaseButtonStateChangeListener> mSubscriptionPurchaseButtonStateChangeListenerManager = new ListenerManager<>();
    private ListenerManager<SubscriptionManageButtonStateChangeListener> mSubscriptionManageButtonStateChangeListenerManager = new ListenerManager<>();

    /**
     * The extra text is kept as a getter rather than a fixed string, so the remaining promo days
     * are computed again each time listeners are notified or a new listener registers.
     */
    private interface StringGetter {
        public String getString();
    }

    /**
     * Lets a state transition finish later. The op must call the given callback with null or an
     * error, and only then are listeners notified and the caller's callback run.
     */
    private interface SetPurchasingStateAsyncOp {
        void run(ActionCompletionCallback completionCallback);
    }

    /**
     * Starts at LOADING, matching the field defaults below. Together with the button fields, it is
     * written by setPurchasingState and by the promo async op that setPurchasingState starts.
     */
    private PurchasingState mCurPurchasingState = PurchasingState.LOADING;
    private boolean mPurchaseButtonVisible = false;
    private boolean mPurchaseButtonEnabled = false;
    private int mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
    private boolean mPurchaseButtonShowIndeterminateProgressIndicator = false;
    /**
     * Null in every state except PROMO_SUBSCRIPTION_OWNED, and also null there if the ownership
     * query fails.
     */
    private StringGetter mPurchaseButtonExtraTextStringGetter = null;
    private boolean mManageButtonVisible = false;
    private boolean mManageButtonEnabled = false;
    private int mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
    private boolean mManageButtonShowIndeterminateProgressIndicator = false;
    /**
     * Null when no ownership registration is live. The register method uses it to avoid
     * registering twice, and the unregister method passes it back to the back end.
     */
    private UnityInteropCallbackManager.RegisteredCallbackHandle mCurSubOwnershipChangedCallbackHandle = null;

    public GooglePlayStoreSubscriptionPurchaseManager(ReaderStoreUiMainActivity readerStoreUiMainActivity, GooglePlayStoreInAppPurchaseManager inAppPurchaseManager) {
        mReaderStoreUiMainActivity = readerStoreUiMainActivity;

        mInAppPurchaseManager = inAppPurchaseManager;

        // The registration comes first so the back end can later be stored. The LOADING transition
        // that follows leaves the state unchanged, because the field already starts at LOADING, so
        // no listener is notified and the callback runs before setPurchasingState returns.
        mReaderStoreUiMainActivity.registerReaderStoreUiBackEndInitializationListener(new ReaderStoreUiBackEndInitializationListener());
        setPurchasingState(
            PurchasingState.LOADING,
            new ActionCompletionCallback() {
                @Override
                public void call(Throwable error) {
                    if (error != null) {
                        // For this synchronous transition, an exception thrown here ends up
                        // leaving the constructor. The catch blocks in the setPurchasingState
                        // chain pass it back into this same callback, which throws again.
                        throw new RuntimeException("An error occurred while setting the purchase state to \"LOADING\" during GooglePlayStoreSubscriptionPurchaseManager initialization", error);
                    }
                }
            }
        );
    }

    // -----
    // onResume() method
    // -----

    public void onResume() {
        // This does nothing before back-end initialization. In that case the initialization
        // listener registers instead once the back end arrives.
        registerCurrentSubscriptionOwnershipChangedNotification();
    }

    // -----
    // onPause() method
    // -----

    public void onPause() {
        // While paused, no ownership changes are handled. The next onResume creates a fresh
        // registration, because unregistering clears the handle.
        unregisterCurrentSubscriptionOwnershipChangedNotification();
    }

    // -----
    // Purchase-button-specific members and methods
    // -----

    public ListenerHandle registerSubscriptionPurchaseButtonStateChangeListener(SubscriptionPurchaseButtonStateChangeListener listener) {
        // The new listener is called right away with the current button state, so it does not wait
        // for the next transition. The text is resolved from its resource ID at call time.
        mSubscriptionPurchaseButtonStateChangeListenerManager.registerListener(listener);

        String purchaseButtonText = mReaderStoreUiMainActivity
                .getResources()
                .getString(mPurchaseButtonTextResId);

        // Calling the getter here means a promo listener sees the days remaining as of this
        // registration, not as of the last transition.
        String purchaseButtonExtraText = (mPurchaseButtonExtraTextStringGetter == null)
                ? null
                : mPurchaseButtonExtraTextStringGetter.getString();

        listener.onSubscriptionPurchaseButtonStateChange(
                mPurchaseButtonVisible,
                mPurchaseButtonEnabled,
                purchaseButtonText,
                mPurchaseButtonShowIndeterminateProgressIndicator,
                purchaseButtonExtraText
        );

        return new SubscriptionPurchaseButtonStateChangeListenerHandle(listener);
    }

    /**
     * The text and extra text are resolved once per notification, and the same values go to every
     * registered purchase-button listener.
     */
    private void callSubscriptionPurchaseButtonStateChangeListeners() {
        String purchaseButtonText = mReaderStoreUiMainActivity
                .getResources()
                .getString(mPurchaseButtonTextResId);

        String purchaseButtonExtraText = (mPurchaseButtonExtraTextStringGetter == null)
                ? null
                : mPurchaseButtonExtraTextStringGetter.getString();

        for (SubscriptionPurchaseButtonStateChangeListener listener : mSubscriptionPurchaseButtonStateChangeListenerManager.getListenerIterable()) {
            listener.onSubscriptionPurchaseButtonStateChange(
                    mPurchaseButtonVisible,
                    mPurchaseButtonEnabled,
                    purchaseButtonText,
                    mPurchaseButtonShowIndeterminateProgressIndicator,
                    purchaseButtonExtraText
            );
        }
    }

    public void performSubscriptionPurchaseButtonAction(ActionCompletionCallback completionCallback) {
        try {
            // With no back end yet, the press completes with no error and nothing else happens.
            // The button is hidden in LOADING, but this keeps a stray call harmless.
            if (mReaderStoreUiBackEnd == null) {
                completionCallback.call(null);
            } else {
                // Every state reaches performPurchase, which rejects the wrong states itself with
                // a CannotStartPurchaseActionException.
                performPurchase(completionCallback);
            }
        } catch (Exception e) {
            // Anything thrown synchronously is logged and reported through the callback rather
            // than leaving this method.
            Log.e(LOG_TAG, "An unexpected error occurred while performing subscription-purchase-button action", e);
            completionCallback.call(e);
        }
    }

    // -----
    // Manage-button-specific members and methods
    // -----

    public ListenerHandle registerSubscriptionManageButtonStateChangeListener(SubscriptionManageButtonStateChangeListener listener) {
        // As with the purchase button, the new listener gets the current manage-button state at
        // once, with text resolved from the resource ID now.
        mSubscriptionManageButtonStateChangeListenerManager.registerListener(listener);

        String manageButtonText = mReaderStoreUiMainActivity
                .getResources()
                .getString(mManageButtonTextResId);

        listener.onSubscriptionManageButtonStateChange(
                mManageButtonVisible,
                mManageButtonEnabled,
                manageButtonText,
                mManageButtonShowIndeterminateProgressIndicator
        );

        return new SubscriptionManageButtonStateChangeListenerHandle(listener);
    }

    private void callSubscriptionManageButtonStateChangeListeners() {
        // The text is resolved once, and the same values go to every registered manage-button
        // listener.
        String manageButtonText = mReaderStoreUiMainActivity
                .getResources()
                .getString(mManageButtonTextResId);

        for (SubscriptionManageButtonStateChangeListener listener : mSubscriptionManageButtonStateChangeListenerManager.getListenerIterable()) {
            listener.onSubscriptionManageButtonStateChange(
                    mManageButtonVisible,
                    mManageButtonEnabled,
                    manageButtonText,
                    mManageButtonShowIndeterminateProgressIndicator
            );
        }
    }

    public void performSubscriptionManageButtonAction(ActionCompletionCallback completionCallback) {
        try {
            // Before back-end initialization, the press completes with no error. Otherwise
            // cancelSubscription checks that the state is SUBSCRIPTION_OWNED.
            if (mReaderStoreUiBackEnd == null) {
                completionCallback.call(null);
            } else {
                cancelSubscription(completionCallback);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "An unexpected error occurred while performing subscription-manage-button action", e);
            completionCallback.call(e);
        }
    }

    // -----
    // Purchasing-state-specific methods
    // -----

    private void setPurchasingState(PurchasingState purchasingState, ActionCompletionCallback completionCallback) {
        // Captured before the state changes, so the completion step can tell whether the state
        // actually moved and the logs can name both states.
        PurchasingState oldPurchasingState = mCurPurchasingState;

        try {
            mCurPurchasingState = purchasingState;

            // Each synchronous case below sets all nine button fields, so nothing carries over
            // from the previous state. Only PROMO_SUBSCRIPTION_OWNED leaves them to an async op.
            boolean forceNotification = false;
            SetPurchasingStateAsyncOp setStateAsyncOp = null;

            switch (mCurPurchasingState) {
                // Both buttons are hidden while waiting for back-end initialization.
                case LOADING:
                    mPurchaseButtonVisible = false;
                    mPurchaseButtonEnabled = false;
                    mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
                    mPurchaseButtonShowIndeterminateProgressIndicator = false;
                    mPurchaseButtonExtraTextStringGetter = null;
                    mManageButtonVisible = false;
                    mManageButtonEnabled = false;
                    mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
                    mManageButtonShowIndeterminateProgressIndicator = false;
                    break;
                // Only the purchase button is shown and clickable. The manage button stays hidden.
                case READY_TO_PERFORM_PURCHASE:
                    mPurchaseButtonVisible = true;
                    mPurchaseButtonEnabled = true;
                    mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
                    mPurchaseButtonShowIndeterminateProgressIndicator = false;
                    mPurchaseButtonExtraTextStringGetter = null;
                    mManageButtonVisible = false;
                    mManageButtonEnabled = false;
                    mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
                    mManageButtonShowIndeterminateProgressIndicator = false;
                    break;
                // The purchase button stays visible but disabled while the purchase runs.
                // performPurchaseInner also refuses this state, so a second press cannot start
                // another purchase.
                case PERFORMING_PURCHASE:
                    mPurchaseButtonVisible = true;
                    mPurchaseButtonEnabled = false;
                    mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
                    mPurchaseButtonShowIndeterminateProgressIndicator = false;
                    mPurchaseButtonExtraTextStringGetter = null;
                    mManageButtonVisible = false;
                    mManageButtonEnabled = false;
                    mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
                    mManageButtonShowIndeterminateProgressIndicator = false;
                    break;
                // A paid owner sees only the manage button, enabled, and the purchase button is
                // hidden.
                case SUBSCRIPTION_OWNED:
                    mPurchaseButtonVisible = false;
                    mPurchaseButtonEnabled = false;
                    mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
                    mPurchaseButtonShowIndeterminateProgressIndicator = false;
                    mPurchaseButtonExtraTextStringGetter = null;
                    mManageButtonVisible = true;
                    mManageButtonEnabled = true;
                    mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
                    mManageButtonShowIndeterminateProgressIndicator = false;
                    break;
                // The op needs the expiration time from the back end before the extra text can
                // exist. Forcing notification sends fresh text to listeners even on
                // PROMO_SUBSCRIPTION_OWNED to PROMO_SUBSCRIPTION_OWNED, which the equality check
                // would otherwise skip.
                case PROMO_SUBSCRIPTION_OWNED:
                    setStateAsyncOp = new SetPromoSubOwnedPurchasingStateAsyncOp();
                    forceNotification = true;
                    break;
                // The manage button stays visible but disabled while cancellation runs, which
                // blocks a second cancellation. cancelSubscriptionInner also refuses this state.
                case INITIATING_SUBSCRIPTION_CANCELLATION:
                    mPurchaseButtonVisible = false;
                    mPurchaseButtonEnabled = false;
                    mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
                    mPurchaseButtonShowIndeterminateProgressIndicator = false;
                    mPurchaseButtonExtraTextStringGetter = null;
                    mManageButtonVisible = true;
                    mManageButtonEnabled = false;
                    mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
                    mManageButtonShowIndeterminateProgressIndicator = false;
                    break;
            }

            // This copy is effectively final, so the anonymous callback can capture it, since
            // forceNotification itself is reassigned above.
            boolean finalForceNotification = forceNotification;
            ActionCompletionCallback asyncOpCompletionCallback = new ActionCompletionCallback() {
                @Override
                public void call(Throwable error) {
                    setPurchasingStateAsyncOpCompletionCallback(error, oldPurchasingState, finalForceNotification, completionCallback);
                }
            };

            // States without an op call the completion step right away. For them, listeners and
            // the caller's callback have already run by the time setPurchasingState returns.
            if (setStateAsyncOp != null) {
                setStateAsyncOp.run(asyncOpCompletionCallback);
            } else {
                asyncOpCompletionCallback.call(null);
            }
        } catch (Exception e) {
            // A synchronous failure is logged with both states named and passed to the caller.
            // mCurPurchasingState already holds the new value by then.
            Log.e(LOG_TAG,
                  "An unexpected error occurred while attempting to set the purchasing state to \"" +
                          purchasingState + "\" from \"" + oldPurchasingState + "\"",
                  e);
            completionCallback.call(e);
        }
    }

    /**
     * Runs once the new state's fields are in place, either directly or from the async op. It ends
     * by calling the caller's callback exactly once, with the op's error or its own.
     */
    private void setPurchasingStateAsyncOpCompletionCallback(Throwable error, PurchasingState oldPurchasingState, boolean forceNotification, ActionCompletionCallback completionCallback) {
        try {
            if (error != null) {
                // On an op error, listeners are not told anything, but mCurPurchasingState and any
                // fields the op already wrote keep their new values.
                completionCallback.call(error);
            } else {
                // For example, READY_TO_PERFORM_PURCHASE to READY_TO_PERFORM_PURCHASE notifies no
                // one, while READY_TO_PERFORM_PURCHASE to PERFORMING_PURCHASE notifies both
                // listener sets.
                if (forceNotification || (! mCurPurchasingState.equals(oldPurchasingState))) {
                    // Both listener sets are notified on any change, even when only one button's
                    // fields differ.
                    callSubscriptionPurchaseButtonStateChangeListeners();
                    callSubscriptionManageButtonStateChangeListeners();
                }

                completionCallback.call(null);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,
                  "An unexpected error occurred while attempting to set the purchasing state to \"" +
                          mCurPurchasingState + "\" from \"" + oldPurchasingState + "\"",
                  e);
            completionCallback.call(e);
        }
    }

    // -----
    // current-subscription-ownership-changed-related methods
    // -----

    private void registerCurrentSubscriptionOwnershipChangedNotification() {
        // Both conditions are needed: the back end must exist to register with, and a live handle
        // means a registration is already in place, as when the initialization listener and
        // onResume both call this.
        if (mReaderStoreUiBackEnd != null && mCurSubOwnershipChangedCallbackHandle == null) {
            ReaderStoreUiBackEnd.OperationResultCallback resultCallback =
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                        @Override
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                // A failed registration is logged and its handle unregistered. The
                                // field still holds the handle, so this method will not register
                                // again until the unregister method clears it on pause.
                                Log.e(LOG_TAG, UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(error));
                                if (mCurSubOwnershipChangedCallbackHandle != null) {
                                    mCurSubOwnershipChangedCallbackHandle.unregisterCallback();
                                }
                            }
                        }
                    };

            // Every ownership pushed by the back end goes to onCurSubOwnershipChanged.
            ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback notificationCallback =
                    new CurSubOwnershipChangedNotificationCallback();

            // Stored so onPause can unregister it and so the error callback above can find it.
            mCurSubOwnershipChangedCallbackHandle =
                    mReaderStoreUiBackEnd.registerCurrentSubscriptionOwnershipChangedNotification(
                            resultCallback,
                            notificationCallback,
                            true
                    );
        }
    }

    private void unregisterCurrentSubscriptionOwnershipChangedNotification() {
        if (mReaderStoreUiBackEnd != null && mCurSubOwnershipChangedCallbackHandle != null) {
            // Runs only when a registration is live and the back end exists, so an onPause before
            // initialization, or a second onPause, does nothing.
            Log.d(LOG_TAG, "Unregistering subscription ownership changed callback with ID " + mCurSubOwnershipChangedCallbackHandle.getId());

            // The handle is disabled first, before the back-end request, whose result only arrives
            // through the callback below.
            mCurSubOwnershipChangedCallbackHandle.disableCallback();

            // Captured because the result callback may run after the field is set to null below,
            // and it still needs this handle's ID for its log.
            final UnityInteropCallbackManager.RegisteredCallbackHandle capturedSubOwnChangedCallbackHandle = mCurSubOwnershipChangedCallbackHandle;
            ReaderStoreUiBackEnd.OperationResultCallback resultCallback =
                    new ReaderStoreUiBackEnd.OperationResultCallback() {
                        @Override
                        public void call(UnityInteropError error) {
                            if (error != null) {
                                Log.e(
                                        LOG_TAG,
                                        String.format(
                                                "Failed to unregister subscription ownership changed callback with ID %s.  Error details:\n%s",
                                                capturedSubOwnChangedCallbackHandle.getId(),
                                                UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(error)
                                        )
                                );
                            } else {
                                Log.d(LOG_TAG, "Successfully unregistered subscription ownership changed callback with ID " + capturedSubOwnChangedCallbackHandle.getId());
                            }
                        }
                    };

            mReaderStoreUiBackEnd.unregisterCurrentSubscriptionOwnershipChangedNotification(
                    resultCallback,
                    mCurSubOwnershipChangedCallbackHandle,
                    true
            );

            // Cleared without waiting for the result, so the next onResume can register again
            // whether or not this unregister succeeds.
            mCurSubOwnershipChangedCallbackHandle = null;
        }
    }

    private void onCurSubOwnershipChanged(ReaderStoreUiBackEndDataType.RDOwnership ownership) {
        // No ownership, or an expired one, means the user can buy, so the state goes straight to
        // READY_TO_PERFORM_PURCHASE with no purchase lookup.
        if (ownership == null || ownership.subscriptionExpirationState == ReaderStoreUiBackEndDataType.SubscriptionExpirationState.EXPIRED) {
            setPurchasingState(
                    PurchasingState.READY_TO_PERFORM_PURCHASE,
                    new ActionCompletionCallback() {
                        @Override
                        public void call(Throwable error) {
                            if (error != null) {
                                // The exception only surfaces if this transition fails. It is
                                // synchronous, so it is thrown back through setPurchasingState
                                // into the notification callback.
                                throw new RuntimeException("An error occurred while setting the purchase state to \"READY_TO_PERFORM_PURCHASE\" on current subscription ownership change", error);
                            }
                        }
                    }
            );
        } else {
            // For a live ownership, the state waits for the purchase behind lastPurchaseId.
            // OnCurSubOwnershipChangedGetPurchaseByIdResultCallback then picks between the promo
            // and paid owned states.
            mReaderStoreUiBackEnd.getPurchaseById(
                    ownership.lastPurchaseId,
                    new OnCurSubOwnershipChangedGetPurchaseByIdResultCallback(),
                    true
            );
        }
    }

    // -----
    // Purchase-specific methods
    // -----

    private void performPurchase(ActionCompletionCallback completionCallback) {
        try {
            // performPurchaseInner may throw before any callback chain starts, and this catch
            // turns that into a callback error.
            performPurchaseInner(completionCallback);
        } catch (Exception e) {
            Log.e(LOG_TAG, "An unexpected error occurred while attempting to perform a Google Play Store purchase", e);
            completionCallback.call(e);
        }
    }

    private void performPurchaseInner(ActionCompletionCallback completionCallback) {
        // Two states may start a purchase. A promo owner is allowed through, which matches the
        // pre-initiate step, since that step only skips buying for a non-promo owner.
        if (
            !mCurPurchasingState.equals(PurchasingState.READY_TO_PERFORM_PURCHASE) &&
            !mCurPurchasingState.equals(PurchasingState.PROMO_SUBSCRIPTION_OWNED)
        ) {
            Log.w(LOG_TAG, "Cannot start initiating purchase because GooglePlayStoreSubscriptionPurchaseManager is not in either the READY_TO_PERFORM_PURCHASE state or the PROMO_SUBSCRIPTION_OWNED state (current purchasing state = " + mCurPurchasingState.name() + ")");
            // The state is left unchanged, and the caller gets a
            // CannotStartPurchaseActionException rather than a generic error, so it can tell a
            // refused start from a failed purchase.
            completionCallback.call(
                    new CannotStartPurchaseActionException(
                            "Cannot start initiating subscription purchase because GooglePlayStoreSubscriptionPurchaseManager is not in either the READY_TO_PERFORM_PURCHASE state of the PROMO_SUBSCRIPTION_OWNED state (current purchasing state = " +
                                    mCurPurchasingState.name() + ")"
                    )
            );

        } else {
            // Wrapped once here, so that whether the chain below succeeds or fails, its end passes
            // through the wrapper and the state is restored when needed.
            final PerfPurchaseCompletionCallbackWrapper completionCallbackWrapper =
                    new PerfPurchaseCompletionCallbackWrapper(completionCallback);

            // Moving to PERFORMING_PURCHASE disables the button first. The pre-initiate operations
            // start only if that transition succeeded, and a failed transition still goes through
            // the wrapper to be reverted.
            setPurchasingState(PurchasingState.PERFORMING_PURCHASE, new ActionCompletionCallback() {
                @Override
                public void call(Throwable error) {
                    if (error != null) {
                        completionCallbackWrapper.call(error);
                    } else {
                        SubscriptionPurchaseHelpers.performPreInitiatePurchaseOperations(
                                mReaderStoreUiMainActivity,
                                new PerfPurchasePreInitOpsResultCallback(completionCallbackWrapper)
                        );
                    }
                }
            });
        }
    }

    /**
     * Ends a purchase flow. If the state is still PERFORMING_PURCHASE, it moves back to
     * READY_TO_PERFORM_PURCHASE before calling the caller, even when the flow started from
     * PROMO_SUBSCRIPTION_OWNED.
     */
    private class PerfPurchaseCompletionCallbackWrapper implements ActionCompletionCallback {
        private ActionCompletionCallback mCompletionCallback;

        public PerfPurchaseCompletionCallbackWrapper(ActionCompletionCallback completionCallback) {
            mCompletionCallback = completionCallback;
        }

        @Override
        public void call(Throwable error) {
            try {
                // If an ownership notification has already moved the state, for example to
                // SUBSCRIPTION_OWNED after a successful buy, the state is left as it is and the
                // result is passed straight through.
                if (mCurPurchasingState.equals(PurchasingState.PERFORMING_PURCHASE)) {
                    // Copied because the inner callback's parameter is also named error, and this
                    // keeps the flow's own result reachable.
                    final Throwable originalError = error;
                    setPurchasingState(PurchasingState.READY_TO_PERFORM_PURCHASE, new ActionCompletionCallback() {
                        @Override
                        public void call(Throwable error) {
                            // The flow's own error wins. The revert error is reported only when
                            // the flow succeeded, and is otherwise just logged. For example, flow
                            // null and revert null gives null, and flow error plus revert error
                            // gives the flow error.
                            Throwable finalError = originalError;
                            if (originalError == null) {
                                finalError = error;
                            } else if (error != null) {
                                Log.e(LOG_TAG, "PerfPurchaseCompletionCallbackWrapper.call() - Error occurred while reverting purchasing state from PERFORMING_PURCHASE to READY_TO_PERFORM_PURCHASE:", error);
                            }

                            mCompletionCallback.call(finalError);
                        }
                    });
                } else {
                    mCompletionCallback.call(error);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred in the completion callback wrapper for peforming a Google Play Store purchase", e);
                mCompletionCallback.call(e);
            }
        }
    }

    /**
     * Receives the result of the pre-initiate operations and decides whether to reject the start,
     * skip the purchase, or ask the back end to buy.
     */
    private class PerfPurchasePreInitOpsResultCallback implements SubscriptionPurchaseHelpers.PerformPreInitiatePurchaseOperationsResultCallback {
        private ActionCompletionCallback mCompletionCallback;

        public PerfPurchasePreInitOpsResultCallback(ActionCompletionCallback completionCallback) {
            mCompletionCallback = completionCallback;
        }

        @Override
        public void call(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription, ReaderStoreUiBackEndDataType.RDProduct subscriptionProduct) {
            try {
                // Anything callInner throws synchronously, such as a failure while starting the
                // back-end purchase, is logged and reported through the wrapper.
                callInner(error, userOwnsSubscription, userOwnsPromoSubscription, subscriptionProduct);
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred while processing pre-initiate-purchase-operations results while performing a Google Play Store purchase",
                        e
                );
                mCompletionCallback.call(e);
            }
        }

        public void callInner(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription, ReaderStoreUiBackEndDataType.RDProduct subscriptionProduct) {
            if (error != null) {
                // An authentication already in progress is rewrapped as
                // CannotStartPurchaseActionException, so the caller sees the same exception type
                // as for a wrong state. The original stays attached as the cause.
                if (error instanceof UserAuthenticationHelpers.CannotStartUserAuthenticationException) {
                    Log.w(
                            LOG_TAG,
                            "User authentication already in progress.  Cannot initiate new purchase until currently running user authentication process is complete:  " +
                                    error.toString()
                    );
                    mCompletionCallback.call(
                            new CannotStartPurchaseActionException(
                                    "Cannot start initiatiing subscription purchase because user authentication is already in progress",
                                    error
                            )
                    );
                } else {
                    mCompletionCallback.call(error);
                }
            } else if (userOwnsSubscription && (! userOwnsPromoSubscription)) {
                Log.i(LOG_TAG, "User already owns subscription.  No need to perform purchase.");
                mCompletionCallback.call(null);
            } else {
                // The product from the pre-initiate step supplies the product ID to buy. It also
                // travels with the result callback, so analytics can record its ID and name.
                mReaderStoreUiBackEnd.performGooglePlayStorePurchase(
                        subscriptionProduct.productId,
                        new PerfPurchaseBackEndPerfPurchaseResultCallback(
                                mReaderStoreUiMainActivity,
                                mCompletionCallback,
                                subscriptionProduct
                        )
                );
            }
        }
    }

    /**
     * A static class, so it takes the activity explicitly rather than reaching the outer manager's
     * fields. It turns the back end's purchase result into the wrapper's completion.
     */
    public static class PerfPurchaseBackEndPerfPurchaseResultCallback implements ReaderStoreUiBackEnd.OperationResultCallback {
        private ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
        private ActionCompletionCallback mCompletionCallback;
        private ReaderStoreUiBackEndDataType.RDProduct mSubscriptionProduct;

        public PerfPurchaseBackEndPerfPurchaseResultCallback(ReaderStoreUiMainActivity readerStoreUiMainActivity, ActionCompletionCallback completionCallback, ReaderStoreUiBackEndDataType.RDProduct subscriptionProduct) {
            mReaderStoreUiMainActivity = readerStoreUiMainActivity;
            mCompletionCallback = completionCallback;
            mSubscriptionProduct = subscriptionProduct;
        }

        @Override
        public void call(UnityInteropError error) {
            try {
                // A back-end error is wrapped in UnityInteropErrorException so it fits the
                // Throwable-based completion callback.
                if (error != null) {
                    Log.e(
                            LOG_TAG,
                            "PerfPurchaseBackEndPerfPurchaseResultCallback.call() - Received error: " + error.msg
                    );
                    mCompletionCallback.call(new UnityInteropErrorException(error));
                } else {
                    // On success, the confirmed event and then the completed event are recorded,
                    // both before the caller hears of the success. If either throws, the catch
                    // below reports that error instead.
                    mReaderStoreUiMainActivity.getAnalyticsCollector().addSubscriptionPurchaseConfirmedEvent(mSubscriptionProduct.productId, mSubscriptionProduct.name);
                    mReaderStoreUiMainActivity.getAnalyticsCollector().addSubscriptionPurchaseCompletedEvent(mSubscriptionProduct.productId, mSubscriptionProduct.name);
                    mCompletionCallback.call(null);
                }
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred while processing back-end-perform-purchase results while performing a Google Play Store purchase",
                        e
                );
                mCompletionCallback.call(e);
            }
        }
    }

    // -----
    // Cancel-subscription-specific methods
    // -----

    private void cancelSubscription(ActionCompletionCallback completionCallback) {
        try {
            // cancelSubscriptionInner may throw before its callback chain starts, and this catch
            // reports that through the callback.
            cancelSubscriptionInner(completionCallback);
        } catch (Exception e) {
            Log.e(LOG_TAG, "An unexpected error occurred while attempting to cancel a Google-Play-Store-based subscription", e);
            completionCallback.call(e);
        }
    }

    private void cancelSubscriptionInner(ActionCompletionCallback completionCallback) {
        // Cancellation starts only from SUBSCRIPTION_OWNED. A promo owner never has the manage
        // button enabled, and a second press during INITIATING_SUBSCRIPTION_CANCELLATION is
        // refused here.
        if (!mCurPurchasingState.equals(PurchasingState.SUBSCRIPTION_OWNED)) {
            Log.w(LOG_TAG, "Cannot initiate subscription cancellation because GooglePlayStoreSubscriptionPurchaseManager is not in the SUBSCRIPTION_OWNED state (current purchasing state = " + mCurPurchasingState.name() + ")");
            completionCallback.call(
                    new CannotStartPurchaseActionException(
                            "Cannot initiate subscription cancellation because GooglePlayStoreSubscriptionPurchaseManager is not in the SUBSCRIPTION_OWNED state (current purchasing state = " +
                                    mCurPurchasingState.name() + ")"
                    )
            );

        } else {
            // Wrapped once, so every exit from the cancel chain goes through the wrapper that
            // restores SUBSCRIPTION_OWNED.
            final CancelSubCompletionCallbackWrapper completionCallbackWrapper =
                    new CancelSubCompletionCallbackWrapper(completionCallback);

            // Moving to INITIATING_SUBSCRIPTION_CANCELLATION disables the manage button before any
            // back-end work.
            setPurchasingState(PurchasingState.INITIATING_SUBSCRIPTION_CANCELLATION, new ActionCompletionCallback() {
                @Override
                public void call(Throwable error) {
                    if (error != null) {
                        completionCallbackWrapper.call(error);
                    } else {
                        // Ownership is asked of the back end again rather than read from the
                        // current state. This gives the lastPurchaseId that the cancel call needs.
                        SubscriptionPurchaseHelpers.checkSubscriptionOwnership(
                                mReaderStoreUiBackEnd,
                                new CancelSubCheckSubOwnershipResultCallback(completionCallbackWrapper)
                        );
                    }
                }
            });
        }
    }

    /**
     * Ends a cancel flow. If the state is still INITIATING_SUBSCRIPTION_CANCELLATION, it goes back
     * to SUBSCRIPTION_OWNED whether the cancel succeeded or not, leaving later ownership
     * notifications to change it further.
     */
    private class CancelSubCompletionCallbackWrapper implements ActionCompletionCallback {
        private ActionCompletionCallback mCompletionCallback;

        public CancelSubCompletionCallbackWrapper(ActionCompletionCallback completionCallback) {
            mCompletionCallback = completionCallback;
        }

        @Override
        public void call(Throwable error) {
            try {
                if (mCurPurchasingState.equals(PurchasingState.INITIATING_SUBSCRIPTION_CANCELLATION)) {
                    final Throwable originalError = error;
                    setPurchasingState(
                            PurchasingState.SUBSCRIPTION_OWNED,
                            new ActionCompletionCallback() {
                                @Override
                                public void call(Throwable error) {
                                    // The flow's own error is kept. The revert error is used only
                                    // when the flow itself succeeded.
                                    Throwable finalError = originalError;
                                    if (originalError == null) {
                                        finalError = error;
                                    }

                                    mCompletionCallback.call(finalError);
                                }
                            }
                    );
                } else {
                    // The state has already been moved, for example by an ownership notification,
                    // so the result passes through unchanged.
                    mCompletionCallback.call(error);
                }
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred in the completion callback wrapper for canceling a Google-Play-Store-based subscription",
                        e
                );
                mCompletionCallback.call(e);
            }
        }
    }

    /**
     * Rejects a cancel request for a user who owns no subscription or only a promo one. A paid
     * owner's request goes on to the purchase lookup.
     */
    private class CancelSubCheckSubOwnershipResultCallback implements SubscriptionPurchaseHelpers.CheckSubscriptionOwnershipResultCallback {
        ActionCompletionCallback mCompletionCallback;

        public CancelSubCheckSubOwnershipResultCallback(ActionCompletionCallback completionCallback) {
            mCompletionCallback = completionCallback;
        }

        @Override
        public void call(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription, ReaderStoreUiBackEndDataType.RDOwnership ownership) {
            try {
                if (error != null) {
                    mCompletionCallback.call(error);
                } else if (!userOwnsSubscription) {
                    mCompletionCallback.call(
                            new PurchaseException(
                                    "Cannot manage subscription because the user does not own a subscription"
                            )
                    );
                } else if (userOwnsPromoSubscription) {
                    mCompletionCallback.call(
                            new PurchaseException(
                                    "Cannot manage subscription because the user owns a promo subscription"
                            )
                    );
                } else {
                    // The last purchase ID leads to the purchase record, whose product ID is what
                    // the back-end cancel call takes.
                    mReaderStoreUiBackEnd.getPurchaseById(
                            ownership.lastPurchaseId,
                            new CancelSubGetCurSubPurchaseResultCallback(mCompletionCallback),
                            true
                    );
                }
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred while processing check-subscription-ownership results while canceling a Google-Play-Store-based subscription",
                        e
                );
                mCompletionCallback.call(e);
            }
        }
    }

    private class CancelSubGetCurSubPurchaseResultCallback implements ReaderStoreUiBackEnd.GetPurchaseByIdResultCallback {
        ActionCompletionCallback mCompletionCallback;

        public CancelSubGetCurSubPurchaseResultCallback(ActionCompletionCallback completionCallback) {
            mCompletionCallback = completionCallback;
        }

        @Override
        public void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDPurchase purchase) {
            try {
                // Anything callInner throws while starting the back-end cancel call is logged and
                // reported through the wrapper.
                callInner(error, purchase);
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred while processing get-current-subscription-purchase results while canceling a Google-Play-Store-based subscription",
                        e
                );
                mCompletionCallback.call(e);
            }
        }

        public void callInner(UnityInteropError error, ReaderStoreUiBackEndDataType.RDPurchase purchase) {
            if (error != null) {
                mCompletionCallback.call(new UnityInteropErrorException(error));
            } else if (purchase == null) {
                mCompletionCallback.call(
                        new PurchaseException(
                                "Received null purchase while querying purchase details while canceling Google-Play-Store-based subscription"
                        )
                );
            } else {
                // The result callback is static and gets only the completion callback. The wrapper
                // inside it handles the state.
                mReaderStoreUiBackEnd.cancelGooglePlayStoreSubscription(
                        purchase.productId,
                        new CancelSubBackEndCancelSubResultCallback(mCompletionCallback)
                );
            }
        }
    }

    /**
     * A static class that turns the back end's cancel result into the wrapper's completion,
     * wrapping any back-end error as UnityInteropErrorException.
     */
    public static class CancelSubBackEndCancelSubResultCallback implements ReaderStoreUiBackEnd.OperationResultCallback {
        private ActionCompletionCallback mCompletionCallback;

        public CancelSubBackEndCancelSubResultCallback(ActionCompletionCallback completionCallback) {
            mCompletionCallback = completionCallback;
        }

        @Override
        public void call(UnityInteropError error) {
            try {
                if (error != null) {
                    mCompletionCallback.call(new UnityInteropErrorException(error));
                } else {
                    mCompletionCallback.call(null);
                }
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred while processing back-end-cancel-subscription results while canceling a Google-Play-Store-based subscription",
                        e
                );
                mCompletionCallback.call(e);
            }
        }
    }

    // -----
    // Get-price-string method
    // -----

    @Override
    public void getPriceString(ReaderStoreUiBackEndDataType.RDProduct product, PriceResultCallback resultCallback) {
        // A one-item list, because getProductDetails takes a batch of store product codes.
        List<String> productCodes = new ArrayList<>();
        productCodes.add(product.googlePlayStoreProductCode);

        mInAppPurchaseManager.getProductDetails(
                productCodes,
                new GooglePlayStoreInAppPurchaseManager.GetProductDetailsResultCallback() {
                    @Override
                    public void call(Throwable error, List<GooglePlayStoreInAppPurchaseManager.ProductDetails> productDetails) {
                        // The choice depends only on the count. Exactly one detail uses the
                        // store's price string. Any other count falls back to the back-end price
                        // with a dollar sign, so a price of 4.99 gives "$4.99" and a price of 5
                        // gives "$5.0".
                        if (productDetails.size() == 1) {
                            resultCallback.call(productDetails.get(0).productPrice);
                        } else {
                            resultCallback.call("$" + product.price.doubleValue());
                        }
                    }
                }
        );
    }

    // -----
    // Subscription-purchase-button-state-change-listener-handle class
    // -----

    private class SubscriptionPurchaseButtonStateChangeListenerHandle implements ListenerHandle {
        /**
         * Keeps the listener so it can be unregistered from the purchase-button manager later.
         */
        private SubscriptionPurchaseButtonStateChangeListener mListener;

        public SubscriptionPurchaseButtonStateChangeListenerHandle(SubscriptionPurchaseButtonStateChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void unregisterListener() {
            mSubscriptionPurchaseButtonStateChangeListenerManager.unregisterListener(mListener);
            // Cleared after unregistering, so the handle no longer holds the listener.
            mListener = null;
        }
    }

    // -----
    // Subscription-manage-button-state-change-listener-handle class
    // -----

    private class SubscriptionManageButtonStateChangeListenerHandle implements ListenerHandle {
        /**
         * Keeps the listener so it can be unregistered from the manage-button manager later.
         */
        private SubscriptionManageButtonStateChangeListener mListener;

        public SubscriptionManageButtonStateChangeListenerHandle(SubscriptionManageButtonStateChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void unregisterListener() {
            mSubscriptionManageButtonStateChangeListenerManager.unregisterListener(mListener);
            // Cleared after unregistering, so the handle no longer holds the listener.
            mListener = null;
        }
    }

    // ------
    // Reader-store-ui-back-end-initialization-listener class
    // ------

    private class ReaderStoreUiBackEndInitializationListener implements com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity.ReaderStoreUiBackEndInitializationListener {
        @Override
        public void onReaderStoreUiBackEndInitialization(ReaderStoreUiBackEnd readerStoreUiBackEnd) {
            // Stored before the transition, because the ownership registration in the callback
            // below needs it to be non-null.
            mReaderStoreUiBackEnd = readerStoreUiBackEnd;
            // The move out of LOADING shows the purchase button before ownership is known. The
            // first ownership notification may then switch the state to an owned one.
            setPurchasingState(
                PurchasingState.READY_TO_PERFORM_PURCHASE,
                new ActionCompletionCallback() {
                    @Override
                    public void call(Throwable error) {
                        if (error != null) {
                            throw new RuntimeException("An error occurred while setting the purchase state to \"READY_TO_PERFORM_PURCHASE\" after reader store UI back end initialization", error);
                        }

                        // Registering here covers an onResume that ran before initialization and
                        // found no back end. If a registration is already live, the guard makes
                        // this a no-op.
                        registerCurrentSubscriptionOwnershipChangedNotification();
                    }
                }
            );
        }
    }

    // -----
    // Current-subscription-ownership-changed-related classes
    // -----

    private class CurSubOwnershipChangedNotificationCallback implements ReaderStoreUiBackEnd.CurrentSubscriptionOwnershipChangedNotificationCallback {
        @Override
        public void call(ReaderStoreUiBackEndDataType.RDOwnership ownership) {
            // Each notification is handled right away. Notifications stop once the registration is
            // unregistered in onPause.
            onCurSubOwnershipChanged(ownership);
        }
    }

    /**
     * Picks the owned state from the purchase type: PROMO_CODE becomes PROMO_SUBSCRIPTION_OWNED,
     * and any other type becomes SUBSCRIPTION_OWNED.
     */
    private class OnCurSubOwnershipChangedGetPurchaseByIdResultCallback implements ReaderStoreUiBackEnd.GetPurchaseByIdResultCallback {
        @Override
        public void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDPurchase purchase) {
            if (error != null) {
                // A lookup error is only logged, and the state stays whatever it was before the
                // notification.
                Log.e(LOG_TAG, UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(error));
            } else if (purchase.type.equals(ReaderStoreUiBackEndDataType.PurchaseType.PROMO_CODE)) {
                // This transition runs the promo async op, so its completion, and any exception
                // thrown here, comes only after the back end answers the ownership query.
                setPurchasingState(
                        PurchasingState.PROMO_SUBSCRIPTION_OWNED,
                        new ActionCompletionCallback() {
                            @Override
                            public void call(Throwable error) {
                                if (error != null) {
                                    throw new RuntimeException("An error occurred while setting the purchase state to \"PROMO_SUBSCRIPTION_OWNED\" on current subscription ownership change", error);
                                }
                            }
                        }
                );
            } else {
                // A paid purchase shows the manage button. If the state was already
                // SUBSCRIPTION_OWNED, no listener is notified.
                setPurchasingState(
                        PurchasingState.SUBSCRIPTION_OWNED,
                        new ActionCompletionCallback() {
                            @Override
                            public void call(Throwable error) {
                                if (error != null) {
                                    throw new RuntimeException("An error occurred while setting the purchase state to \"SUBSCRIPTION_OWNED\" on current subscription ownership change", error);
                                }
                            }
                        }
                );
            }
        }
    }

    // -----
    // PurchasingState enum
    // -----

    private enum PurchasingState {
        /**
         * LOADING lasts until back-end initialization. PERFORMING_PURCHASE and
         * INITIATING_SUBSCRIPTION_CANCELLATION are transient, and the flow wrappers leave them.
         */
        LOADING,
        READY_TO_PERFORM_PURCHASE,
        PERFORMING_PURCHASE,
        SUBSCRIPTION_OWNED,
        PROMO_SUBSCRIPTION_OWNED,
        INITIATING_SUBSCRIPTION_CANCELLATION
    }

    // -----
    // Promo-subscription-owned purchasing state
    // -----

    private class PromoSubOwnedPurchasingStatePurchaseBtnExtraTextGetter implements StringGetter {
        /**
         * The expiration moment in epoch milliseconds, fixed when the getter is built. Days are
         * measured from it on every call.
         */
        private final long mSubscriptionExpirationTimeMillis;

        public PromoSubOwnedPurchasingStatePurchaseBtnExtraTextGetter(long subscriptionExpirationTimeMillis) {
            mSubscriptionExpirationTimeMillis = subscriptionExpirationTimeMillis;
        }

        @Override
        public String getString() {
            // The time is read on each call, so the text shrinks as the expiration approaches,
            // without another state change.
            long currentTimeMillis = System.currentTimeMillis();
            // A past expiration clamps to 0, and integer division drops partial days. For example,
            // 216,000,000 ms ahead / 86,400,000 gives 2, 100,000,000 ms ahead gives 1, and
            // 3,600,000 ms ahead gives 0.
            long daysUntilSubExpiration = Math.max(mSubscriptionExpirationTimeMillis - currentTimeMillis,0 ) / (24 * 60 * 60 * 1000);

            final String extraText;
            // 0 covers both less than a day left and already expired, and selects the
            // less-than-one text.
            if (daysUntilSubExpiration == 0) {
                extraText = mReaderStoreUiMainActivity.getResources().getString(PURCHASE_BUTTON_EXTRA_TEXT_RES_ID_PROMO_DAYS_REMAINING_LESS_THAN_ONE);
            } else if (daysUntilSubExpiration == 1) {
                extraText = mReaderStoreUiMainActivity.getResources().getString(PURCHASE_BUTTON_EXTRA_TEXT_RES_ID_PROMO_DAYS_REMAINING_ONE);
            } else {
                // Two or more days use the resource that takes the day count as a format argument.
                extraText = mReaderStoreUiMainActivity.getResources().getString(PURCHASE_BUTTON_EXTRA_TEXT_RES_ID_PROMO_DAYS_REMAINING_MORE_THAN_ONE, daysUntilSubExpiration);
            }

            return extraText;
        }
    }

    /**
     * Builds the PROMO_SUBSCRIPTION_OWNED button state. The fixed fields are set at once, and the
     * extra text waits for the back end's ownership, which holds the expiration time.
     */
    private class SetPromoSubOwnedPurchasingStateAsyncOp implements SetPurchasingStateAsyncOp {
        @Override
        public void run(ActionCompletionCallback completionCallback) {
            // The same buttons as READY_TO_PERFORM_PURCHASE, so a promo owner can still buy. The
            // getter is cleared first and filled in only after the ownership query returns.
            mPurchaseButtonVisible = true;
            mPurchaseButtonEnabled = true;
            mPurchaseButtonTextResId = PURCHASE_BUTTON_TEXT_RES_ID_SUBSCRIBE;
            mPurchaseButtonShowIndeterminateProgressIndicator = false;
            mPurchaseButtonExtraTextStringGetter = null;
            mManageButtonVisible = false;
            mManageButtonEnabled = false;
            mManageButtonTextResId = MANAGE_BUTTON_TEXT_RES_ID_CANCEL_SUB;
            mManageButtonShowIndeterminateProgressIndicator = false;

            // The given completion callback is forwarded to createExtraTextStringGetter, which
            // calls it once in every path.
            mReaderStoreUiBackEnd.getCurrentSubscriptionOwnership(
                    new ReaderStoreUiBackEnd.GetCurrentSubscriptionOwnershipResultCallback() {
                        @Override
                        public void call(UnityInteropError error, ReaderStoreUiBackEndDataType.RDOwnership ownership) {
                            createExtraTextStringGetter(error, ownership, completionCallback);
                        }
                    },
                    true
            );
        }

        /**
         * Ends the op. On success it installs the getter and reports null, and on any failure it
         * leaves the getter null and reports the error, so listeners are notified only on success.
         */
        private void createExtraTextStringGetter(UnityInteropError error, ReaderStoreUiBackEndDataType.RDOwnership ownership, ActionCompletionCallback completionCallback) {
            try {
                if (error != null) {
                    Log.e(
                            LOG_TAG,
                            "An unexpected error occurred while querying the current subscription ownership details while transitioning to the PROMO_SUBSCRIPTION_OWNED purchasing state: " +
                                    UnityInteropErrorJsonSerializationUtils.serializeUnityInteropErrorToJsonStr(error)
                    );
                    mPurchaseButtonExtraTextStringGetter = null;
                    completionCallback.call(new UnityInteropErrorException(error));
                } else {
                    // The expiration time is read as epoch milliseconds from the ownership's
                    // lastExpirationTime. A missing ownership or time throws, and the catch below
                    // handles it.
                    long expirationTimeMillis = ownership.lastExpirationTime.getTime();
                    mPurchaseButtonExtraTextStringGetter = new PromoSubOwnedPurchasingStatePurchaseBtnExtraTextGetter(expirationTimeMillis);
                    completionCallback.call(null);
                }
            } catch (Exception e) {
                Log.e(
                        LOG_TAG,
                        "An unexpected error occurred while creating subscribe buton extra text getter while transitioning to the PROMO_SUBSCRIPTION_OWNED purchasing state:",
                        e
                );
                // The getter is reset, so the purchase button shows no extra text after a failure,
                // although the other promo fields stay set.
                mPurchaseButtonExtraTextStringGetter = null;
                completionCallback.call(e);
            }
        }
    }
}
