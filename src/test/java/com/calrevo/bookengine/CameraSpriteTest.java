/*
 * Drives the born camera sprite through one camera session. A back camera is registered with
 * Robolectric, init opens and previews it, a frame is faked on the sprite's SurfaceTexture, and
 * deinit releases it. UnityScript collects what the sprite sends to Unity along the way.
 */
package com.calrevo.bookengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import com.calrevo.bookengine.born.AurBkEngBornCameraSprite;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CameraSpriteTest {

    @Test
    public void spriteOpensTheCameraDrawsEachFrameAndReleasesIt() {
        UnityScript unity = new UnityScript();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without a registered camera info, init has no camera to open.
        ShadowCamera.addCameraInfo(0, back);
        AurBkEngBornCameraSprite sprite = new AurBkEngBornCameraSprite();
        sprite.setCameraFrameListener("CameraPage");

        assertTrue(sprite.init(1, 640, 480, 5));
        // The camera and the texture are private fields, so they are read by reflection under
        // those names.
        Camera camera = ReflectionHelpers.getField(sprite, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The camera delivers a frame to the sprite's SurfaceTexture.
        SurfaceTexture texture = ReflectionHelpers.getField(sprite, "mSurfaceTexture");
        // Calls the static hook that the platform uses to report a new frame, as if the camera had
        // drawn one.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
        // Idling runs any work the frame posted to the main looper before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sprite.hasNewFrame());
        sprite.getCurrentFrame();
        // Taking the frame clears the new-frame flag.
        assertFalse(sprite.hasNewFrame());
        sprite.deinit();

        assertTrue(shadowOf(camera).isReleased());
        assertFalse(sprite.isOpen());
        // One faked frame over the whole run yields exactly one message.
        assertEquals(Arrays.asList("CameraPage.OnCameraSpriteNewFrame(Done)"), unity.messages);
    }
}
