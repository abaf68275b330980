package com.calrevo.snappviewerx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnappExpansionFileManagerTest {
    private final SnappExpansionFileManager manager = SnappExpansionFileManager.getInstance();

    @After
    public void noExpansionFile() {
        manager.setHasExpansionFile(false);
    }

    private static void putStored(ZipOutputStream zip, String name, byte[] data) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
    }

    @Test
    public void readsAStoredEntryOfTheMainExpansionFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + context.getPackageName() + "/main.3." + context.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("book/compressed.txt"));
            zip.write("squeezed".getBytes("UTF-8"));
            putStored(zip, "book/intro.mp4", "video bytes".getBytes("UTF-8"));
        }
        manager.setResourceType("LOCAL");
        manager.setHasExpansionFile(true);
        manager.setVersionNumber(3);

        AssetFileDescriptor afd = manager.getAssetFileDescriptor(context, "book/intro.mp4");
        byte[] data = new byte[(int) afd.getLength()];
        try (FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
            in.getChannel().position(afd.getStartOffset());
            in.read(data);
        }
        assertEquals("video bytes", new String(data, "UTF-8"));
        assertNull(manager.getAssetFileDescriptor(context, "book/compressed.txt"));
    }
}
