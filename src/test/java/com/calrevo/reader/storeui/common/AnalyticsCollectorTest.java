/*
 * Checks how the store's AnalyticsCollector turns app and Unity events into Keen uploads, with
 * Keen's base URL pointed at an HTTP server on this machine. Before each test the server starts
 * and records each request's path, Authorization header and body in mPosts. After each test the
 * store is shut down, the scene and property are cleared and the server is stopped. The tests
 * start the store through ReaderStart, add or notify events, call uploadData and read the posts
 * one by one, checking which project and write key each went to and which event lists the body
 * holds.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import io.keen.client.android.KeenClient;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import scene.ReaderStoreScene;

/** The store runs with the sample scene; Keen's uploads go to a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsCollectorTest {
    /**
     * Each entry is the request path, the Authorization header and the body; being a blocking
     * queue, it lets the tests wait on the server thread's posts.
     */
    private final LinkedBlockingQueue<String[]> mPosts = new LinkedBlockingQueue<String[]>();
    private HttpServer mKeenServer;
    private ActivityController<com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity> mStore;

    @Before
    public void startKeenServer() throws Exception {
        // Port 0 picks a free port, read back when the Keen URL is built.
        mKeenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mKeenServer.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                mPosts.add(new String[] {exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(body.readAllBytes(), StandardCharsets.UTF_8)});
            }
            // A length of -1 answers 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mKeenServer.start();
        // Set before any store starts, so the KeenClient sends to the local server.
        System.setProperty(KeenClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + mKeenServer.getAddress().getPort());
    }

    @After
    public void stop() {
        if (mStore != null) {
            // Takes the activity through its remaining lifecycle, so each test's store is shut
            // down.
            mStore.pause().stop().destroy();
        }
        UnityPlayer.setScene(null);
        System.clearProperty(KeenClient.BASE_URL_PROPERTY);
        mKeenServer.stop(0);
    }

    private AnalyticsCollector startStore(ReaderStoreScene scene) throws Exception {
        mStore = ReaderStart.start(scene);
        return mStore.get().getAnalyticsCollector();
    }

    private static void upload(AnalyticsCollector analytics) throws InterruptedException {
        CountDownLatch finished = new CountDownLatch(1);
        // uploadData reports back through the callback; the test fails if that takes more than 10
        // seconds.
        analytics.uploadData(finished::countDown);
        assertTrue("the upload never called back", finished.await(10, TimeUnit.SECONDS));
    }

    private JSONObject nextPost(String projectId, String writeKey) throws Exception {
        // Waits up to 10 seconds for the next post, then checks that it went to the project's
        // events path with the write key as Authorization.
        String[] post = mPosts.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was posted", post);
        assertEquals("/3.0/projects/" + projectId + "/events", post[0]);
        assertEquals(writeKey, post[1]);
        return new JSONObject(post[2]);
    }

    @Test
    public void eventsWaitForTheBackEndsAnswersThenReachKeenInOrderWithTheGlobalProperties() throws Exception {
        // Holds the scene's answer to getServerApiVersion until release, so the test can watch
        // events wait for it.
        HeldAnswerScene scene = new HeldAnswerScene("getServerApiVersion");
        AnalyticsCollector analytics = startStore(scene);
        analytics.addMainSectionEnteredEvent("Library", "Store");
        analytics.addMainSectionEnteredEvent("Account", "Library");

        // Server list, user info and subscription are in, the API version is not: nothing reaches Keen yet.
        upload(analytics);
        // Nothing was posted, even though the upload called back.
        assertTrue(mPosts.isEmpty());

        // Lets the held API version answer through; settle lets the store take it in before the
        // next upload.
        scene.release();
        ReaderStart.settle();
        upload(analytics);
        JSONObject events = nextPost("sample-analytics-project", "sample-analytics-write-key");
        // Launch and resume are recorded on start and sent together with the two section events.
        assertEquals(1, events.getJSONArray("appLaunch").length());
        assertEquals(1, events.getJSONArray("appResume").length());
        JSONArray sections = events.getJSONArray("mainSectionEntered");
        assertEquals(2, sections.length());
        assertEquals("Library", sections.getJSONObject(0).getString("Main Section"));
        assertEquals("Account", sections.getJSONObject(1).getString("Main Section"));
        JSONObject event = sections.getJSONObject(1);
        assertEquals("sample-session-1", event.getString("Session ID"));
        // With no user name and no subscription, the global properties read as anonymous, not
        // registered and not subscribed.
        assertEquals("_ANONYMOUS_", event.getString("User ID"));
        assertEquals("Not Registered", event.getString("Registration Status"));
        assertEquals("Not Subscribed", event.getString("Subscription"));
        assertEquals("3.2", event.getString("Server API Version"));
        assertEquals("GOOGLE_PLAY_STORE", event.getString("Distribution Channel"));
        assertEquals("NORMAL", event.getString("User Group"));

        // Pausing the store records the pause and uploads it; what was sent before is not sent again.
        mStore.pause();
        events = nextPost("sample-analytics-project", "sample-analytics-write-key");
        // The body holds only appPause, so nothing sent by the earlier upload is posted again.
        assertEquals(1, events.length());
        assertTrue(events.getJSONArray("appPause").getJSONObject(0).has("App Usage Time (Seconds)"));
        // Resumes the store so that the pause in the After method is a valid lifecycle step.
        mStore.resume();
    }

    @Test
    public void unitysBookAndDownloadReportsBecomeTheirEvents() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        AnalyticsCollector analytics = startStore(scene);
        // The first upload and poll take the start-up events out of the way, so the next post
        // holds only this test's events.
        upload(analytics);
        mPosts.poll(10, TimeUnit.SECONDS);

        JSONObject book = new JSONObject().put("bookId", "book-fox").put("bookName", "The Clever Fox")
                .put("bookVariant", "FULL").put("bookRevision", "1.0").put("isFree", "Y");
        // The page number and phase are sent as strings; the assertions below expect them in the
        // event as integers.
        assertEquals(1, scene.notify("AnalyticsCallback", null, new JSONObject().put("eventName", "bookPageRead")
                .put("detail", new JSONObject(book.toString()).put("currentPage", "3").put("currentPhase", "2"))));
        scene.notify("AnalyticsCallback", null, new JSONObject().put("eventName", "bookFlipped").put("detail", book));
        // Two download stops are reported, one Complete and one Failed; both become stop events
        // and only the completed one becomes a complete event.
        assertEquals(1, scene.notify("DownloadCompleteCallback", null, downloadStop(book, "Complete")));
        scene.notify("DownloadCompleteCallback", null, downloadStop(book, "Failed"));
        upload(analytics);

        JSONObject events = nextPost("sample-analytics-project", "sample-analytics-write-key");
        JSONObject pageRead = events.getJSONArray("bookPageRead").getJSONObject(0);
        assertEquals(3, pageRead.get("Current Page"));
        assertEquals(2, pageRead.get("Current Phase"));
        assertEquals("The Clever Fox", pageRead.getString("Book Name"));
        // A bookFlipped report produces no event of its own.
        assertFalse(events.has("bookFlipped"));
        JSONArray stops = events.getJSONArray("bookDownloadTransferStop");
        assertEquals(2, stops.length());
        assertEquals("Failed", stops.getJSONObject(1).getString("Stop Reason"));
        assertEquals("application/zip", stops.getJSONObject(0).getJSONObject("HTTP Header Fields").getString("Content-Type"));
        // The JSON null errorObject appears as a null Error Object.
        assertTrue(stops.getJSONObject(0).isNull("Error Object (On Failed)"));
        assertEquals(1, events.getJSONArray("bookDownloadComplete").length());
    }

    private static JSONObject downloadStop(JSONObject book, String stopReason) throws Exception {
        return new JSONObject(book.toString()).put("backgrounded", "N").put("elapsedTimeMilliseconds", 1500)
                .put("elapsedTime", 1).put("errorDetails", "").put("errorObject", JSONObject.NULL)
                .put("remoteUrl", "http://127.0.0.1/book-fox.zip").put("startFraction", 0.0).put("stopFraction", 1.0)
                .put("startSize", 0).put("stopSize", 1048576).put("stopReason", stopReason).put("totalSize", 1048576)
                .put("transferFraction", 1.0).put("transferRate", 699050).put("transferSize", 1048576)
                .put("headerField", new JSONObject().put("Content-Type", "application/zip"));
    }

    /**
     * A switch of server uploads the events so far to the old server's Keen project, and later
     * events go to the new one.
     */
    @Test
    public void aServerSwitchUploadsToTheOldProjectAndSendsLaterEventsToTheNewOne() throws Exception {
        ReaderStoreScene scene = new ReaderStoreScene();
        AnalyticsCollector analytics = startStore(scene);
        analytics.addSettingsSectionEnteredEvent("account");

        // The notification alone posts the events gathered so far, without an upload call, to the
        // first server's project.
        scene.notify("ServerSettingChangedNotification", null, 1);
        JSONObject events = nextPost("sample-analytics-project", "sample-analytics-write-key");
        // The section given as account is sent as Account.
        assertEquals("Account", events.getJSONArray("settingsSectionEntered").getJSONObject(0).getString("Settings Section"));

        analytics.addSettingsSectionEnteredEvent("FAQ");
        upload(analytics);
        // After the switch the next upload goes to the staging project with its own write key, and
        // the session ID carries over.
        events = nextPost("staging-analytics-project", "staging-analytics-write-key");
        JSONObject event = events.getJSONArray("settingsSectionEntered").getJSONObject(0);
        assertEquals("FAQ", event.getString("Settings Section"));
        assertEquals("sample-session-1", event.getString("Session ID"));
        // poll without a timeout returns null at once, so no other post has arrived.
        assertNull(mPosts.poll());
    }
}
