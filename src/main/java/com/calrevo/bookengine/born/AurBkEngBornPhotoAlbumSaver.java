/*
 * Copies an image file into the device media store under the given title and description, then
 * broadcasts a media scan request for the same path. A FileNotFoundException from the insert is
 * only logged, and in that case the scan broadcast is skipped.
 */
package com.calrevo.bookengine.born;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;

public class AurBkEngBornPhotoAlbumSaver
{
    public void saveToPhotoAlbum(
        AurBkEngBornActivity activity, 
        String imageFullPath,
        String title,
        String description)
    {      
        try
        {
            MediaStore.Images.Media.insertImage(
                activity.getContentResolver(), 
                imageFullPath, 
                title, 
                description);
            
            activity.sendBroadcast(
                new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + imageFullPath)));
        }
        catch(FileNotFoundException e)
        {
            Log.e("PhotoAlbumSaver", "ERROR: " + e.getMessage());
        }
    }
}
