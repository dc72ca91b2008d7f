package com.htc.vr.sdk;

/**
 * Receives each camera preview frame.
 */
public interface VRCameraCallback {
    void onFrameAvailable(byte[] data, int width, int height, int format);
}
