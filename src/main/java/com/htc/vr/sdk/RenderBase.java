package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

/**
 * Java side of the renderer. Each lifecycle and input call is handed to the native renderer.
 * It is built in the Activity's constructor, so the Context is only kept there.
 */
public class RenderBase {
    private static final String TAG = "RenderBase";

    private final Context mContext;

    public RenderBase(Context context) {
        mContext = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        nativeOnCreate();
    }

    public void onStart() {
        Log.d(TAG, "onStart");
        nativeOnStart();
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        nativeOnResume();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged(" + hasFocus + ")");
        nativeOnWindowFocusChanged(hasFocus);
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        nativeOnPause();
    }

    public void onStop() {
        Log.d(TAG, "onStop");
        nativeOnStop();
    }

    /**
     * Returns the native renderer's answer: true means the process is to be killed.
     */
    public boolean onDestroy() {
        boolean kill = nativeOnDestroy();
        Log.d(TAG, "onDestroy kill = " + kill);
        return kill;
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        nativeOnLowMemory();
    }

    public void closeVrActivity() {
        Log.d(TAG, "closeVrActivity");
        nativeCloseVrActivity();
    }

    /**
     * The value is whether the device has an external display.
     */
    public void vrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG, "vrEnvironmentVerifyCompleted hasExternalDisplay = " + hasExternalDisplay);
        nativeVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    /**
     * Returns whether the native renderer consumed the key event.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return nativeDispatchKeyEvent(event);
    }

    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        nativeTriggerClientReady();
    }

    public void setCustomContextSurfaceType(int type) {
        Log.d(TAG, "setCustomContextSurfaceType(" + type + ")");
        nativeSetCustomContextSurfaceType(type);
    }

    /**
     * Hands the SurfaceView's Surface to the native renderer.
     */
    public void hookUnitySurface(SurfaceView surfaceView) {
        Log.d(TAG, "hookUnitySurface");
        nativeHookSurface(surfaceView.getHolder().getSurface());
    }

    /**
     * Makes the view the owning Activity's content, on the UI thread.
     */
    public void setPresentView(final View view) {
        Log.d(TAG, "setPresentView");
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setContentView(view);
            }
        });
    }

    private native void nativeOnCreate();
    private native void nativeOnStart();
    private native void nativeOnResume();
    private native void nativeOnWindowFocusChanged(boolean hasFocus);
    private native void nativeOnPause();
    private native void nativeOnStop();
    private native boolean nativeOnDestroy();
    private native void nativeOnLowMemory();
    private native void nativeCloseVrActivity();
    private native void nativeVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
    private native boolean nativeDispatchKeyEvent(KeyEvent event);
    private native void nativeTriggerClientReady();
    private native void nativeSetCustomContextSurfaceType(int type);
    private native void nativeHookSurface(Surface surface);
}
