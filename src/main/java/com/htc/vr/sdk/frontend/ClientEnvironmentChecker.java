package com.htc.vr.sdk.frontend;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Applies the environment the VR server asks for to the owning Activity's window. It is built
 * in the Activity's constructor, so the Activity is only kept here and used later.
 */
public class ClientEnvironmentChecker {
    private static final String TAG = "ClientEnvironmentChecker";
    private static final float DIM_SCREEN_BRIGHTNESS = 0.01f;

    private final Activity mOwner;

    public ClientEnvironmentChecker(Activity owner) {
        mOwner = owner;
    }

    /**
     * Dims the owner's window to the lowest brightness, or gives the brightness back to the
     * system. Must run on the UI thread.
     */
    public void setDimScreen(boolean dim) {
        Log.d(TAG, "setDimScreen(" + dim + ")");
        Window window = mOwner.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = dim ? DIM_SCREEN_BRIGHTNESS
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
    }
}
