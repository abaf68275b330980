package com.calrevo.snappviewerx.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calrevo.snappviewerx.util.SnappUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnappUnZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String name, String... namesAndTexts) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    @Test
    public void snappMetadataExtractsThatOneEntryOnly() throws Exception {
        File snapp = zip("b.snapp", "thumbnail.png", "png", "metadata.json", "{\"title\":\"Bee\"}");

        assertEquals("Bee", SnappUtil.getInstance(snapp.getPath()).getMetaData().getString("title"));

        File dest = new File(tmp.getRoot(), "b");
        assertArrayEquals(new String[] {"metadata.json"}, dest.list());
        assertFalse(new File(dest, "thumbnail.png").exists());
    }
}
