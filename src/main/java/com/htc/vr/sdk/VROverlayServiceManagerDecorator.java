/*
 * Connects a VR activity to a remote overlay service and lets that service draw overlays, the
 * dashboard, gaze progress and loading frames through native VRPlatform calls. Lifecycle hooks
 * bind the service on create and keep an ActivityStatus that the binder callback checks before
 * each draw. While the service is connected, they also forward pause, destroy, input, ray and mode
 * events to it. On overlay resume the callback stub is registered with the service on the UI
 * thread. Client-ready then pushes the first loading frame, renders 101 gaze frames into the
 * shared mGazeAnimation list and marks the activity render-ready. Pause stops the loading slider
 * and recycles and clears the gaze frames, and tracking events start or stop the loading slider.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.vr.R;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.ImageSlider;
import com.htc.vr.sdk.overlay.VROverlay;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/***
  VR Activity connect to Overlay Service.
 */
public class VROverlayServiceManagerDecorator extends VRServiceConnectorDecorator {
    private static final String TAG = "VROverlaySMD";
    // Service
    private IVROverlayServiceManager mOverlayServiceManager = null;

    // Interface to get Overlay resource.
    private VRConfigServiceConnector mConfigConnector = null;

    // Views for gaze and loading animation
    private ViewGroup mGazeRoot = null;
    /**
     * Progress bar inside mGazeRoot; its progress is stepped from 0 to 100, and each step is
     * captured as one gaze frame.
     */
    private ProgressBar mGaze = null;
    /**
     * Loading-animation player built in onVrEnvironmentVerifyCompleted only when loading frames
     * exist; it stays null otherwise, so every use checks it first.
     */
    private ImageSlider mImageSlider = null;
    private LayoutInflater mInflater;

    // Animation of gaze
    protected static List<Bitmap> mGazeAnimation = new ArrayList<Bitmap>();

    // Animation slider render
    private int mImageSliderIndexMax75Hz = 100;
    /**
     * The period is held as whole milliseconds plus a nanosecond remainder (13 ms + 333333 ns =
     * 13.333 ms), and the pair is handed to ImageSlider through setSlideMs and setSlideNs.
     */
    private int mImageSlideMs75Hz = 13; // 1/75 = 0.013333
    private int mImageSlideNs75Hz = 333333; // 13.3333 - 13

    private int mImageSliderIndexMax60Hz = 80;
    /**
     * The 60 Hz pair gives 16 ms + 666666 ns = 16.667 ms; setImageSliderFps picks it when the
     * chosen display refreshes at 70 Hz or less.
     */
    private int mImageSlideMs60Hz = 16; // 1/60 = 0.0166666
    private int mImageSlideNs60Hz = 666666; // 16.6666 - 16

    /**
     * Current slider period, starting at the 75 Hz pair. setImageSliderFps overwrites both values
     * only when it finds a display, and they are read once, when the slider is built.
     */
    private int mImageSlideMs = mImageSlideMs75Hz;
    private int mImageSlideNs = mImageSlideNs75Hz;

    /**
     * Last mode received by onInteractionModeChange, returned to the service by
     * getInteractionMode.
     */
    private int mInteractionMode = VROverlay.MODE_TYPE_SYSTEMDEFAULT;

    /**
     * Last value received by onGazeTriggerChange, returned to the service by getGazeTriggerType.
     */
    private int mGazeTriggerType = VROverlay.TRIGGER_TYPE_TIMEOUT;

    /**
     * Lifecycle stage read by the binder callbacks: resume sets ONRESUME, client-ready on the UI
     * thread moves it to ONRENDERREADY, pause sets ONPAUSE and destroy sets ONDESTROY. UNKNOWN
     * lasts until the first resume.
     */
    private enum ActivityStatus {
        ACTIVITY_ONRESUME,
        ACTIVITY_ONRENDERREADY,
        ACTIVITY_ONPAUSE,
        ACTIVITY_ONDESTROY,
        ACTIVITY_UNKNOWN
    }

    // For control activity call back
    private ActivityStatus mActivityStatus = ActivityStatus.ACTIVITY_UNKNOWN;

    /**
     * Logs the current status only while an owner activity is set.
     */
    private void printActivityStatus(String flag) {
        if (mOwner != null) {
            Log.d(TAG, flag + " Activity Statue = " + mActivityStatus);
        }
    }

    // Callback through which the overlay service drives overlays on this activity
    private IVROverlayActivityCallback mOverlayActivityCallback = new IVROverlayActivityCallback.Stub() {
        // Counts the bitmaps passing through the draw calls. Each draw adds its bitmap with
        // plusSize before testing isOverUsage, and hands it to recycleAndMinusBitmap on every path
        // after the null check.
        private BitmapUsage mBmpUsage = new BitmapUsage(0.25F);

        @Override
        public boolean isActivityDestroyed() throws RemoteException {
            // Reads the decorator's own status, so this is true only after onDestroy and only
            // while an owner is set.
            boolean isDestroyed = isDestroyed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityDestroyed " + isDestroyed);
            return isDestroyed;
        }

        @Override
        public boolean isActivityResumed() throws RemoteException {
            // Becomes false as soon as client-ready or pause moves the status on from ONRESUME, so
            // a render-ready activity does not report itself as resumed.
            boolean isResumed = isResumed();
            Log.d(TAG, "IVROverlayActivityCallback isActivityResumed " + isResumed);
            return isResumed;
        }

        @Override
        public VROverlayError asyncDrawBitmapToDashboard(Bitmap bmp, int serialNumber) throws RemoteException {
            // A null bitmap returns before the usage counter is touched, so there is nothing to
            // subtract.
            if (bmp == null) {
                return VROverlayError.OverlayUnavailable;
            }

            int error = VROverlayError.None.getValue();
            // The bitmap is counted before the checks, so the over-usage test includes this bitmap
            // itself.
            int mem = mBmpUsage.plusSize(bmp);
            // The checks run in order: destroyed, then over usage, then the native draw. The
            // destroyed, over-usage and exception branches all give the serial number to
            // nativeRemoveDashboardSerialNumber.
            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                VRPlatform.nativeRemoveDashboardSerialNumber(serialNumber);
                error = VROverlayError.OverlayUnavailable.getValue();
            } else if (mBmpUsage.isOverUsage()) {
                VRPlatform.nativeRemoveDashboardSerialNumber(serialNumber);
                error = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    // The native int result is kept as is and converted to VROverlayError on
                    // return.
                    error = VRPlatform.nativeWaitSetDashboard(bmp, serialNumber);
                } catch (Exception e) {
                    Log.d(TAG, "asyncDrawBitmapToDashboard(serialNumber=" + serialNumber + ") e = " + e);
                    VRPlatform.nativeRemoveDashboardSerialNumber(serialNumber);
                    error = VROverlayError.OverlayUnavailable.getValue();
                }
            }
            // Runs on every path after the null check, rejections included, so each plusSize above
            // is paired with this call whether or not the bitmap was drawn.
            mBmpUsage.recycleAndMinusBitmap(mem, bmp);
            return VROverlayError.intToEnumType(error);
        }

        @Override
        public int getNextSerialNumber(int overlayid) throws RemoteException {
            // Serial numbers come from native per overlay id. The async draws take one, and when
            // they reject the frame they pass it to nativeRemoveOverlaySerialNumber with the same
            // id.
            return VRPlatform.nativeGetNextSerialNumber(overlayid);
        }

        @Override
        public int getNextDashboardSerialNumber() throws RemoteException {
            return VRPlatform.nativeGetNextDashboardSerialNumber();
        }

        @Override
        public VROverlayError asyncDrawBitmapToVRActivity(int id, Bitmap bmp, int serialNumber)
                throws RemoteException {
            // Same flow as the async dashboard draw, but keyed by overlay id and holding the
            // result as the enum throughout.
            if (bmp == null) {
                return VROverlayError.OverlayUnavailable;
            }

            VROverlayError error = VROverlayError.None;
            int mem = mBmpUsage.plusSize(bmp);
            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                VRPlatform.nativeRemoveOverlaySerialNumber(id, serialNumber);
                error = VROverlayError.OverlayUnavailable;
            } else if (mBmpUsage.isOverUsage()) {
                VRPlatform.nativeRemoveOverlaySerialNumber(id, serialNumber);
                error = VROverlayError.OnLowMemory;
            } else {
                try {
                    error = VROverlayError.intToEnumType(VRPlatform.nativeWaitSetOverlay(id, bmp,
                            serialNumber));
                } catch (Exception e) {
                    Log.d(TAG, "asyncDrawBitmapToVRActivity(id=" + id + ", serialNumber="
                            + serialNumber + ") e = " + e);
                    VRPlatform.nativeRemoveOverlaySerialNumber(id, serialNumber);
                    error = VROverlayError.OverlayUnavailable;
                }
            }
            mBmpUsage.recycleAndMinusBitmap(mem, bmp);
            return error;
        }

        @Override
        public VROverlayError drawBitmapToVRActivity(int id, Bitmap bmp) throws RemoteException {
            // Synchronous variant with no serial number, so a rejection only sets the error. The
            // checks run in the same order: destroyed, over usage, then the native call.
            if (bmp == null) {
                return VROverlayError.OverlayUnavailable;
            }

            VROverlayError error = VROverlayError.None;
            int mem = mBmpUsage.plusSize(bmp);
            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                error = VROverlayError.OverlayUnavailable;
            } else if (mBmpUsage.isOverUsage()) {
                error = VROverlayError.OnLowMemory;
            } else {
                try {
                    error = VROverlayError.intToEnumType(VRPlatform.nativeSetOverlay(id, bmp));
                } catch (Exception e) {
                    Log.d(TAG, "drawBitmapToVRActivity(id=" + id + ") e = " + e);
                    error = VROverlayError.OverlayUnavailable;
                }
            }
            mBmpUsage.recycleAndMinusBitmap(mem, bmp);
            return error;
        }

        @Override
        public VROverlayError drawBitmapToDashboard(Bitmap bmp) throws RemoteException {
            // Dashboard counterpart of drawBitmapToVRActivity: it holds an int code until the end,
            // and only the over-usage branch logs.
            if (bmp == null) {
                return VROverlayError.OverlayUnavailable;
            }

            int error = VROverlayError.None.getValue();
            int mem = mBmpUsage.plusSize(bmp);
            if (isDestroyed()) {
                Log.d(TAG, "isActivityDestroyed()");
                error = VROverlayError.OverlayUnavailable.getValue();
            } else if (mBmpUsage.isOverUsage()) {
                Log.d(TAG, "drawBitmapToDashboard(): OnLowMemory");
                error = VROverlayError.OnLowMemory.getValue();
            } else {
                try {
                    error = VRPlatform.nativeSetDashboard(bmp);
                } catch (Exception e) {
                    Log.d(TAG, "drawBitmapToDashboard(): nativeSetDashboard()  e = " + e);
                    error = VROverlayError.OverlayUnavailable.getValue();
                }
            }
            mBmpUsage.recycleAndMinusBitmap(mem, bmp);
            return VROverlayError.intToEnumType(error);
        }

        @Override
        public VROverlayError setDashboardPose(double[] pose) throws RemoteException {
            // Pose arrays pass to native unchanged, and each setter here returns the native int
            // code mapped through intToEnumType.
            return VROverlayError.intToEnumType(VRPlatform.nativeSetDashboardPose(pose));
        }

        @Override
        public VROverlayError setBlendOverlayColor(int id, float r, float g, float b)
                throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayColor(id, r, g, b));
        }

        @Override
        public float[] getBlendOverlayColor(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayColor(id);
        }

        @Override
        public VROverlayError setBlendOverlayAlpha(int id, float a) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayAlpha(id, a));
        }

        @Override
        public float getBlendOverlayAlpha(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayAlpha(id);
        }

        @Override
        public VROverlayError setOverlayPose(int id, double[] pose) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayPose(id, pose));
        }

        @Override
        public VROverlayError showOverlay(int id) throws RemoteException {
            // Logs the lifecycle stage next to the native result; hide, regen and delete log the
            // same way.
            printActivityStatus("showOverlay()");
            int res = VRPlatform.nativeShowOverlay(id);
            Log.d(TAG, "showOverlay() id = " + id + " res = " + res);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public VROverlayError hideOverlay(int id) throws RemoteException {
            printActivityStatus("hideOverlay()");
            int res = VRPlatform.nativeHideOverlay(id);
            Log.d(TAG, "hideOverlay() id = " + id + " res = " + res);
            return VROverlayError.intToEnumType(res);
        }

        @Override
        public boolean isOverlayShow(int id) throws RemoteException {
            return VRPlatform.nativeIsOverlayShow(id);
        }

        @Override
        public VROverlayError setSystemOverlayDuration(int duration) {
            Log.d(TAG, "IVROverlayActivityCallback setSystemOverlayDuration() duration = " + duration);
            return VROverlayError.intToEnumType(VRPlatform.nativeSetSystemOverlayDuration(duration));
        }

        @Override
        public VROverlayError hideDashboard() throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeHideDashboard());
        }

        @Override
        public VROverlayError showDashboard() throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeShowDashboard());
        }

        @Override
        public boolean isDashboardShown() throws RemoteException {
            return VRPlatform.nativeIsDashboardShown();
        }

        @Override
        public VROverlayError setOverlayFocus(boolean focus) throws RemoteException {
            Log.d(TAG, "IVROverlayActivityCallback setOverlayFocus(), focus = " + focus);
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayFocus(focus));
        }

        @Override
        public VROverlayError setShadowAlpha(float alpha) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShadowAlpha(alpha));
        }

        @Override
        public VROverlayError setOverlaySize(int id, float size) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlaySize(id, size));
        }

        @Override
        public VROverlayError setOverlayWidth(int id, float width) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayWidth(id, width));
        }

        @Override
        public VROverlayError setOverlayHeight(int id, float height) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayHeight(id, height));
        }

        @Override
        public VROverlayError setOverlayAbsolutePosition(int id, double[] pose)
                throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayTransformAbsolute(id, pose));
        }

        @Override
        public float[] getOverlayFixedPosition(int id) throws RemoteException {
            // Reads the tracked-device-relative transform, the same one setOverlayFixedPosition
            // writes.
            return VRPlatform.nativeGetOverlayTransformTrackedDeviceRelative(id);
        }

        @Override
        public VROverlayError setOverlayFixedPosition(int id, double[] pose)
                throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetOverlayTransformTrackedDeviceRelative(id, pose));
        }

        @Override
        public int getOverlayTransformType(int id) throws RemoteException {
            return VRPlatform.nativeGetOverlayTransformType(id);
        }

        @Override
        public int getTaskCountInQueueVRActivity() throws RemoteException {
            return VRPlatform.nativeGetTotalCountInQueue();
        }

        @Override
        public boolean isNativeDashboardCreated() throws RemoteException {
            // Returns the flag cached by checkNativeDashboardStatus in onCreate and on each
            // resume; native is not asked here.
            return mIsNativeDashboardCreated;
        }

        @Override
        public boolean isLowMemory() throws RemoteException {
            // When tracked bitmap usage is already over its limit, this reports low memory without
            // looking at the heap.
            if (mBmpUsage.isOverUsage()) {
                return true;
            }

            final long total = Runtime.getRuntime().totalMemory();
            final long free = Runtime.getRuntime().freeMemory();
            final long max = Runtime.getRuntime().maxMemory();
            // Used heap as a percentage of the maximum heap. The division is done on longs, so
            // ceil gets a whole number. Example: total 200 MB, free 40 MB and max 192 MB give
            // 160*100/192 = 83, which is above 80, so low memory.
            int usedMemInPercentage = (int) Math.ceil((total - free) * 100 / max);
            boolean bLowMemory = (usedMemInPercentage > 80) ? true : false;
            Log.d(TAG, "isLowMemory() " + bLowMemory);
            return bLowMemory;
        }

        @Override
        public VROverlayError triggerRecenter() throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeResetZeroPose());
        }

        @Override
        public VROverlayError setShowShadow(int id, boolean show) throws RemoteException {
            return VROverlayError.intToEnumType(VRPlatform.nativeSetShowShadow(id, show));
        }

        @Override
        public void setGazePercentage(int percentage) throws RemoteException {
            Log.d(TAG, "setGazePercentage() percentage = " + percentage);
            // Called on a binder thread; the lock keeps the UI thread from recycling or adding
            // frames meanwhile.
            try {
                synchronized (mGazeAnimation) {
                    // An empty list, before client-ready or after pause, makes this call a no-op.
                    if (mGazeAnimation.size() > 0) {
                        // The percentage indexes the frame list directly, so the valid range is 0
                        // to 100 after initGazeView. An index outside the list throws, the catch
                        // below logs it, and no gaze bitmap is sent.
                        final Bitmap bitmap = mGazeAnimation.get(percentage);
                        if (bitmap != null) {
                            VRPlatform.nativeGazeBitmap(bitmap);
                        } else {
                            Log.d(TAG, "setGazePercentage() cannot progress = " + percentage);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "setGazePercentage() e = " + e);
            }
        }

        @Override
        public int getInteractionMode() throws RemoteException {
            Log.d(TAG, "getInteractionMode");
            return mInteractionMode;
        }

        @Override
        public int getGazeTriggerType() throws RemoteException {
            Log.d(TAG, "getGazeTriggerType");
            return mGazeTriggerType;
        }

        @Override
        public int genOverlay(int key) throws RemoteException {
            // Returns the native overlay id unchanged.
            int overlayId = VRPlatform.nativeCreateOverlay(key);
            Log.d(TAG, "IVROverlayActivityCallback genOverlay() id = " + overlayId);
            return overlayId;
        }

        @Override
        public int regenOverlay(int id, int key) throws RemoteException {
            printActivityStatus("regenOverlay()");
            // Native recreate returns an id or -1; -1 is only logged, when render-ready, and is
            // still returned to the caller.
            int res = VRPlatform.nativeRecreateOverlay(id, key);
            Log.d(TAG, "regenOverlay() id = " + res);

            if (res == -1) {
                if (isRenderReady()) {
                    Log.d(TAG, "In this case, unity already suspend but VRActivity has not yet been notified");
                }
            }

            try {
                // After recreating, the gaze is reset to frame 0 under the same lock that
                // setGazePercentage uses.
                synchronized (mGazeAnimation) {
                    if (mGazeAnimation.size() > 0) {
                        final Bitmap bitmap = mGazeAnimation.get(0);
                        if (bitmap != null) {
                            VRPlatform.nativeGazeBitmap(bitmap);
                        } else {
                            Log.d(TAG, "regenOverlay() cannot progress = 0");
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "regenOverlay e = " + e);
            }

            return res;
        }

        @Override
        public VROverlayError delOverlay(int id) throws RemoteException {
            printActivityStatus("delOverlay()");
            return VROverlayError.intToEnumType(VRPlatform.nativeDestroyOverlay(id));
        }
    };

    /**
     * Whether native has a dashboard, refreshed from VRPlatform in onCreate and
     * onVRActivityResume.
     */
    private boolean mIsNativeDashboardCreated = false;

    /**
     * Created in onCreate; it supplies mConnection and performs the bind and the unbind.
     */
    private ServiceRebindableConnection mRebindConn = null;

    public VROverlayServiceManagerDecorator() {
    }

    /**
     * The connector is only consulted in onVROverlayResume, where a null connector or attribute is
     * logged and nothing else changes.
     */
    public VROverlayServiceManagerDecorator(VRConfigServiceConnector connector) {
        mConfigConnector = connector;
    }

    public void notifyControlMode(int mode) {
        // do nothing
    }

    private boolean isInUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    // ////////////////////////////////////////////////////
    // Native app focus recover //
    // ////////////////////////////////////////////////////
    private void checkNativeDashboardStatus() {
        // Copies the native flag into mIsNativeDashboardCreated so the binder callback can answer
        // without a native call.
        notifyNativeDashboardCreated(VRPlatform.nativeIsNativeDashboardCreated());
    }

    private void notifyNativeDashboardCreated(boolean isCreate) {
        mIsNativeDashboardCreated = isCreate;
    }

    private boolean isNativeDashboardCreated() {
        return mIsNativeDashboardCreated;
    }

    public boolean isDestroyed() {
        // All three status checks also need an owner, so before onCreate each returns false
        // whatever the status.
        return mOwner != null && mActivityStatus == ActivityStatus.ACTIVITY_ONDESTROY;
    }

    public boolean isResumed() {
        return mOwner != null && mActivityStatus == ActivityStatus.ACTIVITY_ONRESUME;
    }

    public boolean isRenderReady() {
        return mOwner != null && mActivityStatus == ActivityStatus.ACTIVITY_ONRENDERREADY;
    }

    @Override
    public void onCreate(Activity owner, Bundle instance) {
        // super runs first; mOwner is then assigned so the connection's getContext returns this
        // activity.
        super.onCreate(owner, instance);

        mOwner = owner;
        final String INTENT_SERVICE_TAG = "OverlayServiceManagerConnection";
        // Rebindable connection whose getContext and getBindServiceIntent read the owner and the
        // service names at the time they are called.
        mRebindConn = new ServiceRebindableConnection(INTENT_SERVICE_TAG) {
            @Override
            protected Context getContext() {
                return mOwner;
            }

            @Override
            protected Intent getBindServiceIntent() {
                return new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The callback is kept, so the next resume registers it with the reconnected
                // service. Every call guarded by a null check on mOverlayServiceManager does
                // nothing until onServiceConnected sets it again.
                mOverlayServiceManager = null;
                Log.d(TAG, "onServiceDisconnected() disconnected mOverlayActivityCallback");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only stores the proxy; the callback is registered later, from onVROverlayResume.
                mOverlayServiceManager = IVROverlayServiceManager.Stub.asInterface(service);
                Log.d(TAG, "onServiceConnected() " + "connected mOverlayServiceManager = "
                        + mOverlayServiceManager);
            }
        };

        // mConnection is taken from the wrapper before binding, so it is set when the bind starts.
        mConnection = mRebindConn.getConnection();

        mRebindConn.bindService();

        // Initial native dashboard state, refreshed again on each resume.
        checkNativeDashboardStatus();
    }

    // A public presentation display is flagged as presentation but not private
    private boolean isPublicPresentation(int flag) {
        // Masks both flags and compares the result with PRESENTATION alone: PRESENTATION gives
        // true, PRESENTATION|PRIVATE gives false, and neither flag gives false.
        return (flag & (Display.FLAG_PRIVATE | Display.FLAG_PRESENTATION)) == Display.FLAG_PRESENTATION;
    }

    private void setImageSliderFps(boolean hasExternalDisplay) {
        Log.d(TAG, "setImageSliderFps() hasExternalDisplay = " + hasExternalDisplay);
        Display[] displays = null;
        Display disp = null;

        // With an external display, the first public presentation display in the list is used; if
        // none qualifies, disp stays null.
        if (hasExternalDisplay) {
            DisplayManager displayManager = (DisplayManager) mOwner
                    .getSystemService(Context.DISPLAY_SERVICE);
            displays = displayManager.getDisplays();

            boolean isPublic = false;
            for (Display d : displays) {
                Log.d(TAG, "setImageSliderFps() d.getRefreshRate() = " + d.getRefreshRate());
                isPublic = isPublicPresentation(d.getFlags());
                Log.d(TAG, "setImageSliderFps() isPublicPresentation() = " + isPublic);
                if (isPublic) {
                    Log.d(TAG, "setImageSliderFps() use external display");
                    disp = d;
                    break;
                }
            }
        } else {
            // Without an external display, the window manager's default display is used.
            WindowManager windowManager = (WindowManager) mOwner
                    .getSystemService(Context.WINDOW_SERVICE);
            if (null != windowManager) {
                disp = windowManager.getDefaultDisplay();
            }
        }

        if (null != disp) {
            // Above 70 Hz the 75 Hz pair is chosen, so a 72 Hz display gets 13 ms + 333333 ns and
            // a 60 Hz display gets 16 ms + 666666 ns.
            if (disp.getRefreshRate() > 70.0f) {
                mImageSlideMs = mImageSlideMs75Hz;
                mImageSlideNs = mImageSlideNs75Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 75hz");
            } else {
                mImageSlideMs = mImageSlideMs60Hz;
                mImageSlideNs = mImageSlideNs60Hz;
                Log.d(TAG, "setImageSliderFps() Use display rate: 60hz");
            }
        } else {
            // With no display found, the slide fields keep their current values.
            Log.d(TAG, "setImageSliderFps() Use default rate: 60hz");
        }
        return;
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        // The frame period is set first because it is copied into the slider only when the slider
        // is built below.
        setImageSliderFps(hasExternalDisplay);

        Log.d(TAG, "onVrEnvironmentVerifyCompleted() load from oem_service");

        // The slider is created only for a non-empty loading list; otherwise mImageSlider stays
        // null, and later start and stop calls are skipped.
        if (mLoadingAnimation.size() > 0) {
            // Generate render of loading animation
            mImageSlider = new ImageSlider(mOwner, mLoadingAnimation);
            mImageSlider.setSlideMs(mImageSlideMs);
            mImageSlider.setSlideNs(mImageSlideNs);
            mImageSlider.setOnDrawListener(new ImageSlider.OnDrawListener() {
                @Override
                public void onDraw(Bitmap bitmap) {
                    if (bitmap != null) {
                        // Each slider frame is pushed to native, and null frames are skipped.
                        VRPlatform.nativeLoadingBitmap(bitmap);
                    }
                    return;
                }

            });
            mImageSlider.setOnErrorListener(new ImageSlider.OnErrorListener() {
                @Override
                public boolean onError() {
                    // Reports an error whenever the status is not render-ready, so from pause
                    // onward, and before client-ready, the slider receives true.
                    return (mActivityStatus != ActivityStatus.ACTIVITY_ONRENDERREADY);
                }
            });
        } else {
            Log.d(TAG, "onVrEnvironmentVerifyCompleted() mLoadingAnimation.size() = 0");
        }
        return;
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVROverlayResume()");

        // Setting ONRESUME here also clears a previous ONRENDERREADY, so isRenderReady stays false
        // until client-ready runs again.
        super.onVRActivityResume();
        // application load from background
        checkNativeDashboardStatus();
        mActivityStatus = ActivityStatus.ACTIVITY_ONRESUME;
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVROverlayPause()");
        // The status changes before super and the teardown below, so binder calls arriving
        // meanwhile already see the activity as not resumed, and the slider's error check returns
        // true.
        mActivityStatus = ActivityStatus.ACTIVITY_ONPAUSE;
        super.onVRActivityPause();

        if (mImageSlider != null) {
            mImageSlider.stop();
        }

        // Recycles and clears the gaze frames; the next triggerClientReady renders them again.
        releaseGaze();

        // The service is told only while connected; a remote failure is logged and the pause
        // continues.
        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayPause();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayPause() e = " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Set first so that draw callbacks arriving during teardown take the destroyed branch and
        // reject their bitmaps.
        mActivityStatus = ActivityStatus.ACTIVITY_ONDESTROY;

        super.onDestroy();

        if (mOverlayServiceManager != null) {
            try {
                mOverlayServiceManager.onVROverlayDestroy();
            } catch (RemoteException e) {
                Log.d(TAG, "onVROverlayDestroy() e = " + e);
            }
        }
        // Unbinds last, after the service has been told about the destroy.
        mRebindConn.unbindService();
    }

    @Override
    public void onButtonEvent(int eventType, int inputId) {
        // The event type is remapped before the lookup. The event is forwarded only when the
        // remapped type and the input id both exist in their enums; otherwise it is dropped
        // without a log.
        int eventTypeOrdinal = VREventType.getNewEventType(eventType);
        if (null != mOverlayServiceManager) {
            VREventType type;
            VRInputId id;
            try {
                if ((VREventType.contains(eventTypeOrdinal)) && (VRInputId.contains(inputId))) {
                    type = VREventType.intToEnum(eventTypeOrdinal);
                    id = VRInputId.intToEnum(inputId);
                    Log.d(TAG, "onButtonEvent() eventType = " + type + "inputId = " + id);
                    mOverlayServiceManager.onButtonEvent(type, id);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    @Override
    public void onButtonEvent(int eventType, int inputId, int deviceType) {
        // Same filtering as the two-argument form, but the device type is also forwarded, through
        // onButtonDeviceEvent.
        int eventTypeOrdinal = VREventType.getNewEventType(eventType);
        VREventType type;
        VRInputId id;

        if (null != mOverlayServiceManager) {
            try {
                if ((VREventType.contains(eventTypeOrdinal)) && (VRInputId.contains(inputId))) {
                    type = VREventType.intToEnum(eventTypeOrdinal);
                    id = VRInputId.intToEnum(inputId);
                    Log.d(TAG, "onButtonEvent() eventType = " + type);
                    Log.d(TAG, "onButtonEvent() inputId = " + id);

                    mOverlayServiceManager.onButtonDeviceEvent(type, id, deviceType);
                }
            } catch (RemoteException e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }
        }
    }

    @Override
    public void onRayEvent(int overlayId, float x, float y, int deviceIndex) {
        // Ray hits go straight to the service with no range check on the id or coordinates.
        if (null != mOverlayServiceManager) {
            try {
                mOverlayServiceManager.onRayEvent(overlayId, x, y, deviceIndex);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    public void onInteractionModeChange(int mode) {
        Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
        // Stored before forwarding, so getInteractionMode reports the new mode even while the
        // service is disconnected.
        mInteractionMode = mode;
        if (null != mOverlayServiceManager) {
            try {
                mOverlayServiceManager.onInteractionModeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    public void onGazeTriggerChange(int mode) {
        Log.d(TAG, "onGazeTriggerChange(), mode = " + mode);
        // Stored before forwarding, so getGazeTriggerType reports the new type even while the
        // service is disconnected.
        mGazeTriggerType = mode;
        if (null != mOverlayServiceManager) {
            try {
                mOverlayServiceManager.onGazeTriggerTypeChange(mode);
            } catch (RemoteException e) {
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }
    }

    @Override
    public void onOverlayShow(int id) {
        // Dropped while disconnected; nothing is queued for a later connection.
        if (null == mOverlayServiceManager) {
            return;
        }

        Log.d(TAG, "onOverlayEvent() Activity_onResume");

        try {
            mOverlayServiceManager.onOverlayShow(id);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayShow() e = " + e);
        }
    }

    @Override
    public void onOverlayDismiss(int id) {
        if (null == mOverlayServiceManager) {
            return;
        }

        Log.d(TAG, "onOverlayEvent() Activity_onPause");
        try {
            mOverlayServiceManager.onOverlayDismiss(id);
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = " + e);
        }
    }

    @Override
    public void onDefaultTriggerIdChanged(int id) {
        Log.d(TAG, "onDefaultTriggerIdChanged() id = " + id);
        if (null == mOverlayServiceManager) {
            return;
        }

        try {
            // Only ids known to VRInputId are forwarded; the raw id is logged on entry even when
            // disconnected.
            if (VRInputId.contains(id)) {
                VRInputId inputId = VRInputId.intToEnum(id);
                Log.d(TAG, "onDefaultTriggerIdChanged() inputId = " + inputId);
                mOverlayServiceManager.onDefaultTriggerIdChanged(inputId);
            }
        } catch (RemoteException e) {
            Log.d(TAG, "onOverlayDismiss() e = " + e);
        }
    }

    private void initGaze() {
        Log.d(TAG, "initGaze()");
        // Normalization
        try {
            // Sends frame 0 so the gaze image starts at zero progress; with no frames, nothing is
            // sent.
            if (mGazeAnimation.size() > 0) {
                final Bitmap bitmap = mGazeAnimation.get(0);
                if (bitmap != null) {
                    VRPlatform.nativeGazeBitmap(bitmap);
                } else {
                    Log.d(TAG, "initGaze() cannot find progress = 0");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "initGaze e = " + e);
        }
        
        Log.d(TAG, "initGaze() End");
        return;
    }

    private void initLoading() {
        Log.d(TAG, "initLoading()");

        // Pushes the first loading frame so native has an image before the slider is started.
        if (mLoadingAnimation.size() > 0) {
            final Bitmap bitmap = mLoadingAnimation.get(0);
            if (bitmap != null) {
                VRPlatform.nativeLoadingBitmap(bitmap);
            } else {
                Log.d(TAG, "initLoading() bitmap is null");
            }
        } else {
            Log.d(TAG, "initLoading() mLoadingAnimation.size() = 0");
        }

        Log.d(TAG, "initLoading() End");
        return;
    }

    private void initGazeView() {
        Log.d(TAG, "initGazeView()");
        if (mOwner == null) {
            return;
        }

        mInflater = (LayoutInflater) mOwner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout one time
        mGazeRoot = (LinearLayout) mInflater.inflate(R.layout.gaze_layout, null);
        // The inflated layout must contain progressBar1 as a ProgressBar, or the cast throws.
        mGaze = (ProgressBar) mGazeRoot.findViewById(R.id.progressBar1);
        mGaze.setScaleX(1.0f);
        mGaze.setScaleY(1.0f);
        int mem = 0;

        Log.d(TAG, "initGazeView() generate gaze animation");

        // Renders 101 frames for progress 0 to 100, so a list index equals a percentage. Each add
        // takes the lock because binder threads read the list at the same time.
        for (int i = 0; i < 101; ++i) {
            mGaze.setProgress(i);
            Bitmap bitmap = getViewBitmap(mGazeRoot);
            synchronized (mGazeAnimation) {
                mGazeAnimation.add(bitmap);
            }
            // The byte total is only used for the log below.
            mem += bitmap.getByteCount();
        }
        Log.d(TAG, "initGazeView() mGazeAnimation byteCount = " + mem);

        Log.d(TAG, "initGazeView() End");
        return;
    }

    @SuppressWarnings("deprecation")
    private void releaseGaze() {
        Log.d(TAG, "releaseGaze()");

        // The lock is held for the whole recycle, so setGazePercentage cannot send a bitmap that
        // is being recycled.
        synchronized (mGazeAnimation) {
            for (Bitmap bmp : mGazeAnimation) {
            	try {
            		// Null or already recycled entries are skipped; a failure on one bitmap is
            		// logged and the loop moves on.
            		if (null != bmp && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
            	} catch (Exception ex) {
            		Log.d(TAG, "releaseGaze() e = " + ex);
            	}
            }
            // Cleared after recycling and under the same lock, so later gaze calls see an empty
            // list instead of recycled bitmaps.
            mGazeAnimation.clear();
        }
    	return;
    }

    @Override
    public void onVROverlayResume() {
        Log.d(TAG, "onVROverlayResume() Begin");
        if (mOwner == null) {
            Log.d(TAG, "onVROverlayResume() mOwner = null !?");
            return;
        }

        // The work is posted to the UI thread, so it runs after this method has returned.
        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onVROverlayResume() ActivityStatus = " + mActivityStatus);
                if (mOverlayServiceManager != null) {
                    try {
                        Log.d(TAG, "onVROverlayResume() registerCallback()");
                        // The callback is registered on each overlay resume, which also registers
                        // it again with a service that has reconnected.
                        registerCallback();

                        // The config checks only log; they never stop the resume.
                        if (mConfigConnector != null) {
                            if (mConfigConnector.getOverlayAttribute() == null) {
                                Log.d(TAG, "onVROverlayResume() attribute = null !?");
                            }
                        } else {
                            Log.d(TAG, "onVROverlayResume() mConfigConnector = null !?");
                        }
                        Log.d(TAG, "onVROverlayResume() onVROverlayResume()");

                        // The service receives the callback before it gets the resume and
                        // client-ready notifications.
                        mOverlayServiceManager.onVROverlayResume();
                        Log.d(TAG, "onVROverlayResume() triggerClientReady()");

                        mOverlayServiceManager.triggerClientReady();
                    } catch (RemoteException e) {
                        Log.d(TAG, "onVROverlayResume() e = " + e);
                    }
                }
                Log.d(TAG, "triggerClientReady() End");
            }
        });
    }

    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady() Begin");

        if (mOwner == null) {
            Log.d(TAG, "triggerClientReady() mOwner = null !?");
            return;
        }

        // Posted to the UI thread because initGazeView inflates and draws views.
        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // init Loading even if server not support loading feature
                initLoading();

                // init Gaze even if server not support gaze feature
                initGazeView();

                // Normalize status
                initGaze();

                // update activity status
                mActivityStatus = ActivityStatus.ACTIVITY_ONRENDERREADY;
                Log.d(TAG, "triggerClientReady() End");
            }
        });
    }

    @Override
    public void onHMDLostTracking(boolean tracking) {
        Log.d(TAG, "onHMDLostTracking() tracking = " + tracking);

        if (mOwner == null) {
            Log.d(TAG, "onHMDLostTracking() mOwner = null !?");
            return;
        }

        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A true argument starts the loading slider and false stops it; without a slider,
                // neither does anything.
                if (tracking) {
                    Log.d(TAG, "onHMDLostTracking() switch to loading");
                    if (mImageSlider != null) {
                        mImageSlider.start();
                    }
                } else {
                    Log.d(TAG, "onHMDLostTracking() switch to gaze");
                    if (mImageSlider != null) {
                        mImageSlider.stop();
                    }
                }
            }
        });
    }

    @SuppressWarnings({ "deprecation" })
    Bitmap getViewBitmap(View view) {
        // Measures with unspecified specs so the view takes its natural size, then lays it out and
        // draws it into a new ARGB_8888 bitmap of that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Returns null here only when both sizes are non-positive. If just one is zero,
        // createBitmap throws, the exception is caught, and null is returned as well.
        if ((view.getMeasuredWidth() <= 0) && (view.getMeasuredHeight() <= 0)) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Let the view draw even though it is not attached to a window
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            // Through reflection, sets mIgnoreDirtyState on the view's attach info when that
            // object exists. A missing field or denied access throws and is caught below.
            attachInfoField.setAccessible(true);
            Object mAttachInfo = attachInfoField.get(view);
            if (mAttachInfo != null) {
                Field ignoreDirtyField = mAttachInfo.getClass().getDeclaredField("mIgnoreDirtyState");
                ignoreDirtyField.setAccessible(true);
                ignoreDirtyField.setBoolean(mAttachInfo, true);
            }

            // Forces the view visible so that draw produces content; the change stays on the view
            // afterwards.
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
        } catch (Exception e) {
        	Log.d(TAG, "getViewBitmap() e = " + e);
        }

        // A failure after createBitmap still returns the bitmap, created but not fully drawn.
        return bitmap;
    }

    private void registerCallback() {
        // Skipped while disconnected; onVROverlayResume calls this again on the next resume.
        if (null == mOverlayServiceManager) {
            return;
        }
        try {
            Log.d(TAG, "registerCallback()");
            // Registers with a fixed version string. A remote failure is only logged, so the
            // service has no callback until the next overlay resume.
            mOverlayServiceManager.registerCallbackVersion("2.1.8",
                    mOverlayActivityCallback);
        } catch (RemoteException e) {
            Log.d(TAG, "registerCallback() e = " + e);
        }
    }
}
