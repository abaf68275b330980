package com.calrevo.reader.storeui.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.calrevo.reader.storeui.googleplaystore.ReaderStoreUiMainActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import scene.ReaderStoreScene;

/**
 * The reader store app's start (README): the launcher activity under Robolectric with the Unity
 * scene answering from the sample catalogue, or from the data file -Dreader.scene.data names. It
 * prints the texts the screen shows once the store is up and writes target/reader-store.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class ReaderStoreStart {

    @Test
    public void start() throws Exception {
        ActivityController<ReaderStoreUiMainActivity> controller = ReaderStart.start(new ReaderStoreScene());
        // The covers load on the image loader's threads; give them a moment, as a device's screen would.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ReaderStart.settle();
        }
        for (String text : ReaderStart.texts()) {
            System.out.println(text);
        }
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : ReaderStart.windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/reader-store.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen written to " + png);
    }
}
