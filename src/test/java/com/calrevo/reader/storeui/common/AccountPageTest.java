/*
 * Drives the reader store's account page under Robolectric for the Google Play flavour's activity.
 * Each test builds a catalogue JSON, starts the activity against a ReaderStoreScene made from it,
 * and presses the top bar's Account button. It then clicks, types or touches views and checks two
 * things: the texts on screen, through ReaderStart.texts, and the requests the scene received
 * under each method name, each parsed as a JSON object. The helpers share mScene and mActivity,
 * which openAccount sets. Each refuseNext is set up before the click whose request it should fail.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import scene.ReaderStoreScene;

/** The account page's jobs, from the top bar's Account button of the reader app as started. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    /**
     * The scene the running activity talks to; the tests read what it received and push
     * notifications through it.
     */
    private ReaderStoreScene mScene;
    /**
     * Null until openAccount runs, which lets openLogin tell whether a test has already started
     * the store.
     */
    private ReaderStoreUiMainActivity mActivity;

    @Test
    public void loginRefusesAnEmptyEmailThenSendsLoginUserAndThePaneShowsTheReportedUser() throws Exception {
        // Reuses the activity if one is running, otherwise starts it from data(), whose user has a
        // null user name.
        View login = openLogin();
        click(login, R.id.login_dialog_login_button);
        // Both fields are still empty, so the check stops at the email and loginUser must not be
        // sent.
        assertShown("Email address can not be empty.");
        assertTrue(mScene.received("loginUser").isEmpty());
        // The error comes in an info dialog that must be dismissed before typing into the login
        // dialog under it.
        click(dialog("infoDialog").getView(), R.id.general_info_dialog_ok_button);

        type(login, R.id.login_dialog_email_textfield, "kid@example.com");
        type(login, R.id.login_dialog_password_textfield, "Secret12");
        click(login, R.id.login_dialog_login_button);
        // The first loginUser request the scene received, a JSON string carrying the typed email
        // and password.
        JSONObject sent = new JSONObject(mScene.received("loginUser").get(0));
        assertEquals("kid@example.com", sent.getString("emailAddress"));
        assertEquals("Secret12", sent.getString("password"));
        // The login dialog is gone once the request is sent, before any answer about the user has
        // arrived.
        assertEquals(null, dialog("loginAndCreateAccount"));

        // The pane changes only after this notification, not after the login request itself;
        // settle lets it redraw before the name and the logout and login buttons are read.
        mScene.notify("UserInfoChangedNotification", null, user("kid@example.com"));
        ReaderStart.settle();
        assertEquals("kid@example.com", text(R.id.textview_user_name));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.logout_button).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void loginShowsTheBackEndsErrorAndStaysOpen() throws Exception {
        View login = openLogin();
        // The next loginUser is answered with this error code and message, so the message text is
        // what the dialog must show.
        mScene.refuseNext("loginUser", "SERVER_DOWN", "The server is down for maintenance.");
        type(login, R.id.login_dialog_email_textfield, "kid@example.com");
        click(login, R.id.login_dialog_login_button);
        assertShown("The server is down for maintenance.");
        // The login dialog must still be there after the error, so the user can try again.
        assertTrue(dialog("loginAndCreateAccount") != null);
    }

    @Test
    public void createAccountSendsRegisterUserAndForgotPasswordSendsResetPassword() throws Exception {
        // Starts the store, because mActivity is still null in this test; the create-account
        // fields are looked up in the same dialog view as the login fields.
        View login = openLogin();
        type(login, R.id.create_account_dialog_age_textfield, "35");
        type(login, R.id.create_account_dialog_email_textfield, "parent@example.com");
        type(login, R.id.create_account_dialog_password_textfield, "Secret12");
        type(login, R.id.create_account_dialog_confirm_password_textfield, "Secret12");
        // The age of 35 and the two matching passwords let the request through to registerUser.
        click(login, R.id.create_account_dialog_create_account_button);
        JSONObject sent = new JSONObject(mScene.received("registerUser").get(0));
        assertEquals("parent@example.com", sent.getString("emailAddress"));
        assertEquals("Secret12", sent.getString("password"));

        // The second call finds mActivity set and only presses the login button again on the same
        // activity.
        login = openLogin();
        click(login, R.id.login_dialog_forgot_password_button);
        // The forgot-password button opens a separate dialog, found by its own tag.
        View reset = dialog("resetPasswordDialog").getView();
        type(reset, R.id.reset_password_email_field, "parent@example.com");
        click(reset, R.id.reset_password_submit_button);
        assertEquals("parent@example.com", new JSONObject(mScene.received("resetPassword").get(0)).getString("emailAddress"));
        assertShown("We have sent you an email with instruction to reset your password.");
    }

    @Test
    public void applyPromoCodeHasALoggedOutUserCreateAnAccountFirstAndGoesOnAfterIt() throws Exception {
        // data() gives a user whose name is null, so the account page treats the user as logged
        // out.
        openAccount(data());
        click(mActivity.getWindow().getDecorView(), R.id.apply_promo_code_button);
        // The promo-code dialog does not open straight away; the login and create-account dialog
        // opens in its place.
        assertEquals(null, dialog("applyPromoCode"));
        View create = dialog("loginAndCreateAccount").getView();
        type(create, R.id.create_account_dialog_age_textfield, "35");
        type(create, R.id.create_account_dialog_email_textfield, "parent@example.com");
        type(create, R.id.create_account_dialog_password_textfield, "Secret12");
        type(create, R.id.create_account_dialog_confirm_password_textfield, "Secret12");
        click(create, R.id.create_account_dialog_create_account_button);
        assertEquals("parent@example.com", new JSONObject(mScene.received("registerUser").get(0)).getString("emailAddress"));
        // Once registerUser is sent, the promo-code dialog opens, so the user is carried on to the
        // job they first asked for.
        assertTrue(dialog("applyPromoCode") != null);
    }

    @Test
    public void changePasswordRefusesMismatchAndMissingCharacterClassesThenSendsChangePassword() throws Exception {
        // registered() gives the user a name, so the change-password button works on a logged-in
        // user.
        openAccount(registered());
        click(mActivity.getWindow().getDecorView(), R.id.change_password_button);
        View change = dialog("Change Password Dialog").getView();
        type(change, R.id.change_password_dialog_old_password_textfield, "Old12345");
        type(change, R.id.change_password_dialog_new_password_textfield, "New12345");
        // The confirmation differs from the new password, which is the first check this step hits.
        type(change, R.id.change_password_dialog_confirm_password_textfield, "New54321");
        click(change, R.id.change_password_dialog_save_changes_button);
        assertShown("The new password doesn't match.");
        click(dialog("Info Dialog").getView(), R.id.general_info_dialog_ok_button);

        // The two entries match but have no uppercase letter and no digit, so the character-class
        // rule rejects them.
        type(change, R.id.change_password_dialog_new_password_textfield, "newpassword");
        type(change, R.id.change_password_dialog_confirm_password_textfield, "newpassword");
        click(change, R.id.change_password_dialog_save_changes_button);
        assertShown("Password must contain at least one lowercase letter, one uppercase letter, and one digit.");
        click(dialog("Info Dialog").getView(), R.id.general_info_dialog_ok_button);
        // Neither refused attempt may reach the back end.
        assertTrue(mScene.received("changePassword").isEmpty());

        type(change, R.id.change_password_dialog_new_password_textfield, "New12345");
        type(change, R.id.change_password_dialog_confirm_password_textfield, "New12345");
        click(change, R.id.change_password_dialog_save_changes_button);
        // New12345 has a lowercase letter, an uppercase letter and a digit, and both entries
        // match, so this time changePassword is sent along with the old password.
        JSONObject sent = new JSONObject(mScene.received("changePassword").get(0));
        assertEquals("Old12345", sent.getString("originalPassword"));
        assertEquals("New12345", sent.getString("newPassword"));
        assertShown("Password changed successful.");
    }

    @Test
    public void logoutAsksThenYesSendsFactoryReset() throws Exception {
        openAccount(registered());
        click(mActivity.getWindow().getDecorView(), R.id.logout_button);
        // The question comes first; nothing is sent until it is answered.
        assertShown("Are you sure you want to Logout?");
        assertTrue(mScene.received("factoryReset").isEmpty());
        click(dialog("Logout Dialog").getView(), R.id.general_question_dialog_yes_button);
        // Logging out is carried out as a factoryReset request, sent once on Yes.
        assertEquals(1, mScene.received("factoryReset").size());
    }

    @Test
    public void resetAsksThenNoSendsNothingYesSendsFactoryResetAndARefusedResetIsReported() throws Exception {
        openAccount(data());
        click(mActivity.getWindow().getDecorView(), R.id.reset_button);
        assertShown("Do you want to reset the app?");
        // No closes the question dialog, as the next assert checks, and sends nothing.
        click(dialog("Factory Reset Dialog").getView(), R.id.reset_app_dialog_no_button);
        assertEquals(null, dialog("Factory Reset Dialog"));
        assertTrue(mScene.received("factoryReset").isEmpty());

        // A second Reset press opens the question again for the Yes path.
        click(mActivity.getWindow().getDecorView(), R.id.reset_button);
        click(dialog("Factory Reset Dialog").getView(), R.id.reset_app_dialog_yes_button);
        assertEquals(1, mScene.received("factoryReset").size());
        assertShown("Factory reset finished.");
        // The success notice must be dismissed before the third round opens the question again.
        click(dialog("Info Dialog").getView(), R.id.general_info_dialog_ok_button);

        click(mActivity.getWindow().getDecorView(), R.id.reset_button);
        // The refusal is set after the dialog opens and before Yes, so it applies to the
        // factoryReset that Yes sends.
        mScene.refuseNext("factoryReset", "RESET_FAILED", "The reset failed.");
        click(dialog("Factory Reset Dialog").getView(), R.id.reset_app_dialog_yes_button);
        // A refused reset is shown as a failure notice, not as the back end's own message.
        assertShown("Factory reset failed.");
    }

    @Test
    public void resetStillAsksWhenTheServerListIsRefusedAtStartAndOnTheAccountPage() throws Exception {
        // This test starts the store itself instead of using openAccount, so it can refuse the
        // server list during start.
        mScene = ReaderStartTest.scene(data());
        mScene.refuseNext("getServerDetailList", "SERVER_DOWN", "No server list.");
        mActivity = ReaderStart.start(mScene).get();
        // The list is refused a second time for the request made when the account page opens.
        mScene.refuseNext("getServerDetailList", "SERVER_DOWN", "No server list.");
        click(mActivity.getWindow().getDecorView(), R.id.topbar_account_button);
        click(mActivity.getWindow().getDecorView(), R.id.reset_button);
        // Even with both server-list requests refused, Reset still asks its question.
        assertShown("Do you want to reset the app?");
    }

    @Test
    public void storageDeletesABookOrAllAfterAskingFirst() throws Exception {
        openAccount(data());
        // Position 1 of the side list opens the storage pane.
        tab(1);
        ExpandableListView books = (ExpandableListView) mActivity.findViewById(R.id.storageListView);
        // One group for each of the two books data() lists under DownloadedBook.
        assertEquals(2, books.getExpandableListAdapter().getGroupCount());
        // Row 1 belongs to book-fox, whose title the question quotes.
        click(books.getChildAt(1), R.id.button_delete);
        assertShown("Are you sure you want to delete \"The Clever Fox\"?");
        click(dialog("Delete book dialog").getView(), R.id.general_question_dialog_yes_button);
        // The delete request names the book by its id, not by its title.
        JSONObject sent = new JSONObject(mScene.received("deleteDownloadBookRevision").get(0));
        assertEquals("book-fox", sent.getString("bookId"));

        click(mActivity.getWindow().getDecorView(), R.id.delete_all_button);
        assertShown("Are you sure you want to delete all books?");
        // Delete all also asks first, and readerDataReset waits for the answer.
        assertTrue(mScene.received("readerDataReset").isEmpty());
        click(dialog("Delete all books dialog").getView(), R.id.general_question_dialog_yes_button);
        assertEquals(1, mScene.received("readerDataReset").size());
    }

    @Test
    public void updatesUpdateAllAfterAskingAndTheToggleSendsTheAutoUpdateSetting() throws Exception {
        openAccount(data());
        // Position 2 of the side list opens the updates pane.
        tab(2);
        click(mActivity.getWindow().getDecorView(), R.id.update_all_button);
        click(dialog("Update all books dialog").getView(), R.id.general_question_dialog_yes_button);
        // data() lists both books under UpdateBook, so update all has something to update and is
        // sent once on Yes.
        assertEquals(1, mScene.received("updateAllBookRevision").size());

        // The note starts in the auto-update-on wording, so the first toggle press turns auto
        // update off.
        assertEquals(mActivity.getString(R.string.account_update_fragment_auto_update_on), text(R.id.account_update_note));
        click(mActivity.getWindow().getDecorView(), R.id.auto_update_tbutton);
        // The toggle sends the new setting at once; after one press it is false.
        assertEquals(false, new JSONObject(mScene.received("setUserSetting").get(0)).getBoolean("shouldAutoUpdate"));
    }

    @Test
    public void privacyPaneShowsThePolicyAndHelpListsTheQuestionsOfTheServedFaqOnALaterStart() throws Exception {
        // A later start: the image cache's http folder is there from the first one.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "http").mkdirs();
        openAccount(data());
        // Position 3 of the side list opens the privacy and help pane.
        tab(3);
        assertTrue(text(R.id.textview_privacy_policy).startsWith("Privacy Policy\n"));

        // The served document has one entry, so the popup lists it as Q1 with its question.
        openHelpServing("<faq><entry><question>Where are my books kept?</question>"
                + "<answer><answercontent>On this device.</answercontent></answer></entry></faq>");
        assertShown("Q1: Where are my books kept?");
    }

    @Test
    public void helpListsTheBundledQuestionsWhenTheServedFaqIsNotXml() throws Exception {
        new File(RuntimeEnvironment.getApplication().getCacheDir(), "http").mkdirs();
        openAccount(data());
        tab(3);
        // A body that is not XML makes the help popup fall back to the questions bundled with the
        // app.
        openHelpServing("Service Unavailable");
        assertShown("Q1: How do I download a book?");
    }

    @Test
    public void twoFingerLongPressOnResetListsTheServersAndOkSendsTheChosenHost() throws Exception {
        // Copies the first server and renames it, so the dialog has two hosts to choose between.
        JSONObject data = data();
        JSONArray hosts = data.getJSONObject("serverDetailList").getJSONArray("serverDetailList");
        // The toString round trip makes a separate JSONObject, so the puts change only the new
        // entry and leave the first host as it was.
        hosts.put(new JSONObject(hosts.getJSONObject(0).toString()).put("name", "staging").put("displayName", "Staging Server")
                .put("serverHost", "staging.localhost"));
        openAccount(data);
        // The field holds the listener the account view set on the Reset button, read before it is
        // wrapped.
        CustomFontButton reset = (CustomFontButton) mActivity.findViewById(R.id.reset_button);
        // the account view's listener, told on which thread it runs
        final CustomFontButton.TwoFingerLongClickListener accountView = reset.mTwoFingerListener;
        final List<Thread> threads = new ArrayList<Thread>();
        // The wrapper records the thread it runs on, then hands the event to the account view's
        // own listener so the dialog still opens.
        reset.SetOnTwoFingerLongClickListener(new CustomFontButton.TwoFingerLongClickListener() {
            public void OnTwoFingerLongClick(View v) {
                threads.add(Thread.currentThread());
                accountView.OnTwoFingerLongClick(v);
            }
        });
        // Both touch events share this down time, so they belong to one gesture.
        long down = SystemClock.uptimeMillis();
        reset.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1));
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action is the second finger
        // going down while the first is held.
        reset.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        // Waits 10.5 seconds of real time with both fingers still down, then settles so any posted
        // work runs.
        Thread.sleep(10500);
        ReaderStart.settle();
        // The listener must have run exactly once, and on the main looper's thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), threads);

        View servers = dialog("Server List dialog").getView();
        RadioGroup group = (RadioGroup) servers.findViewById(R.id.server_list_dialog_radio_group);
        // The radio buttons follow the order of the server list: the first host, then the copy
        // added above.
        assertEquals("Sample Server", ((TextView) group.getChildAt(0)).getText().toString());
        assertEquals("Staging Server", ((TextView) group.getChildAt(1)).getText().toString());
        // Chooses the second host, so OK must send staging.localhost.
        group.getChildAt(1).performClick();
        click(servers, R.id.server_list_dialog_ok_button);
        assertEquals("staging.localhost", new JSONObject(mScene.received("setServerHost").get(0)).getString("serverHost"));
    }

    @Test
    public void okOnARefusedServerListSendsNoHost() throws Exception {
        openAccount(data());
        mScene.refuseNext("getServerDetailList", "SERVER_DOWN", "No server list.");
        // Opens the dialog directly, without the two-finger gesture, after the next server-list
        // request has been refused.
        new ServerListDialogFragment().show(mActivity.getFragmentManager(), "Server List dialog");
        ReaderStart.settle();
        click(dialog("Server List dialog").getView(), R.id.server_list_dialog_ok_button);
        // With no list loaded, OK has no chosen host and sends no setServerHost.
        assertTrue(mScene.received("setServerHost").isEmpty());
    }

    /** The test's catalogue, with a user id and two installed books that both have updates. */
    private static JSONObject data() throws Exception {
        // Starts from the shared catalogue and replaces the user with one that has an id but a
        // null name.
        JSONObject data = ReaderStartTest.data();
        data.put("userInfo", user(null));
        for (String id : new String[] {"book-moon", "book-fox"}) {
            JSONObject book = data.getJSONObject("books").getJSONObject(id);
            // Each book's installed revision is a copy of its latest sample revision with
            // mediaState set, so both books count as installed.
            book.put("installedSampleRevision", new JSONObject(book.getJSONObject("latestSampleRevision").toString()).put("mediaState", 5));
        }
        // put returns the collections object, so the second collection is chained onto the same
        // one; both books are downloaded and both have updates.
        data.getJSONObject("collections").put("DownloadedBook", new JSONArray("[\"book-moon\", \"book-fox\"]"))
                .put("UpdateBook", new JSONArray("[\"book-moon\", \"book-fox\"]"));
        return data;
    }

    private static JSONObject registered() throws Exception {
        // Same catalogue as data(), but the user has a name, which the tests treat as registered.
        return data().put("userInfo", user("kid@example.com"));
    }

    private static JSONObject user(String name) throws Exception {
        // A null name is stored as JSONObject.NULL, so the userName key stays present with a JSON
        // null instead of being dropped.
        return new JSONObject().put("userId", "user-1").put("userName", name == null ? JSONObject.NULL : name).put("sessionId", "session-1");
    }

    /**
     * Replaces any earlier scene and activity, so each call starts a fresh store on the given
     * data.
     */
    private void openAccount(JSONObject data) throws Exception {
        mScene = ReaderStartTest.scene(data);
        mActivity = ReaderStart.start(mScene).get();
        click(mActivity.getWindow().getDecorView(), R.id.topbar_account_button);
    }

    /**
     * Reuses a running store so a test can open the dialog twice on the same scene.
     */
    private View openLogin() throws Exception {
        if (mActivity == null) {
            openAccount(data());
        }
        click(mActivity.getWindow().getDecorView(), R.id.login_button);
        return dialog("loginAndCreateAccount").getView();
    }

    /**
     * position is both the index of the visible child and the item position passed to the click;
     * the id is given as 0.
     */
    private void tab(int position) throws Exception {
        ListView tabs = (ListView) mActivity.findViewById(R.id.listView);
        tabs.performItemClick(tabs.getChildAt(position), position, 0);
        ReaderStart.settle();
    }

    /** Opens the help popup, the FAQ's site answered by a server on this machine, reached as the proxy. */
    private void openHelpServing(String text) throws Exception {
        // The body is fixed before the server starts, and the handler below sends the same bytes
        // to every request for /faq.xml.
        final byte[] faq = text.getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back below with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/faq.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The Content-Length is the byte count, not the character count of the text.
                exchange.sendResponseHeaders(200, faq.length);
                exchange.getResponseBody().write(faq);
                exchange.close();
            }
        });
        server.start();
        // The old values are kept so they can be put back once the popup has loaded.
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Points the http proxy at the local server, so the FAQ request is answered here whatever
        // host it names.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            click(mActivity.getWindow().getDecorView(), R.id.help_button);
        } finally {
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Null when no fragment has the tag, which the tests use to check that a dialog has closed.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Settles after every click, so the caller can read the screen and the scene's requests right
     * away.
     */
    private static void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        ReaderStart.settle();
    }

    private static void assertShown(String text) {
        List<String> texts = ReaderStart.texts();
        // On failure the message lists every text on screen.
        assertTrue(texts.toString(), texts.contains(text));
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was unset is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Builds a touch event with the given number of pointers, pointer i at x = 10 + 20 * i and y =
     * 10; with 2 pointers that is (10, 10) and (30, 10).
     */
    private static MotionEvent touch(long downTime, int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        // Event time is now and down time is the gesture's start; meta state, buttons, device,
        // edge flags, source and flags are 0, and the x and y precision are 1.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
