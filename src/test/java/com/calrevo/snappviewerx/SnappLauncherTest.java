/*
 * Checks how SnappLauncher picks a book and which viewer activity it starts, by reading the intent
 * it starts for a result. Store mode passes the intent's book on. The stand-alone launcher opens
 * its bundled book. Three tests run under different configuration qualifiers and exercise the mgb,
 * zip and expansion-file routes the test names give. storedZip builds the archives those routes
 * read, and the zip and expansion tests go on to start SnappViewerX with the launcher's intent to
 * check the book path and media reading it sets up.
 */
package com.calrevo.snappviewerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import com.briletra.StandAloneSnappLauncher;
import com.briletra.StandAloneSnappViewerX;
import com.calrevo.reader.R;
import com.calrevo.snappviewerx.helper.SnappExpansionFileManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SnappLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void noExpansionFile() {
        // Expansion-file state lives in a singleton, so it is reset after each test to keep it
        // from carrying into the next.
        SnappExpansionFileManager.getInstance().setHasExpansionFile(false);
    }

    private static Intent viewerIntent(SnappLauncher launcher) {
        // The launcher starts the viewer for a result, so the viewer's intent is the next activity
        // started that way.
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    /** A zip of STORED entries (names and texts), which the expansion zip library reads. */
    public static File storedZip(File file, String... namesAndTexts) throws Exception {
        // Creates missing parent folders, which paths such as Android/obb/<package>/ on external
        // storage need.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments alternate name and text; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                byte[] data = namesAndTexts[i + 1].getBytes("UTF-8");
                ZipEntry entry = new ZipEntry(namesAndTexts[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED entries need size and CRC set before putNextEntry, or ZipOutputStream
                // throws. The CRC is computed over the same bytes that are written.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return file;
    }

    @Test
    public void storeModeStartsTheViewerOnTheGivenBookWithTheFullMenu() {
        Intent intent = new Intent()
                .putExtra("mgl__book_root_path", "/books/b1/")
                .putExtra("book_engine_name", "SnappEngine")
                .putExtra("mgl__book_user_data_path", "/user/b1")
                .putExtra("is_store_mode", true);
        SnappLauncher launcher = Robolectric.buildActivity(SnappLauncher.class, intent).setup().get();

        Intent viewer = viewerIntent(launcher);
        assertEquals(SnappViewerX.class.getName(), viewer.getComponent().getClassName());
        assertEquals("LOCAL", viewer.getStringExtra("mgl__resource_type"));
        assertEquals("/books/b1/", viewer.getStringExtra("mgl__book_root_path"));
        assertEquals("full", viewer.getStringExtra("mgl__display_system_menu"));
        assertEquals("SnappEngine", viewer.getStringExtra("book_engine_name"));
        assertEquals("/user/b1", viewer.getStringExtra("mgl__book_user_data_path"));
        assertTrue(viewer.getBooleanExtra("is_store_mode", false));
        // The default passed is true, so reading false proves the launcher set the extra to false.
        assertFalse(viewer.getBooleanExtra("is_standalone_book", true));
    }

    @Test
    public void standaloneBookOpensItsOwnBookInItsOwnViewerWithTheSplash() {
        SnappLauncher launcher = Robolectric.buildActivity(StandAloneSnappLauncher.class).setup().get();

        Intent viewer = viewerIntent(launcher);
        assertEquals(StandAloneSnappViewerX.class.getName(), viewer.getComponent().getClassName());
        // The stand-alone launcher needs no extras and points the viewer at the relative path
        // book.
        assertEquals("book", viewer.getStringExtra("mgl__book_root_path"));
        assertEquals("full", viewer.getStringExtra("mgl__display_system_menu"));
        assertTrue(viewer.getBooleanExtra("is_standalone_book", false));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void mgbBuildUnzipsTheGivenBookAndOpensIt() throws Exception {
        File mgb = storedZip(new File(tmp.getRoot(), "story.mgb"), "book/page1.txt", "page one");
        Intent intent = new Intent().putExtra("mgl__book_mgb_path", mgb.getPath());
        SnappLauncher launcher = Robolectric.buildActivity(SnappLauncher.class, intent).setup().get();

        // The mgb is unpacked beside it into a folder named after the file without its extension,
        // so story.mgb gives <tmp>/story/book/.
        String bookDir = new File(tmp.getRoot(), "story").getPath() + "/book/";
        assertEquals("page one", new String(Files.readAllBytes(new File(bookDir, "page1.txt").toPath()), "UTF-8"));
        Intent viewer = viewerIntent(launcher);
        assertEquals(bookDir, viewer.getStringExtra("mgl__book_root_path"));
        assertTrue(viewer.getBooleanExtra("mgl__is_launched_from_outside", false));
        assertEquals("full", viewer.getStringExtra("mgl__display_system_menu"));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void zipBuildOpensTheBookOfExampleBooksBookZip() throws Exception {
        File zip = storedZip(new File(Environment.getExternalStorageDirectory(), "ExampleBooks/book.zip"),
                "book/song.mp3", "song\n");
        SnappLauncher launcher = Robolectric.buildActivity(SnappLauncher.class).setup().get();

        Intent viewer = viewerIntent(launcher);
        assertEquals(zip.getPath(), viewer.getStringExtra("mgl__book_zip_path"));
        // Starting the viewer with the launcher's intent sets its static book path to the zip path
        // plus /book/, and turns on zip reading.
        Robolectric.buildActivity(SnappViewerX.class, viewer).setup();
        assertEquals(zip.getPath() + "/book/", SnappViewerX.getBookPath());
        assertTrue(SnappViewerX.useZipFile());
        // Media whose first line is song is given 8000 ms, so the duration reads back as 8
        // seconds.
        SnappViewerXTest.mediaLength("song", 8000);
        assertEquals(8f, SnappViewerX.getSoundFileDuration(SnappViewerX.getBookPath() + "song.mp3"), 0.01f);
    }

    @Test
    @Config(qualifiers = "mcc997")
    public void expansionBuildReadsTheBookFromTheMainExpansionFile() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String version = RuntimeEnvironment.getApplication().getString(R.string.expansion_version_code);
        // The main expansion file is named main.<version>.<package>.obb under
        // Android/obb/<package>/, with the version read from a string resource.
        storedZip(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb"),
                "book/metadata.json", "{\"title\":\"Bee\"}", "book/intro.mp4", "intro video\n");
        SnappLauncher launcher = Robolectric.buildActivity(SnappLauncher.class).setup().get();
        SnappViewerX viewer = Robolectric.buildActivity(SnappViewerX.class, viewerIntent(launcher)).setup().get();
        assertTrue(SnappViewerX.hasDownloadedExpansionFile());
        // With an expansion file, the book path is the folder book inside the archive, not a
        // file-system path.
        assertEquals("book", SnappViewerX.getBookPath());

        AssetFileDescriptor afd = SnappExpansionFileManager.getInstance().getAssetFileDescriptor(viewer, "book/metadata.json");
        // The descriptor covers the entry inside the obb, so reading its length of bytes from its
        // start offset yields the raw JSON.
        byte[] data = new byte[(int) afd.getLength()];
        try (FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
            in.getChannel().read(ByteBuffer.wrap(data), afd.getStartOffset());
        }
        assertEquals("Bee", new JSONObject(new String(data, "UTF-8")).getString("title"));

        SnappViewerXTest.mediaLength("intro video", 30000);
        List<MediaPlayer> players = SnappViewerXTest.players();
        SnappViewerX.readyForPlayVideo("book/intro.mp4", 0, 0, 300, 200, true, false);
        // Playback starts only once the main looper has run the work posted by readyForPlayVideo.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());
        // 30000 comes from the first-line mapping registered for intro video, which shows the
        // player read the entry inside the obb.
        assertEquals(30000, players.get(0).getDuration());
    }
}
