package com.htc.vr.sdk;

/**
 * Static queries answered by the native runtime.
 */
public class VRJniBridge {

    /**
     * Returns the current interaction mode.
     */
    public static native int nativeGetInteractionMode();

    /**
     * Returns the SDK API level the native library implements.
     */
    public static native int nativeGetWaveSDKVersion();

    /**
     * Returns the current gaze trigger type.
     */
    public static native int nativeGetGazeTriggerType();
}
