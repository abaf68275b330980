/*
 * Exercises the born, crazyhairday and quickbook image pickers through the calls Unity makes,
 * invoked by reflection via UnityScript.call. Each test starts a pick, takes the chooser the
 * activity started, and answers it as the user would. It then checks the path that GetImagePath
 * returns and the messages Unity received, which one UnityScript per test collects. Gallery,
 * camera and canceled picks each have their own test.
 */
package com.calrevo.bookengine;

import static com.calrevo.bookengine.UnityScript.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import com.calrevo.bookengine.born.AurBkEngBornActivity;
import com.calrevo.bookengine.born.AurBkEngBornImagePicker;
import com.calrevo.bookengine.crazyhairday.AurBkEngCrazyHairDayImagePicker;
import com.calrevo.DeviceMediaStore;
import com.calrevo.bookengine.quickbook.ImagePicker;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    @Test
    public void galleryResultTellsUnityAndGivesThePickedImagesPath() throws Exception {
        UnityScript unity = new UnityScript();
        AurBkEngBornActivity activity = Robolectric.buildActivity(AurBkEngBornActivity.class).setup().get();
        // A photo in the device's gallery (Robolectric's media store).
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "kid.jpg");
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        // Reads back the file path the store gave the row, which is the value the picker must
        // return for it.
        Cursor row = activity.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        String path = row.getString(0);
        row.close();
        // Id 4242 has no row in the store, so a pick of it cannot be resolved to a stored path.
        Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 4242);
        for (Class<?> pickerClass : Arrays.asList(AurBkEngBornImagePicker.class, AurBkEngCrazyHairDayImagePicker.class, ImagePicker.class)) {
            // Each picker is a fresh instance on the same activity, so its started intents come
            // off the same queue.
            Object picker = pickerClass.getConstructor().newInstance();
            call(picker, "setActivity", activity);
            call(picker, "setListener", "PhotoFrame");
            call(picker, "SetPickerType", 1);
            call(picker, "ShowImagePicker", "", "photos");

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals("image/*", pick.getType());
            // The result is sent for the chooser, because that is the intent the activity started,
            // not the pick it wraps.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals(path, call(picker, "GetImagePath"));

            // an image the media store has no row for is given by its uri's path
            call(picker, "ShowImagePicker", "", "photos");
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(gone));
            assertEquals(gone.getPath(), call(picker, "GetImagePath"));
        }
        // Two picks per picker over three pickers make six messages, and the uri with no row also
        // reports FinishPickingAlbum.
        assertEquals(Collections.nCopies(6, "PhotoFrame.ImagePickerDidFinishPicking(FinishPickingAlbum)"), unity.messages);
    }

    @Test
    public void backCameraPhotoIsMovedIntoTheBooksUserDataAndTellsUnity() throws Exception {
        // Served before the activity is built, so the media authority answers inserts with _data
        // and scan_file calls as a device would.
        DeviceMediaStore.serve();
        UnityScript unity = new UnityScript();
        AurBkEngBornActivity activity = Robolectric.buildActivity(AurBkEngBornActivity.class).setup().get();
        File userData = new File(activity.getFilesDir(), "userdata");
        File notAFolder = new File(activity.getFilesDir(), "notafolder");
        // An empty regular file holds this name, so no folder can be made there.
        Files.write(notAFolder.toPath(), new byte[0]);
        for (Class<?> pickerClass : Arrays.asList(AurBkEngBornImagePicker.class, AurBkEngCrazyHairDayImagePicker.class, ImagePicker.class)) {
            Object picker = pickerClass.getConstructor().newInstance();
            call(picker, "setActivity", activity);
            call(picker, "setListener", "PhotoFrame");
            call(picker, "SetPickerType", 3);
            // userdata does not exist yet, and the photo is expected under its camera subfolder.
            call(picker, "ShowImagePicker", userData.getPath(), "camera");

            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // the capture's file in the app's private files is no other app's to write
            for (File file : activity.getFilesDir().listFiles()) {
                assertFalse(file.getName(), Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
            }
            // the camera writes its photo where the intent says
            OutputStream photo = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            // Each picker writes its own class name, so the content check proves the moved file
            // belongs to this picker and was not left by an earlier one.
            photo.write(pickerClass.getSimpleName().getBytes());
            photo.close();
            // The camera returns no data intent, so the picker must rely on the output location it
            // named.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
            File taken = new File((String) call(picker, "GetImagePath"));
            assertEquals(new File(userData, "camera"), taken.getParentFile());
            assertEquals(pickerClass.getSimpleName(), new String(Files.readAllBytes(taken.toPath())));

            // a capture folder that can't be made cancels the pick
            call(picker, "ShowImagePicker", notAFolder.getPath(), "camera");
            // With the folder refused, nothing is started and Unity is told Cancelled instead.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        String rear = "PhotoFrame.ImagePickerDidFinishPicking(FinishPickingRear)", cancelled = "PhotoFrame.ImagePickerDidFinishPicking(Cancelled)";
        // Each picker gives a rear result and then a cancel, so the two alternate three times.
        assertEquals(Arrays.asList(rear, cancelled, rear, cancelled, rear, cancelled), unity.messages);
    }

    @Test
    public void canceledPickIsAnsweredCancelled() {
        UnityScript unity = new UnityScript();
        AurBkEngBornActivity activity = Robolectric.buildActivity(AurBkEngBornActivity.class).setup().get();
        AurBkEngBornImagePicker picker = new AurBkEngBornImagePicker();
        picker.setActivity(activity);
        picker.setListener("PhotoFrame");
        picker.SetPickerType(0);
        picker.ShowImagePicker("", "photos");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A canceled chooser yields one Cancelled message and nothing else.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("PhotoFrame.ImagePickerDidFinishPicking(Cancelled)"), unity.messages);
    }
}
