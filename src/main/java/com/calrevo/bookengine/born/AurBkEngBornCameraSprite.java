/*
 * Captures the live camera preview with the legacy android.hardware.Camera API and renders each
 * frame into a GL texture whose id the caller supplies, for use from Unity. init opens a camera
 * facing the requested direction, picks a preview size and frame rate, builds a shader program and
 * a framebuffer bound to the destination texture, and streams the preview into an external OES
 * texture through a SurfaceTexture. The SurfaceTexture's frame callback sets a flag under this
 * object's monitor and notifies a named Unity object. getCurrentFrame, called with the GL context
 * current, consumes that flag, latches the frame and draws it through the framebuffer.
 * mSurfaceTextureLock serializes camera and SurfaceTexture use across init, frame updates,
 * capture, start/stop and deinit.
 */
package com.calrevo.bookengine.born;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

public class AurBkEngBornCameraSprite
{

    /**
     * openCamera selects a value by its position in values(), not by getNumericType, so FRONT is
     * index 0 and BACK is index 1; any other index throws ArrayIndexOutOfBoundsException.
     */
    public enum CAMERA_TYPE {
        FRONT(0),
        BACK(1);

        private int type;

        private CAMERA_TYPE(int _type) {

            this.type=_type;
        }

        public int getNumericType() {
            return type;
        }

    }
    
    //-------------------------------------------------------------------------------------------------------------------------------------------
    //-- Constants
    //-------------------------------------------------------------------------------------------------------------------------------------------
    private static final String mTAG = "CameraSpritePlugin";
    private static final int FLOAT_SIZE_BYTES = 4;

    // We only want (at most) 30 frames per second
    static final int FRAMES_PER_SEC = 30;

    //-------------------------------------------------------------------------------------------------------------------------------------------
    //-- Members
    //-------------------------------------------------------------------------------------------------------------------------------------------
    private int mProgram;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTextureVerticesBuffer;
    private int mPositionHandle;
    private int mMVPMatrixHandle;
    private int mTexMatrixHandle;
    private int mTexSamplerHandle;
    private int mTextureCoordHandle;

    private Camera mCamera;

    /**
     * Four corners in triangle-strip order, (-1,-1), (1,-1), (-1,1), (1,1), so two triangles cover
     * clip space and, with the identity MVP in draw, fill the whole viewport.
     */
    static float[] squareVertices = {-1.0f, -1.0f,  1.0f, -1.0f, -1.0f,  1.0f,  1.0f,  1.0f};   // fullscreen
    /**
     * Texture coordinates paired with squareVertices corner by corner; draw multiplies them by the
     * SurfaceTexture transform, so camera rotation and flip come from that matrix, not from these
     * values.
     */
    static float[] textureVertices = { 0.0f,  0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Set by the frame callback and cleared by checkNewFrame; every access goes through
     * synchronized methods, so it is guarded by this object's monitor.
     */
    private boolean mNewFrameAvailable;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Guards mCamera and mSurfaceTexture between the GL thread, which updates frames, and callers
     * of capture, start/stop and deinit.
     */
    private ReentrantLock mSurfaceTextureLock = new ReentrantLock();
    private int mWidth;
    private int mHeight;

    /** Frame listener */
    public interface CameraFrameListener
    {
        public void onNewCameraFrame();
    }
    
    /**
     * Name of the Unity object that receives OnCameraSpriteNewFrame for each frame the
     * SurfaceTexture reports; null disables the message.
     */
    private String mCameraFrameListener;
    public void setCameraFrameListener(String listener){
    	mCameraFrameListener = listener;
    }
    
    /**
     * Name of the Unity object that receives OnCameraSpriteTakePicture after a capture; null
     * disables the message.
     */
    private String mTakePictureListener;
    public void setTakePictureListener(String listener){
    	mTakePictureListener = listener;
    }
    
    /**
     * Filled by SurfaceTexture.getTransformMatrix on each latched frame and uploaded as the
     * texture matrix in draw.
     */
    private float[] mCameraTransform = new float[16];

    private float[] mMVPMatrix = new float[16]; //4x4 column-major matrix


    /**
     * The destination texture id comes from init's caller, while the media texture and framebuffer
     * are generated here; deinit uses -1 to mark the generated ones as deleted.
     */
    private int mDestTextureID[] = new int[1];
    private int mMediaTextureID[] = new int[1];
    private int mFBO[] = new int[1];

    private boolean mIsOpen=false;

    /**
     * glGetError reports one flag per call, so the loop drains and logs every pending error and
     * leaves none for the next check.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(mTAG, op + ": glError " + error);
        }
    }


    /**
     * The GL_OES_EGL_image_external texture target; SurfaceTexture streams camera frames into
     * textures bound to this target, not to GL_TEXTURE_2D.
     */
    private static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    
    private final String mVertexShaderCode = "attribute vec4 vertexPosition;" +
            "attribute vec2 vertexTexCoord;" +
            "varying vec2 texCoord;" +
            "uniform mat4 modelViewProjectionMatrix;" +
            "uniform mat4 textureMatrix;" +
            "void main()" +
            "{" +
            "gl_Position = modelViewProjectionMatrix * vertexPosition;" +
            "texCoord = (textureMatrix * vec4(vertexTexCoord.xy, 0.0, 1.0)).xy;" +
            "}";

    /**
     * The fragment shader samples through samplerExternalOES, which needs the extension directive
     * as its first line; the newline ends that directive before the rest of the source.
     */
    private final String mFragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;" +
            "varying vec2 texCoord;" +
            "uniform samplerExternalOES texSampler2D;" +
            "void main()" +
            "{" +
            "gl_FragColor = texture2D(texSampler2D, texCoord);" +
            "}";

    /**
     * Builds the shader program, looks up its attribute and uniform handles, and sets up a
     * framebuffer whose colour attachment is the destination texture, reallocated here as RGB 565
     * at _width by _height. It needs a current GL context. A failed shader compile returns early
     * with mProgram left unchanged; a failed link leaves mProgram at 0 but setup continues.
     */
    private void setupRender(int _width, int _height)
    {
        // GL reads client-side vertex arrays from native memory, so the buffers must be direct and
        // in native byte order, then rewound to position 0 for the pointer calls.
        mTextureVerticesBuffer = ByteBuffer.allocateDirect(textureVertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureVerticesBuffer.put(textureVertices).position(0);
        mVertexBuffer = ByteBuffer.allocateDirect(squareVertices.length * FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexBuffer.put(squareVertices).position(0);
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, mVertexShaderCode);

        if (vertexShader == 0)
            return;

        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mFragmentShaderCode);

        if (fragmentShader == 0)
            return;

        mProgram = GLES20.glCreateProgram();

        if (mProgram == 0)
            return;

        GLES20.glAttachShader(mProgram, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(mProgram, fragmentShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(mProgram);

        int linkStatus[] = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE)
        {
            Log.e(mTAG, "Could not link program: ");
            Log.e(mTAG, GLES20.glGetProgramInfoLog(mProgram));
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }

        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);


        // The handle lookups that follow query mProgram, so they need the linked program; draw
        // sets the attribute pointers again before each draw.
        GLES20.glUseProgram(mProgram);


        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vertexPosition");
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "vertexTexCoord");
        mTexMatrixHandle = GLES20.glGetUniformLocation(mProgram, "textureMatrix");
        mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "texSampler2D");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "modelViewProjectionMatrix");


        // Prepare the triangle data
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTextureVerticesBuffer);

        checkGlError("initialization");

        // The framebuffer is the render target for every draw; the destination texture attached to
        // it below is what the caller sees.
        GLES20.glGenFramebuffers(1, mFBO, 0);

        Log.i(mTAG, "mDestTextureID:" + mDestTextureID[0] + ", width:" + _width + ", height:" + _height);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDestTextureID[0]);
        // The null pixel pointer only allocates storage, so the texture takes the chosen preview
        // size, not the size first requested in init.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, _width, _height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
        checkGlError("glTexImage2D");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO[0]);
        checkGlError("glBindFramebuffer");

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mDestTextureID[0], 0);
        checkGlError("glFramebufferTexture2D");

        // An incomplete framebuffer throws instead of returning, so init's caller gets an
        // exception in this case rather than false.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE)
            throw new RuntimeException("Failed to initialize framebuffer object");

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }



    /**
     * Creates and compiles a shader.
     * @param type shader type
     * @param shaderCode shader source
     * @return Shader ID, or 0 on failure
     */
    private int loadShader(int type, String shaderCode)
    {
        int shader = GLES20.glCreateShader(type);

        if (shader != 0)
        {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // A zero status means the compile failed; the shader is deleted and 0 returned, and
            // setupRender stops on that 0.
            if (compileStatus[0] == 0)
            {
                Log.e(mTAG, "Could not compile shader " + type + ":");
                Log.e(mTAG, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }


    /**
     * Draws the current camera frame into the destination texture.
     */
    public void draw()
    {
        // Renders the latched OES frame into the framebuffer, so the result lands in the
        // destination texture. Program, viewport, texture binding, sampler unit, attribute arrays
        // and both matrices are set on every call, because the caller's GL code may change that
        // state between frames.
        checkGlError("enter draw");



        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFBO[0]);

        checkGlError("glBindFramebuffer");

        // Need to do this every render call...
        GLES20.glUseProgram(mProgram);

        checkGlError("glUseProgram");

        // mWidth and mHeight are the preview size from calcCameraParameters, which matches the
        // size the destination texture was allocated with in setupRender.
        GLES20.glViewport(0, 0, mWidth, mHeight);

        checkGlError("glViewport");

        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        checkGlError("glClear");

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("glDisable");




        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        checkGlError("glActiveTexture");

        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mMediaTextureID[0]);

        checkGlError("glBindTexture");

        // The sampler reads texture unit 0, the unit made active just above, where the media
        // texture is bound.
        GLES20.glUniform1i(mTexSamplerHandle, 0);

        checkGlError("glUniform1i");


        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        checkGlError("glEnableVertexAttribArray");


        GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTextureVerticesBuffer);
        checkGlError("glVertexAttribPointer");
        GLES20.glEnableVertexAttribArray(mTextureCoordHandle);
        checkGlError("glEnableVertexAttribArray");


        GLES20.glUniformMatrix4fv(mTexMatrixHandle, 1, false, mCameraTransform, 0);
        checkGlError("glUniformMatrix4fv");

        // Identity MVP: the quad's -1..1 corners map straight to the viewport edges.
        android.opengl.Matrix.setIdentityM(mMVPMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);


        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        checkGlError("glDisableVertexAttribArray");
        GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
        checkGlError("glDisableVertexAttribArray");


        // Restores the default framebuffer so later rendering by the host is not drawn into the
        // destination texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("glBindFramebuffer");

        // Blocks until the GPU has finished, so the destination texture holds the complete frame
        // by the time this method returns.
        GLES20.glFinish();
    }

    /**
     * Opens the camera, applies the chosen parameters, then builds the rendering state with the
     * resulting preview size, so calcCameraParameters must run before setupRender. The lock is
     * held while the SurfaceTexture is created and attached, so getCurrentFrame cannot use a
     * half-built one. Returns false if no camera opens or the preview texture cannot be bound; in
     * the second case the camera stays open.
     */
    @SuppressLint("NewApi")
    public boolean init(int _type, int _width, int _height, int _dest_texture_id)
    {
        boolean status = openCamera(_type, _width, _height);

        if (status)
        {
            mDestTextureID[0] = _dest_texture_id;

            Camera.Parameters params = calcCameraParameters(_width, _height);

            mCamera.setParameters(params);

            setupRender(mWidth, mHeight);

            mSurfaceTextureLock.lock();
            GLES20.glGenTextures(1, mMediaTextureID, 0);

            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mMediaTextureID[0]);
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            // The SurfaceTexture writes each preview frame into the OES texture generated just
            // above; frames only become visible to GL after updateTexImage in getCurrentFrame.
            mSurfaceTexture = new SurfaceTexture(mMediaTextureID[0]);
            mSurfaceTexture.setOnFrameAvailableListener(onCameraFrameAvailableListener);

            try {
                mCamera.setPreviewTexture(mSurfaceTexture);
            } catch (IOException ioe) {
                mSurfaceTextureLock.unlock();
                Log.e(mTAG, "Could not bind camera surface texture: " + ioe.getMessage());
                return false;
            }

            // Start showing the camera image.
            mCamera.startPreview();
            // Set only after the preview has started, so isOpen stays false when any step above
            // fails.
            mIsOpen = true;


            mSurfaceTextureLock.unlock();

        }

        return status;
    }
    
    /**
     * The frame callback only signals; latching and drawing wait for getCurrentFrame, because
     * updateTexImage needs the GL context.
     */
    @SuppressLint("NewApi")
    private SurfaceTexture.OnFrameAvailableListener onCameraFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        signalNewFrame();
    }
};


    /**
     * Polled from the GL thread. checkNewFrame clears the flag in the same synchronized step, so
     * several frames that arrive between polls lead to one update of the latest frame. Exceptions
     * from updating or drawing are logged, not rethrown.
     */
    @SuppressLint("NewApi")
	public void getCurrentFrame()
    {
        if (checkNewFrame())
        {
            mSurfaceTextureLock.lock();

            if (mSurfaceTexture != null)
            {
                try
                {
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mCameraTransform);
                    draw();
                }
                catch (Exception e)
                {
                    Log.e(mTAG, "Error in updateCameraData: " + e.getMessage());
                }
            }

            mSurfaceTextureLock.unlock();
        }
    }


    /**
     * Reads the flag without clearing it, unlike checkNewFrame.
     */
    public synchronized boolean hasNewFrame() { return mNewFrameAvailable; }
    
    /**
     * Stops and releases the camera and SurfaceTexture, then deletes the GL objects this class
     * generated, marking them -1 or 0 so a second call skips them. The destination texture belongs
     * to the caller and is not deleted.
     */
    @SuppressLint("NewApi")
    public void deinit()
    {
        mSurfaceTextureLock.lock();

        mIsOpen=false;

        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;

            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mMediaTextureID[0] != -1)
        {
            GLES20.glDeleteTextures(1, mMediaTextureID, 0);
            mMediaTextureID[0] = -1;
        }

        if (mFBO[0] != -1)
        {
            GLES20.glDeleteFramebuffers(1, mFBO, 0);
            mFBO[0] = -1;
        }

        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }

        mSurfaceTextureLock.unlock();

    }


    /**
     * Passes only a JPEG callback, whose image bytes are not kept. The camera stops its preview
     * after a capture, so the callback restarts it after telling the Unity listener. Errors from
     * takePicture are logged, not rethrown.
     */
    public void takePicture()
    {
        mSurfaceTextureLock.lock();

        try
        {
            mCamera.takePicture(null, null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    Log.i(mTAG, "call takePicture");
                    mCamera.stopPreview();
                    if(mTakePictureListener != null){
                    	UnityPlayer.UnitySendMessage(mTakePictureListener, "OnCameraSpriteTakePicture", "Done");
                    }
                    mCamera.startPreview();
                }
            });
        }
        catch (Exception e)
        {
            Log.e(mTAG, "Error in take picture: " + e.getMessage());
        }

        mSurfaceTextureLock.unlock();
    }


    /**
     * Pauses frame delivery without releasing the camera; start resumes it.
     */
    public void stop()
    {
        mSurfaceTextureLock.lock();

        mCamera.stopPreview();

        mSurfaceTextureLock.unlock();
    }


    public void start()
    {
        mSurfaceTextureLock.lock();

        mCamera.startPreview();

        mSurfaceTextureLock.unlock();
    }


    public boolean isOpen()
    {
        return mIsOpen;
    }

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }



    /**
     * Opens the first camera facing the requested direction.
     * @param camera_type index into {@link CAMERA_TYPE}
     * @param _width
     * @param _height
     * @return true if a camera was opened
     */
    @SuppressLint("NewApi")
	private boolean openCamera(int camera_type, int _width, int _height)
    {
        int camera_type_number;
        
        // The index selects FRONT or BACK, and the loop below opens the first camera whose facing
        // matches.
        CAMERA_TYPE request_type = CAMERA_TYPE.values()[camera_type];
        
        if (request_type == CAMERA_TYPE.FRONT) {
        	camera_type_number = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
        	camera_type_number = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
        
        	Camera.CameraInfo info = new Camera.CameraInfo();

        	int numCameras = Camera.getNumberOfCameras();
        	for (int i = 0; i < numCameras; i++) {
        		Camera.getCameraInfo(i, info);
        		if (info.facing == camera_type_number) {
        			try {
        				mCamera = Camera.open(i);
        			} catch (RuntimeException e) {
        				Log.e(mTAG, "Camera failed to open: " + e.getLocalizedMessage()+", try to use default camera");
        				// Falls back to the no-argument Camera.open once the matching camera fails
        				// to open; that result is returned even though its facing is not checked.
        				try {
        					mCamera = Camera.open();
        				} catch (RuntimeException e2) {
        					Log.e(mTAG, "All Cameras failed to open: " + e2.getLocalizedMessage());
        					return false;
        				}
        			}
        	        // Returns as soon as the first matching camera is handled; false only when no
        	        // camera faces the requested way or both opens fail.
        	        return true;
        		}
        	}
        	return false;
    }
    
    /**
     * Chooses the preview size and FPS range and, when supported, the RGB 565 preview format,
     * storing the chosen size in mWidth and mHeight for setupRender and draw.
     */
    @SuppressLint("NewApi")
    private Camera.Parameters calcCameraParameters(int _width, int _height)
    {
        Camera.Parameters params = mCamera.getParameters();

        params.setPreviewSize(mWidth, mHeight);

        int[] rez_size = findClosestSize(_width, _height, params);

        mWidth = rez_size[0];
        mHeight = rez_size[1];

        params.setPreviewSize(mWidth, mHeight);

        // Targets FRAMES_PER_SEC; the supported ranges are in frames per second times 1000.
        int[] fps_range = findClosestFpsRange(FRAMES_PER_SEC, params);
        params.setPreviewFpsRange(fps_range[0], fps_range[1]);
        
        List<Integer> sup_formats = params.getSupportedPreviewFormats();
        // Every supported format is logged; RGB 565 is set if present, otherwise the camera's
        // default format stays.
        for (Integer format : sup_formats) 
        {
        	if( format ==  ImageFormat.RGB_565){



                Log.i(mTAG, "RGB Image preview supported");

                params.setPreviewFormat(ImageFormat.RGB_565);

            	
            }
            Log.i(mTAG, "imageformat: "+ format);
		}
        
        Log.i(mTAG, "default imageformat:"+ params.getPreviewFormat());



        return params;
    }

    /**
     * Picks the largest supported size no bigger than the request in both dimensions. Example: for
     * a 1280x720 request and sizes 1920x1080, 1280x720 and 640x480, 1920x1080 is too big, then
     * 1280x720 beats the starting -1 values, and 640x480 is smaller in both dimensions, so the
     * result is {1280, 720}. If no size fits, the tracked smallest size is returned.
     */
    private int[] findClosestSize(int _width, int _height, Camera.Parameters parameters)
    {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        int previewWidth  = -1;
        int previewHeight = -1;

        int minWidth = supportedPreviewSizes.get(0).width;
        int minHeight = supportedPreviewSizes.get(0).height;

        for (Camera.Size size : supportedPreviewSizes)
        {
            // if we find a preview size that is equal or smaller than the requested one, we use it
            if ((size.width <= _width) && (size.height <= _height))
            {
                // A candidate replaces the current pick only if it is at least as large in both
                // width and height.
                if ((size.width >= previewWidth) && (size.height >= previewHeight))
                {
                    previewWidth = size.width;
                    previewHeight = size.height;
                }
            }

            // Tracks the smallest size, replacing it only when a size is strictly smaller in both
            // width and height.
            if ((size.width < minWidth) && (size.height < minHeight))
            {
                minWidth = size.width;
                minHeight = size.height;
            }
        }

        // as a fall back we take the smallest one
        if (previewWidth == -1)
        {
            previewWidth = minWidth;
            previewHeight = minHeight;
        }

        int[] rez_size = new int[2];
        rez_size[0] = previewWidth;
        rez_size[1] = previewHeight;

        return rez_size;
    }

    /**
     * Among the ranges that contain the target, picks the one whose two ends are closest to it in
     * total. Example with _fps 30: cfixedFps is 30000; [15000, 30000] scores 15000 and [30000,
     * 30000] scores 0, so the fixed 30 fps range wins. If no range contains the target, the first
     * supported range is returned.
     */
    @SuppressLint("NewApi")
	private int[] findClosestFpsRange(int _fps, Camera.Parameters params)
    {
        List<int[]> supportedFpsRanges = params.getSupportedPreviewFpsRange();

        int cfixedFps = _fps * 1000;
        int[] closestRange = supportedFpsRanges.get(0);
        // Starts above any realistic score, so the first range that contains the target always
        // replaces the default pick.
        int measure = 1000000;

        for (int[] range : supportedFpsRanges)
        {
            if ((range[0] <= cfixedFps) && (range[1] >= cfixedFps))
            {
                int curMeasure = Math.abs(range[0] - cfixedFps) + Math.abs(range[1] - cfixedFps);

                if (curMeasure < measure)
                {
                    closestRange = range;
                    measure = curMeasure;
                }
            }
        }

        Log.i(mTAG, "Found closest range: " + closestRange[0] + " - " + closestRange[1]);

        return closestRange;
    }

    /**
     * Runs on the thread that delivers SurfaceTexture callbacks; synchronized so the flag write is
     * seen by checkNewFrame and hasNewFrame on other threads.
     */
    private synchronized void signalNewFrame()
    {
        mNewFrameAvailable = true;

        if (mCameraFrameListener != null)
        {
            UnityPlayer.UnitySendMessage(mCameraFrameListener, "OnCameraSpriteNewFrame", "Done");

        }
    }

    /**
     * Test-and-clear as one synchronized step: it returns true at most once per signalled frame,
     * however many frames arrived in between.
     */
    private synchronized boolean checkNewFrame()
    {
        if (mNewFrameAvailable)
        {
            mNewFrameAvailable = false;
            return true;
        }

        return false;
    }


}
