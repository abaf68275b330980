package com.calrevo.bookengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import com.calrevo.bookengine.born.AurBkEngBornActivity;
import com.calrevo.bookengine.born.AurBkEngBornImagePicker;
import com.calrevo.bookengine.born.AurBkEngBornMailComposer;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The born book's start (README): does Unity's part for the book. It starts the book's activity,
 * then its script mails the page it drew and lets the child pick a photo from the gallery. The
 * user's answers (mail sent, a photo picked) are played here; what the app started and what it sent
 * back to Unity is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class BornBookStart {

    @Test
    public void start() throws Exception {
        UnityPlayer.setScene(new UnityPlayer.Scene() {
            public void loaded(UnityPlayer player) {
                System.out.println("Unity scene loaded in " + player.getContext().getClass().getSimpleName());
            }

            public void message(String gameObject, String method, String message) {
                System.out.println("UnitySendMessage -> " + gameObject + "." + method + "(\"" + message + "\")");
            }

            public void paused(UnityPlayer player) {
            }
        });
        AurBkEngBornActivity book = Robolectric.buildActivity(AurBkEngBornActivity.class).setup().get();

        // The script saved the page the child drew, and mails it.
        File page = new File(book.getFilesDir(), "born_page.png");
        FileOutputStream out = new FileOutputStream(page);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        AurBkEngBornMailComposer mail = new AurBkEngBornMailComposer();
        mail.setActivity(book);
        mail.setListener("MailButton");
        mail.setSubject("A page from my born book");
        mail.setBody("<p>Look what I <b>drew</b>!</p>");
        mail.attachImage(page.getPath());
        mail.showMailComposer();
        answer(book, Activity.RESULT_OK, null);

        // Then the child picks a photo from the gallery.
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "baby.jpg");
        Uri inGallery = book.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        AurBkEngBornImagePicker picker = new AurBkEngBornImagePicker();
        picker.setActivity(book);
        picker.setListener("PhotoFrame");
        picker.SetPickerType(1);
        picker.ShowImagePicker("", "photos");
        answer(book, Activity.RESULT_OK, new Intent().setData(inGallery));
        System.out.println("GetImagePath() = " + picker.GetImagePath());
    }

    /** Prints the chooser the app started and answers it as the user does. */
    private static void answer(Activity book, int resultCode, Intent data) {
        Intent chooser = shadowOf(book).getNextStartedActivity();
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("started chooser \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" over "
                + intent.getAction() + ", type " + intent.getType());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                System.out.println("    " + key + " = " + String.valueOf(intent.getExtras().get(key)).trim());
            }
        }
        System.out.println("answered " + (resultCode == Activity.RESULT_OK ? "OK" : resultCode) + (data != null ? " with " + data.getData() : ""));
        shadowOf(book).receiveResult(chooser, resultCode, data);
    }
}
