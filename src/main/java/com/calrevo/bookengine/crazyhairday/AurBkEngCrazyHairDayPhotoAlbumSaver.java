package com.calrevo.bookengine.crazyhairday;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;

public class AurBkEngCrazyHairDayPhotoAlbumSaver {
	
	// This saves an input image to the phones photo album. The image_uri is the filename to save. It should be
	// full path!

	public  void saveToPhotoAlbum(AurBkEngCrazyHairDayActivity activity, String image_uri, String title, String description) 
	{
		
		try 
		{
			// Insert the image to Media Store
			MediaStore.Images.Media.insertImage(activity.getContentResolver(), image_uri, title, description);
			// Update image gallery
			activity.sendBroadcast(new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + image_uri)));
		}
		catch (FileNotFoundException e) 
		{
			Log.e("PhotoAlbumSaver", "ERROR: " + e.getMessage());
		}
	}

}
