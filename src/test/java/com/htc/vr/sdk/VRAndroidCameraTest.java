/*
 * Tests VRAndroidCamera both through the camera service that MainActivity hands to the runtime and
 * directly against Robolectric's shadow camera. They pin down its integer results: 0 for started,
 * 1 when no camera is known, 2 for a size the camera does not offer, and 7 when the camera is busy
 * or the service is paused. They also check NV21 preview frames and that the camera is released on
 * stop and on pause.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;

import com.dalbevia.cenariovr.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

import standin.Device;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VRAndroidCameraTest {
    @Before
    public void setUp() {
        StandIns.install();
    }

    private static void preview(int millis) {
        // Lets preview callbacks posted to the main looper run for the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theRuntimeReachesTheCameraThroughThePlatformsService() {
        ActivityController<MainActivity> controller = VRActivityTest.launch();
        VRCameraService service = Device.cameraService;
        assertNotNull(service);
        // The supported size whose height is nearest 720.
        assertEquals(1280, service.getFrameWidth());
        assertEquals(720, service.getFrameHeight());
        // No camera intrinsics are available here.
        assertNull(service.getCameraIntrinsic());

        assertEquals(0, service.startCamera(640, 480));
        preview(100);
        Object[] frame = Device.cameraFrame;
        assertEquals(640, frame[1]);
        assertEquals(480, frame[2]);
        assertEquals(ImageFormat.NV21, frame[3]);
        // NV21 uses 12 bits per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, ((byte[]) frame[0]).length);

        service.stopCamera();
        int frames = Device.cameraFrames;
        preview(100);
        // No frames arrive after stop.
        assertEquals(frames, Device.cameraFrames);
        // Opening succeeds, which shows that stop released the camera.
        Camera.open().release();

        // Cleaned on pause; handed over again, with a new camera, on resume.
        assertEquals(0, service.startCamera(640, 480));
        controller.pause();
        // Pause takes the service away from the runtime, and the open below shows the camera was
        // freed.
        assertNull(Device.cameraService);
        Camera.open().release();
        // The service object, still held across pause, refuses to start with 7.
        assertEquals(7, service.startCamera(640, 480));
        controller.resume();
        // Resume hands back the same service object, and it works again.
        assertSame(service, Device.cameraService);
        assertEquals(0, service.startCamera(1280, 720));
        service.stopCamera();
    }

    @Test
    public void badSizesAndABusyCameraComeBackAsErrorCodes() {
        VRAndroidCamera camera = new VRAndroidCamera(RuntimeEnvironment.getApplication());
        VRCameraCallback callback = (data, width, height, format) -> { };
        // 2560 x 1440 is not a supported size, so the result is 2.
        assertEquals(2, camera.startCamera(2560, 1440, callback));
        // The camera stays open after a failed setup until it is stopped.
        assertEquals(7, camera.startCamera(640, 480, callback));
        camera.stopCamera();
        // A picture size the preview does not offer.
        assertEquals(2, camera.startCamera(1920, 1080, callback));
        camera.stopCamera();

        Camera other = Camera.open();
        assertEquals(7, camera.startCamera(640, 480, callback));
        // While another handle holds the camera the frame width reads -1; after release it reads
        // 1280 again.
        assertEquals(-1, camera.getFrameWidth());
        other.release();
        assertEquals(1280, camera.getFrameWidth());

        ShadowCamera.clearCameraInfo();
        // With no camera info, starting gives 1.
        assertEquals(1, camera.startCamera(640, 480, callback));
    }

    @Test
    public void aPreviewSizeThatIsNoPictureSizeStarts() {
        VRAndroidCamera camera = new VRAndroidCamera(RuntimeEnvironment.getApplication());
        int[] size = new int[2];
        // The callback receives 320 x 240 as its width and height.
        assertEquals(0, camera.startCamera(320, 240, (data, width, height, format) -> {
            size[0] = width;
            size[1] = height;
        }));
        preview(100);
        assertArrayEquals(new int[] {320, 240}, size);
        camera.stopCamera();
    }
}
