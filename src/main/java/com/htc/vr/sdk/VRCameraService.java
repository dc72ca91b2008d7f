package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

/**
 * How the native side reaches the camera. initNative hands this object to native code, which then
 * calls startCamera, stopCamera, getFrameWidth, getFrameHeight and getCameraIntrinsic. The camera
 * exists from onResume until clean; frames go back to native code as they arrive.
 */
public class VRCameraService {
    private static final String TAG = "VRCameraService";
    /**
     * startCamera's answer when there is no camera: the "open failed or already open" code of
     * VRAndroidCamera.
     */
    private static final int CAMERA_OPEN_FAILED = 7;

    private final Context mContext;
    private volatile VRCamera mCamera = null;

    private final VRCameraCallback mFrameCallback = new VRCameraCallback() {
        @Override
        public void onFrameAvailable(byte[] data, int width, int height, int format) {
            nativeOnFrameAvailable(data, width, height, format);
        }
    };

    public VRCameraService(Context context) {
        mContext = context;
    }

    /**
     * Hands this object to the native side.
     */
    public void initNative() {
        Log.d(TAG, "initNative");
        nativeInit(this);
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        mCamera = new VRAndroidCamera(mContext);
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        VRCamera camera = mCamera;
        if (camera != null) {
            camera.stopCamera();
        }
    }

    /**
     * Tells the native side and drops the camera.
     */
    public void clean() {
        Log.d(TAG, "clean");
        nativeClean();
        mCamera = null;
    }

    /**
     * Called by the native side. Returns the camera's result, or 7 when there is no camera.
     */
    public int startCamera(int width, int height) {
        VRCamera camera = mCamera;
        if (camera == null) {
            Log.w(TAG, "startCamera: no camera");
            return CAMERA_OPEN_FAILED;
        }
        return camera.startCamera(width, height, mFrameCallback);
    }

    public void stopCamera() {
        VRCamera camera = mCamera;
        if (camera != null) {
            camera.stopCamera();
        }
    }

    /**
     * Returns -1 when there is no camera.
     */
    public int getFrameWidth() {
        VRCamera camera = mCamera;
        if (camera == null) {
            return VRAndroidCamera.INVALID_FRAMESIZE;
        }
        return camera.getFrameWidth();
    }

    /**
     * Returns -1 when there is no camera.
     */
    public int getFrameHeight() {
        VRCamera camera = mCamera;
        if (camera == null) {
            return VRAndroidCamera.INVALID_FRAMESIZE;
        }
        return camera.getFrameHeight();
    }

    /**
     * Returns null when there is no camera.
     */
    public float[] getCameraIntrinsic() {
        VRCamera camera = mCamera;
        if (camera == null) {
            return null;
        }
        return camera.getCameraIntrinsic();
    }

    private native void nativeInit(VRCameraService service);
    private native void nativeClean();
    private native void nativeOnFrameAvailable(byte[] data, int width, int height, int format);
}
