/*
 * Decides, through a chain of asynchronous back-end calls, whether the user must buy a
 * subscription, and reports each outcome through a callback interface. The full path authenticates
 * the user and then checks the current subscription ownership. For a non-expired ownership it
 * looks up the last purchase to tell a promo-code purchase from a regular one. It fetches the
 * purchasable subscription product only when the user owns no subscription or only a promo one.
 * Each stage is a small private callback class that holds the next stage's callback. Every stage
 * catches exceptions, logs them and passes them on as the error argument. Back-end errors are
 * wrapped in UnityInteropErrorException.
 */
package com.calrevo.reader.storeui.common;

import android.util.Log;

import com.calrevo.reader.storeui.common.ReaderStoreUiBackEnd.GetPurchasableBookListSubscriptionProductResultCallback;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.PurchaseType;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDOwnership;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDProduct;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.RDPurchase;
import com.calrevo.reader.storeui.common.ReaderStoreUiBackEndDataType.SubscriptionExpirationState;
import com.calrevo.reader.storeui.common.UserAuthenticationHelpers.AuthenticateUserResultCallback;

public final class SubscriptionPurchaseHelpers {
    /**
     * Final result of performPreInitiatePurchaseOperations. When the user owns a regular
     * subscription, the product is null because no product fetch is made. When the user owns a
     * promo subscription, userOwnsSubscription is false, userOwnsPromoSubscription is true and the
     * product is set.
     */
    public interface PerformPreInitiatePurchaseOperationsResultCallback {
        /**
         * @param error          null if the operation was successful (regardless of whether the user owns a
         *                       subscription), or the error that caused the operation to fail
         * @param userOwnsSubscription
         *                       whether the user owns a subscription; this parameter is only valid if the
         *                       error parameter is null
         * @param userOwnsPromoSubscription
         *                       whether the user owns a promo subscription; this parameter is only valid if
         *                       the error parameter is null
         * @param subscriptionProduct
         *                       the subscription product to purchase, or null if none was retrieved
         */
        void call(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription,
                  RDProduct subscriptionProduct);
    }

    /**
     * Unlike the note below, an expired ownership is still passed back as the ownership argument,
     * with userOwnsSubscription false.
     */
    public interface CheckSubscriptionOwnershipResultCallback {
        /**
         * @param error
         *      Reports an error that occurred during the check.
         *
         * @param userOwnsSubscription
         *      Whether the user was determined to be in ownership of a non-expired subscription.  This
         *      parameter is only valid if the error parameter is null.
         *
         * @param userOwnsPromoSubscription
         *      Whether the user was determined to be in ownership of a non-expired promo subscription.  This
         *      parameter is only valid if the error parameter is null, and only makes sense if
         *      the userOwnsSubscription parameter is true.
         *
         * @param ownership
         *      The ownership data retrieved for the user, if any, or null if an error occurred.  If
         *      userOwnsSubscription is true, this indicates the non-expired subscription that was found
         *      to be owned.
         */
        void call(Throwable error, boolean userOwnsSubscription, boolean userOwnsPromoSubscription,
                  RDOwnership ownership);
    }

    /**
     * On success the product is forwarded exactly as the back end returned it.
     */
    public interface GetPurchasableSubscriptionProductResultCallback {
        /**
         * @param error          null if the operation was successful, or the error that caused the
         *                       operation to fail
         * @param product
         *                       the purchasable subscription product, or null if error is non-null
         */
        void call(Throwable error, RDProduct product);
    }

    /**
     * Holds only static methods and nested types, so instances are never created.
     */
    private SubscriptionPurchaseHelpers() {}

    /**
     * The result callback normally runs later, from the final stage of the chain: authentication,
     * then ownership check, then an optional product fetch. It runs here directly only if
     * authenticateUser throws before returning.
     */
    public static void performPreInitiatePurchaseOperations(ReaderStoreUiMainActivity activity,
                                                            PerformPreInitiatePurchaseOperationsResultCallback resultCallback) {

        try {
            UserAuthenticationHelpers.authenticateUser(activity,
                    new PreInitPurchaseOpsAuthUserResultCallback(activity, resultCallback), false);
        } catch (Exception e) {
            Log.e(LOG_TAG, "An unexpected error occurred while authenticating the user while"
                    + " performing pre-initiate-purchase operations", e);
            // Failure always reports false, false, null, since the flags and product count only
            // when the error is null.
            resultCallback.call(e, false, false, null);
        }
    }

    /**
     * Makes one back-end ownership call and, for a non-expired ownership, a second getPurchaseById
     * call. The caller's callback runs once from whichever stage finishes the check. The
     * pre-purchase chain also calls this method, after authentication.
     */
    public static void checkSubscriptionOwnership(ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                                  CheckSubscriptionOwnershipResultCallback resultCallback) {

        try {
            readerStoreUiBackEnd.getCurrentSubscriptionOwnership(new CheckSubOwnershipGetCurSubOwnershipResultCallback(readerStoreUiBackEnd, resultCallback), true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "An unexpected error occurred while checking whether the user owns a"
                    + " subscription", e);
            resultCallback.call(e, false, false, null);
        }
    }

    /**
     * One back-end call. Its result is translated by
     * GetPurchasableSubscriptionProductBackEndResultCallback, so the caller receives a Throwable
     * instead of a back-end error object.
     */
    public static void getPurchasableSubscriptionProduct(ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                                         GetPurchasableSubscriptionProductResultCallback resultCallback) {
        try {
            readerStoreUiBackEnd.getPurchasableBookListSubscriptionProduct(new GetPurchasableSubscriptionProductBackEndResultCallback(resultCallback));
        } catch (Exception e) {
            Log.e(LOG_TAG, "An unexpected error occurred while gettting purchasable subscription"
                    + " product", e);
            resultCallback.call(e, null);
        }
    }

    /**
     * Second stage of the ownership check, reached only for a non-expired ownership. It keeps that
     * ownership so it can be handed to the caller together with the promo result.
     */
    private static class CheckSubOwnershipGetCurSubOwnPurchResultCb
            implements ReaderStoreUiBackEnd.GetPurchaseByIdResultCallback {
        private final CheckSubscriptionOwnershipResultCallback mResultCallback;
        private final RDOwnership mOwnership;

        public CheckSubOwnershipGetCurSubOwnPurchResultCb(
                CheckSubscriptionOwnershipResultCallback resultCallback, RDOwnership ownership) {
            mResultCallback = resultCallback;
            mOwnership = ownership;
        }

        @Override
        public void call(UnityInteropError error, RDPurchase purchase) {
            try {
                if (error != null) {
                    // A failed purchase lookup fails the whole check, and the already-fetched
                    // ownership is dropped (null).
                    mResultCallback.call(new UnityInteropErrorException(error), false, false, null);

                } else {
                    boolean userOwnsPromoSubscription = false;
                    // Promo status depends only on the last purchase's type. Any type other than
                    // PROMO_CODE counts as a regular subscription.
                    if (purchase.type == PurchaseType.PROMO_CODE) {
                        userOwnsPromoSubscription = true;
                    }
                    // userOwnsSubscription is true here because this stage runs only after the
                    // first stage found a non-expired ownership.
                    mResultCallback.call(null, true, userOwnsPromoSubscription, mOwnership);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred while processing get-current-" +
                        "subscription-ownership-purchase results while processing check-subscription-" +
                        "ownership results", e);
                mResultCallback.call(e, false, false, null);
            }
        }
    }

    /**
     * First stage of the ownership check. It decides from the expiration state alone whether a
     * purchase lookup is needed.
     */
    private static class CheckSubOwnershipGetCurSubOwnershipResultCallback
            implements ReaderStoreUiBackEnd.GetCurrentSubscriptionOwnershipResultCallback {
        private ReaderStoreUiBackEnd mReaderStoreUiBackEnd;
        private CheckSubscriptionOwnershipResultCallback mResultCallback;

        public CheckSubOwnershipGetCurSubOwnershipResultCallback(
                ReaderStoreUiBackEnd readerStoreUiBackEnd,
                CheckSubscriptionOwnershipResultCallback resultCallback) {
            mReaderStoreUiBackEnd = readerStoreUiBackEnd;
            mResultCallback = resultCallback;
        }

        @Override
        public void call(UnityInteropError error, RDOwnership ownership) {
            try {
                if (error != null) {
                    mResultCallback.call(new UnityInteropErrorException(error), false, false, null);

                } else if (ownership == null || ownership
                        .subscriptionExpirationState ==
                        SubscriptionExpirationState.EXPIRED) {
                    // No ownership, or an EXPIRED one, means no subscription, and no purchase
                    // lookup is made. Any other expiration state counts as active. The ownership,
                    // possibly null, is still passed through.
                    mResultCallback.call(null, false, false, ownership);

                } else {
                    // The last purchase is fetched only to learn its type, which determines the
                    // promo flag in the next stage.
                    mReaderStoreUiBackEnd.getPurchaseById(
                            ownership.lastPurchaseId,
                            new CheckSubOwnershipGetCurSubOwnPurchResultCb(mResultCallback, ownership), true);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred while processing check-subscription-" +
                        "ownership results", e);
                mResultCallback.call(e, false, false, null);
            }
        }
    }

    /**
     * Adapter from the back end's product callback to the public product callback, turning a
     * UnityInteropError into a UnityInteropErrorException.
     */
    private static class GetPurchasableSubscriptionProductBackEndResultCallback implements
            GetPurchasableBookListSubscriptionProductResultCallback {
        private GetPurchasableSubscriptionProductResultCallback mResultCallback;

        public GetPurchasableSubscriptionProductBackEndResultCallback(
                GetPurchasableSubscriptionProductResultCallback resultCallback) {
            mResultCallback = resultCallback;
        }

        @Override
        public void call(UnityInteropError error, RDProduct product) {
            try {
                if (error != null) {
                    mResultCallback.call(new UnityInteropErrorException(error), null);
                } else {
                    mResultCallback.call(null, product);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred while processing get-purchasable-"
                        + "subscription-product results", e);
                mResultCallback.call(e, null);
            }
        }
    }

    /**
     * First stage of the pre-purchase chain. It keeps the activity so the back end can be read
     * from it once authentication finishes.
     */
    private static class PreInitPurchaseOpsAuthUserResultCallback implements AuthenticateUserResultCallback {
        private ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
        private PerformPreInitiatePurchaseOperationsResultCallback mResultCallback;

        public PreInitPurchaseOpsAuthUserResultCallback(ReaderStoreUiMainActivity readerStoreUiMainActivity,
                                                        PerformPreInitiatePurchaseOperationsResultCallback resultCallback) {
            mReaderStoreUiMainActivity = readerStoreUiMainActivity;
            mResultCallback = resultCallback;
        }

        @Override
        public void call(Throwable error) {
            try {
                if (error != null) {
                    // The authentication error is already a Throwable, so it is forwarded
                    // unchanged, and the chain stops here.
                    mResultCallback.call(error, false, false, null);

                } else {
                    // The back end is read from the activity at this point, not when the chain
                    // starts.
                    checkSubscriptionOwnership(
                            mReaderStoreUiMainActivity.getReaderStoreUiBackEnd(),
                            new PreInitPurchaseOpsCheckSubOwnershopResultCallback(
                                    mReaderStoreUiMainActivity, mResultCallback));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred while processing user authentication"
                        + " results while performing pre-initiate-purchase operations", e);
                mResultCallback.call(e, false, false, null);
            }
        }
    }

    /**
     * Second stage of the pre-purchase chain. It decides from the ownership flags whether a
     * product fetch is needed.
     */
    private static class PreInitPurchaseOpsCheckSubOwnershopResultCallback
            implements CheckSubscriptionOwnershipResultCallback {
        private ReaderStoreUiMainActivity mReaderStoreUiMainActivity;
        private PerformPreInitiatePurchaseOperationsResultCallback mResultCallback;

        public PreInitPurchaseOpsCheckSubOwnershopResultCallback(
                ReaderStoreUiMainActivity readerStoreUiMainActivity,
                PerformPreInitiatePurchaseOperationsResultCallback resultCallback) {
            mReaderStoreUiMainActivity = readerStoreUiMainActivity;
            mResultCallback = resultCallback;
        }

        @Override
        public void call(Throwable error, boolean userOwnsSubscription,
                         boolean userOwnsPromoSubscription, RDOwnership ownership) {

            try {
                if (error != null) {
                    // An ownership-check error ends the chain with no product fetch.
                    mResultCallback.call(error, false, false, null);

                } else if(!userOwnsSubscription || userOwnsPromoSubscription) {
                    // Example: a promo owner arrives as (true, true), so the condition holds and
                    // the product is fetched. No subscription, (false, false), also fetches. Only
                    // a regular owner, (true, false), skips the fetch.
                    getPurchasableSubscriptionProduct(
                            mReaderStoreUiMainActivity.getReaderStoreUiBackEnd(),
                            new PreInitPurchaseOpsGetSubProdResultCallback(userOwnsPromoSubscription,
                                    mResultCallback));

                } else {
                    // The user owns a regular (non-promo) subscription
                    mResultCallback.call(null, true, false, null);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred while processing check-subscription-"
                        + "ownership results while performing pre-initiate-purchase operations", e);
                mResultCallback.call(e, false, false, null);
            }
        }
    }

    /**
     * Final stage of the pre-purchase chain. It stores the promo flag, because the product
     * callback carries only the error and the product.
     */
    private static class PreInitPurchaseOpsGetSubProdResultCallback
            implements GetPurchasableSubscriptionProductResultCallback {
        private boolean mUserOwnsPromoSubscription;
        private PerformPreInitiatePurchaseOperationsResultCallback mResultCallback;

        public PreInitPurchaseOpsGetSubProdResultCallback(boolean userOwnsPromoSubscription,
                                                          PerformPreInitiatePurchaseOperationsResultCallback resultCallback) {
            mUserOwnsPromoSubscription = userOwnsPromoSubscription;
            mResultCallback = resultCallback;
        }

        @Override
        public void call(Throwable error, RDProduct subscriptionProduct) {
            try {
                if(error != null) {
                    mResultCallback.call(error, false, false, null);
                } else {
                    // userOwnsSubscription is reported false on this path even for a promo owner.
                    // Callers tell promo owners apart only by the third argument. Example: a promo
                    // owner receives (null, false, true, product).
                    mResultCallback.call(null, false, mUserOwnsPromoSubscription, subscriptionProduct);
                }

            } catch(Exception e) {
                Log.e(LOG_TAG, "An unexpected error occurred while processing get-purchasable-"
                        + "subscription-product results while performing pre-initiate-purchase"
                        + " operations", e);
                // Failure discards both the stored promo flag and any product.
                mResultCallback.call(e, false, false, null);
            }
        }
    }

    /**
     * Shared tag for every Log.e call in this class. Being static, it is usable from the nested
     * classes above its declaration.
     */
    private static final String LOG_TAG = "SubscriptionPurchaseHelpers";
}
