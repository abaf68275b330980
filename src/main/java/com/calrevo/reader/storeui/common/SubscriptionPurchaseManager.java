/*
 * Declares how UI code drives the subscription purchase and subscription manage buttons. Listeners
 * receive each button's visibility, enabled state, text and progress-indicator flag, and the
 * purchase button also gets a subtitle. Registering a listener returns a handle for unregistering
 * it. Button actions report their outcome through ActionCompletionCallback, and a product's price
 * string is delivered asynchronously through PriceResultCallback.
 */
package com.calrevo.reader.storeui.common;

import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct;

/**
 * Manages the states of the subscription purchase and subscription manage buttons.
 */
public interface SubscriptionPurchaseManager {
    public interface ActionCompletionCallback {
        /**
         * @param error null if the action completed successfully, or the error that caused the action to
         *               fail
         */
        void call(Throwable error);
    }

    public interface SubscriptionPurchaseButtonStateChangeListener {
        void onSubscriptionPurchaseButtonStateChange(boolean visible, boolean enabled, String text,
                                                     boolean progressIndicatorVisible, String subTitle);
    }

    public interface SubscriptionManageButtonStateChangeListener {
        void onSubscriptionManageButtonStateChange(boolean visible, boolean enabled, String text,
                                                   boolean progressIndicatorVisible);
    }

    /**
     * Returned by each register method so a listener can later be removed without keeping a
     * reference to the manager.
     */
    public interface ListenerHandle {
        void unregisterListener();
    }

    public interface PriceResultCallback {
        void call(String price);
    }

    /**
     * The price arrives through the callback, not as a return value, so it can be produced
     * asynchronously.
     */
    public void getPriceString(RDProduct product, PriceResultCallback priceResultCallback);

    public void performSubscriptionPurchaseButtonAction(ActionCompletionCallback actionCompletionCallback);

    public void performSubscriptionManageButtonAction(ActionCompletionCallback actionCompletionCallback);

    public ListenerHandle registerSubscriptionPurchaseButtonStateChangeListener(
            SubscriptionPurchaseButtonStateChangeListener listener);

    public ListenerHandle registerSubscriptionManageButtonStateChangeListener(
            SubscriptionManageButtonStateChangeListener listener);
}
