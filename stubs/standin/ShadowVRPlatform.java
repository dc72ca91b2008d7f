/*
 * Robolectric shadow of VRPlatform that answers its native overlay, dashboard, screenshot,
 * configuration and virtual-display methods from the static state of Device, so a test can read
 * back what the code pushed. The instance methods see the real platform object: overlay init
 * stores it in Device.platform, and the async screenshot posts the rendered frame back to it
 * through Device.post. Getters given an id with no overlay return null, false or -1.
 */
package standin;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.Surface;

import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for VRPlatform's native methods in the device's runtime library: routes each one to
 * {@link Device}.
 */
@Implements(VRPlatform.class)
public class ShadowVRPlatform {
    @RealObject
    private VRPlatform realPlatform;

    @Implementation
    protected int nativeOverlayInit(AssetManager am) {
        Device.platform = realPlatform;
        return Device.OK;
    }

    @Implementation
    protected boolean nativeScreenshotInit() {
        return true;
    }

    @Implementation
    protected int nativeOverlayOnResume() {
        return Device.OK;
    }

    @Implementation
    protected int nativeOverlayOnPause() {
        return Device.OK;
    }

    @Implementation
    protected int nativeOverlayOnDestroy() {
        Device.overlays.clear();
        return Device.OK;
    }

    /** The runtime captures its frame and hands it back through onScreenshotResult. */
    @Implementation
    protected boolean nativeTakeScreenshotAsync(int requestType, int cameraSource) {
        VRPlatform platform = realPlatform;
        Device.post(() -> platform.onScreenshotResult(requestType, Device.renderFrame()));
        return true;
    }

    @Implementation
    protected static int nativeCreateOverlay(int key) {
        return Device.createOverlay(key);
    }

    @Implementation
    protected static int nativeRecreateOverlay(int id, int key) {
        return Device.recreateOverlay(id, key);
    }

    @Implementation
    protected static int nativeDestroyOverlay(int id) {
        return Device.destroyOverlay(id);
    }

    @Implementation
    protected static int nativeSetOverlay(int id, Bitmap bm) {
        return Device.setBitmap(id, bm);
    }

    @Implementation
    protected static int nativeWaitSetOverlay(int id, Bitmap bm, int serial) {
        return Device.waitSetBitmap(id, bm, serial);
    }

    @Implementation
    protected static int nativeGetNextSerialNumber(int id) {
        return Device.nextSerial(id);
    }

    @Implementation
    protected static void nativeRemoveOverlaySerialNumber(int id, int serial) {
        Device.removeSerial(id, serial);
    }

    @Implementation
    protected static int nativeGetTotalCountInQueue() {
        return Device.queuedFrames();
    }

    @Implementation
    protected static int nativeShowOverlay(int id) {
        return Device.change(id, o -> o.shown = true);
    }

    @Implementation
    protected static int nativeHideOverlay(int id) {
        return Device.change(id, o -> o.shown = false);
    }

    @Implementation
    protected static boolean nativeIsOverlayShow(int id) {
        Device.Overlay o = Device.overlay(id);
        return o != null && o.shown;
    }

    @Implementation
    protected static int nativeSetOverlayTransformAbsolute(int id, double[] matrix) {
        return Device.change(id, o -> {
            o.absolute = matrix.clone();
            o.transformType = 1;
        });
    }

    @Implementation
    protected static int nativeSetOverlayTransformTrackedDeviceRelative(int id, double[] matrix) {
        return Device.change(id, o -> {
            o.fixed = matrix.clone();
            o.transformType = 2;
        });
    }

    @Implementation
    protected static float[] nativeGetOverlayTransformTrackedDeviceRelative(int id) {
        Device.Overlay o = Device.overlay(id);
        if (o == null || o.fixed == null) {
            return null;
        }
        float[] position = new float[o.fixed.length];
        for (int i = 0; i < position.length; i++) {
            position[i] = (float) o.fixed[i];
        }
        return position;
    }

    @Implementation
    protected static int nativeGetOverlayTransformType(int id) {
        Device.Overlay o = Device.overlay(id);
        return o == null ? -1 : o.transformType;
    }

    @Implementation
    protected static int nativeSetOverlayWidth(int id, float width) {
        return Device.change(id, o -> o.width = width);
    }

    @Implementation
    protected static int nativeSetOverlayHeight(int id, float height) {
        return Device.change(id, o -> o.height = height);
    }

    @Implementation
    protected static int nativeSetOverlaySize(int id, float size) {
        return Device.change(id, o -> o.size = size);
    }

    @Implementation
    protected static int nativeSetOverlayPose(int id, double[] pose) {
        return Device.change(id, o -> o.pose = pose.clone());
    }

    @Implementation
    protected static int nativeSetOverlayColor(int id, float r, float g, float b) {
        return Device.change(id, o -> o.color = new float[] {r, g, b});
    }

    @Implementation
    protected static float[] nativeGetOverlayColor(int id) {
        Device.Overlay o = Device.overlay(id);
        return o == null ? null : o.color.clone();
    }

    @Implementation
    protected static int nativeSetOverlayAlpha(int id, float alpha) {
        return Device.change(id, o -> o.alpha = alpha);
    }

    @Implementation
    protected static float nativeGetOverlayAlpha(int id) {
        Device.Overlay o = Device.overlay(id);
        return o == null ? -1 : o.alpha;
    }

    @Implementation
    protected static int nativeSetShowShadow(int id, boolean flag) {
        return Device.change(id, o -> o.showShadow = flag);
    }

    @Implementation
    protected static int nativeSetOverlayFocus(boolean focus) {
        Device.overlayFocus = focus;
        return Device.OK;
    }

    @Implementation
    protected static int nativeSetShadowAlpha(float alpha) {
        Device.shadowAlpha = alpha;
        return Device.OK;
    }

    @Implementation
    protected static int nativeSetSystemOverlayDuration(int duration) {
        Device.systemOverlayDuration = duration;
        return Device.OK;
    }

    @Implementation
    protected static int nativeResetZeroPose() {
        Device.recenterCount++;
        return Device.OK;
    }

    @Implementation
    protected static boolean nativeIsNativeDashboardCreated() {
        return Device.nativeDashboardCreated;
    }

    @Implementation
    protected static int nativeShowDashboard() {
        Device.dashboardShown = true;
        return Device.OK;
    }

    @Implementation
    protected static int nativeHideDashboard() {
        Device.dashboardShown = false;
        return Device.OK;
    }

    @Implementation
    protected static boolean nativeIsDashboardShown() {
        return Device.dashboardShown;
    }

    @Implementation
    protected static int nativeSetDashboard(Bitmap bm) {
        Device.dashboardBitmap = Device.copy(bm);
        return Device.OK;
    }

    @Implementation
    protected static int nativeWaitSetDashboard(Bitmap bm, int serial) {
        return Device.waitSetDashboard(bm, serial);
    }

    @Implementation
    protected static int nativeGetNextDashboardSerialNumber() {
        return Device.nextDashboardSerial();
    }

    @Implementation
    protected static void nativeRemoveDashboardSerialNumber(int serial) {
        Device.removeDashboardSerial(serial);
    }

    @Implementation
    protected static int nativeSetDashboardPose(double[] pose) {
        Device.dashboardPose = pose.clone();
        return Device.OK;
    }

    @Implementation
    protected static int nativeGazeBitmap(Bitmap bm) {
        Device.gazeBitmap = Device.copy(bm);
        Device.gazePushCount++;
        return Device.OK;
    }

    @Implementation
    protected static int nativeLoadingBitmap(Bitmap bm) {
        Device.loadingBitmap = Device.copy(bm);
        Device.loadingPushCount++;
        return Device.OK;
    }

    @Implementation
    protected static void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig config) {
        Device.pushed.put("nativeSetWatchDogConfig", config);
    }

    @Implementation
    protected static void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute attr) {
        Device.pushed.put("nativeSetPerformanceAttribute", attr);
    }

    @Implementation
    protected static void nativeSetStencilMeshAttribute(VRConfigServiceConnector.StencilMeshConfigAttribute attr) {
        Device.pushed.put("nativeSetStencilMeshAttribute", attr);
    }

    @Implementation
    protected static void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attr) {
        Device.pushed.put("nativeSetOverlayAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attr) {
        Device.pushed.put("nativeSetControllerBeamAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attr) {
        Device.pushed.put("nativeSetControllerPointAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute attr) {
        Device.pushed.put("nativeSetControllerArmModeAttributeClass", attr);
    }

    @Implementation
    protected static void nativeSetControllerTranslation(float x, float y, float z) {
        Device.pushed.put("nativeSetControllerTranslation", new float[] {x, y, z});
    }

    @Implementation
    protected static void nativeCustomizeChaperone(Bitmap bounds, Bitmap center, float floor, float ceiling, float boundsAlpha) {
        Device.pushed.put("nativeCustomizeChaperone",
                new Object[] {Device.copy(bounds), Device.copy(center), floor, ceiling, boundsAlpha});
    }

    @Implementation
    protected static int nativeVirtualDisplayAdd(Surface surface, int layout) {
        return Device.addVirtualDisplay(surface, layout);
    }

    @Implementation
    protected static void nativeVirtualDisplayRemove(int index) {
        Device.removeVirtualDisplay(index);
    }
}
