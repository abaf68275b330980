package com.calrevo.snappviewerx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.briletra.StandAloneSnappLauncher;
import com.briletra.StandAloneSnappViewerX;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SnappLauncherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Intent viewerIntent(SnappLauncher launcher) {
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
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
        assertFalse(viewer.getBooleanExtra("is_standalone_book", true));
    }

    @Test
    public void standaloneBookOpensItsOwnBookInItsOwnViewerWithTheSplash() {
        SnappLauncher launcher = Robolectric.buildActivity(StandAloneSnappLauncher.class).setup().get();

        Intent viewer = viewerIntent(launcher);
        assertEquals(StandAloneSnappViewerX.class.getName(), viewer.getComponent().getClassName());
        assertEquals("book", viewer.getStringExtra("mgl__book_root_path"));
        assertEquals("full", viewer.getStringExtra("mgl__display_system_menu"));
        assertTrue(viewer.getBooleanExtra("is_standalone_book", false));
    }

    @Test
    @Config(qualifiers = "mcc998")
    public void mgbBuildUnzipsTheGivenBookAndOpensIt() throws Exception {
        File mgb = tmp.newFile("story.mgb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mgb))) {
            zip.putNextEntry(new ZipEntry("book/page1.txt"));
            zip.write("page one".getBytes("UTF-8"));
        }
        Intent intent = new Intent().putExtra("mgl__book_mgb_path", mgb.getPath());
        SnappLauncher launcher = Robolectric.buildActivity(SnappLauncher.class, intent).setup().get();

        String bookDir = new File(tmp.getRoot(), "story").getPath() + "/book/";
        assertEquals("page one", new String(Files.readAllBytes(new File(bookDir, "page1.txt").toPath()), "UTF-8"));
        Intent viewer = viewerIntent(launcher);
        assertEquals(bookDir, viewer.getStringExtra("mgl__book_root_path"));
        assertTrue(viewer.getBooleanExtra("mgl__is_launched_from_outside", false));
        assertEquals("full", viewer.getStringExtra("mgl__display_system_menu"));
    }
}
