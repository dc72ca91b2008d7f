/*
 * Base platform layer for a VR activity. Lifecycle calls arriving here are relayed to up to three
 * connectors: a config-service connector and a Miracast connector built in the constructor, and a
 * service connector in mConnector that stays null unless a subclass assigns it. Input, overlay and
 * tracking callbacks go only to mConnector, and each forwarding method does nothing while its
 * target is null. Native overlay and screenshot setup run in onCreate, and overlay teardown runs
 * in onOverlayDestroy, both only when mConnector is set. Static natives expose overlay, dashboard,
 * controller and display control, and screenshots come back asynchronously through
 * onScreenshotResult.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class VRPlatform
{
    // Show or hide the loading logo
    private static boolean mShowLoadingLogo = true;

    /**
     * Request types passed to nativeTakeScreenshotAsync and matched again in onScreenshotResult: 0
     * hands the bitmap to the decorator, and 1 writes it to a PNG file.
     */
    private static final int REQUEST_SCREENSHOT_BITMAP = 0;
    private static final int REQUEST_SCREENSHOT_FILE = 1;

    /**
     * Mirror-screen mode values; off is -1, which keeps it apart from the three non-negative
     * display modes.
     */
    public static final int MIRROR_SCREEN_STEREO = 0;
    public static final int MIRROR_SCREEN_MONO = 1;
    public static final int MIRROR_SCREEN_DISTORTED_MONO = 2;
    public static final int MIRROR_SCREEN_OFF = -1;

    protected Context mContext;
    protected VRActivityDecorator mDecorator;
    /**
     * Created lazily by getVrModeService and then reused for the life of this object.
     */
    private VRVrModeService mVrModeService = null;

    private final String TAG = "VRPlatform";
    protected VRConfigServiceConnector mConfigServiceConnector = null;
    private VRMiracastConnector mMiracastConnector = null;

    /**
     * Set by the first triggerClientReady, so notifyInteractionMode runs at most once per
     * instance.
     */
    private boolean mNativeSDKInited = false;

    public VRPlatform(Context context, VRActivityDecorator decorator)
    {
        mContext = context;
        mDecorator = decorator;

        Log.d(TAG, "Constructor");
        // Both connectors are created here, so later lifecycle calls always reach them unless a
        // subclass clears the fields.
        if (mConfigServiceConnector == null)
            mConfigServiceConnector = new VRConfigServiceConnector(mDecorator);

        if (mMiracastConnector == null) {
            mMiracastConnector = new VRMiracastConnector(mDecorator);
        }

    }

    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");

        // Native overlay and screenshot setup depend on mConnector, so a subclass must assign it
        // before this runs. Otherwise both are skipped, and onOverlayDestroy later skips native
        // teardown as well.
        if (mConnector != null) {
            mConnector.onCreate((Activity)mContext, savedInstanceState);
            nativeOverlayInit(mContext.getAssets());
            nativeScreenshotInit();
        }

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onCreate((Activity)mContext, savedInstanceState);
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onCreate((Activity)mContext, savedInstanceState);
        }

        // Show or hide the loading logo
        try {
            // Reads the boolean manifest meta-data entry loadingLogo and defaults to true when the
            // key is absent. If the application has no meta-data at all, metaData is null and the
            // call throws; the catch then leaves the flag unchanged. Because the flag is static,
            // the latest onCreate of any instance decides what showLoadingLogo returns.
            mShowLoadingLogo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("loadingLogo", true);
        }catch(Exception e) {
            Log.e(TAG, "Exception when read 'showLogoImage' meta-data from AndroidManifest.xml");
        }
    }

    public abstract void setUsingRenderBaseActivity(boolean usingRenderBaseActivity);
    public abstract void setPresentView(View view);

    public abstract void onStart();

    /**
     * Only the config and Miracast connectors resume here; mConnector is resumed separately
     * through onVROverlayResume.
     */
    public void onResume()
    {
        Log.d(TAG, "onResume");
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVRActivityResume();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onVRActivityResume();
        }
    }

    public abstract void onLowMemory();
    public abstract void onStop();

    /**
     * Pauses only the config and Miracast connectors; mConnector and the native overlay are paused
     * by triggerClientPause.
     */
    public void onPause()
    {
        Log.d(TAG, "onPause");
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVRActivityPause();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onVRActivityPause();
        }
    }

    /**
     * Releases only the config and Miracast connectors. mConnector and the native overlay layer
     * are released by onOverlayDestroy, which must be called separately.
     */
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onDestroy();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onDestroy();
        }
    }

    public void onOverlayDestroy()
    {
        Log.d(TAG, "onOverlayDestroy");
        // The connector is torn down before the native overlay layer. Both are skipped when
        // mConnector is null, which matches onCreate, where nativeOverlayInit ran only under the
        // same condition.
        if (mConnector != null) {
            Log.d(TAG, "releasing mConnector");
            mConnector.onDestroy();
            Log.d(TAG, "releasing nativeOverlayOnDestroy");
            nativeOverlayOnDestroy();
        }

        Log.d(TAG, "onOverlayDestroy End");
    }

    /**
     * The verification result reaches the config connector first, then mConnector.
     */
    public void onVrEnvironmentVerifyCompleted(boolean passed)
    {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted");
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVrEnvironmentVerifyCompleted(passed);
        }
        if (mConnector != null) {
            mConnector.onVrEnvironmentVerifyCompleted(passed);
        }
    }

    public abstract void onWindowFocusChanged(boolean hasFocus);

    /**
     * Yields the context given to the constructor, or null if none was given.
     */
    protected Context getContext() {
        if (mContext != null) {
            return mContext;
        }
        return null;
    }

    /**
     * Builds the service from the stored context and decorator on the first call and returns the
     * same instance after that.
     */
    public VRVrModeService getVrModeService()
    {
        if (mVrModeService == null) {
            mVrModeService = new VRVrModeService(mContext, mDecorator);
        }
        return mVrModeService;
    }

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);
    public abstract void closeVrActivity();
    public abstract boolean dispatchKeyEvent (KeyEvent event);

    // for VRService
    protected VRBaseServiceConnector mConnector = null;

    /**
     * Button and ray events go only to mConnector and are dropped while it is null.
     */
    public void onButtonEvent(int actionEvent, int buttonId)
    {
        if (mConnector != null) {
            mConnector.onButtonEvent(actionEvent, buttonId);
        }
    }

    public void onButtonEvent(int actionEvent, int buttonId, int controller)
    {
        if (mConnector != null) {
            mConnector.onButtonEvent(actionEvent, buttonId, controller);
        }
    }

    public void onRayEvent(int sensorId, float x, float y, int timestamp)
    {
        if (mConnector != null) {
            mConnector.onRayEvent(sensorId, x, y, timestamp);
        }
    }

    /**
     * Subclasses can call these two natives; the private init and destroy natives are called only
     * from onCreate and onOverlayDestroy.
     */
    protected native int nativeOverlayOnPause();

    protected native int nativeOverlayOnResume();

    private native int nativeOverlayInit(AssetManager am);

    private native int nativeOverlayOnDestroy();

    public void onInteractionModeChange(int mode) {
        if (mConnector != null) {
           mConnector.onInteractionModeChange(mode);
        }
    }
    public void onGazeTriggerChange(int triggerType) {

        if (mConnector != null) {
            mConnector.onGazeTriggerChange(triggerType);
        }
    }

    public void onOverlayShow(int id) {
        Log.d(TAG,"VRActivity::onOverlayShow(int overlayId) overlayId=" + id);

        if (mConnector != null) {
            mConnector.onOverlayShow(id);
        }
    }

    public void onOverlayDismiss(int id) {
        Log.d(TAG,"VRActivity::onOverlayDismiss(int overlayId) overlayId=" + id);
        if (mConnector != null) {
            mConnector.onOverlayDismiss(id);
        }
    }

    public void onVROverlayResume() {
        Log.d(TAG,"onVROverlayResume()");

        if (mConnector != null) {
            mConnector.onVROverlayResume();
        }
    }

    /**
     * Readiness goes to all three connectors in turn. On the first call only, the current native
     * interaction mode and gaze trigger type are then pushed to mConnector.
     */
    public void triggerClientReady() {
        Log.d(TAG,"triggerClientReady()");

        if (mConnector != null) {
            mConnector.triggerClientReady();
        }

        if(mConfigServiceConnector !=null) {
            mConfigServiceConnector.triggerClientReady();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.triggerClientReady();
        }

        // The flag is set even when notifyInteractionMode finds mConnector null and only logs a
        // warning, so the push is not retried on later calls.
        if (!mNativeSDKInited) {
            notifyInteractionMode();
            mNativeSDKInited = true;
        }
    }

    /**
     * Unlike onPause, this pauses mConnector and then the native overlay layer; nothing happens
     * when mConnector is null.
     */
    public void triggerClientPause() {
        Log.d(TAG,"triggerClientPause()");

        if (mConnector != null) {
            mConnector.onVRActivityPause();
            nativeOverlayOnPause();
        }
    }

    public void onHMDLostTracking(boolean tracking) {
        Log.d(TAG,"onHMDLostTracking()");

        if (mConnector != null) {
            mConnector.onHMDLostTracking(tracking);
        }
    }

    public void onDefaultTriggerIdChanged(int id) {

        if (mConnector != null) {
            mConnector.onDefaultTriggerIdChanged(id);
        }

    }
    // Reads the controller model archive into a map of its entries.
    public HashMap<String, byte[]> getControllerModel(int type) {
        // Returns null both when the decorator has no descriptor for this type and when opening or
        // reading the stream throws IOException, so callers cannot tell the two cases apart.
        AssetFileDescriptor assetfd = mDecorator.getControllerModelFileDescriptor(type);
        if (assetfd != null) {
            try {
                return new ZipFileUtils(assetfd.createInputStream()).fileMap;
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Queries VRJniBridge for the interaction mode and gaze trigger type and reports them as
     * change events, so mConnector starts with the current values.
     */
    private void notifyInteractionMode() {
        Log.d(TAG,"notifyInteractionMode()");

        if (mConnector != null) {
            int mode = VRJniBridge.nativeGetInteractionMode();
            mConnector.onInteractionModeChange(mode);

            int triggerType = VRJniBridge.nativeGetGazeTriggerType();
            mConnector.onGazeTriggerChange(triggerType);
        } else {
            Log.w(TAG, "The object of mConnector should not be null.");
        }
    }

    // ---------------------------------------NDK microservice------------------------------------------
    protected static String mVRPlatformType = "unknown";
    /**
     * The type is static and shared by all instances; it reads unknown until something assigns
     * mVRPlatformType.
     */
    public static String getPlatformType(){
        return mVRPlatformType;
    }

    /**
     * mMiracastConnector is created in the constructor, so this can be called any time after
     * construction.
     */
    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback cb) {
        mMiracastConnector.registerCallback(cb);
    }

    /**
     * Static natives that act on overlays addressed by integer id and on the dashboard; they need
     * no VRPlatform instance.
     */
    public static native int nativeSetOverlay(int id, Bitmap bm);
    public static native int nativeWaitSetOverlay(int id, Bitmap bm, int waittime);
    public static native int nativeCreateOverlay(int id);
    public static native int nativeDestroyOverlay(int id);
    public static native int nativeRecreateOverlay(int id, int type);
    public static native int nativeShowOverlay(int id);
    public static native int nativeHideOverlay(int id);
    public static native int nativeSetOverlayTransformAbsolute(int id, double[] matrix3x4);
    public static native int nativeSetOverlayTransformTrackedDeviceRelative(int id, double[] matrix3x4);
    public static native float[] nativeGetOverlayTransformTrackedDeviceRelative(int id);
    public static native int nativeSetOverlayWidth(int id, float width);
    public static native int nativeSetOverlayHeight(int id, float height);
    public static native int nativeSetOverlaySize(int id, float size);
    public static native int nativeSetOverlayPose(int id, double[] newPose);
    public static native int nativeSetDashboardPose(double[] newPose);
    public static native int nativeGetOverlayTransformType(int id);
    public static native int nativeSetOverlayColor(int id, float r, float g, float b);
    public static native float[] nativeGetOverlayColor(int id);
    public static native int nativeSetOverlayAlpha(int id, float alpha);
    public static native float nativeGetOverlayAlpha(int id);
    public static native boolean nativeIsOverlayShow(int id);
    public static native int nativeGetTotalCountInQueue();
    public static native int nativeSetOverlayFocus(boolean focus);
    public static native int nativeShowDashboard();
    public static native int nativeHideDashboard();
    public static native boolean nativeIsDashboardShown();
    public static native int nativeSetDashboard(Bitmap bm);
    public static native int nativeWaitSetDashboard(Bitmap bm, int waittime);
    public static native int nativeGetNextSerialNumber(int id);
    public static native int nativeGetNextDashboardSerialNumber();
    public static native void nativeRemoveOverlaySerialNumber(int id, int snum);
    public static native void nativeRemoveDashboardSerialNumber(int snum);
    public static native int nativeSetSystemOverlayDuration(int duration);
    public static native boolean nativeIsNativeDashboardCreated();
    public static native int nativeSetShowShadow(int id, boolean flag);
    public static native int nativeSetShadowAlpha(float alpha);
    public static native int nativeLoadingBitmap(Bitmap bm);
    public static native int nativeGazeBitmap(Bitmap bm);
    private native boolean nativeScreenshotInit();
    private native boolean nativeTakeScreenshotAsync(int requestType, int cameraSource);
    /**
     * Starts an asynchronous capture from the given camera source. The image later reaches
     * onScreenshotResult with the bitmap request type and is passed to the decorator rather than
     * saved.
     */
    public boolean takeScreenshot(int cameraSource) {
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_BITMAP, cameraSource);
    }
    public static native int nativeResetZeroPose();
    public static native void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig watchDogConfig);
    public static native void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute performanceConfigAttribute);
    public static native void nativeSetStencilMeshAttribute(VRConfigServiceConnector.StencilMeshConfigAttribute stencilMeshConfigAttribute);
    public static native void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute OverlayAttribute);
    public static native void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute beamAttr);
    public static native void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute pointAttr);
    public static native void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute ArmModeAttr);

    //Reset Beam/Laser/Ray/End collection color.
    public static native void nativeSetControllerBeamStartColor(float red, float green, float blue, float alpha);
    //Reset Beam/Laser/Ray/End collection Line width and Line height.
    public static native void nativeSetControllerBeamWidth(float width, float height);
    //Reset Point offset for near or far object.
    public static native void nativeSetControllerTranslation(float ox, float oy, float oz);

    public static native void nativeSetControllerBeamAttribute(float[] config);
    public static native void nativeSetControllerArmModeAttribute(float[] value, int mode);
    public static native void nativeSetControllerPointAttribute(float[] config);

    public static native int nativeVirtualDisplayAdd(Surface surface, int layout);
    public static native void nativeVirtualDisplayRemove(int id);

    public static native String nativeGetSetting(String key);

    public static native void nativeCustomizeChaperone(Bitmap bounds,Bitmap center, float floor, float ceiling, float boundsAlpha );

    // Show or hide the loading logo
    public static boolean showLoadingLogo() {
        return mShowLoadingLogo;
    }

    // Call the method to get UT screenshot.
    protected boolean takeScreenshotForUT() {
        // Requests a capture from camera source 0, which onScreenshotResult saves as a PNG file
        // instead of sending it to the decorator.
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_FILE, 0);
    }

    /**
     * Does nothing for a null bitmap or an unknown request type. For the file type, the name is
     * Screenshot_ plus the capture time in yyyyMMdd-HHmmss form plus .png, placed in the public
     * Pictures/Screenshots folder.
     */
    public void onScreenshotResult(int requestType, final Bitmap bitmap) {

        if (null == bitmap) {
            return;
        }

        if (requestType == REQUEST_SCREENSHOT_BITMAP) {

            mDecorator.sendScreenshot(bitmap);

        } else if (requestType == REQUEST_SCREENSHOT_FILE) {

            // Save screenshot to the Pictures/Screenshots folder.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            // The directory is created if missing. If the file cannot be opened or written, the
            // method logs and returns without broadcasting.
            String dir = makeScreenshotsPath();
            String fname = "Screenshot_" + sdf.format(new Date()) + ".png";

            File file = new File(dir, fname);

            try {
                FileOutputStream stream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage()); 
                return;
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage()); 
                return;
            }

            // The broadcast carries the saved file's path in the file_location extra so receivers
            // can locate it.
            Intent intent = new Intent("com.htc.ACTION_SCREENSHOT_SAVED");     
            intent.setType("image/png");
            intent.putExtra("file_location", file.getPath());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Returns the absolute Pictures/Screenshots path with a trailing slash, creating the folder
     * and its parents on first use.
     */
    private String makeScreenshotsPath() {
        String baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        String dir = baseDir + "/" + "Screenshots" + "/";

        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        return dir;
    }
}
