/*
 * Drives the account page's promo code dialog through the launcher activity and checks what
 * reaches the back end and what the screen shows. Each test starts the app with ReaderStart.start,
 * then opens the dialog with open: the account button, then the apply button, settling after each
 * click. It then fills in and submits the dialog with apply. A plain subscriber scene shows a
 * blank code refused before any request. InvalidPromoCodeScene records the code it receives and
 * answers with a back-end error, which the dialog turns into its own message.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import scene.ReaderStoreScene;

/** The promo code dialog from the account page, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ApplyPromoCodeDialogFragmentTest {

    /** Refuses every promo code as the server does an unknown one, and keeps the codes sent. */
    private static class InvalidPromoCodeScene extends SubscribedScene {
        /**
         * Codes taken from each applyPromoCode request, in arrival order; the second test expects
         * exactly one.
         */
        final List<String> codes = new ArrayList<String>();

        InvalidPromoCodeScene() throws Exception {
            // The null goes to SubscribedScene as its purchase type; other tests pass PROMO_CODE
            // or GOOGLE_PLAY_STORE there.
            super(null);
        }

        @Override
        public void message(String gameObject, String method, String message) {
            // Every other command gets the subscriber scene's normal handling, so start-up still
            // completes.
            if (!method.equals("applyPromoCode")) {
                super.message(gameObject, method, message);
                return;
            }
            try {
                codes.add(new JSONObject(message).getString("promoCode"));
                // A failure value shaped like the back end's error object; the test expects "This
                // promo code is not valid." on screen for the INVALID_PROMO_CODE code, not the msg
                // text.
                JSONObject error = new JSONObject().put("domain", "ReaderServerApiError").put("code", "INVALID_PROMO_CODE")
                        .put("msg", "Unknown promo code").put("cause", JSONObject.NULL)
                        .put("extraInfo", new JSONObject()).put("debugInfo", new JSONObject());
                // The request carries the id of the callback waiting for the answer; calling it
                // with s 0 and the error as v completes the apply as a failure.
                UnityInteropCallbackManagerSingleton.getInstance().getCallbackById(new JSONObject(message).getInt("resultCallbackId"))
                        .call(new JSONObject().put("s", 0).put("v", error).toString());
            } catch (Exception e) {
                // message cannot declare checked exceptions, so JSON errors are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void emptyPromoCodeIsRefusedBeforeAnythingIsSent() throws Exception {
        ReaderStoreScene scene = new SubscribedScene(null);
        ApplyPromoCodeDialogFragment dialog = open(ReaderStart.start(scene).get());

        // Only spaces: the dialog must treat this as empty, so no applyPromoCode request may be
        // recorded.
        apply(dialog, "   ");

        assertTrue(ReaderStart.texts().contains("Please enter a promo code."));
        assertTrue(scene.received("applyPromoCode").isEmpty());
    }

    @Test
    public void promoCodeIsSentAndTheBackEndsAnswerShown() throws Exception {
        InvalidPromoCodeScene scene = new InvalidPromoCodeScene();
        ApplyPromoCodeDialogFragment dialog = open(ReaderStart.start(scene).get());

        // The surrounding spaces must not reach the back end; codes has to hold exactly
        // "SPRING15".
        apply(dialog, " SPRING15 ");

        assertEquals(List.of("SPRING15"), scene.codes);
        List<String> texts = ReaderStart.texts();
        // The whole text list is the failure message, so a mismatch shows what was on screen.
        assertTrue(texts.toString(), texts.contains("This promo code is not valid."));
    }

    private static ApplyPromoCodeDialogFragment open(ReaderStoreUiMainActivity activity) throws Exception {
        activity.findViewById(R.id.topbar_account_button).performClick();
        ReaderStart.settle();
        activity.findViewById(R.id.apply_promo_code_button).performClick();
        ReaderStart.settle();
        // Null if the click did not add a fragment under "applyPromoCode"; apply would then fail
        // on getView.
        return (ApplyPromoCodeDialogFragment) activity.getFragmentManager().findFragmentByTag("applyPromoCode");
    }

    private static void apply(ApplyPromoCodeDialogFragment dialog, String code) throws Exception {
        ((EditText) dialog.getView().findViewById(R.id.apply_promo_code_dialog_promo_code_textfield)).setText(code);
        dialog.getView().findViewById(R.id.apply_promo_code_dialog_apply_promo_code_button).performClick();
        // Settling runs the back end's queue and the main looper, so the answer's effect is on
        // screen before the asserts.
        ReaderStart.settle();
    }
}
