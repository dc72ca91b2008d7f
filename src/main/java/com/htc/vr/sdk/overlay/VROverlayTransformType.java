package com.htc.vr.sdk.overlay;

/**
 * How an overlay is placed: Absolute (native value 1) or Fixed (native value 2). None stands for
 * any other value. setError marks the constant itself, so every use of it shares the error.
 */
public enum VROverlayTransformType {
    None,
    Absolute,
    Fixed;

    private VROverlayError overlayError = VROverlayError.None;

    void setError() {
        overlayError = VROverlayError.RequestFailed;
    }
}
