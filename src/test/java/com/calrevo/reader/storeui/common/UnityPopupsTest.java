/*
 * Starts the reader app on the scene's sample data before each test, then plays Unity's side.
 * unityCalls invokes a popup entry through the scene and settles. answer takes the app's latest
 * reply for a Unity callback id from the recorded callUnityCallback messages. shown and press find
 * a dialog fragment by tag and click one of its buttons. Each test opens a popup, checks the
 * immediate result reply, the on-screen text and whether the dialog is present, then checks the
 * reply to the user's choice. Where the app hands Unity callback ids of its own, calling them
 * closes the dialog and unregisters them. The purchase test also captures the analytics upload
 * with a local HTTP server.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.MotionEvent;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import com.sun.net.httpserver.HttpServer;
import io.keen.client.android.KeenClient;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import scene.ReaderStoreScene;

/**
 * The popups Unity opens through the ids the back end hands it at initialisation, and the error
 * dialog of its exception notifications, in the reader app as started. Unity's own callback ids
 * (9xx) are answered through callUnityCallback messages, which the scene records.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPopupsTest {
    private ReaderStoreScene mScene;
    private ReaderStoreUiMainActivity mActivity;

    @Before
    public void start() throws Exception {
        mScene = ReaderStartTest.scene(ReaderStartTest.data());
        // get() returns the started main activity, kept for fragment lookups, the popup flag and
        // the analytics collector.
        mActivity = ReaderStart.start(mScene).get();
    }

    /** Unity calls the popup id the back end handed it under name, then the app settles. */
    private void unityCalls(String name, JSONObject argument) throws Exception {
        assertEquals(1, mScene.call(name, null, argument.toString()));
        // Settling lets posted UI work run, so dialogs and replies are in place before the checks.
        ReaderStart.settle();
    }

    /** What the app last answered to Unity's callback id, or null if nothing. */
    private JSONObject answer(int unityCallbackId) throws Exception {
        JSONObject answer = null;
        // Later messages overwrite earlier ones, so the last reply for an id wins; null means
        // Unity's callback was never called.
        for (String message : mScene.received("callUnityCallback")) {
            JSONObject call = new JSONObject(message);
            if (call.getInt("callbackId") == unityCallbackId) {
                answer = new JSONObject(call.getString("callbackArg"));
            }
        }
        return answer;
    }

    private DialogFragment shown(String tag) {
        DialogFragment dialog = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
        // A fragment still found by tag but no longer added counts as gone, so a dismissed dialog
        // reads as null.
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    private void press(DialogFragment dialog, int buttonId) throws Exception {
        // performClick returns true only when a click listener ran, so the assert also catches a
        // button with no listener.
        assertTrue(dialog.getDialog().findViewById(buttonId).performClick());
        ReaderStart.settle();
    }

    @Test
    public void messagePopupShowsTheTextAndOkDismissesItAndTellsUnity() throws Exception {
        unityCalls("createMessagePopup", new JSONObject().put("title", "Library").put("text", "Your books are up to date.")
                .put("buttonText", "Great").put("onDismissCallbackId", 901).put("resultCallbackId", 902));
        // The result callback is answered at once with an empty success, before any button is
        // pressed.
        assertEquals("{\"s\":1,\"v\":{}}", answer(902).toString());
        assertTrue(ReaderStart.texts().containsAll(Arrays.asList("Your books are up to date.", "Great")));
        // The dismiss callback must stay silent until the user presses OK.
        assertNull(answer(901));

        press(shown("general_info_dialog"), R.id.general_info_dialog_ok_button);
        assertNull(shown("general_info_dialog"));
        assertEquals("{\"s\":1,\"v\":{}}", answer(901).toString());
    }

    @Test
    public void yesNoPopupAnswersYesAndStaysUntilDisposedAndNoClosesIt() throws Exception {
        unityCalls("createYesNoConfirmationPopup", new JSONObject().put("questionString", "Delete The Clever Fox?")
                .put("onUserResponseCallbackId", 911).put("resultCallbackId", 912));
        assertEquals(1, answer(912).getInt("s"));
        // The yes/no popup's result carries a callback id that closes it. Unity needs it because
        // YES leaves the dialog open.
        int dispose = answer(912).getJSONObject("v").getInt("disposePopupCallbackId");
        assertTrue(ReaderStart.texts().contains("Delete The Clever Fox?"));

        press(shown("general_question_dialog"), R.id.general_question_dialog_yes_button);
        assertEquals("YES", answer(911).getJSONObject("v").getString("confirmationResult"));
        assertNotNull("YES leaves the popup to Unity", shown("general_question_dialog"));
        // Calling the dispose id as Unity would closes the dialog. The NoThrow lookup then
        // returning null shows the id was unregistered too.
        UnityInteropCallbackManagerSingleton.getInstance().getCallbackById(dispose).call("{}");
        ReaderStart.settle();
        assertNull(shown("general_question_dialog"));
        assertNull(UnityInteropCallbackManagerSingleton.getInstance().getCallbackByIdNoThrow(dispose));

        unityCalls("createYesNoConfirmationPopup", new JSONObject().put("questionString", "Delete Moon Garden?")
                .put("onUserResponseCallbackId", 913).put("resultCallbackId", 914));
        // Unlike YES, NO closes the dialog itself, without a dispose call.
        press(shown("general_question_dialog"), R.id.general_question_dialog_no_button);
        assertEquals("NO", answer(913).getJSONObject("v").getString("confirmationResult"));
        assertNull(shown("general_question_dialog"));
    }

    @Test
    public void progressPopupIsShownAndHiddenThroughTheIdsItHandsUnity() throws Exception {
        unityCalls("createIndeterminateProgressPopup", new JSONObject().put("title", "Restoring purchases")
                .put("text", "This may take a minute.").put("resultCallbackId", 921));
        JSONObject ids = answer(921).getJSONObject("v");
        // Creating the progress popup only hands out three ids; nothing appears until the display
        // id is called.
        assertNull(shown("indefinite_progress_dialog"));

        UnityInteropCallbackManager unity = UnityInteropCallbackManagerSingleton.getInstance();
        // The display callback takes its own resultCallbackId, which is answered with an empty
        // success once the dialog is up.
        unity.getCallbackById(ids.getInt("displayPopupCallbackId")).call("{\"resultCallbackId\":922}");
        ReaderStart.settle();
        assertEquals("{\"s\":1,\"v\":{}}", answer(922).toString());
        assertTrue(ReaderStart.texts().containsAll(List.of("Restoring purchases", "This may take a minute.")));

        // Dismiss hides the dialog; dispose is called only afterwards.
        unity.getCallbackById(ids.getInt("dismissPopupCallbackId")).call("{}");
        ReaderStart.settle();
        assertNull(shown("indefinite_progress_dialog"));
        unity.getCallbackById(ids.getInt("disposePopupCallbackId")).call("{}");
        ReaderStart.settle();
        // After dispose, none of the three ids handed to Unity is still registered.
        for (String id : new String[] {"displayPopupCallbackId", "dismissPopupCallbackId", "disposePopupCallbackId"}) {
            assertNull(id, unity.getCallbackByIdNoThrow(ids.getInt(id)));
        }
    }

    @Test
    public void purchasePopupBuyRecordsTheConfirmationAndAnswersPerformCancelAnswersCancel() throws Exception {
        JSONObject purchase = new JSONObject().put("productName", "All Books").put("productId", "sub-all")
                .put("productPriceStr", "$4.99").put("onDismissCallbackId", 931).put("resultCallbackId", 932);
        // Popups are enabled before the call, and after BUY the activity reports them disabled
        // again.
        mActivity.setIsPopupEnabled(true);
        unityCalls("createPurchaseConfirmationPopup", purchase);
        assertEquals("{\"s\":1,\"v\":{}}", answer(932).toString());
        assertTrue(ReaderStart.texts().contains("Do you want to buy \"All Books\" for $4.99?"));
        // A press on the dialog's face (its nine-patch background, opaque there) leaves it open.
        shown("purchase_confirmation_dialog").getDialog().findViewById(R.id.purchase_dialog_background)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 8, 8, 0));
        // Settles after the touch, so any dismissal it would cause has already happened before the
        // check.
        ReaderStart.settle();
        assertNotNull(shown("purchase_confirmation_dialog"));

        press(shown("purchase_confirmation_dialog"), R.id.purchase_dialog_buy_button);
        // BUY answers the dismiss callback with PERFORM_PURCHASE and closes the dialog.
        assertEquals("PERFORM_PURCHASE", answer(931).getJSONObject("v").getString("confirmationResult"));
        assertNull(shown("purchase_confirmation_dialog"));
        assertFalse(mActivity.isPopupEnabled());
        // The confirmation is read from what the analytics upload posts: the first entry of the
        // subscriptionPurchaseConfirmed collection.
        JSONObject confirmed = uploadedEvents().getJSONArray("subscriptionPurchaseConfirmed").getJSONObject(0);
        assertEquals("sub-all", confirmed.getString("Product ID"));
        assertEquals("All Books", confirmed.getString("Product Name"));

        // The same object is reused with a fresh dismiss id, 933, so the CANCEL reply can't be
        // confused with the earlier reply to 931.
        unityCalls("createPurchaseConfirmationPopup", purchase.put("onDismissCallbackId", 933));
        press(shown("purchase_confirmation_dialog"), R.id.purchase_dialog_cancel_button);
        assertEquals("CANCEL_PURCHASE", answer(933).getJSONObject("v").getString("confirmationResult"));
        assertNull(shown("purchase_confirmation_dialog"));
    }

    /** The app's analytics events as its upload posts them to Keen (here a server on this machine). */
    private JSONObject uploadedEvents() throws Exception {
        LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port. The handler queues each request body and
        // replies 200 with no body (length -1).
        HttpServer keen = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        keen.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                posts.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        keen.start();
        // The analytics client takes its base URL from this system property, here pointed at the
        // local server's actual port.
        System.setProperty(KeenClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + keen.getAddress().getPort());
        try {
            CountDownLatch uploaded = new CountDownLatch(1);
            // uploadData is given a completion callback; the latch waits up to ten seconds for it.
            mActivity.getAnalyticsCollector().uploadData(uploaded::countDown);
            assertTrue(uploaded.await(10, TimeUnit.SECONDS));
            // poll takes the first posted body without waiting, so an empty queue fails the next
            // assert with a clear message.
            String events = posts.poll();
            assertNotNull("nothing was uploaded", events);
            return new JSONObject(events);
        } finally {
            // Runs even when an assert fails, so later tests see the default address and the port
            // is freed.
            System.clearProperty(KeenClient.BASE_URL_PROPERTY);
            keen.stop(0);
        }
    }

    @Test
    public void exceptionNotificationShowsTheErrorDialogWithItsDomainsMessageAndASilentErrorNone() throws Exception {
        JSONObject error = new JSONObject().put("domain", "BookLaunchError").put("code", "MULTIPLE_BOOK_LAUNCH_ERROR")
                .put("msg", "a book is already open").put("cause", JSONObject.NULL)
                .put("extraInfo", new JSONObject()).put("debugInfo", new JSONObject());
        // A BookLaunchError with MULTIPLE_BOOK_LAUNCH_ERROR is expected to stay silent: no dialog
        // tagged error appears after settling.
        assertEquals(1, mScene.notify("ExceptionHandler", null, new JSONObject().put("error", error).put("whileStr", "opening the book")));
        ReaderStart.settle();
        assertNull(shown("error"));

        // Only domain and code change on the same error object. The expected text embeds whileStr
        // ("loading the store") rather than the error's msg.
        error.put("domain", "ReaderServerCallError").put("code", "SERVER_CONNECTION_ERROR");
        mScene.notify("ExceptionHandler", null, new JSONObject().put("error", error).put("whileStr", "loading the store"));
        ReaderStart.settle();
        String message = "An error occurred while contacting to the StoriesAlive server.\n\nThere was a problem while loading the store."
                + " Please make sure you are connected to the internet and then try the request again.  "
                + "If the problem persists, please contact customer support.";
        assertTrue(ReaderStart.texts().contains(message));
        press(shown("error"), R.id.general_info_dialog_ok_button);
        assertNull(shown("error"));
    }
}
