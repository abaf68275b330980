/*
 * Copies the image file at the given path into the device's media store images with a title and
 * description; a missing file is logged rather than thrown.
 */
package com.calrevo.bookengine.abc;

import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;

public class AurBkEngAbcPhotoAlbumSaver {
    public void saveToPhotoAlbum(AurBkEngAbcActivity activity, String imagePath, String title, String desc) {
        try {
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), imagePath, title, desc);
        } catch (FileNotFoundException e) {
            Log.e("PhotoAlbumSaver", "ERROR: " + e.getMessage());
        }
    }
}
