package standin;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's camera behind android.hardware.Camera: one back camera (id 0) that one
 * client holds at a time, with the settings the camera service keeps for it (sensor picture
 * sizes, preview sizes and format); a preview size it does not offer is refused. While previewing
 * it sends frames of the preview size and format (what the sensor sees: a luma ramp that moves
 * each frame) to the preview callback, at the preview frame rate, on the looper of the thread
 * that opened it. Robolectric's Camera keeps the rest of the camera object's state.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    /** Settings per camera id, flattened as the camera service keeps them. */
    private static final Map<Integer, String> settings = new HashMap<>();
    private static final Map<Integer, Camera> holders = new HashMap<>();

    @RealObject
    private Camera camera;
    private int cameraId;
    private Handler handler;
    private int frameNumber;
    private final Runnable frame = this::sendFrame;

    static void install() {
        ShadowCamera.clearCameraInfo();
        settings.clear();
        holders.clear();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        settings.put(0, "picture-size-values=640x480,1280x720,1920x1080;"
                + "preview-size-values=320x240,640x480,1280x720;preview-size=640x480;"
                + "preview-format-values=yuv420sp;preview-format=yuv420sp;preview-frame-rate=30");
    }

    /** The first back camera, or null when there is none. */
    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(id);
            }
        }
        return null;
    }

    @Implementation
    protected static Camera open(int id) {
        if (!settings.containsKey(id) || holders.containsKey(id)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = Shadow.newInstanceOf(Camera.class);
        CameraStandIn shadow = Shadow.extract(camera);
        shadow.cameraId = id;
        Looper looper = Looper.myLooper();
        shadow.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        holders.put(id, camera);
        return camera;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, camera));
        parameters.unflatten(settings.get(cameraId));
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
            throw new RuntimeException("setParameters failed");
        }
        settings.put(cameraId, parameters.flatten());
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(frame);
    }

    @Implementation
    protected void release() {
        super.release();
        handler.removeCallbacks(frame);
        holders.remove(cameraId, camera);
    }

    private void sendFrame() {
        if (!isPreviewing() || isReleased()) {
            return;
        }
        Camera.Parameters parameters = getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int luma = size.width * size.height;
        byte[] data = new byte[luma * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i < luma ? i % size.width + frameNumber : 128);
        }
        frameNumber++;
        invokePreviewCallback(data);
        handler.postDelayed(frame, 1000 / parameters.getPreviewFrameRate());
    }
}
