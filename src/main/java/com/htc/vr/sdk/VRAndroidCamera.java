/*
 * Drives the android.hardware.Camera API on behalf of VRCamera. startCamera opens the device,
 * checks the requested size against the supported preview list, attaches a SurfaceTexture as the
 * required preview target and streams each preview buffer to the registered callback with the
 * stored width, height and format. stopCamera undoes this and is also run from finalize.
 * getFrameWidth and getFrameHeight open a separate temporary camera once to pick the supported
 * size whose height is nearest 720 and cache it. The start path reports int status codes, 0
 * meaning success.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class VRAndroidCamera extends VRCamera implements Camera.PreviewCallback {
    Camera mCamera;
    SurfaceTexture mCameraTexture;
    private static final String TAG = "VRAndroidCamera";
    static final int INVALID_FRAMESIZE = -1;
    static final int DEFAULT_HEIGHT = 720;
    /**
     * Starting minimum for the search in getSuitableSize; any supported height within 99999 of 720
     * can replace it.
     */
    static final int FRAME_DIFF_MAXIMUM = 99999;
    /**
     * Set after the first successful size query so later getFrameWidth/getFrameHeight calls reuse
     * the cached size without reopening the camera; a failed query leaves it false and the next
     * call retries.
     */
    private boolean bQuerySize = false;

    public VRAndroidCamera(Context context) {
        super(context);
    }

    /**
     * The size must lie within 0..1920 by 0..1080 and exactly equal an entry from
     * getSupportedPreviewSizes; otherwise this returns 2.
     */
    private int setCameraParams(int width, int height) {
        // configure camera
        if (width < 0 || height < 0 || width > 1920 || height > 1080)
        {
            return 2;
        }
        // For example 1280x720 passes the bounds check but still yields 2 unless that exact pair
        // appears in the supported list.
        Camera.Parameters params = mCamera.getParameters();

        List<Camera.Size> supportList = params.getSupportedPreviewSizes();

        boolean sizeFound = false;
        for (int i = 0; i < supportList.size(); i++) {
            Camera.Size size = supportList.get(i);
            if ((width == size.width) && (height == size.height))
            {
                sizeFound = true;
                Log.v(TAG, String.format("Support size [%d], width = %d, height =%d matched", i, size.width, size.height));
                break;
            }
        }

        if (!sizeFound) {
            Log.w(TAG, String.format("Preview size invalid, width = %d, height =%d", width, height));
            return 2;
        }

        params.setRecordingHint(true);
        params.setVideoStabilization(false);
        params.setPreviewSize(width, height);

        // Width, height and format are stored here because onPreviewFrame reports them with every
        // frame.
        mWidth = width;
        mHeight = height;
        // The format is whatever preview format the camera currently reports; this method does not
        // choose one.
        mImageFormat = params.getPreviewFormat();

        try {
            mCamera.setParameters(params);
        }
        catch(RuntimeException e) {
            Log.d(TAG, "Error on set camera parameter: " + e.getMessage());
            return 2;
        }

        Log.v(TAG, String.format("mWidth = %d, mHeight =%d", mWidth, mHeight));
        return 0;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames from any other Camera instance are logged and dropped.
        if (camera == mCamera) {
            Log.v(TAG, String.format("Send data from onPreviewFrame with width = %d, height =%d, format =%d", mWidth, mHeight, mImageFormat));
            // data is the raw preview buffer in mImageFormat; the receiver must interpret it using
            // the width and height passed alongside.
            mCameraCallback.onFrameAvailable(data, mWidth, mHeight, mImageFormat);
        }
        else {
            Log.w(TAG, String.format("invalid camera, width = %d, height =%d", mWidth, mHeight));
        }
    }

    /**
     * Returns 0 on success, 7 if a camera is already open here or open throws, 99 without a
     * texture, 1 if open returns null, 2 when the size is rejected and 5 if setPreviewTexture
     * throws. The callback is stored even when a later step fails.
     */
    public int startCamera(int width, int height, VRCameraCallback callback) {
        int ret = 0;
        Log.i(TAG, String.format("startCamera, width = %d, height =%d", width, height));

        if (mCamera == null) {
            mCameraCallback = callback;

            // Preview needs a target texture before startPreview. Frames are read from the preview
            // callback, not from this texture. One left by a failed open is used again.
            if (mCameraTexture == null) {
                mCameraTexture = new SurfaceTexture(123);
            }

            if (mCameraTexture == null) {
                ret = 99;
            }
            else {
                // configure camera
                try {
                    mCamera = Camera.open();
                }
                catch(RuntimeException e) {
                    Log.d(TAG, "Error on open camera: " + e.getMessage());
                    return 7;
                }

                if (mCamera == null) {
                    ret = 1;
                }
                else {
                    ret = setCameraParams(width, height);
                    if (ret != 0) {
                        Log.w(TAG, String.format("Camera configuration setting fail, ret = %d", ret));
                    }
                    else {
                        // set the attached texture, and callback
                        try
                        {
                            mCamera.setPreviewTexture(mCameraTexture);
                        }
                        catch (IOException e)
                        {
                            Log.d(TAG, "Error on setPreviewTexture: " + e.getMessage());
                            return 5;
                        }
                        // The frame callback is registered before startPreview so the first frame
                        // already reaches onPreviewFrame.
                        mCamera.setPreviewCallback(this);

                        // start preview
                        mCamera.startPreview();
                    }
                }
            }
        }
        else {
            // A second start while a camera is held is refused; stopCamera must run first.
            ret = 7;
        }

        return ret;
    }

    public void stopCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping and releasing, so no frame arrives after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // The preview texture is released too, also one left by a failed open.
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
    }

    @Override
    protected void finalize() {
        // Releases the camera and texture if the object is collected without a stopCamera call.
        stopCamera();
    }

    /**
     * Opens and releases its own Camera instance; returns 0, 7 if open throws, or 1 if open
     * returns null. An empty supported list leaves suitableWidth and suitableHeight at their
     * previous values.
     */
    private int getSuitableSize() {
        int ret = 0;

        if (!bQuerySize) {
            Camera camera;
            try {
                camera = Camera.open();
            }
            catch(RuntimeException e) {
                Log.d(TAG, "Error on open camera: " + e.getMessage());
                return 7;
            }

            if (camera == null)
            {
                ret = 1;
            }
            else {
                Camera.Parameters params = camera.getParameters();

                // get supported preview sizes
                List<Camera.Size> supportList = params.getSupportedPreviewSizes();
                int min_diff = FRAME_DIFF_MAXIMUM;
                for (int i = 0; i < supportList.size(); i++)
                {
                    Camera.Size tmpSize = supportList.get(i);
                    Log.v(TAG, String.format("Support size [%d], width = %d, height =%d", i, tmpSize.width, tmpSize.height));
                    // For example, sizes 1920x1080, 1280x720 and 640x480 give differences 360, 0
                    // and 240, so 1280x720 is chosen; ties keep the earlier entry because the
                    // comparison is strict.
                    int tmp_diff = Math.abs(tmpSize.height - DEFAULT_HEIGHT);
                    if (tmp_diff < min_diff)
                    {
                        min_diff = tmp_diff;
                        suitableHeight = tmpSize.height;
                        suitableWidth = tmpSize.width;
                    }
                }

                Log.v(TAG, String.format("Support size width = %d, height =%d matched", suitableWidth, suitableHeight));
                // The temporary camera is released as soon as the size is read, before the result
                // is cached.
                camera.release();
                bQuerySize = true;
            }
        }
        return ret;
    }

    /**
     * Returns INVALID_FRAMESIZE (-1) when the size query fails, otherwise the cached width.
     */
    public int getFrameWidth() {
        int width = INVALID_FRAMESIZE;
        int ret = getSuitableSize();
        if (ret != 0)
        {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
        }
        else {
            width = suitableWidth;
            Log.i(TAG, String.format("Camera2 Preview width =%d", suitableWidth));
        }
        return width;
    }

    /**
     * Same cached query as getFrameWidth, returning the height, or -1 on failure.
     */
    public int getFrameHeight() {
        int height = INVALID_FRAMESIZE;
        int ret = getSuitableSize();
        if (ret != 0)
        {
            Log.w(TAG, String.format("Preview size query failure, ret =%d", ret));
        }
        else {
            height = suitableHeight;
            Log.i(TAG, String.format("Camera2 Preview height =%d", suitableHeight));
        }
        return height;
    }

    public float[] getCameraIntrinsic() {
        return null;
    }

}
