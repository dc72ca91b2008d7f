package com.htc.vr.sdk.overlay;

/**
 * The blend color of an overlay as red, green and blue channels. Unlike VROverlayPosition, the
 * channels and the error belong to each instance.
 */
public class VROverlayBlendColor {

    private float red = 0.0f;
    private float green = 0.0f;
    private float blue = 0.0f;

    private VROverlayError overlayError = VROverlayError.None;

    public VROverlayBlendColor() {
    }

    void setError() {
        overlayError = VROverlayError.RequestFailed;
    }

    void setRed(float red) {
        this.red = red;
    }

    void setGreen(float green) {
        this.green = green;
    }

    void setBlue(float blue) {
        this.blue = blue;
    }

    public float getRed() {
        return red;
    }

    public float getGreen() {
        return green;
    }

    public float getBlue() {
        return blue;
    }
}
