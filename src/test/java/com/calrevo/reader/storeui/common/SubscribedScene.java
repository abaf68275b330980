/*
 * Subclasses the sample scene so a test can run the store UI as a logged-in user who, when a
 * purchase type is given, holds a live subscription. Before the base scene is built, the
 * constructor rewrites the default data file's userInfo into a temp file. message() handles three
 * back-end methods itself when a purchase type is set, answering each through the callback id
 * carried in its arguments, and passes every other method to the base scene. After passing on a
 * registerCurrentSubscriptionOwnershipChangedNotification call, it sends that notification at once
 * with the same ownership.
 */
package com.calrevo.reader.storeui.common;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import scene.ReaderStoreScene;

/**
 * The sample scene with a logged-in user; with a purchase type it also answers as the back end
 * does for a live subscription bought that way (ownership, its purchase and its management URL),
 * and keeps the arguments of each getSubscriptionManagementUrl.
 */
class SubscribedScene extends ReaderStoreScene {
    /**
     * Package-visible so tests can compare against the value handed back for
     * getSubscriptionManagementUrl.
     */
    static final String MANAGEMENT_URL = "https://payments.example/subscriptions/purchase-1";

    /**
     * Arguments of each getSubscriptionManagementUrl call answered here, in arrival order. It
     * stays empty when no purchase type was given, since that method then goes to the base scene.
     */
    final List<JSONObject> managementUrlRequests = new ArrayList<JSONObject>();
    /**
     * Null makes the scene behave as the plain logged-in sample: it turns off all three
     * intercepted methods and the follow-up notification.
     */
    private final ReaderStoreUiBackEndDataType.PurchaseType mPurchaseType;

    SubscribedScene(ReaderStoreUiBackEndDataType.PurchaseType purchaseType) throws Exception {
        // loggedIn() is static, so it can run inside the super call, and the base scene starts
        // from the rewritten data file.
        super(loggedIn());
        mPurchaseType = purchaseType;
    }

    @Override
    public void message(String gameObject, String method, String message) {
        try {
            // Every message is parsed as a JSON object first, so a message that is not JSON fails
            // here even for methods that would go to the base scene.
            JSONObject args = new JSONObject(message);
            if (mPurchaseType != null && method.equals("getCurrentSubscriptionOwnership")) {
                answer(args, ownership());
            } else if (mPurchaseType != null && method.equals("getPurchaseById")) {
                // The purchase reports PURCHASED with the given type's ordinal. Its purchaseId
                // equals the ownership's lastPurchaseId, so following ownership to purchase lands
                // on this answer.
                answer(args, new JSONObject().put("purchaseId", "purchase-1").put("productId", "product-subscription")
                        .put("state", ReaderStoreUiBackEndDataType.PurchaseState.PURCHASED.ordinal())
                        .put("type", mPurchaseType.ordinal()).put("effectiveTransactionTimestamp", "2015-03-01T00:00:00+0000")
                        .put("lastModifiedTime", "2015-03-01T00:00:00+0000"));
            } else if (mPurchaseType != null && method.equals("getSubscriptionManagementUrl")) {
                // Recorded before answering, so the entry is already in the list when the app's
                // callback runs.
                managementUrlRequests.add(args);
                answer(args, new JSONObject().put("subscriptionManagementUrl", MANAGEMENT_URL));
            } else {
                super.message(gameObject, method, message);
                // The notification is sent only after the base scene has handled the registration,
                // so any listener is in place before the ownership arrives.
                if (mPurchaseType != null && method.equals("registerCurrentSubscriptionOwnershipChangedNotification")) {
                    notify("CurrentSubscriptionOwnershipChangedNotification", null, ownership());
                }
            }
        } catch (Exception e) {
            // Wraps checked JSON and callback failures, because the overridden signature declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static JSONObject ownership() throws Exception {
        // Both the ownership answer and the change notification use this object. Expiration state
        // is sent as the NOT_EXPIRED ordinal, and lastPurchaseId ties it to the getPurchaseById
        // answer.
        return new JSONObject().put("ownershipId", "ownership-1").put("ownershipType", 1)
                .put("lastModifiedTime", "2015-03-01T00:00:00+0000").put("bookListId", "booklist-all")
                .put("lastPurchaseId", "purchase-1").put("lastExpirationTime", "2099-01-01T00:00:00+0000")
                .put("subscriptionExpirationState", ReaderStoreUiBackEndDataType.SubscriptionExpirationState.NOT_EXPIRED.ordinal());
    }

    private static void answer(JSONObject args, Object value) throws Exception {
        // Replies in the envelope {"s": 1, "v": value}, looking the callback up by
        // resultCallbackId. Arguments without that key make getInt throw.
        UnityInteropCallbackManagerSingleton.getInstance().getCallbackById(args.getInt("resultCallbackId"))
                .call(new JSONObject().put("s", 1).put("v", value).toString());
    }

    /** The sample catalogue with a user logged in. */
    private static File loggedIn() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
        // Only userId and userName change; the rest of the default data is kept as read.
        data.getJSONObject("userInfo").put("userId", "user-1").put("userName", "reader@example.com");
        File file = File.createTempFile("subscribed", ".json");
        // The temp file is removed only when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
