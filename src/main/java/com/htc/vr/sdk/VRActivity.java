/*
 * An Activity base class that hosts a VR session itself. It uses the same component setup and
 * event routing as the VR class, but wires them into the framework callbacks and calls the super
 * methods. Construction picks an SvrVRPlatform or a WvrVRPlatform from a native check, and each
 * lifecycle callback forwards to the decorator, platform and audio manager. The decorator's
 * server-ready report is accepted only once and sets the flag that makes each later resume enable
 * Android VR mode. On the SVR path the activity ignores orientation requests and ends its own
 * process in onDestroy.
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
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

public class VRActivity extends Activity {
    private static final String TAG = "VRCORE_VRActivity";

    /**
     * Fixed in the constructor; it decides the orientation, teardown, surface and cast paths
     * below.
     */
    private boolean mbSVRPlatform = false;
    private VRActivityDecorator mDecorator;
    private VRPlatform mVRPlatform;
    private VRAudioManager mVRAudioManager;
    private boolean mVrEnvironmentVerifyCompleted = false;
    /**
     * Rebuilt in every onStart; touch dispatch dereferences it, so onStart must have run first.
     */
    private VRViewportWorker mViewWorker;
    /**
     * Created during field initialization, so it posts to the looper of the thread that
     * instantiates the activity.
     */
    private Handler mViewportHandler = new Handler();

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
            if (mVRPlatform == null) {
                Log.d(TAG, "request screenshot failed. platform inst invalid.");
                return;
            }
            mVRPlatform.takeScreenshot(request);
        }
    };

    /**
     * Runs before onCreate, so the decorator, platform and audio manager are built with this
     * activity before the framework has called any lifecycle method on it.
     */
    public VRActivity() {
        Log.i(TAG, "VRActivity: start");

        mbSVRPlatform = nativeIsSupportSvr();
        Log.i(TAG, "IsSupportSVR:" + mbSVRPlatform);
        mDecorator = new VRActivityComplexDecorator(this);
        mDecorator.setListener(mDecoratorListener);
        if (mbSVRPlatform) {
            mVRPlatform = new SvrVRPlatform(this, mDecorator);
        } else {
            mVRPlatform = new WvrVRPlatform(this, mDecorator);
        }
        mVRAudioManager = new VRAudioManager(this);
        Log.i(TAG, "VRActivity: end");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate() start (" + this.getApplicationContext().getPackageName() + ") reversion is 2.1.8");
        // Startup steps call super first and teardown steps call it last, so the components start
        // after the framework and stop before it.
        super.onCreate(savedInstanceState);

        mDecorator.onCreate(savedInstanceState);
        mVRPlatform.onCreate(savedInstanceState);
        mVRAudioManager.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: end");
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        Log.d(TAG, "setRequestedOrientation(" + requestedOrientation + ")");
        // On the SVR path orientation requests are dropped, so the current orientation stays in
        // place.
        if (mbSVRPlatform) {
            return;
        }

        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onStart(){
        Log.v(TAG, "onStart() start (" + this.getApplicationContext().getPackageName() + ") reversion is 2.1.8");
        super.onStart();

        mDecorator.onStart();
        mVRPlatform.onStart();
        mVRAudioManager.onStart();
        // Each start looks up the target display again and replaces the viewport worker,
        // discarding its stored touch points.
        Display disp = getTargetDisplay();
        mViewWorker = new VRViewportWorker(disp, mbSVRPlatform);
        Log.v(TAG, "onStart() end");
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume() start (" + this.getApplicationContext().getPackageName() + ") reversion is 2.1.8");
        super.onResume();

        mDecorator.onResume();
        mVRPlatform.onResume();
        mVRAudioManager.onResume();

        // VR mode is only requested after the server-ready report has set the flag.
        if(mVrEnvironmentVerifyCompleted) {
            enableAndroidVrMode();
        }
        Log.v(TAG, "onResume() end");
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause() start (" + this.getApplicationContext().getPackageName() + ") reversion is 2.1.8");
        // Components pause before super.onPause, the reverse of the order used on the way up.
        mDecorator.onPause();
        mVRPlatform.onPause();
        mVRAudioManager.onPause();
        super.onPause();

        Log.v(TAG, "onPause() end");
    }

    protected void onStop() {
        Log.v(TAG, "onStop() start (" + this.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        mDecorator.onStop();
        mVRPlatform.onStop();
        mVRAudioManager.onStop();
        super.onStop();
        Log.v(TAG, "onStop() end");
    }

    protected void onDestroy() {
        Log.v(TAG, "onDestroy() (" + this.getApplicationContext().getPackageName() + ") reversion is 2.1.8");

        mDecorator.onDestroy();
        mVRPlatform.onDestroy();
        mVRAudioManager.onDestroy();
        super.onDestroy();
        // On the SVR path the process is killed right after the framework teardown.
        if (mbSVRPlatform) {
            Log.v(TAG, "onDestroy() kill itself (" + this.getApplicationContext().getPackageName() + ")");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        mVRPlatform.onOverlayDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        mVRPlatform.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(TAG, "onLowMemory");
        mVRPlatform.onLowMemory();
    }


    /**
     * Stops and then destroys the decorator and platform without a pause step, leaving the audio
     * manager as it is.
     */
    protected void informStop() {
        Log.v(TAG, "informStop() start (" + this.getApplicationContext().getPackageName() + ")");

        mDecorator.onStop();
        mVRPlatform.onStop();

        mDecorator.onDestroy();
        mVRPlatform.onDestroy();
        Log.v(TAG, "informStop() end");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume interceptor sees the key first. Because |= evaluates its right side even when
        // handled is already true, the platform's onKeyDown also receives every key. The framework
        // default runs only when neither of them handles it.
        boolean handled = mVRAudioManager.interceptVolumeKeyevent(keyCode, event);
        handled |= mVRPlatform.onKeyDown(keyCode, event);
        if (!handled) {
            Log.d(TAG, "onKeyDown: Key Event handled by default handler");
            return super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both components observe every event before the framework dispatches it, and for a press
        // that dispatch then reaches onKeyDown.
        mVRPlatform.dispatchKeyEvent(event);
        mVRAudioManager.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the first presentation display whose name contains Overlay or HDMI. Otherwise it
     * falls back to the window manager's default display.
     */
    private Display getTargetDisplay() {
        DisplayManager dm = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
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
            WindowManager wm = getWindowManager();
            mainDisp = wm.getDefaultDisplay();
        }
        return mainDisp;
    }


    public void closeVrActivity() {
        mVRPlatform.closeVrActivity();
    }

    /**
     * Only the first report takes effect: it sets the flag, enables VR mode and tells the platform
     * whether an external display exists. Any later report only logs a warning.
     */
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted = " + mVrEnvironmentVerifyCompleted);
        if (!mVrEnvironmentVerifyCompleted) {
            mVrEnvironmentVerifyCompleted = true;
            enableAndroidVrMode();
            mVRPlatform.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        } else {
            Log.w(TAG, "onVrEnvironmentVerifyCompleted called twice!");
        }
    }

    /**
     * Acts only on Android N (API 24) or later, and only while VR mode is off. Otherwise,
     * including when VR mode is already on, it only logs.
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent motion_event) {
        int pointer_index = motion_event.getActionIndex();
        int pointer_id = motion_event.getPointerId(pointer_index);

        switch(motion_event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                // Resyncs when the stored points do not match the pointers that were down before
                // this press. A second finger with one point stored gives 2 against 1 + 1, so the
                // point is kept. A lost release leaving 2 points, followed by a single press,
                // gives 1 against 3, so the set is cleared.
                if(motion_event.getPointerCount() != (mViewWorker.getTouchPointSize() + 1)) {
                    mViewWorker.clearTouchPoint();
                }
                // The first PointF records where this pointer went down; the second starts at the
                // origin.
                PointF[] points = new PointF[] { new PointF(motion_event.getX(pointer_index), motion_event.getY(pointer_index)), new PointF()};
                mViewWorker.addTouchPoint(pointer_id, points);
                mViewportHandler.post(mViewWorker);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Any pointer lifting cancels the pending worker runs and clears every tracked
                // point.
                mViewportHandler.removeCallbacks(mViewWorker);
                mViewWorker.clearTouchPoint();
            break;
            case MotionEvent.ACTION_MOVE: {
                int pointCount = motion_event.getPointerCount();
                for (int i=0; i<pointCount; i++) {
                    pointer_id = motion_event.getPointerId(i);
                    // Only pointers added on a press are updated.
                    if (null != mViewWorker.getTouchPoint(pointer_id)) {
                        float x = motion_event.getX(i);
                        float y = motion_event.getY(i);
                        mViewWorker.setMovePoint(pointer_id, x, y);
                    }
                }

                // Each move queues another run 300 ms later; the removeCallbacks on release
                // removes every queued copy.
                mViewportHandler.postDelayed(mViewWorker, 300);
            }
            break;
            default:
                break;
        }
        return super.dispatchTouchEvent(motion_event);
    }

    public void setPresentView(View v) {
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
    static native void setViewportOffset(float zoom, float intraOcularDistance, boolean isSVRPlatform);

    /**
     * Posts finish() to the UI thread so a caller on another thread can end the activity.
     */
    public void finishOnUiThread() {
        Log.i(TAG, "finishOnUiThread");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VRActivity.this.finish();
            }
        });
    }

    /**
     * The platform keeps the callback; this class does not call it.
     */
    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback) {
        mVRPlatform.registerMirrorScreenSettingCallback(callback);
    }

    /**
     * Only the SVR render base takes the surface; on the other platform the call does nothing.
     */
    public void hookUnitySurface(SurfaceView surface) {
        if(mbSVRPlatform) {
            ((SvrVRPlatform) mVRPlatform).getRenderBase().hookUnitySurface(surface);
        }
    }

    public android.content.res.AssetFileDescriptor getControllerModelFileDescriptor(int hand) {
        return mDecorator.getControllerModelFileDescriptor(hand);
    }

    /**
     * The activity is its own Context, which matches what the VR class returns for its host.
     */
    public Context getContext() {
        return this;
    }

    static {
        // Loaded when the class is initialized, so the native methods are bound before the
        // constructor queries SVR support.
        System.loadLibrary("vr_jni");
        System.loadLibrary("wvr_api");
    }
}
