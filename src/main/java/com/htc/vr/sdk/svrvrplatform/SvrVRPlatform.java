/*
 * Passes activity lifecycle, focus, key and environment callbacks on to a RenderBase that the
 * constructor creates. Where a VRPlatform super method is called, it runs before the RenderBase
 * call; onStart, onStop, onWindowFocusChanged, onLowMemory, closeVrActivity and dispatchKeyEvent
 * skip the superclass. mUsingRenderBaseActivity gates every forwarding call except
 * triggerClientReady and setPresentView, which always reach the RenderBase.
 */
package com.htc.vr.sdk.svrvrplatform;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRPlatform;

/**
 * Platform used when the device supports SVR. It forwards the lifecycle to its RenderBase and
 * has no overlay connector, so mConnector stays null. The process is not killed here; VRActivity
 * does that after its own onDestroy.
 */
public class SvrVRPlatform extends VRPlatform {

    private final String TAG = "Svr_VRPlatform";
    private RenderBase mRenderBase = null;
    /**
     * Protected and true by default. To change onCreate's forwarding, it must be set through
     * setUsingRenderBaseActivity before onCreate runs.
     */
    protected boolean mUsingRenderBaseActivity = true;

    public SvrVRPlatform(Context context, VRActivityDecorator decorator) {
        super(context, decorator);
        Log.d(TAG, "Constructor");

        // The RenderBase is built whatever the flag says, so triggerClientReady, setPresentView
        // and getRenderBase never see null.
        mRenderBase = new RenderBase(context);
        // Inherited field that names this platform type.
        mVRPlatformType = "SVR";
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mUsingRenderBaseActivity: " + mUsingRenderBaseActivity);

        super.onCreate(savedInstanceState);
        // When this flag is false, every RenderBase lifecycle callback is skipped.
        if (mUsingRenderBaseActivity) {
            mRenderBase.onCreate(savedInstanceState);
        }
        Log.d(TAG, "onCreate");
    }

    public void onStart() {
        if (mUsingRenderBaseActivity) {
            mRenderBase.onStart();
        }
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        super.onResume();
        if (mUsingRenderBaseActivity) {
            mRenderBase.onResume();
        }
        Log.d(TAG, "onResume");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (mUsingRenderBaseActivity) {
            mRenderBase.onWindowFocusChanged(hasFocus);
        }
        Log.d(TAG, "onWindowFocusChanged");
    }

    public void onPause() {
        super.onPause();
        if (mUsingRenderBaseActivity) {
            mRenderBase.onPause();
        }
        Log.d(TAG, "onPause");
    }

    public void onStop() {
        if (mUsingRenderBaseActivity) {
            mRenderBase.onStop();
        }
        Log.d(TAG, "onStop");
    }

    /**
     * The RenderBase's kill answer is only logged.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mUsingRenderBaseActivity) {
            boolean kill = mRenderBase.onDestroy();
            Log.d(TAG, "RenderBase onDestroy kill = " + kill);
        }
        Log.d(TAG, "onDestroy");
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
        if (mUsingRenderBaseActivity) {
            mRenderBase.onLowMemory();
        }
    }

    public void closeVrActivity() {
        Log.d(TAG, "closeVrActivity");
        if (mUsingRenderBaseActivity) {
            mRenderBase.closeVrActivity();
        }
    }

    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted");
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        if (mUsingRenderBaseActivity) {
            mRenderBase.vrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
    }

    /**
     * Returns the RenderBase's answer, or false when RenderBase is not used.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent");
        if (mUsingRenderBaseActivity) {
            return mRenderBase.dispatchKeyEvent(event);
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, " Get KeyEvent ");
        // Logs and returns false without forwarding; key events reach the RenderBase only through
        // dispatchKeyEvent.
        return false;
    }

    public void triggerClientReady() {
        super.triggerClientReady();
        Log.d(TAG, "triggerClientReady()");
        // Not gated by mUsingRenderBaseActivity, unlike the lifecycle callbacks.
        mRenderBase.triggerClientReady();
    }

    public void setPresentView(View v) {
        mRenderBase.setPresentView(v);
    }

    public RenderBase getRenderBase() {
        return mRenderBase;
    }

    public void setUsingRenderBaseActivity(boolean useRenderBaseActivity) {
        // Only later callbacks see the new value; callbacks that have already run are not
        // replayed.
        mUsingRenderBaseActivity = useRenderBaseActivity;
    }
}
