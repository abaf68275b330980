/*
 * Checks that reading a snapp's metadata unpacks only metadata.json. A stored zip holding a
 * thumbnail and a metadata entry is built in a per-test temporary folder, its title is read
 * through SnappUtil, and the folder "b" beside the archive is then listed.
 */
package com.calrevo.snappviewerx.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calrevo.snappviewerx.SnappLauncherTest;
import com.calrevo.snappviewerx.util.SnappUtil;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnappUnZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void snappMetadataExtractsThatOneEntryOnly() throws Exception {
        File snapp = SnappLauncherTest.storedZip(new File(tmp.getRoot(), "b.snapp"), "thumbnail.png", "png", "metadata.json", "{\"title\":\"Bee\"}");

        assertEquals("Bee", SnappUtil.getInstance(snapp.getPath()).getMetaData().getString("title"));

        File dest = new File(tmp.getRoot(), "b");
        // File.list gives null for a missing folder, so this also fails when nothing was unpacked;
        // a second entry means the thumbnail was unpacked too.
        assertArrayEquals(new String[] {"metadata.json"}, dest.list());
        assertFalse(new File(dest, "thumbnail.png").exists());
    }
}
