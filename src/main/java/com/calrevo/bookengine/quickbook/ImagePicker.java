/*
 * Lets Unity either take a photo with a camera app or pick one from the gallery, then reports the
 * outcome to a named Unity object and exposes the image path through GetImagePath. Callers set the
 * activity, listener and picker type, then call ShowImagePicker. ShowImagePicker sends the two
 * gallery types to SelectFromGallery and the two camera types to StartCamera. When a user data
 * path is given, StartCamera has the camera write to a private temporary file, and its result
 * listener then moves that file to the final location. m_file_name is the state that both flows
 * fill in and that GetImagePath returns.
 */
package com.calrevo.bookengine.quickbook;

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

public class ImagePicker
{
	private static final String m_tag = "ImagePicker";

	private ActivityStarter mActivityStarter = null;
	private String mListener = null;
    
    /**
     * Each numeric value equals the constant's position, which is why SetPickerType can index
     * values() with the number Unity sends.
     */
    public enum ImagePickerType {
    	
    	ImagePickerTypeCameraRoll (0),
    	ImagePickerTypePhotoLibrary (1),
    	ImagePickerTypeCameraFront (2),
    	ImagePickerTypeCameraBack (3);
    	
    	private int type;
    	
    	private ImagePickerType (int v) {
    		type = v;
    	}
    	
    	public int getNumericType() {
    		return type;
    	}
    }
	
	public ImagePicker () {
	}
	
	/**
	 * Path returned by GetImagePath. Before the camera starts it holds the final capture
	 * destination. It becomes the temporary file's path if the move fails, and the chosen image's
	 * path after a gallery pick.
	 */
	private String m_file_name;
	private String m_dir_name;
	/**
	 * When empty, captures go under the public Pictures directory; otherwise this is the base
	 * folder and captures pass through a temporary internal file.
	 */
	private String m_user_data_path;
	/**
	 * Null until SetPickerType is called.
	 */
	private ImagePickerType m_type;
	private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
	
	public void setListener(String listener) {
		mListener = listener;
	}
	
	public void setActivity (ActivityStarter activity) {
		mActivityStarter = activity;
	}
    
    /** Create a file Uri for saving an image or video */
    private Uri getOutputMediaFileUri(int type) {
          // Gives null when the folder cannot be created or the type is neither image nor video;
          // StartCamera reports that null as Cancelled.
          File mediaFile = getOutputMediaFile(type);
          return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }
    
    /** Create a File for saving an image or video */
    private File getOutputMediaFile(int type){
    	
    	String main_dir;
    	// equals is called without a null check, so StartCamera must have stored a non-null path
    	// first.
    	if (m_user_data_path.equals(""))
    		main_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    	else
    		main_dir = m_user_data_path;
    	
    	Log.d(m_tag, "main_dir:" + main_dir + File.separator + m_dir_name);
        // For example, base /data/x and folder Photos give the directory /data/x/Photos.
        File mediaStorageDir = new File(main_dir + File.separator + m_dir_name);
              
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
            	Log.e(m_tag, "failed to create directory");
                return null;
            }
        }
          
        // Create a media file name
        String timeStamp = "AurBkEngCameraPluginTemp";
        File mediaFile = null;
        // The name is fixed, so every capture writes the same file, for example
        // /data/x/Photos/IMG_AurBkEngCameraPluginTemp.jpg.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
        	return null;
        }
        
        // With a user data path the capture goes to a temporary internal file first, through
        // CaptureFileProvider, which is moved to mediaFile once the capture has finished
        File tempMediaFile = mediaFile;
        if (!m_user_data_path.equals(""))
        {
	        try
	        {
	            // The activity starter is cast to a Context; if it is not one, ClassCastException
	            // is thrown.
	            final Context context = (Context) mActivityStarter;
	            
	        	// Opening and closing the stream creates or empties the private file, so it exists
	        	// before its path goes to the camera app.
	        	FileOutputStream outputStream = context.openFileOutput(
	        			"AurBkEngQuickBookCameraPluginTempImg.jpg", Context.MODE_PRIVATE);
	        	outputStream.close();
	        	File intentImageCaptureOutFile = context.getFileStreamPath(
	        			"AurBkEngQuickBookCameraPluginTempImg.jpg");
	        	
	        	tempMediaFile = intentImageCaptureOutFile;
	        }
	        catch (IOException e)
	        {
	        	// The checked IOException is wrapped as unchecked, so it leaves StartCamera before
	        	// any camera is launched.
	        	throw new RuntimeException(String.format(
	        		"Failed to create output file for ACTION_IMAGE_CAPTURE intent " +
	        		"handler to write image to.  The output file path (\"%s\") is assumed to be in " +
	        		"internal storage, so the intent handler would most likely silently fail to " +
	        		"write the image it captures if the current output file path were used.", 
	        		mediaFile.getAbsolutePath()), e);
	        }
	        
	        Log.d(
	    		m_tag, 
	        	String.format(
	        		"Capturing image to temporary file \"%s\" and then moving to final output " +
	        		"location \"%s\"...",         		
	        		tempMediaFile, 
	        		mediaFile)
	        );
        }
        
        // The final destination is stored even when the temporary file is returned, so the result
        // listener knows where to move the capture.
        m_file_name = mediaFile.getAbsolutePath();
        
        return tempMediaFile; 
    }
    
    
    @SuppressLint("NewApi")
	public void StartCamera(final String user_data_path, final String dir_name)
    {	
    	if (mActivityStarter != null) {
    		// Both fields must be stored before getOutputMediaFileUri, which reads them.
    		m_dir_name = dir_name;
    		m_user_data_path = user_data_path;
    		
    		final Uri uri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
    		if (uri == null) { // no folder for the capture
    			if (mListener != null) {
    				UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
    			}
    			return;
    		}
    		
    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		// The camera app receives the Uri from CaptureFileProvider.share for the chosen file,
    		// and the flag grants write access to it.
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureFileProvider.share((Context) mActivityStarter, uri)); // set the image file name
    		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    			
    		// Only the front type adds a facing extra; the back type sends none.
    		if (m_type == ImagePickerType.ImagePickerTypeCameraFront) {
    			intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
    		}
    		
	    	mActivityStarter.startActivityForResult(
		    		Intent.createChooser(intent, "Camera Capture"), 
		    		new OnActivityResultListener()
		    	{			
					@Override
					public void onActivityResult(int resultCode, Intent data) {
						
						if (resultCode == Activity.RESULT_OK) {
							
							// A temporary file is used only when a user data path was given, so
							// only that case needs the move.
							if (!m_user_data_path.equals(""))
							{
								URI imageCaptureOutFileJavaNetUri = null;
								try
								{
									// The uri came from Uri.fromFile, so it is a file URI that
									// java.net.URI and File can turn back into the temporary file.
									imageCaptureOutFileJavaNetUri = new URI(uri.toString());
								}
								catch (URISyntaxException e)
								{
									throw new RuntimeException(String.format(
							        	"Failed to convert android.net.Uri for image capture output " +
							        	"file to java.net.URI while moving temporary ImagePicker " + 
							        	"output file to final output location (URI = \"%s\")", 
							        	uri), e);
								}
								final File imageCaptureOutFile =
									new File(imageCaptureOutFileJavaNetUri);
					        	
					        	File outputFile = new File(m_file_name);
					        	Log.d(
					        		m_tag, 
					            	String.format(
					        			"Moving temporary image capture output file to final output " +
					        			"location:  \"%s\" => \"%s\"", 
					            		imageCaptureOutFile, 
					            		outputFile)
					        	);
					        	
					        	// Without a temporary file the paths are equal and nothing moves.
					        	// If the rename fails, the image stays in the temporary file and
					        	// m_file_name is pointed there instead.
					        	if (!imageCaptureOutFile.equals(outputFile)) {
					        		if (!imageCaptureOutFile.renameTo(outputFile))
					        			m_file_name = imageCaptureOutFile.getAbsolutePath();
					        	}
							}
							
							if (mListener != null) {
								// m_type is read when the result arrives, so a type change while
								// the camera is open changes which message is sent.
								if (m_type == ImagePickerType.ImagePickerTypeCameraFront)
									UnityPlayer.UnitySendMessage(
										mListener, 
										"ImagePickerDidFinishPicking", 
										"FinishPickingFront"
									);
								else
									UnityPlayer.UnitySendMessage(
										mListener, 
										"ImagePickerDidFinishPicking", 
										"FinishPickingRear"
									);
							}
						} else {
							if (mListener != null) {
								UnityPlayer.UnitySendMessage(
									mListener, 
									"ImagePickerDidFinishPicking", 
									"Cancelled"
								);
							}
						}
					}
		    	}
	    	);
    	}
    }
    
    private String getPath(Uri uri) {
        String selectedImagePath;
        // Query the file path from the media store
        String[] projection = { MediaStore.Images.Media.DATA };
        // The starter is cast to an Activity to reach the content resolver.
        Cursor cursor = ((Activity) mActivityStarter).getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null) {
          // getColumnIndexOrThrow throws if the result has no DATA column.
          int column_index 
          = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          // An empty cursor gives null, which triggers the fallback below.
          selectedImagePath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
          cursor.close();
        }else{
           selectedImagePath = null; 
        }
         
        if(selectedImagePath == null){
            // Fall back to the path of the uri itself
            selectedImagePath = uri.getPath(); 
        }
        return selectedImagePath;
    }
    
    public void SelectFromGallery()
    {	
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
    	mActivityStarter.startActivityForResult(
	    		Intent.createChooser(intent, "Choose from gallery"), 
	    		new OnActivityResultListener()
	    	{			
				public void onActivityResult(int resultCode, Intent data) {
					
					if (resultCode == Activity.RESULT_OK) {
						
			        	// Stores the media store file path when one is found, otherwise the path
			        	// part of the returned Uri.
			        	Uri selectedImageUri = data.getData();
			        	m_file_name = getPath(selectedImageUri);
			        	
			        	if (mListener != null) {
			        		UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingAlbum");
						}
					} else {
						if (mListener != null) {
							UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
						}
					}
				}
	    	}
    	);
	}
    
	public void ShowImagePicker(final String user_data_path, String folder_name) {
			
		// A null m_type makes this switch throw NullPointerException, so SetPickerType must be
		// called first. Both gallery types act alike, and the path arguments matter only for the
		// camera types.
		switch (m_type) {
		
			case ImagePickerTypeCameraRoll:
				SelectFromGallery();
				break;
				
			case ImagePickerTypePhotoLibrary:
				SelectFromGallery();
				break;
				
			case ImagePickerTypeCameraFront:
				StartCamera(user_data_path, folder_name);
				break;
				
			case ImagePickerTypeCameraBack:
				StartCamera(user_data_path, folder_name);
				break;
		}
	}

	public String GetImagePath() {
		return m_file_name;
	}
	
	public void SetPickerType(int type) {
		// The number indexes values() directly, so 2 gives ImagePickerTypeCameraFront; numbers
		// outside 0 to 3 throw ArrayIndexOutOfBoundsException.
		m_type = ImagePickerType.values()[type];
	}

	public boolean CanUseCamera() {
		// Returns true when the device reports either a rear or a front camera feature.
		PackageManager pm = ((ContextWrapper) mActivityStarter).getPackageManager();
    	return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
}
