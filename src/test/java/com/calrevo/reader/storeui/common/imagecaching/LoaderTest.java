package com.calrevo.reader.storeui.common.imagecaching;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @Test
    public void memoryCacheGivesBackWhatWasPutAndNothingAfterClear() {
        Loader loader = new Loader(RuntimeEnvironment.getApplication());
        Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        loader.getMemoryCache().put("http://covers.example/1.png", cover);
        // a failed load stores null, which reads back as absent so that it is tried again
        loader.getMemoryCache().put("http://covers.example/2.png", null);

        assertSame(cover, loader.CheckImageInCache("http://covers.example/1.png"));
        assertNull(loader.CheckImageInCache("http://covers.example/2.png"));

        loader.clearCache();

        assertNull(loader.CheckImageInCache("http://covers.example/1.png"));
    }
}
