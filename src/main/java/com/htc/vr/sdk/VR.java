/*
 * Drives a VR session from an Activity it does not subclass: the host activity forwards its
 * lifecycle, key and touch callbacks here. The constructor asks native code whether the SVR path
 * is supported and builds either an SvrVRPlatform or a WvrVRPlatform, together with a decorator
 * and an audio manager. Each lifecycle method then fans out to those three objects in the same
 * order. The decorator reports back through a listener, and its server-ready event sets the flag
 * that makes later resumes switch on Android VR mode. Touch input becomes points on a viewport
 * worker that a Handler runs, so onStart must have run before any touch arrives.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

public class VR {
    private static final String TAG = "VRCORE_VRActivity";

    /**
     * Host activity given to the constructor; it serves as the Context for the display lookup and
     * for every component built here.
     */
    protected Activity sOwner;
    /**
     * Set once from native code in the constructor; the later casts of mVRPlatform to a concrete
     * platform class rely on it matching the class chosen there.
     */
    private boolean mbSVRPlatform = false;
    private VRActivityDecorator mDecorator;
    private VRPlatform mVRPlatform;
    private VRAudioManager mVRAudioManager;
    /**
     * Becomes true on the first server-ready report and is never reset, so every later onResume
     * requests VR mode again.
     */
    private boolean mVrEnvironmentVerifyCompleted = false;
    /**
     * Created in onStart, so a touch event delivered before onStart would find it null.
     */
    private VRViewportWorker mViewWorker;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, and
     * the viewport worker runs there.
     */
    private Handler mViewportHandler = new Handler();

    /**
     * Receives the decorator's callbacks and routes them to this object's close, verification and
     * screenshot paths.
     */
    private final VRActivityDecorator.Listener mDecoratorListener = new VRActivityDecorator.Listener() {
        @Override
        public void onFinishActivity() {
            Log.d(TAG, "onFinishActivity");
            closeVrActivity();
        }

        @Override
        public void onServerReady(boolean vrEnvironmentEnabled) {
            Log.d(TAG, "onServerReady, hasExternalDisplay = " + vrEnvironmentEnabled);
            onVrEnvironmentVerifyCompleted(vrEnvironmentEnabled);
        }

        @Override
        public void onRequestScreenshot(int request) {
            Log.d(TAG, "onRequestScreenshot, type = " + request);
            // A screenshot request that arrives with no platform is logged and dropped instead of
            // throwing.
            if (mVRPlatform == null) {
                Log.d(TAG, "request screenshot failed. platform inst invalid.");
                return;
            }
            mVRPlatform.takeScreenshot(request);
        }
    };

    public VR(Activity activity) {
        Log.i(TAG, "VRActivity: start");
        sOwner = activity;

        // Native query; it relies on the libraries loaded in the static block at the end of this
        // class.
        mbSVRPlatform = nativeIsSupportSvr();
        Log.i(TAG, "IsSupportSVR:" + mbSVRPlatform);
        // The decorator is built before the platform because the platform constructor takes it as
        // an argument.
        mDecorator = new VRActivityComplexDecorator(sOwner);
        mDecorator.setListener(mDecoratorListener);
        if (mbSVRPlatform) {
            mVRPlatform = new SvrVRPlatform(sOwner, mDecorator);
        } else {
            mVRPlatform = new WvrVRPlatform(sOwner, mDecorator);
        }
        mVRAudioManager = new VRAudioManager(sOwner);
        Log.i(TAG, "VRActivity: end");
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate() start (" + sOwner.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        // Components start in the order decorator, platform, audio manager, and each later
        // lifecycle step keeps that order.
        mDecorator.onCreate(savedInstanceState);
        mVRPlatform.onCreate(savedInstanceState);
        mVRAudioManager.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: end");
    }

    /**
     * Only logs the request; the orientation itself is left to the host activity.
     */
    public void setRequestedOrientation(int requestedOrientation) {
        Log.d(TAG, "setRequestedOrientation(" + requestedOrientation + ")");
    }

    public void onStart(){
        Log.v(TAG, "onStart() start (" + sOwner.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        mDecorator.onStart();
        mVRPlatform.onStart();
        mVRAudioManager.onStart();
        // The display is looked up on every start, and a fresh viewport worker replaces any
        // earlier one along with its stored touch points.
        Display disp = getTargetDisplay();
        mViewWorker = new VRViewportWorker(disp, mbSVRPlatform);
        Log.v(TAG, "onStart() end");
    }

    public void onResume() {
        Log.v(TAG, "onResume() start (" + sOwner.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        mDecorator.onResume();
        mVRPlatform.onResume();
        mVRAudioManager.onResume();

        // VR mode is only requested once the server has reported ready; before that, resume leaves
        // it alone.
        if(mVrEnvironmentVerifyCompleted) {
            enableAndroidVrMode();
        }
        Log.v(TAG, "onResume() end");
    }

    public void onPause() {
        Log.v(TAG, "onPause() start (" + sOwner.getApplicationContext().getPackageName() + ") reversion is 2.1.8");
        mDecorator.onPause();
        mVRPlatform.onPause();
        mVRAudioManager.onPause();

        Log.v(TAG, "onPause() end");
    }

    public void onStop() {
        Log.v(TAG, "onStop() start (" + sOwner.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        mDecorator.onStop();
        mVRPlatform.onStop();
        mVRAudioManager.onStop();
        Log.v(TAG, "onStop() end");
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy() (" + sOwner.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        mDecorator.onDestroy();
        mVRPlatform.onDestroy();
        mVRAudioManager.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        mVRPlatform.onWindowFocusChanged(hasFocus);
    }

    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");
        mVRPlatform.onLowMemory();
    }


    /**
     * Stops and then destroys the decorator and platform without a pause step, and does not touch
     * the audio manager.
     */
    protected void informStop() {
        Log.v(TAG, "informStop() start (" + sOwner.getApplicationContext().getPackageName() + ")");

        mDecorator.onStop();
        mVRPlatform.onStop();

        mDecorator.onDestroy();
        mVRPlatform.onDestroy();
        Log.v(TAG, "informStop() end");
    }

    /**
     * Every key event first reaches the platform and the audio manager. Volume up and down then
     * count as handled for both press and release, so the host can consume them. Only the press
     * goes to the volume interceptor, and only on the non-SVR path. Any other key returns false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        mVRPlatform.dispatchKeyEvent(event);
        mVRAudioManager.dispatchKeyEvent(event);
        int keycode = event.getKeyCode();
        int action = event.getAction();

        if(keycode == KeyEvent.KEYCODE_VOLUME_UP
            || keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            handled = true;
            if(action == KeyEvent.ACTION_DOWN) {
                if (!mbSVRPlatform) {
                    mVRAudioManager.interceptVolumeKeyevent(keycode, event);
                }
            }
        }
        return handled;
    }

    /**
     * Returns the first presentation display whose name contains Overlay or HDMI. If no
     * presentation display matches, or there are none, it falls back to the window manager's
     * default display.
     */
    private Display getTargetDisplay() {
        DisplayManager dm = (DisplayManager) sOwner.getSystemService(Context.DISPLAY_SERVICE);
        Display[] disps = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display mainDisp = null;
        if (disps.length > 0) {
            for (Display d : disps) {
                if (d.getName().contains("Overlay") || d.getName().contains("HDMI")) {
                    mainDisp = d;
                    break;
                }
            }
        }
        if (null == mainDisp) {
            WindowManager wm = sOwner.getWindowManager();
            mainDisp = wm.getDefaultDisplay();
        }
        return mainDisp;
    }

    public Context getContext() {
        return sOwner;
    }


    public void closeVrActivity() {
        mVRPlatform.closeVrActivity();
    }

    /**
     * Repeated calls are not filtered here, so each one enables VR mode again and notifies the
     * platform again.
     */
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted");
        mVrEnvironmentVerifyCompleted = true;
        enableAndroidVrMode();
        mVRPlatform.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    }

    /**
     * Acts only on Android N (API 24) or later, and only while VR mode is off. In every other
     * case, including VR mode already being on, it just logs a warning.
     */
    private void enableAndroidVrMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // enable Android VR mode if it is not enabled yet
            if(null != mVRPlatform && !mVRPlatform.getVrModeService().isVrModeEnabled()) {
                mVRPlatform.getVrModeService().setVrModeEnable(true);
                return;
            }
        }

        Log.w(TAG, "Ignore enableAndroidVrMode call.");
    }

    /**
     * Keeps the viewport worker's touch points in step with the gesture and schedules the worker
     * on mViewportHandler. It always returns false, so the host's own dispatch decides whether the
     * event is consumed.
     */
    public boolean dispatchTouchEvent(MotionEvent motion_event) {
        int pointer_index = motion_event.getActionIndex();
        int pointer_id = motion_event.getPointerId(pointer_index);

        switch(motion_event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                // Resyncs when the stored points do not match the pointers that were down before
                // this press. With one finger tracked, a second finger gives a count of 2, which
                // equals 1 + 1, so the stored point is kept. If a release was lost and 2 points
                // remain, a new single press gives 1 against 3 and the set is cleared.
                if(motion_event.getPointerCount() != (mViewWorker.getTouchPointSize() + 1)) {
                    mViewWorker.clearTouchPoint();
                }
                // The first PointF holds where this pointer went down; the second starts at the
                // origin.
                PointF[] points = new PointF[] { new PointF(motion_event.getX(pointer_index), motion_event.getY(pointer_index)), new PointF()};
                mViewWorker.addTouchPoint(pointer_id, points);
                mViewportHandler.post(mViewWorker);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Any pointer lifting cancels the pending worker runs and drops every tracked
                // point, not only the lifted one.
                mViewportHandler.removeCallbacks(mViewWorker);
                mViewWorker.clearTouchPoint();
            break;
            case MotionEvent.ACTION_MOVE: {
                int pointCount = motion_event.getPointerCount();
                for (int i=0; i<pointCount; i++) {
                    pointer_id = motion_event.getPointerId(i);
                    // Pointers that were never added on a press are skipped.
                    if (null != mViewWorker.getTouchPoint(pointer_id)) {
                        float x = motion_event.getX(i);
                        float y = motion_event.getY(i);
                        mViewWorker.setMovePoint(pointer_id, x, y);
                    }
                }

                // Each move posts one more run 300 ms later, because Handler does not merge
                // repeated posts of the same Runnable. The removeCallbacks on release drops all of
                // them.
                mViewportHandler.postDelayed(mViewWorker, 300);
            }
            break;
            default:
                break;
        }
        return false;
    }

    public void setPresentView(android.view.View v) {
        mVRPlatform.setPresentView(v);
    }
    /**
     * The cast matches the platform class built in the constructor, since both follow
     * mbSVRPlatform.
     */
    public void setUsingRenderBaseActivity(boolean use) {
        if(mbSVRPlatform) {
            ((SvrVRPlatform)mVRPlatform).setUsingRenderBaseActivity(use);
        } else {
            ((WvrVRPlatform)mVRPlatform).setUsingRenderBaseActivity(use);
        }
    }
    /**
     * Hands the surface type to the render base of whichever platform was built.
     */
    public void setCustomContextSurfaceType(int type) {
        if(!mbSVRPlatform) {
            ((WvrVRPlatform) mVRPlatform).getRenderBase().setCustomContextSurfaceType(type);
        } else {
            ((SvrVRPlatform) mVRPlatform).getRenderBase().setCustomContextSurfaceType(type);
        }
    }
    public boolean IsSVRPlatform() {
        return mbSVRPlatform;
    }
    private native boolean nativeIsSupportSvr();
    /**
     * Implemented in native code; package access lets other classes in this package call it.
     */
    static native void setViewportOffset(float zoom, float intraOcularDistance, boolean isSVRPlatform);

    public android.content.res.AssetFileDescriptor getControllerModelFileDescriptor(int hand) {
        return mDecorator.getControllerModelFileDescriptor(hand);
    }

    static {
        // Loaded when the class is initialized, so the native methods are bound before any
        // constructor calls nativeIsSupportSvr.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_api");
    }
}
