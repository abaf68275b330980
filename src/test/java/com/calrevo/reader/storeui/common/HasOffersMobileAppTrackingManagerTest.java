/*
 * Checks how start-up sets up the tracking libraries by reading, through Robolectric's ShadowLog,
 * the messages logged under the MobileAppTracker and AppEventsLogger tags. The first test uses
 * HeldAnswerScene to hold back the back end's initialisation answer. This shows the tracking set
 * up before and after the user is known, and then again after a server change. The second test
 * starts with a catalogue whose readerDataFileExists is false. stop ends the activity and clears
 * the Unity scene after each test, so the next start begins fresh.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import scene.ReaderStoreScene;

/** The store runs with the sample scene; the tracker stand-ins log what they are told. */
@RunWith(RobolectricTestRunner.class)
public class HasOffersMobileAppTrackingManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept in a field so stop can end the activity whichever test started it.
     */
    private ActivityController<com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity> mStore;

    @After
    public void stop() {
        mStore.pause().stop().destroy();
        // Clearing the scene keeps a later test from starting with this one's.
        UnityPlayer.setScene(null);
    }

    /**
     * ShadowLog keeps every log call made during the test; this picks out the message texts for
     * one tag, in logging order.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void trackerTakesTheCurrentServersIdsAndMeasuresTheSessionOnceTheUserIsKnown() throws Exception {
        // While the initialisation answer is held, the user is unknown, so only the init-time
        // tracker messages appear.
        HeldAnswerScene scene = new HeldAnswerScene("initializeReaderNativeStoreUiBackEnd");
        mStore = ReaderStart.start(scene);
        List<String> tracker = logged("MobileAppTracker");
        assertEquals("init advertiserId=sample-advertiser conversionKey=sample-conversion-key", tracker.get(0));
        assertEquals("setSiteId sample-site", tracker.get(2));
        // Exactly three before release: init, a second message left unchecked, and setSiteId.
        assertEquals(3, tracker.size());
        assertTrue(logged("AppEventsLogger").isEmpty());

        // Releasing delivers the held answer; the existing-user flag is then set and one session
        // measured, bringing the count to five.
        scene.release();
        ReaderStart.settle();
        tracker = logged("MobileAppTracker");
        assertEquals("setExistingUser true", tracker.get(3));
        assertTrue(tracker.get(4), tracker.get(4).startsWith("measureSession 1 advertiserId=sample-advertiser siteId=sample-site"));
        assertEquals(5, tracker.size());
        assertTrue(logged("AppEventsLogger").get(0).startsWith("activateApp YOUR_FACEBOOK_APP_ID"));

        // A server change must initialise the tracker again with the staging ids, logged after the
        // first five messages.
        scene.notify("ServerSettingChangedNotification", null, 1);
        ReaderStart.settle();
        tracker = logged("MobileAppTracker");
        assertEquals("init advertiserId=staging-advertiser conversionKey=staging-conversion-key", tracker.get(5));
        assertEquals("setSiteId staging-site", tracker.get(7));
    }

    @Test
    public void aReaderWithNoReaderDataIsTrackedAsANewUser() throws Exception {
        File data = folder.newFile("new-reader.json");
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(
                new File(ReaderStoreScene.DEFAULT_DATA_FILE).toPath()), StandardCharsets.UTF_8));
        // The sample catalogue with readerDataFileExists set to false, written to a temporary file
        // the scene reads.
        Files.write(data.toPath(), catalogue.put("readerDataFileExists", false).toString().getBytes(StandardCharsets.UTF_8));
        mStore = ReaderStart.start(new ReaderStoreScene(data));
        List<String> tracker = logged("MobileAppTracker");
        assertTrue(tracker.contains("setExistingUser false"));
        // The session is still measured, as the last tracker message.
        assertTrue(tracker.get(tracker.size() - 1).startsWith("measureSession 1 "));
    }
}
