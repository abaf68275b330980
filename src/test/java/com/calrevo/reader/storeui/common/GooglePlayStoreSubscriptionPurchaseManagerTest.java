/*
 * Tests the subscription flow from the launcher activity with a scene whose back end reports no
 * subscription, a promo-code subscription or a Google Play one, depending on the test.
 * pressSubscribe and pressManage click through the top bar and the account page. Each click is
 * followed by ReaderStart.settle, so the main looper and the back end's queue have run before
 * anything is checked. The scene's received log shows which commands reached the back end. manage
 * skips the buttons and calls the purchase manager directly, so it can collect the error its
 * completion callback reports.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import scene.ReaderStoreScene;

/** Google Play subscriptions from the reader app's start, with the back end and Play answering unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreSubscriptionPurchaseManagerTest {

    @Test
    public void subscribeSendsTheBackEndPurchaseRequestAndEndsWithoutOwnership() throws Exception {
        ReaderStoreScene scene = new SubscribedScene(null);
        ReaderStoreUiMainActivity activity = ReaderStart.start(scene).get();
        SubscriptionProductDetailDialogFragment dialog = pressSubscribe(activity);
        // The buy button is in the dialog's own view, not the activity's.
        Button buy = (Button) dialog.getView().findViewById(R.id.subscription_product_detail_dialog_buy_button);
        // Play has no details of the product, so the price is the back end's.
        assertEquals("Buy for $4.99", buy.getText().toString());

        // One click must send exactly one purchase request and, with Play answering unpaid, leave
        // the dialog added and Subscribe still visible and enabled.
        buy.performClick();
        ReaderStart.settle();

        List<String> requests = scene.received("performGooglePlayStorePurchase");
        assertEquals(1, requests.size());
        // The request names the subscription product by its id field.
        assertEquals("product-subscription", new JSONObject(requests.get(0)).getString("productId"));
        assertTrue(dialog.isAdded());
        Button subscribe = (Button) activity.findViewById(R.id.subscribe_button);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertTrue(subscribe.isEnabled());
    }

    @Test
    public void aLoggedOutUserIsAskedToLogInBeforeAnythingIsBought() throws Exception {
        // A bare ReaderStoreScene has no logged-in user, unlike SubscribedScene.
        ReaderStoreScene scene = new ReaderStoreScene();
        ReaderStoreUiMainActivity activity = ReaderStart.start(scene).get();
        pressSubscribe(activity).getView().findViewById(R.id.subscription_product_detail_dialog_buy_button).performClick();
        ReaderStart.settle();

        // findFragmentByTag returns null if no login dialog was ever added, so that case fails
        // with a NullPointerException, not an assertion message.
        assertTrue(activity.getFragmentManager().findFragmentByTag("loginAndCreateAccount").isAdded());
        // Neither the ownership lookup nor the purchase may be asked for before login.
        assertTrue(scene.received("getCurrentSubscriptionOwnership").isEmpty());
        assertTrue(scene.received("performGooglePlayStorePurchase").isEmpty());
    }

    @Test
    public void aPromoSubscriberStillSeesSubscribeWithTheDaysLeft() throws Exception {
        ReaderStoreUiMainActivity activity =
                ReaderStart.start(new SubscribedScene(ReaderStoreUiBackEndDataType.PurchaseType.PROMO_CODE)).get();

        Button subscribe = (Button) activity.findViewById(R.id.subscribe_button);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        assertTrue(subscribe.isEnabled());
        String daysLeft = ((TextView) activity.findViewById(R.id.subscribe_button_extra_text)).getText().toString();
        // Only the shape is checked: one or more digits, then " days left". For example, "12 days
        // left" passes and "1 day left" does not.
        assertTrue(daysLeft, daysLeft.matches("\\d+ days left"));
    }

    @Test
    public void cancelSubscriptionSendsTheCancelRequestForTheOwnedPurchase() throws Exception {
        // A Google Play purchase is what makes the account page offer the manage button.
        ReaderStoreScene scene = new SubscribedScene(ReaderStoreUiBackEndDataType.PurchaseType.GOOGLE_PLAY_STORE);
        ReaderStoreUiMainActivity activity = ReaderStart.start(scene).get();
        pressManage(activity);

        // Pressing manage must send one cancel request naming the owned product.
        List<String> requests = scene.received("cancelGooglePlayStoreSubscription");
        assertEquals(1, requests.size());
        assertEquals("product-subscription", new JSONObject(requests.get(0)).getString("productId"));
    }

    @Test
    public void cancelSubscriptionWithoutOneIsRefusedBeforeTheBackEndIsAsked() throws Exception {
        ReaderStoreScene scene = new SubscribedScene(null);
        // manage reports through its completion callback; the first collected value is the error.
        List<Throwable> results = manage(ReaderStart.start(scene).get());

        // results.get(0) throws if the callback did not run during settle.
        assertTrue(results.get(0) instanceof CannotStartPurchaseActionException);
        // The refusal must come before the back end is asked about ownership or asked to cancel.
        assertTrue(scene.received("getCurrentSubscriptionOwnership").isEmpty());
        assertTrue(scene.received("cancelGooglePlayStoreSubscription").isEmpty());
    }

    /** Presses the top bar's Subscribe and returns the subscription dialog it opens. */
    static SubscriptionProductDetailDialogFragment pressSubscribe(com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity activity)
            throws Exception {
        activity.findViewById(R.id.subscribe_button).performClick();
        ReaderStart.settle();
        SubscriptionProductDetailDialogFragment dialog = (SubscriptionProductDetailDialogFragment)
                activity.getFragmentManager().findFragmentByTag("SubscriptionProductDetail");
        return dialog;
    }

    /** Presses the account page's manage button, which a subscriber sees. */
    static void pressManage(com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity activity) throws Exception {
        activity.findViewById(R.id.topbar_account_button).performClick();
        ReaderStart.settle();
        Button manage = (Button) activity.findViewById(R.id.manage_button);
        // Fails early, with a clear assertion, when the account page shows no manage button.
        assertEquals(View.VISIBLE, manage.getVisibility());
        manage.performClick();
        ReaderStart.settle();
    }

    private static List<Throwable> manage(com.calrevo.reader.storeui.common.ReaderStoreUiMainActivity activity) throws Exception {
        final List<Throwable> results = new ArrayList<Throwable>();
        // Calling the manager directly exposes the error passed to its completion callback, which
        // clicking the button does not.
        activity.getSubscriptionPurchaseManager().performSubscriptionManageButtonAction(
                new SubscriptionPurchaseManager.ActionCompletionCallback() {
                    public void call(Throwable error) {
                        // Each call's outcome is kept in order; a null entry means the action did
                        // not report an error.
                        results.add(error);
                    }
                });
        // Without settling, the action's queued steps could still be pending and results could be
        // empty.
        ReaderStart.settle();
        return results;
    }
}
