/*
 * Checks the Amazon Appstore flavour's subscription work by starting its own
 * ReaderStoreUiMainActivity against a scene that answers the back end's calls. It presses through
 * the subscription dialogs with helpers borrowed from the Google Play test, then checks the
 * requests the scene received and the intents the activity produced. One test checks the purchase
 * request; the other checks the management link, where the activity sends it and where its return
 * link leads.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.amazonappstore.ReaderStoreUiMainActivity;
import com.unity3d.player.UnityPlayer;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import scene.ReaderStoreScene;

/** The Amazon Appstore flavour's subscription jobs, through its activity with the scene answering. */
@RunWith(RobolectricTestRunner.class)
public class AmazonFpsSubscriptionPurchaseManagerTest {

    @Test
    public void subscribeSendsInitiatePurchaseToTheBackEnd() throws Exception {
        // A null purchase type, so the scene's user does not have an Amazon subscription and the
        // Buy button leads to a purchase.
        ReaderStoreScene scene = new SubscribedScene(null);
        ReaderStoreUiMainActivity activity = start(scene);
        // pressSubscribe returns the product detail dialog; its Buy button is clicked on the
        // dialog's own view.
        GooglePlayStoreSubscriptionPurchaseManagerTest.pressSubscribe(activity).getView()
                .findViewById(R.id.subscription_product_detail_dialog_buy_button).performClick();
        ReaderStart.settle();

        List<String> requests = scene.received("initiatePurchase");
        assertEquals(1, requests.size());
        assertEquals("product-subscription", new JSONObject(requests.get(0)).getString("productId"));
    }

    @Test
    public void manageOpensTheSubscriptionManagementUrlTheBackEndGives() throws Exception {
        // With an Amazon purchase on record, Manage asks the back end for a management URL.
        SubscribedScene scene = new SubscribedScene(ReaderStoreUiBackEndDataType.PurchaseType.AMAZON_FPS_PURCHASE);
        ReaderStoreUiMainActivity activity = start(scene);
        GooglePlayStoreSubscriptionPurchaseManagerTest.pressManage(activity);

        // The scene keeps each management-URL request as JSON; the first one must name the
        // subscribed product.
        assertEquals("product-subscription", scene.managementUrlRequests.get(0).getString("productId"));
        // The link the subscription page comes back with opens this activity.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(scene.managementUrlRequests.get(0).getString("refreshUrl")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The refresh URL sent with the request must resolve, as a browsable view intent, to this
        // flavour's main activity.
        assertEquals(ReaderStoreUiMainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The management URL the scene answers with is opened with a view intent, the next
        // activity started.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SubscribedScene.MANAGEMENT_URL, browser.getDataString());
    }

    private static ReaderStoreUiMainActivity start(ReaderStoreScene scene) throws Exception {
        // The scene is set before the activity is built, so the store's first calls are already
        // answered by it.
        UnityPlayer.setScene(scene);
        ReaderStoreUiMainActivity activity = Robolectric.buildActivity(ReaderStoreUiMainActivity.class).setup().get();
        ReaderStart.settle();
        return activity;
    }
}
