/*
 * Ties an activity's lifecycle to the native VR runtime. The constructor loads nothing itself but
 * builds a RenderBase, vsync helper, camera service and JNI bridge once the native libraries are
 * loaded, and each lifecycle callback is relayed to them. RenderBase receives the callbacks only
 * while mUsingRenderBaseActivity is true. Resume and pause toggle the native client flag, vsync
 * and camera service as a pair, and destroy cleans up and may kill the process. Key events arm a
 * delayed screenshot while both volume keys are held.
 */
package com.htc.vr.sdk.wvrvrplatform;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.htc.vr.sdk.JNIBridge;
import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VRActivityDecorator;
import com.htc.vr.sdk.VRCameraService;
import com.htc.vr.sdk.VRDispVsync;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;

public class WvrVRPlatform extends VRPlatform {

    static {
        // Both native libraries are loaded once at class initialization, before setClientActive or
        // any other native method here can run.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_api");
    }

    private native void setClientActive(boolean active);

    private final String TAG = "Wvr_VRPlatform";
    /**
     * Static, so it is shared by all instances; each constructor replaces it with a new RenderBase
     * bound to the new context.
     */
    private static RenderBase mRenderBase = null;
    private VRCameraService mVRCameraService = null;
    private JNIBridge mJNIBridge = null;
    private Context mContext = null;
    private VRDispVsync mVRDispVsync = null;
    /**
     * Handler() binds to the looper of the constructing thread, and mScreenshotRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * When false, lifecycle, focus, key and close callbacks are not forwarded to RenderBase, and
     * onDestroy always kills the process.
     */
    protected boolean mUsingRenderBaseActivity = true;

    public WvrVRPlatform(Context context, VRActivityDecorator decorator) {
        super(context, decorator);
        android.util.Log.d(TAG, "Constructor");

        mContext = context;
        if (mRenderBase != null){
            mRenderBase = null;
        }
        mRenderBase = new RenderBase(mContext);
        mVRDispVsync = new VRDispVsync(mContext);
        mVRCameraService = new VRCameraService(mContext);
        mJNIBridge = new JNIBridge(mContext);
        mVRPlatformType = "WVR";
        // The overlay connector wraps the config service connector from the base class; onResume
        // notifies it only when it is non-null.
        mConnector = new VROverlayServiceManagerDecorator(mConfigServiceConnector);
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mUsingRenderBaseActivity: " + mUsingRenderBaseActivity);

        super.onCreate(savedInstanceState);
        if(mUsingRenderBaseActivity) {
            mRenderBase.onCreate(savedInstanceState);
        }
        android.util.Log.d(TAG, "onCreate");

        mVRDispVsync.init();

    }
    public void onStart() {
        if(mUsingRenderBaseActivity) {
            mRenderBase.onStart();
        }
        android.util.Log.d(TAG, "onStart");
    }

    public void onResume() {
        super.onResume();

        if(mUsingRenderBaseActivity) {
            mRenderBase.onResume();
        }
        android.util.Log.d(TAG, "onResume");
        // Marks the native client active before vsync and the camera service start; onPause clears
        // it and stops them in the same order.
        setClientActive(true);
        mVRDispVsync.startinvalOnVsync();
        // initNative runs on every resume and is paired with clean in onPause.
        mVRCameraService.initNative();
        mVRCameraService.onResume();

        if(mConnector != null){
            mConnector.onVRActivityResume();
            nativeOverlayOnResume();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if(mUsingRenderBaseActivity) {
            mRenderBase.onWindowFocusChanged(hasFocus);
        }
        android.util.Log.d(TAG, "onWindowFocusChanged");
    }

    public void onPause() {
        super.onPause();
        if(mUsingRenderBaseActivity) {
            mRenderBase.onPause();
        }
        android.util.Log.d(TAG, "onPause");
        setClientActive(false);
        mVRDispVsync.stopinvalOnVsync();
        mVRCameraService.onPause();
        mVRCameraService.clean();
    }

    public void onStop() {
        if(mUsingRenderBaseActivity) {
            mRenderBase.onStop();
        }
        android.util.Log.d(TAG, "onStop");
    }

    public void onDestroy() {
        super.onDestroy();

        boolean kill = false;
        if(mUsingRenderBaseActivity) {
            // RenderBase decides whether the process should end; without it the process is always
            // killed after cleanup.
            kill = mRenderBase.onDestroy();
        } else {
            kill = true;
        }
        android.util.Log.d(TAG, "onDestroy");

        // Only the reference to the bridge is dropped; the vsync helper is cleaned explicitly
        // below.
        if(mJNIBridge != null) {
            android.util.Log.d(TAG, "VRActivity clean JNIBridge");
            mJNIBridge = null;
        }
        if(mVRDispVsync != null) {
            android.util.Log.d(TAG, "VRActivity clean VRDispVsyncNative");
            mVRDispVsync.clean();
            mVRDispVsync = null;
        }

        if (kill) {
            Log.i(TAG, "killProcess " + Process.myPid());
            Process.killProcess(Process.myPid());
        }
    }
    public void onLowMemory() {
        android.util.Log.d(TAG, "onLowMemory");
        if(mUsingRenderBaseActivity) {
            mRenderBase.onLowMemory();
        }
    }

    public void closeVrActivity() {
        android.util.Log.d(TAG, "closeVrActivity");
        if(mUsingRenderBaseActivity) {
            mRenderBase.closeVrActivity();
        }
    }

    public void onVrEnvironmentVerifyCompleted(boolean success) {
        android.util.Log.d(TAG, "onVrEnvironmentVerifyCompleted");
        super.onVrEnvironmentVerifyCompleted(success);
        if(mUsingRenderBaseActivity) {
            mRenderBase.vrEnvironmentVerifyCompleted(success);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        android.util.Log.d(TAG, "dispatchKeyEvent");
        if(mUsingRenderBaseActivity) {
            mRenderBase.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Only volume keys change state here; every event, handled or not, is reported as consumed
        // by returning true.
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mVolumeUp = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mVolumeDown = true;
            }

        // Holding both volume keys for 3000 ms triggers a screenshot. Key repeats post more copies
        // of mScreenshotRunnable while both keys are held.
        if (mVolumeUp && mVolumeDown) {
            mHandler.postDelayed(mScreenshotRunnable, 3000);
        }
        }
        else if (action == KeyEvent.ACTION_UP) {
            // Releasing either volume key cancels all pending screenshot posts, so both must be
            // held for the full 3000 ms.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mVolumeUp = false;
                mHandler.removeCallbacks(mScreenshotRunnable);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mVolumeDown = false;
                mHandler.removeCallbacks(mScreenshotRunnable);
            }
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        android.util.Log.d(TAG, " Get KeyEvent ");
        // Always returns false, so key-down events are left unhandled by this platform.
        return false;
    }
    public void triggerClientReady() {
        super.triggerClientReady();
        Log.d(TAG, "triggerClientReady()");
        // Checks the headset's 6DoF support only while the bridge exists; onDestroy sets it to
        // null.
        if(mJNIBridge != null) { mJNIBridge.checkHMD6DoF(); }
        // Unlike the lifecycle calls, this and setPresentView reach RenderBase whether or not
        // mUsingRenderBaseActivity is set.
        mRenderBase.triggerClientReady();
    }
    public void setPresentView(View v) {
        mRenderBase.setPresentView(v);
    }
    public RenderBase getRenderBase() {
        if (mRenderBase != null) {
            return mRenderBase;
        }
        Log.e(TAG, "getRenderBase is null");
        return null;
    }

    public void setUsingRenderBaseActivity(boolean useRenderBaseActivity) {
        mUsingRenderBaseActivity = useRenderBaseActivity;
    }

    /**
     * Track whether each volume key is held; both true arms the screenshot in dispatchKeyEvent.
     */
    private boolean mVolumeUp = false;
    private boolean mVolumeDown = false;


    private final ContentObserver mVRDataContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.i(TAG, "onChange uri = " + uri.toString());
        }
    };

    private Runnable mScreenshotRunnable = new Runnable() {
        public void run() {
            // Removes the other copies that key repeats queued, so a long hold gives one
            // screenshot instead of one per repeat already posted.
            mHandler.removeCallbacks(mScreenshotRunnable);
            takeScreenshotForUT();
            android.util.Log.v(TAG, "take screenshot");
        }
    };
}
