/*
 * Every field is static, so all instances share the coordinates and the error, and setError
 * changes the shared error to RequestFailed for every instance.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayPosition {

    public static float X = 0.0f;
    public static float Y = 0.0f;
    public static float Z = 0.0f;

    private static VROverlayError overlayError = VROverlayError.None;

    void setError() {
        overlayError = VROverlayError.RequestFailed;
    }

    public VROverlayError getError() {
        return overlayError;
    }
}
