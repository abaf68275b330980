package com.calrevo.bookengine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import com.calrevo.bookengine.born.AurBkEngBornActivity;
import com.calrevo.bookengine.born.AurBkEngBornPhotoAlbumSaver;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumSaverTest {

    @Test
    public void saverInsertsTheImageAndOnlyLogsAMissingFile() throws Exception {
        AurBkEngBornActivity activity = Robolectric.buildActivity(AurBkEngBornActivity.class).setup().get();
        File page = new File(activity.getFilesDir(), "page.png");
        FileOutputStream out = new FileOutputStream(page);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AurBkEngBornPhotoAlbumSaver saver = new AurBkEngBornPhotoAlbumSaver();

        saver.saveToPhotoAlbum(activity, page.getPath(), "My page", "Drawn in the born book");
        saver.saveToPhotoAlbum(activity, "/nowhere/page.png", "Lost page", "");

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("My page", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + page.getPath(), scan.getDataString());
        assertEquals(1, shadowOf(activity).getBroadcastIntents().size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("PhotoAlbumSaver").get(0).type);
    }
}
