package com.htc.vr.sdk.overlay;

/**
 * How an overlay is placed: Absolute (native value 1) or Fixed (native value 2). None stands for
 * any other value. The error is kept on the constant, so setError on None is seen by every later
 * getError on None.
 */
public enum VROverlayTransformType {
    None,
    Absolute,
    Fixed;

    private VROverlayError overlayError = VROverlayError.None;

    void setError() {
        overlayError = VROverlayError.RequestFailed;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}
