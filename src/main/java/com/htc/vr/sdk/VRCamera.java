package com.htc.vr.sdk;

import android.content.Context;

/**
 * A camera that delivers preview frames to a VRCameraCallback. Subclasses fill in the frame
 * size and format they configure and the size they find suitable.
 */
public abstract class VRCamera {
    protected int mWidth;
    protected int mHeight;
    protected int mImageFormat;
    protected int suitableWidth;
    protected int suitableHeight;
    protected VRCameraCallback mCameraCallback;

    public VRCamera(Context context) {
    }

    /**
     * Opens the camera at the given preview size and delivers frames to the callback. Returns 0
     * on success, otherwise an error code.
     */
    public abstract int startCamera(int width, int height, VRCameraCallback callback);

    public abstract void stopCamera();

    public abstract int getFrameWidth();

    public abstract int getFrameHeight();

    public abstract float[] getCameraIntrinsic();
}
