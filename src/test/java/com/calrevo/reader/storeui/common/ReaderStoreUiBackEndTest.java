/*
 * Tests ReaderStoreUiBackEnd against a proxy UnityPlayer that records each UnitySendMessage,
 * together with whether it ran on the main looper. Each test calls a back-end method, waits in
 * sent() for the matching command, then plays Unity's answer by looking up the callback id from
 * that message in UnityInteropCallbackManagerSingleton and calling it with a status JSON: "s" 1
 * with the value, or "s" 0 with an error. Results only arrive once the main looper is idled, so
 * every test follows the order call, wait for the send, reply, idle, assert.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity side is played here: a UnityPlayer that records each UnitySendMessage, and replies given by callback id. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStoreUiBackEndTest {
    /**
     * The error body that the back end turns into a UnityInteropError; the first test checks its
     * domain, code and msg fields.
     */
    private static final String ERROR_JSON =
            "{\"domain\":\"Store\",\"code\":\"BAD_PASSWORD\",\"msg\":\"wrong password\",\"cause\":null,\"extraInfo\":{},\"debugInfo\":{}}";
    /**
     * A product reply that parses into RDProduct; productType 0 comes out as BOOK, price as "1.99"
     * and screenshotUrls with two entries.
     */
    private static final String PRODUCT_JSON = "{\"productId\":\"p1\",\"productType\":0,\"name\":\"Bear Book\","
            + "\"shortDescription\":\"s\",\"longDescription\":\"l\",\"smallThumbnailUrl\":\"u1\",\"largeThumbnailUrl\":\"u2\","
            + "\"coverflowImageUrl\":\"u3\",\"screenshotUrls\":[\"a\",\"b\"],\"releaseDate\":\"2014-05-01T10:00:00+0000\","
            + "\"lastModifiedTime\":\"2014-05-02T10:00:00+0000\",\"purchaseState\":0,\"activePurchaseId\":\"\",\"price\":\"1.99\"}";

    /**
     * Filled on whatever thread the back end sends from, so it is a blocking queue that sent() can
     * wait on; each entry holds object name, method, JSON and "true" or "false" for the main
     * looper.
     */
    private final LinkedBlockingQueue<String[]> mSent = new LinkedBlockingQueue<String[]>();
    /**
     * Collects callback outcomes in the order they run: "ok" for success, the error object
     * otherwise, or the parsed data in the data tests.
     */
    private final List<Object> mResults = new ArrayList<Object>();
    private ReaderStoreUiBackEnd mBackEnd;

    @Before
    public void setUp() {
        // A real, set-up activity supplies the context and fragment manager that the back end's
        // constructor takes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayerFactory.UnityPlayer unity = (UnityPlayerFactory.UnityPlayer) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {UnityPlayerFactory.UnityPlayer.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("UnitySendMessage")) {
                        // The fourth element records whether this send ran on the main looper,
                        // which sent() requires to be false.
                        mSent.add(new String[] {(String) args[0], (String) args[1], (String) args[2],
                                String.valueOf(Looper.myLooper() == Looper.getMainLooper())});
                    }
                    return null;
                });
        // The main-looper handler is where the back end posts results, which is why tests idle the
        // main looper before reading mResults.
        mBackEnd = new ReaderStoreUiBackEnd(activity, unity, new Handler(Looper.getMainLooper()),
                activity.getFragmentManager());
    }

    // Waits for the next message for the given command (others, such as the exception handler's, are skipped).
    private JSONObject sent(String command) throws Exception {
        // Skips messages for other commands; poll returns null after 10 seconds, and the assertion
        // then fails the test instead of hanging.
        while (true) {
            String[] message = mSent.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + command + " sent", message);
            if (message[1].equals(command)) {
                assertEquals("UnitySendMessageMethod", message[0]);
                assertFalse("sent on the main thread", Boolean.parseBoolean(message[3]));
                // Each message's JSON must fit on one line.
                assertFalse(message[2].contains("\n"));
                return new JSONObject(message[2]);
            }
        }
    }

    /**
     * Returns the status string that the back end hands back to Unity for this reply.
     */
    private static String reply(int callbackId, String json) {
        return UnityInteropCallbackManagerSingleton.getInstance().getCallbackById(callbackId).call(json);
    }

    private ReaderStoreUiBackEnd.OperationResultCallback recordResult() {
        return error -> {
            // Every result callback must run on the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            mResults.add(error == null ? "ok" : error);
        };
    }

    @Test
    public void loginUserIsSentFromTheWorkQueueAndUnitysReplyReachesTheCallbackOnTheMainThread() throws Exception {
        mBackEnd.loginUser("kid@example.com", "secret", recordResult(), true);
        JSONObject login = sent("loginUser");
        assertEquals("kid@example.com", login.getString("emailAddress"));
        assertEquals("secret", login.getString("password"));
        // A reply that is handled returns the same status it was given.
        assertEquals("{\"s\":1,\"v\":{}}", reply(login.getInt("resultCallbackId"), "{\"s\":1,\"v\":{}}"));
        // The reply is only posted to the main handler; nothing reaches the callback until idle
        // runs it.
        assertTrue(mResults.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", mResults.get(0));

        mBackEnd.loginUser("kid@example.com", "wrong", recordResult(), true);
        reply(sent("loginUser").getInt("resultCallbackId"), "{\"s\":0,\"v\":" + ERROR_JSON + "}");
        shadowOf(Looper.getMainLooper()).idle();
        UnityInteropError error = (UnityInteropError) mResults.get(1);
        assertEquals("Store", error.domain);
        assertEquals("BAD_PASSWORD", error.code);
        assertEquals("wrong password", error.msg);
        assertEquals(2, mResults.size());
    }

    @Test
    public void aResultRepliedTwiceBeforeTheMainThreadRunsStillReachesItsCallback() throws Exception {
        mBackEnd.loginUser("kid@example.com", "secret", recordResult(), true);
        int callbackId = sent("loginUser").getInt("resultCallbackId");
        // The same id is answered twice before the main looper runs any of the posted work.
        reply(callbackId, "{\"s\":1,\"v\":{}}");
        reply(callbackId, "{\"s\":1,\"v\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", mResults.get(0));
        // After delivery the id is released and no longer resolves.
        assertNull(UnityInteropCallbackManagerSingleton.getInstance().getCallbackByIdNoThrow(callbackId));
    }

    @Test
    public void dataRepliesAreParsedIntoTheirTypesAndMalformedRepliesGiveTheWrappersParsingError() throws Exception {
        // With true, the parsed product is delivered through the main looper, as in the other
        // tests.
        mBackEnd.getProductById("p1", (error, product) -> mResults.add(product), true);
        JSONObject request = sent("getProductById");
        assertEquals("p1", request.getString("productId"));
        reply(request.getInt("resultCallbackId"), "{\"s\":1,\"v\":" + PRODUCT_JSON + "}");
        shadowOf(Looper.getMainLooper()).idle();
        ReaderStoreUiBackEndDataType.RDProduct product = (ReaderStoreUiBackEndDataType.RDProduct) mResults.get(0);
        assertEquals("Bear Book", product.name);
        assertEquals(ReaderStoreUiBackEndDataType.ProductType.BOOK, product.productType);
        assertEquals("1.99", product.price.toString());
        assertEquals(2, product.screenshotUrls.length);

        // Run on the replying thread, a parse failure goes back to Unity as the reply's error.
        mBackEnd.getProductById("p1", (error, p) -> mResults.add(p), false);
        // The value is cut off, so parsing fails; the returned status has "s" 0 and a msg that
        // names the result wrapper.
        JSONObject status = new JSONObject(reply(sent("getProductById").getInt("resultCallbackId"), "{\"s\":1,\"v\":"));
        assertEquals(0, status.getInt("s"));
        assertTrue(status.getJSONObject("v").getString("msg").contains("GetProductByIdResultCallbackWrapper"));
        // The failed parse never reaches the callback, so only the first product is recorded.
        assertEquals(1, mResults.size());
    }

    @Test
    public void anUnregisteredNotificationNoLongerReachesItsCallback() throws Exception {
        // The returned handle's id is the notificationCallbackId sent to Unity, and unregistering
        // later sends the same id.
        UnityInteropCallbackManager.RegisteredCallbackHandle handle = mBackEnd.registerProductChangedNotification(
                "p1", recordResult(), product -> mResults.add(product.name), true);
        JSONObject register = sent("registerProductChangedNotification");
        int notificationId = register.getInt("notificationCallbackId");
        assertEquals(handle.getId(), notificationId);
        reply(register.getInt("resultCallbackId"), "{\"s\":1,\"v\":{}}");
        reply(notificationId, "{\"s\":1,\"v\":" + PRODUCT_JSON + "}");
        // An error notification does not reach the product callback: only "ok" and the product
        // name are recorded.
        reply(notificationId, "{\"s\":0,\"v\":" + ERROR_JSON + "}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok", "Bear Book"), mResults);

        mBackEnd.unregisterProductChangedNotification("p1", recordResult(), handle, true);
        JSONObject unregister = sent("unregisterProductChangedNotification");
        assertEquals(notificationId, unregister.getInt("notificationCallbackId"));
        reply(unregister.getInt("resultCallbackId"), "{\"s\":1,\"v\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ok", "Bear Book", "ok"), mResults);
        // Unregistering also releases the notification id.
        assertNull(UnityInteropCallbackManagerSingleton.getInstance().getCallbackByIdNoThrow(notificationId));
    }
}
