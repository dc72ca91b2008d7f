package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Hands checks that need the native runtime over to it.
 */
public class JNIBridge {
    private static final String TAG = "JNIBridge";

    public JNIBridge(Context context) {
    }

    /**
     * Asks the native side to check whether the HMD tracks with six degrees of freedom.
     */
    public void checkHMD6DoF() {
        Log.d(TAG, "checkHMD6DoF");
        nativeCheckHMD6DoF();
    }

    private native void nativeCheckHMD6DoF();
}
