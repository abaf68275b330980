/*
 * Lets Unity code take a photo or video with a camera app or pick an image from the gallery. It
 * reports the outcome to a named Unity object as an ImagePickerDidFinishPicking message and keeps
 * the chosen file path for GetImagePath. setActivity and SetPickerType need to be called before
 * ShowImagePicker, which sends gallery types to SelectFromGallery and camera types to StartCamera;
 * the listener is optional, since every message is skipped while it is null. StartCamera asks
 * getOutputMediaFile for a target file, which also records the final path, and its result callback
 * moves the capture there when a custom path was given.
 */
package com.calrevo.bookengine.crazyhairday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.calrevo.bookengine.ActivityStarter;
import com.calrevo.bookengine.CaptureFileProvider;
import com.calrevo.bookengine.OnActivityResultListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class AurBkEngCrazyHairDayImagePicker {
	
	/**
	 * Internal codes for getOutputMediaFile only; they differ from the ImagePickerMediaType
	 * ordinals, where image is 0 and video is 1.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	
	private static final String m_tag = "AurBkEngCrazyHairDayImagePicker";
	
	private ActivityStarter mActivityStarter = null;
	/**
	 * Name of the Unity object that UnitySendMessage targets; while it is null, no result messages
	 * are sent.
	 */
	private String mListener = null;
	/**
	 * Set only through SetPickerType; read by ShowImagePicker, by StartCamera for the facing
	 * extra, and by the capture callback to choose the front or rear message.
	 */
	private ImagePickerType m_type;
	
	private String m_dir_name;
	private String m_user_data_path;
	
	private ImagePickerMediaType m_media_type;
	/**
	 * Final result path, null until a pick starts: getOutputMediaFile sets it for captures, the
	 * capture callback swaps in the temporary path if the move fails, and getPath sets it for
	 * gallery picks.
	 */
	private String m_file_name;
	
	public void setListener(String listenerName) 
	{ 
		mListener = listenerName;
	}

	public void setActivity(ActivityStarter a) {
		mActivityStarter = a;
	}
	
	
	/** Create a file Uri for saving an image or video */
	private Uri getOutputMediaFileUri(int type){
	      // Returns null when no file could be prepared, which StartCamera reports to Unity as
	      // Cancelled.
	      File mediaFile = getOutputMediaFile(type);
	      return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	
	/**
	 * Uses the public Pictures directory when user_data_path is empty, otherwise the given path,
	 * and appends m_dir_name. The returned file is where the camera app writes, while m_file_name
	 * holds where the result ends up. With an empty path they are the same file, e.g.
	 * Pictures/dir/IMG_AurBkEngCrazyHairDayCameraPluginTemp.jpg. With a custom path the return
	 * value is a file in the app's private files directory instead.
	 */
	private File getOutputMediaFile(int type)
	{
        String main_dir;
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.
		if (m_user_data_path.equals(""))
			main_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
		else
			main_dir = m_user_data_path;
	    
	    File mediaStorageDir = new File(main_dir + File.separator + m_dir_name);	

	    // Create the storage directory if it does not exist
	    File tempMediaFile = null;
	    // mkdirs runs only when the directory is missing; if creation fails, null is returned and
	    // no capture is started.
	    if (! mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
	        Log.e(m_tag, "failed to create directory");
	        return null;
	    }
	    else
	    {
		    // Create a media file name
	    	String tempBaseName = "AurBkEngCrazyHairDayCameraPluginTemp";
		    File mediaFile;
		    
		    if (type == MEDIA_TYPE_IMAGE){
		        // The name is fixed, so each capture into the same directory overwrites the
		        // previous one.
		        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
		        		+ tempBaseName + ".jpg");
		    } else if (type == MEDIA_TYPE_VIDEO) {
		        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
		        		+ tempBaseName + ".m4v");
		    } else {
		        // Any other type yields null and leaves m_file_name unchanged.
		        return null;
		    }    
		    
		    tempMediaFile = mediaFile; 
		    
		    if (!m_user_data_path.equals("")) {
		    	// A custom output path was given: the capture intent writes to a
		    	// temporary file in internal storage, through CaptureFileProvider, which
		    	// is moved to the final output location once the capture has finished.
		    	String temp_name = null;
		    	try {
		    		if (type == MEDIA_TYPE_IMAGE)
		    			temp_name = "AurBkEngCrazyHairDayCameraPluginTempImg.jpg";
		    		else if (type == MEDIA_TYPE_VIDEO)
	    				temp_name = "AurBkEngCrazyHairDayCameraPluginTempVideo.m4v";
		    			
		    		String tempFileName = temp_name;
		    		// The cast requires the ActivityStarter given to setActivity to also be a
		    		// Context, as the activity class is.
		    		Context context = (Context)mActivityStarter;
		    		// Opening and closing the stream in MODE_PRIVATE creates the file, or empties
		    		// an existing one, so getFileStreamPath returns a file that already exists.
		    		FileOutputStream outStream = context.openFileOutput(tempFileName, Context.MODE_PRIVATE);
		    		outStream.close();
		    		tempMediaFile = context.getFileStreamPath(tempFileName);
		    	}
		    	catch (IOException e) {
		    		throw new RuntimeException(
		    				String.format(
		    						   "Failed to create output file for "
		    						 + "ACTION_IMAGE_CAPTURE intent handler to write image to."
		    						 + "  The output file path (\"%s\") is assumed to be in internal "
		    						 + "storage, so the intent handler would most likely silently "
		    						 + "fail to write the image it captures if the current output "
		    						 + "file path were used.",
		    						 tempMediaFile.getAbsolutePath()
		    				),
		    				e
		    		);
		    	}
		    		
		    	Log.i(m_tag, String.format("Capturing image to temporary file \"%s\" and then moving to final output location \"%s\"...", tempMediaFile, mediaFile));
		    }
		    
		    // Recorded before the capture starts, so GetImagePath returns this path even if the
		    // capture is later cancelled.
		    m_file_name = mediaFile.getAbsolutePath();
	    }
	    	    
	    return tempMediaFile;
	}
        
	/** Launch the camera */
	@SuppressLint("NewApi")
	public void StartCamera(String user_data_path, String dir_name)
	{
		// Without an activity the call does nothing and no message is sent.
		if (mActivityStarter != null)
		{
		  System.out.println("AndroidLog: Starting camera");
		  m_dir_name = dir_name;
		  m_user_data_path = user_data_path;
		  
 		  Intent intent = null;		  
		  final Uri uri;
		  
		  // Anything but video, including a media type that was never set, falls through to image
		  // capture, and SetMediaType(0) then records it as image.
		  if (m_media_type == ImagePickerMediaType.MediaTypeVideo)
		  {
			  System.out.println("AndroidLog: Media type Video");
			  uri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
			  intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		  }			  
		  else
		  {
			  SetMediaType(0);
			  System.out.println("AndroidLog: Media type Image");
			  uri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			  intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		  }
		  // A null Uri means no directory or file could be prepared, so the listener hears
		  // Cancelled and no camera app starts.
		  if (uri == null)
		  {
			  // No folder for the capture
			  if (mListener != null)
				  UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
			  return;
		  }
		  // The file Uri goes through CaptureFileProvider.share before it becomes the output
		  // extra, and the write grant lets the camera app write to it.
		  intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureFileProvider.share((Context)mActivityStarter, uri));
		  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		  
		  if (m_type == ImagePickerType.ImagePickerTypeCameraFront)
		  {
	          // Asks the camera app to open the front lens; this is set only for the front picker
	          // type.
	          intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
		  }
		  
		  // The chooser wraps the capture intent, and the listener runs once the ActivityStarter
		  // delivers the result.
		  mActivityStarter.startActivityForResult(Intent.createChooser(intent, "Camera Capture"), new OnActivityResultListener() {
				@Override
				public void onActivityResult(int resultCode, Intent data)
				{
					if (resultCode == Activity.RESULT_OK)
					{						
						// Image captured and saved to fileUri specified in the Intent
							if (!m_user_data_path.equals("")) {
								// Move the temporary capture file to the final output location
								URI imageCaptureOutFileJavaNetUri;
								try {
									// uri is the file Uri of the temporary capture file, so it is
									// converted to java.net.URI to build a File for it again.
									imageCaptureOutFileJavaNetUri = new URI(uri.toString());
								}
								catch (URISyntaxException e) {
									throw new RuntimeException(
										String.format("Failed to convert android.net.Uri for image capture output file to java.net.URI while moving temporary ImagePicker output file to final output location (URI = \"%s\")", uri),
										e
									);
								}
								
								final File imageCaptureOutFile = new File(imageCaptureOutFileJavaNetUri);
                                final File outputFile = new File(m_file_name);
                                Log.d(m_tag, String.format("Moving temporary image capture output file to final output location:  \"%s\" => \"%s\"", imageCaptureOutFile, outputFile));
                                // When renameTo returns false, m_file_name is pointed at the
                                // temporary file so GetImagePath still returns the captured data.
                                if (!imageCaptureOutFile.equals(outputFile)) {	// Skip when both are the same path
	                                if (!imageCaptureOutFile.renameTo(outputFile))
	                                	m_file_name = imageCaptureOutFile.getAbsolutePath();
                                }
							}

							// Work with the picked image
							if (mListener != null) 
							{
								// Front captures report FinishPickingFront, and all other camera
								// types report FinishPickingRear.
								if (m_type == ImagePickerType.ImagePickerTypeCameraFront)
								UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingFront");
								else
								UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingRear");
							}
					}
					else
					{
						// User cancelled the image capture
						if (mListener != null) 
							UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
						
					}
				}				
			});			
		}
    }
	
	
	
	// Resolves a content Uri to a file system path
	private String getPath(Uri uri) 
	{
        String path = null;
        
        String[] projection = { MediaStore.Images.Media.DATA };
        // Needs the starter to be an Activity for its content resolver, and asks only for the DATA
        // column of the picked item.
        Cursor cursor = ((Activity)mActivityStarter).getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // An empty cursor leaves path null, which leads to the fallback below.
            if (cursor.moveToFirst())
                path = cursor.getString(column_index);
            cursor.close();
        }

        // If the path is null then fall back to the path of the Uri itself
        if (path == null) 
        {
        	path = uri.getPath();
        }      
        
        return path;
	}
	
	public void SelectFromGallery()
	{
		// Picks from external image content, limited to image MIME types and shown through a
		// chooser.
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");

		mActivityStarter.startActivityForResult(Intent.createChooser(intent, "Choose from gallery"), new OnActivityResultListener() {
			@Override
			public void onActivityResult(int resultCode, Intent data)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// An image was picked, so remember its path
					Uri selectedImageUri = data.getData();
					// The picked content Uri is resolved to a file path so GetImagePath can return
					// it.
					m_file_name = getPath(selectedImageUri);

					if (mListener != null) 
					UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingAlbum");
				}
				else
				{
					// User cancelled the image selection
					if (mListener != null) 
						UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
				}			
			}				
		});	
	}
    
    public void ShowImagePicker(String user_data_path, String folder_name)
    {
    		
    		// Both gallery types behave the same, and both camera types start the camera,
    		// differing only in the facing extra and the result message.
    		switch(m_type) 
    		{
    		
    			case ImagePickerTypeCameraRoll:
	    			SelectFromGallery();
	    			break;
	    			
    			case ImagePickerTypePhotoLibrary:
                    SelectFromGallery();
                    break;
    			
    			case ImagePickerTypeCameraFront:            
    			case ImagePickerTypeCameraBack:
    				StartCamera(user_data_path, folder_name);
    				break;
    				
    			default:
    				break;
    		}
        
    }  
	
    public String GetImagePath()
    {
    	return m_file_name;
    }
    
    public void SetPickerType(int type){
   	  // Indexes by ordinal: 0 camera roll, 1 photo library, 2 front camera, 3 back camera; any
   	  // other value throws ArrayIndexOutOfBoundsException.
   	  m_type = ImagePickerType.values()[type];
   	  }    
    
    public enum ImagePickerType
    {
    	ImagePickerTypeCameraRoll(0),
    	ImagePickerTypePhotoLibrary(1),
    	ImagePickerTypeCameraFront(2),
    	ImagePickerTypeCameraBack(3);
    		
    	/**
    	 * Each stored number equals its constant's ordinal; SetPickerType indexes values() and
    	 * does not read this field.
    	 */
    	private int type;
    	private ImagePickerType(int e)
    	{
    		type = e;
    	}
    	
    	public int getNumericType()
    	{		
    	    return type;
    	}  	
    }
   
   public void SetMediaType(int media_type){
	   // 0 selects image and 1 selects video; any other value throws
	   // ArrayIndexOutOfBoundsException.
	   m_media_type = ImagePickerMediaType.values()[media_type];
	   }
	   
   public static enum ImagePickerMediaType
   {
       MediaTypeImage(0),
       MediaTypeVideo(1);

       private int media_type;
       private ImagePickerMediaType(int e)
       {
           media_type = e;
       }

       public int getMediaType()
       {
           return media_type;
       }
   }
    
	
   public boolean CanUseCamera()
   {
		PackageManager pm = ((ContextWrapper)mActivityStarter).getPackageManager();
		// True when the device reports either a rear or a front camera.
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
   }
    
}
