/*
 * Starts the launcher activity through ReaderStart against a scene built from a catalogue JSON,
 * and checks what start-up does. The catalogue is the reader-start.json resource, adjusted per
 * test and written to a temporary file. The checks cover which fragments stay added, what the
 * screen shows, which commands reach the back end, and how pause and destroy end. showing counts a
 * fragment as on screen only when it is found and added. One test also writes a developer settings
 * file to emulated external storage before starting.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Environment;
import android.view.View;
import android.widget.ToggleButton;
import com.calrevo.reader.R;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import scene.ReaderStoreScene;

/** The reader app's start-up jobs, through the launcher activity as a device starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

    @Test
    public void storeShowsTheCataloguesBooksOnceSplashAndCatalogPopupAreGone() throws Exception {
        // The catalogue goes through a temporary file because ReaderStoreScene reads its data from
        // a file.
        ActivityController<ReaderStoreUiMainActivity> app = ReaderStart.start(scene(data()));

        FragmentManager fragments = app.get().getFragmentManager();
        assertFalse(showing(fragments, "splash"));
        assertFalse(showing(fragments, "downloading_catalog_dialog"));
        // After start-up the main container must hold the store.
        assertTrue(fragments.findFragmentById(R.id.store_ui_main_container) instanceof StoreFragment);
        List<String> texts = ReaderStart.texts();
        // "[Store]" is the checked store toggle, since texts brackets the text of a checked
        // CompoundButton.
        assertTrue(texts.toString(), texts.containsAll(List.of("[Store]", "Start Books", "Moon Garden", "The Clever Fox")));
    }

    @Test
    public void existingUserClosesCatalogPopupAtOnceNewUserAfterStartupCompletion() throws Exception {
        ReaderStoreScene existing = scene(data());
        ReaderStart.start(existing);
        // An existing user's start must never ask the back end to wait for startup completion.
        assertTrue(existing.received("waitForStartupCompletion").isEmpty());

        final List<String> waiting = new ArrayList<String>();
        // This scene records the waitForStartupCompletion request instead of answering it, so the
        // catalogue popup stays up until the test answers.
        ReaderStoreScene newUser = new ReaderStoreScene(file(data().put("readerDataFileExists", false))) {
            @Override
            public void message(String gameObject, String method, String message) {
                if (method.equals("waitForStartupCompletion")) {
                    waiting.add(message);
                } else {
                    super.message(gameObject, method, message);
                }
            }
        };
        FragmentManager fragments = ReaderStart.start(newUser).get().getFragmentManager();
        // Exactly one wait must have been requested.
        assertEquals(1, waiting.size());
        assertTrue(showing(fragments, "downloading_catalog_dialog"));
        assertFalse(showing(fragments, "splash"));

        // Calling the held request's callback with s 1 and an empty value ends the wait; after
        // settling, the popup must be gone.
        UnityInteropCallbackManagerSingleton.getInstance()
                .getCallbackById(new JSONObject(waiting.get(0)).getInt("onStartupCompletionCallbackId")).call("{\"s\":1,\"v\":{}}");
        ReaderStart.settle();
        assertFalse(showing(fragments, "downloading_catalog_dialog"));
    }

    @Test
    public void introVideoPlaysOverTheSplashAndTheStoreFollowsWhenItIsSkipped() throws Exception {
        FragmentManager fragments = ReaderStart.start(scene(data().put("shouldPlayIntroVideo", true))).get().getFragmentManager();
        // While the video plays, both it and the splash stay added.
        assertTrue(showing(fragments, "video"));
        assertTrue(showing(fragments, "splash"));

        // A second tap lands before the dismissal has run.
        View skip = ((VideoDialogFragment) fragments.findFragmentByTag("video")).getView().findViewById(R.id.skip_once_btn);
        skip.performClick();
        skip.performClick();
        // Settling runs the dismissal; after both taps, neither the video nor the splash may
        // remain added.
        ReaderStart.settle();
        assertFalse(showing(fragments, "video"));
        assertFalse(showing(fragments, "splash"));
    }

    @Test
    public void downloadedBooksSwitchTheStartToTheBookshelf() throws Exception {
        JSONObject data = data();
        // One downloaded book id is enough to make the app open on the bookshelf.
        data.getJSONObject("collections").put("DownloadedBook", new JSONArray().put("book-fox"));
        ReaderStoreUiMainActivity activity = ReaderStart.start(scene(data)).get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.store_ui_main_container) instanceof BookshelfFragment);
        // The top bar toggles follow the start screen: bookshelf checked, store unchecked.
        assertTrue(((ToggleButton) activity.findViewById(R.id.topbar_bookshelf_button)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.topbar_store_button)).isChecked());
    }

    @Test
    public void pauseAfterStartUpReturnsOnceTheDetachDownloadIsNotifiedAndDestroyEnds() throws Exception {
        ReaderStoreScene scene = scene(data());
        ActivityController<ReaderStoreUiMainActivity> app = ReaderStart.start(scene);

        // onPause waits, with no timeout, for the detach-download notification the scene sends on
        // each pause; onResume re-arms that wait for the next pause.
        app.pause().resume().pause().stop().destroy();
        // Despite two pauses, the notification must be registered only once.
        assertEquals(1, scene.received("registerDetachDownloadCompleteNotification").size());
        // After destroy, the activity must no longer report itself initialised.
        assertFalse(ReaderStoreUiMainActivity.checkStoreMainActivityInitialized());
    }

    @Test
    public void appLaunchMarketingSlotOpensTheMarketingImageDialogAndNoSlotNothing() throws Exception {
        // The plain catalogue has no appLaunchMarketingImage, so no marketing dialog opens.
        FragmentManager none = ReaderStart.start(scene(data())).get().getFragmentManager();
        assertFalse(showing(none, "marketing_image_dialog"));

        JSONObject slot = data().getJSONObject("marketingSlots").getJSONObject("slot-fox");
        // Setting appLaunchMarketingImage to an existing slot must show the dialog at start, with
        // isPopupEnabled true.
        ReaderStoreUiMainActivity activity = ReaderStart.start(scene(data().put("appLaunchMarketingImage", slot))).get();
        assertTrue(showing(activity.getFragmentManager(), "marketing_image_dialog"));
        assertTrue(activity.isPopupEnabled());
    }

    @Test
    public void developerSettingsFileIsReadAtStartAndPutsTheDefaultServerFirst() throws Exception {
        // External storage must read as mounted for the settings file written there to be found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONArray servers = new JSONArray();
        for (String name : new String[] {"dev-a", "dev-b", "dev-c"}) {
            // Each extra server is a copy of the catalogue's first server detail with only its
            // name changed; the toString and reparse make each copy a separate object.
            servers.put(new JSONObject(data().getJSONObject("serverDetailList").getJSONArray("serverDetailList")
                    .getJSONObject(0).toString()).put("name", name));
        }
        // dev-c is named as the default, so the test expects it first in the additional list, with
        // dev-a third.
        JSONObject settings = new JSONObject().put("AdditionalReaderServerDetails", servers).put("DefaultReaderServer", "dev-c")
                .put("AlternateContentRepositoryUrl", "http://127.0.0.1:8642/content");
        write(new File(Environment.getExternalStorageDirectory(), "CalrevoDeveloperSetting.json"), settings);

        ReaderStoreUiMainActivity activity = ReaderStart.start(scene(data())).get();
        ReaderStoreUiBackEndDataType.RDServerDetail[] additional = activity.getAdditionalReaderServerDetails();
        assertEquals("dev-c", additional[0].name);
        assertEquals("dev-a", additional[2].name);
        assertEquals("http://127.0.0.1:8642/content", activity.getAlternateContentRepositoryUrl());

        // The back end's server list holds the file's servers after the data's own.
        final List<String> names = new ArrayList<String>();
        // The callback collects the names of the whole list the back end returns.
        activity.getReaderStoreUiBackEnd().getServerDetailList(new ReaderStoreUiBackEnd.GetServerDetailListResultCallback() {
            public void call(UnityInteropError error, List<ReaderStoreUiBackEndDataType.RDServerDetail> list, int current) {
                for (ReaderStoreUiBackEndDataType.RDServerDetail server : list) {
                    names.add(server.name);
                }
            }
        }, false);
        ReaderStart.settle();
        // For the file order dev-a, dev-b, dev-c with dev-c as default, the list must read sample,
        // dev-c, dev-b, dev-a.
        assertEquals(List.of("sample", "dev-c", "dev-b", "dev-a"), names);
    }

    private static boolean showing(FragmentManager fragments, String tag) {
        Fragment fragment = fragments.findFragmentByTag(tag);
        // A fragment that is found but no longer added counts as not showing.
        return fragment != null && fragment.isAdded();
    }

    /** The test's small catalogue: one row of two books. */
    static JSONObject data() throws Exception {
        InputStream in = ReaderStartTest.class.getResourceAsStream("/reader-start.json");
        // The whole resource is read as UTF-8; the stream is not closed here.
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    static ReaderStoreScene scene(JSONObject data) throws Exception {
        return new ReaderStoreScene(file(data));
    }

    private static File file(JSONObject data) throws Exception {
        // Each call creates a new temporary file, deleted when the JVM exits.
        File file = File.createTempFile("reader-start", ".json");
        file.deleteOnExit();
        write(file, data);
        return file;
    }

    private static void write(File file, JSONObject json) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
