/*
 * Lets a Unity caller take a photo or video with a camera app, or pick an image from the gallery.
 * The outcome goes to a Unity object as an ImagePickerDidFinishPicking message, and the resulting
 * path is read back through GetImagePath. The caller sets the activity, listener, picker type and
 * optionally the media type, then calls ShowImagePicker, which routes to StartCamera or
 * SelectFromGallery. StartCamera prepares an output file through getOutputMediaFile, launches a
 * capture intent and, on success, moves the captured file to its final location. The fields
 * m_file_name and m_user_data_path are shared between each launch and its asynchronous result
 * callback, so a second launch before the first returns overwrites them.
 */
package com.calrevo.bookengine.born;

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

public class AurBkEngBornImagePicker {

    private static final String m_tag = "AurBkEngSantaImagePicker";
    private ImagePickerType m_type;
    /**
     * Path returned by GetImagePath: the planned final capture path set in getOutputMediaFile,
     * replaced by the temporary file's path if the move fails, or by the gallery-picked path.
     */
    private String m_file_name;
    private String m_dir_name;
    /**
     * Base directory for captures: empty selects the public Pictures directory with a direct
     * write, anything else selects a private temporary file that is moved here afterwards. It must
     * not be null, because it is compared with equals.
     */
    private String m_user_data_path;
    private ActivityStarter mActivityStarter = null;
    /**
     * Name of the Unity object that receives the picker result messages; while it is null, no
     * result is reported.
     */
    private String mListener = null;
    /**
     * Chooses between video and image capture in StartCamera; null is handled as image.
     */
    private ImagePickerMediaType m_media_type;

    /**
     * Type codes for getOutputMediaFile; any other value makes it return null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    public void setListener(String listener) {
        mListener = listener;
    }

    public void setActivity(ActivityStarter activity) {
        mActivityStarter = activity;
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private Uri getOutputMediaFileUri(int type){
        // A null file, from a failed mkdirs or an unknown type, is passed on as a null Uri so that
        // StartCamera can report Cancelled.
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile(int type){
        String main_dir = m_user_data_path;
        // A null user path would throw here, so StartCamera must receive a non-null path.
        if(m_user_data_path.equals(""))
            main_dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath();

        File mediaStorageDir = new File(main_dir
                + File.separator + m_dir_name);
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.e(m_tag, "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        File mediaFile = null;
        final File final_image_file;
        // The name is fixed, so each capture of the same type overwrites the previous one; for
        // example, user path /u and dir shots give /u/shots/IMG_AurBkEngCameraPluginTemp.jpg.
        String timeStamp = "AurBkEngCameraPluginTemp";
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                "VID_"+ timeStamp + ".m4v");
        } else {
            return null;
        }
        // Keeps the final destination before mediaFile may be replaced by the temporary file
        // below.
        final_image_file = mediaFile;

        // Create a temporary output file in the private files, which the camera app writes to
        // through CaptureFileProvider; the captured media is moved to the final location afterwards.
        if (!m_user_data_path.equals(""))
        {
            File tmpMediaOutFile = mediaFile;
            FileOutputStream imageCaptureOutFileStream = null;
            String fileName = null;

            try
            {
                if (type == MEDIA_TYPE_IMAGE)
                    fileName = "AurBkEngQuickBookCameraPluginTempImg.jpg";
                else if(type == MEDIA_TYPE_VIDEO)
                    fileName = "AurBkEngQuickBookCameraPluginTempVideo.m4v";

                // The ActivityStarter must also be a Context, otherwise this cast throws
                // ClassCastException.
                Context context = (Context) mActivityStarter;
                imageCaptureOutFileStream = context.openFileOutput(
                    fileName,
                    Context.MODE_PRIVATE);
                // Only the file itself is needed, so the stream is closed right away
                imageCaptureOutFileStream.close();
                // Resolves the private file just created to its absolute location in the app's
                // files directory.
                tmpMediaOutFile = context.getFileStreamPath(fileName);
            }
            catch (IOException e)
            {
                // Without a writable output file the capture cannot proceed, so the failure is
                // rethrown unchecked instead of being reported to the Unity listener.
                throw new RuntimeException(
                    String.format(
                        "Failed to create output file for ACTION_IMAGE_CAPTURE intent handler to write " +
                        "image to.  The output file path (\"%s\") is assumed to be in internal storage, so the intent " +
                        "handler would most likely silently fail to write the image it captures if the current output " +
                        "file path were used.",
                        tmpMediaOutFile.getAbsolutePath()),
                    e);
            }

            mediaFile = tmpMediaOutFile;

            Log.i(
                m_tag,
                String.format(
                    "Capturing image to temporary file \"%s\" and then moving to final output location \"%s\"...",
                    mediaFile, final_image_file)
            );
        }

        // m_file_name holds the final path even when the returned file is the temporary one; the
        // result callback later moves the capture there.
        m_file_name = final_image_file.getAbsolutePath();
        return mediaFile;
    }

    /**
     * Helper method to start the camera
     */
    @SuppressLint("NewApi")
    public void StartCamera(String user_data_path, String dir_name) {
        // Without an activity starter nothing is launched and no listener message is sent.
        if(mActivityStarter != null) {
            System.out.println("AndroidLog: Starting camera");
            m_dir_name = dir_name;
            m_user_data_path = user_data_path;

            Uri fileUri = null;

            Intent intent = null;
            if(m_media_type == ImagePickerMediaType.MediaTypeVideo){
                System.out.println("AndroidLog: Media type Video");
                fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            }
            else{
                // Normalises m_media_type to MediaTypeImage, so a null setting and an image
                // setting end up the same.
                SetMediaType(0);
                System.out.println("AndroidLog: Media type Image");
                fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            if(fileUri == null) {
                // no folder for the capture
                if(mListener != null){
                    UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                }
                return;
            }
            // The file Uri is passed through CaptureFileProvider.share before it reaches the
            // camera app, and the write-grant flag gives that app permission to write to it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, CaptureFileProvider.share((Context) mActivityStarter, fileUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if(m_type == ImagePickerType.ImagePickerTypeCameraFront) {
                // Only the front picker type adds this facing extra; the back type adds none and
                // leaves the choice to the camera app.
                intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            // uri1 is the plain file Uri, not the shared one, so the callback can turn it back
            // into a File.
            final Uri uri1 = fileUri;

            mActivityStarter.startActivityForResult(
                Intent.createChooser(intent, "Camera Capture"),
                new OnActivityResultListener() {
                @Override public void onActivityResult(
                    int resultCode, Intent data)
                {
                    if(resultCode == Activity.RESULT_OK) {            
                        // Only a private temporary capture needs moving; with an empty user path
                        // the camera wrote straight to the final file.
                        if (!m_user_data_path.equals(""))
                        {
                            URI imageCaptureOutFileJavaNetUri;
                            try
                            {
                                // The conversion goes through java.net.URI because the File
                                // constructor takes a file-scheme java.net.URI, not an
                                // android.net.Uri.
                                imageCaptureOutFileJavaNetUri = new URI(uri1.toString());
                            }
                            catch (URISyntaxException e)
                            {
                                throw new RuntimeException(
                                    String.format(
                                        "Failed to convert android.net.Uri for image capture output file to " +
                                        "java.net.URI while moving temporary ImagePicker output file to final " +
                                        "output location (URI = \"%s\")",
                                        uri1),
                                        e);
                            }

                            File imageCaptureOutFile = new File(imageCaptureOutFileJavaNetUri);
                            File outputFile = new File(m_file_name);
                            Log.d(
                                m_tag,
                                String.format(
                                    "Moving temporary image capture output file to final output location:  \"%s\" => \"%s\"",
                                    imageCaptureOutFile,
                                    outputFile
                                )
                            );

                            // Skip the move when source and destination are the same path
                            if (!imageCaptureOutFile.equals(outputFile)) {
                                // renameTo can fail, for instance across file systems; m_file_name
                                // then points at the temporary file, so GetImagePath still returns
                                // the captured media.
                                if (!imageCaptureOutFile.renameTo(outputFile)) {
                                    m_file_name = imageCaptureOutFile.getAbsolutePath();
                                }
                            }
                        }

                        if(mListener != null){
                        // The side is taken from m_type, so any type other than CameraFront,
                        // including CameraBack, reports FinishPickingRear.
                        if(m_type == ImagePickerType.ImagePickerTypeCameraFront)
                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingFront");
                        else
                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingRear");
                        }
                    }
                    else{
                        // Every result code other than RESULT_OK, including a user cancel, is
                        // reported as Cancelled.
                        if(mListener != null){
                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                        }
                    }
                }       
            });
        }
    }

    /**
     * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first
     * row. If there is no cursor, no row or a null value, it falls back to the Uri's own path
     * component. The activity starter must be an Activity for the cast to succeed.
     */
    private String getPath(Uri uri) {
        String selectedImagePath = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = ((Activity)mActivityStarter).getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);         
            if (cursor.moveToFirst()) {
                selectedImagePath = cursor.getString(column_index);
            }
            cursor.close();
        }

        if (selectedImagePath != null) {
            return selectedImagePath;
        }
        return uri.getPath();
    }

    /**
     * Helper method to start the Gallery
     */
    public void SelectFromGallery() {
        // Launches an image pick through a chooser; on success the picked Uri is resolved to a
        // path before FinishPickingAlbum is sent.
        Intent intent = new Intent 
            (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        mActivityStarter.startActivityForResult(
                Intent.createChooser(intent, "Choose from gallery"),
                new OnActivityResultListener()
            {
                @Override public void onActivityResult(
                        int resultCode, Intent data)
                {
                    if(resultCode == Activity.RESULT_OK) {            
                        Uri selectedImageUri = data.getData();

                        // Overwrites any earlier capture path, so GetImagePath reflects the most
                        // recent successful pick.
                        m_file_name = getPath(selectedImageUri);

                        if(mListener != null)
                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "FinishPickingAlbum");
                        
                    }
                    else
                    {
                        if(mListener != null){
                            UnityPlayer.UnitySendMessage(mListener, "ImagePickerDidFinishPicking", "Cancelled");
                        }
                    }
                }       
            });
    }
    
    /**
     * Method to determine which image picker mode should be started
     */
    public void ShowImagePicker(String user_data_path, String folder_name) {
        // SetPickerType must be called first, since switching on a null enum throws
        // NullPointerException. Both gallery types ignore the path arguments, and the two camera
        // types only diverge inside StartCamera.
        switch(m_type) {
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
        default:
            break;
        }
    }


    /**
     * Method to get the selected/captured image path
     */
    public String GetImagePath() {
        return m_file_name;
    }

    /**
     * Method to set what kind of image picker should be started
     */
    public void SetPickerType(int type) {
        // Indexes by ordinal, which equals each constant's numeric type; for example, 2 gives
        // ImagePickerTypeCameraFront. Values outside 0 to 3 throw ArrayIndexOutOfBoundsException.
        m_type = ImagePickerType.values()[type];
    }

    public void SetMediaType(int media_type) {
        // 0 selects image and 1 selects video; any other value throws
        // ArrayIndexOutOfBoundsException.
        m_media_type = ImagePickerMediaType.values()[media_type];
    }
    
    public boolean CanUseCamera()
    {
        // The activity starter must be a ContextWrapper. The method returns true when the device
        // reports either a rear-facing or a front-facing camera feature.
        PackageManager pm = ((ContextWrapper)mActivityStarter).getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || 
            pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
        {
            return true;
        }
        return false;
    }
    
    /**
     * The constants are declared in the order of their numeric values, so the ordinal lookup in
     * SetPickerType and getNumericType agree.
     */
    public static enum ImagePickerType
    {
        ImagePickerTypeCameraRoll(0),
        ImagePickerTypePhotoLibrary(1),
        ImagePickerTypeCameraFront(2),
        ImagePickerTypeCameraBack(3);
        
        private int type;

        private ImagePickerType(int type)
        {
            this.type = type;
        }
        
        public int getNumericType()
        {
            return this.type;
        }
    };

    /**
     * Declared in numeric order, so the ordinal lookup in SetMediaType matches getMediaType.
     */
    public static enum ImagePickerMediaType
    {
        MediaTypeImage(0),
        MediaTypeVideo(1);

        private int media_type;

        private ImagePickerMediaType(int type)
        {
            this.media_type = type;
        }

        public int getMediaType()
        {
            return this.media_type;
        }
    };
}
