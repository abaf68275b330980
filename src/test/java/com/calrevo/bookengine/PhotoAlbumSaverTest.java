/*
 * Saves a drawn page to the photo album with each of the abc, born and crazyhairday savers, once
 * from a real file and once from a path that does not exist. The album contents, the saver's log
 * and the scan broadcasts are checked only after all three savers have run. Those checks read
 * state that all three savers left in Robolectric's media store, log and broadcast list.
 */
package com.calrevo.bookengine;

import static com.calrevo.bookengine.UnityScript.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import com.calrevo.DeviceMediaStore;
import com.calrevo.bookengine.abc.AurBkEngAbcActivity;
import com.calrevo.bookengine.abc.AurBkEngAbcPhotoAlbumSaver;
import com.calrevo.bookengine.born.AurBkEngBornActivity;
import com.calrevo.bookengine.born.AurBkEngBornPhotoAlbumSaver;
import com.calrevo.bookengine.crazyhairday.AurBkEngCrazyHairDayActivity;
import com.calrevo.bookengine.crazyhairday.AurBkEngCrazyHairDayPhotoAlbumSaver;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumSaverTest {

    @Test
    public void eachSaverPutsTheImageInTheAlbumAndOnlyLogsAMissingFile() throws Exception {
        Class<?>[][] books = {
            {AurBkEngAbcActivity.class, AurBkEngAbcPhotoAlbumSaver.class},
            {AurBkEngBornActivity.class, AurBkEngBornPhotoAlbumSaver.class},
            {AurBkEngCrazyHairDayActivity.class, AurBkEngCrazyHairDayPhotoAlbumSaver.class}};
        for (Class<?>[] book : books) {
            Activity activity = Robolectric.buildActivity(book[0].asSubclass(Activity.class)).setup().get();
            File page = new File(activity.getFilesDir(), "page.png");
            FileOutputStream out = new FileOutputStream(page);
            // A 6 by 4 PNG lets the decoded album image be matched by its size.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Object saver = book[1].getConstructor().newInstance();
            // The saver's class name serves as the title and is unique per book, so albumImage
            // finds this saver's row and no other.
            String title = book[1].getSimpleName();

            call(saver, "saveToPhotoAlbum", activity, page.getPath(), title, "Drawn in the book");
            // A missing file must not throw or add a row; it is only logged.
            call(saver, "saveToPhotoAlbum", activity, "/nowhere/page.png", "Lost page", "");

            Bitmap saved = DeviceMediaStore.albumImage(activity.getContentResolver(), title);
            assertEquals(6, saved.getWidth());
            assertEquals(4, saved.getHeight());
        }
        // This activity is not set up, because it serves only to reach the media store and the
        // broadcasts recorded from the three activities above.
        Activity activity = Robolectric.buildActivity(AurBkEngBornActivity.class).get();
        Cursor album = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // The count is three rows, one per saver, and the missing files added none.
        assertEquals(3, album.getCount());
        album.close();
        // There are three log lines, one per missing file, and the first is at ERROR.
        assertEquals(3, ShadowLog.getLogsForTag("PhotoAlbumSaver").size());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("PhotoAlbumSaver").get(0).type);
        // abc's saver sends no scan broadcast; born's and crazyhairday's send one each
        List<Intent> broadcasts = shadowOf(activity).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        for (Intent scan : broadcasts) {
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            // Every activity shares the app's files directory, so each broadcast names the same
            // page.png.
            assertEquals("file://" + new File(activity.getFilesDir(), "page.png").getPath(), scan.getDataString());
        }
    }
}
