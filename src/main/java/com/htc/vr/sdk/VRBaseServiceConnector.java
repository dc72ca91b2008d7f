package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Common callback surface that VRPlatform drives: activity lifecycle, input events, overlay
 * show/dismiss, readiness and lost tracking. Subclasses implement the abstract callbacks;
 * onVROverlayResume and onHMDLostTracking do nothing unless overridden.
 */
public abstract class VRBaseServiceConnector {

    /**
     * Loading animation frames. The list is static: the config connector fills it and the overlay
     * decorator, which is another instance, reads it.
     */
    protected static List<Bitmap> mLoadingAnimation = new ArrayList<>();

    public abstract void onCreate(Activity owner, Bundle savedInstanceState);

    public abstract void onVRActivityResume();

    public abstract void onVRActivityPause();

    public abstract void onDestroy();

    public abstract void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);

    public abstract void onButtonEvent(int actionEvent, int buttonId);

    public abstract void onButtonEvent(int actionEvent, int buttonId, int controller);

    public abstract void onRayEvent(int sensorId, float x, float y, int timestamp);

    public abstract void onInteractionModeChange(int mode);

    public abstract void onGazeTriggerChange(int triggerType);

    public abstract void onOverlayShow(int id);

    public abstract void onOverlayDismiss(int id);

    public abstract void onDefaultTriggerIdChanged(int id);

    /**
     * Called when the native side reports that rendering is ready.
     */
    public abstract void triggerClientReady();

    /**
     * Called when the native overlay resumes. Does nothing by default.
     */
    public void onVROverlayResume() {
    }

    /**
     * Called when the HMD loses or regains tracking. Does nothing by default.
     */
    public void onHMDLostTracking(boolean tracking) {
    }
}
