/*
 * Robolectric shadows stand in for the VR SDK's native methods and Android's hidden
 * ActivityClient, and do no native work. Queries return values read from the static fields of
 * Device, and pushed settings are stored in those fields. Lifecycle calls are passed on to Device,
 * which then makes the runtime's callbacks.
 */
package standin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Surface;

import com.htc.vr.sdk.RenderBase;
import com.htc.vr.sdk.VR;
import com.htc.vr.sdk.VRActivity;
import com.htc.vr.sdk.VRCameraService;
import com.htc.vr.sdk.VRConfigServiceConnector;
import com.htc.vr.sdk.VRCoreBridge;
import com.htc.vr.sdk.VRJniBridge;
import com.htc.vr.sdk.WvrBridge;
import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-ins for the device's native libraries (vr_jni, wvr_api) behind the smaller classes that
 * declare natives, and for the Android VR manager. Each answers from {@link Device}.
 */
public final class Natives {
    private Natives() {
    }

    @Implements(VRActivity.class)
    public static class ShadowVRActivity extends ShadowActivity {
        @Implementation
        protected boolean nativeIsSupportSvr() {
            return Device.svrSupported;
        }

        @Implementation
        protected static void setViewportOffset(float zoom, float intraOcularDistance, boolean isSVRPlatform) {
            Device.viewportOffsets.add(new Object[] {zoom, intraOcularDistance, isSVRPlatform});
        }
    }

    @Implements(VR.class)
    public static class ShadowVR {
        @Implementation
        protected boolean nativeIsSupportSvr() {
            return Device.svrSupported;
        }
    }

    @Implements(VRJniBridge.class)
    public static class ShadowVRJniBridge {
        @Implementation
        protected static int nativeGetInteractionMode() {
            return Device.interactionMode;
        }

        @Implementation
        protected static int nativeGetGazeTriggerType() {
            return Device.gazeTriggerType;
        }

        @Implementation
        protected static int nativeGetWaveSDKVersion() {
            return Device.sdkVersion;
        }
    }

    /** The runtime's native core, told of the activity's create, resume and pause. */
    @Implements(VRCoreBridge.class)
    public static class ShadowVRCoreBridge {
        @Implementation
        protected static void nativeNotifyActivityCreate(Activity activity) {
            Device.coreActivity = activity;
        }

        @Implementation
        protected static void nativeNotifyActivityResume() {
            Device.coreResumed(true);
        }

        @Implementation
        protected static void nativeNotifyActivityPause() {
            Device.coreResumed(false);
        }
    }

    @Implements(WvrBridge.class)
    public static class ShadowWvrBridge {
        @Implementation
        protected static void nativeSetRuntimeVerion(int version) {
            Device.runtimeVersion = version;
        }
    }

    @Implements(WvrVRPlatform.class)
    public static class ShadowWvrVRPlatform extends ShadowVRPlatform {
        @RealObject
        private WvrVRPlatform realPlatform;

        @Implementation
        protected void setClientActive(boolean active) {
            Device.setClientActive(realPlatform, active);
        }
    }

    @Implements(RenderBase.class)
    public static class ShadowRenderBase {
        @RealObject
        private RenderBase realRenderBase;

        /** On SVR the renderer runs the client itself: it is active from resume to pause. */
        @Implementation
        protected void nativeOnResume() {
            svrClientActive(true);
        }

        @Implementation
        protected void nativeOnPause() {
            svrClientActive(false);
        }

        private void svrClientActive(boolean active) {
            Object owner = ReflectionHelpers.getField(realRenderBase, "mContext");
            Object platform = owner instanceof VRActivity
                    ? ReflectionHelpers.getField(owner, "mVRPlatform") : null;
            if (platform instanceof SvrVRPlatform) {
                Device.setClientActive((SvrVRPlatform) platform, active);
            }
        }

        @Implementation
        protected void nativeSetCustomContextSurfaceType(int type) {
            Device.pushed.put("nativeSetCustomContextSurfaceType", type);
        }

        @Implementation
        protected void nativeVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
            Device.verifyCount++;
        }

        @Implementation
        protected void nativeHookSurface(Surface surface) {
            Device.pushed.put("nativeHookSurface", surface);
        }
    }

    @Implements(VRConfigServiceConnector.class)
    public static class ShadowVRConfigServiceConnector {
        @Implementation
        protected static void nativeSetNeckModelOffset(float vertical, float horizontal) {
            Device.pushed.put("nativeSetNeckModelOffset", new float[] {vertical, horizontal});
        }
    }

    /** The runtime's side of the camera service: it keeps the service and takes its frames. */
    @Implements(VRCameraService.class)
    public static class ShadowVRCameraService {
        @Implementation
        protected void nativeInit(VRCameraService service) {
            Device.cameraService = service;
        }

        @Implementation
        protected void nativeClean() {
            Device.cameraService = null;
        }

        @Implementation
        protected void nativeOnFrameAvailable(byte[] data, int width, int height, int format) {
            Device.cameraFrames++;
            Device.cameraFrame = new Object[] {data, width, height, format};
        }
    }

    /**
     * The Android VR manager: VR mode is granted only to a listener that is installed and that the
     * user enabled in Settings.Secure "enabled_vr_listeners"; otherwise the Activity's request
     * fails with NameNotFoundException, as on a device.
     */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class ShadowActivityClient {
        /**
         * The token is ignored here, so the VR mode becomes one process-wide flag in Device.
         * Android instead applies the request to the activity that the token names.
         */
        @Implementation
        protected int setVrMode(IBinder token, boolean enabled, ComponentName listener) {
            String enabledListeners = Settings.Secure.getString(
                    RuntimeEnvironment.getApplication().getContentResolver(), "enabled_vr_listeners");
            boolean installed;
            try {
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getServiceInfo(listener, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            if (!installed || enabledListeners == null
                    || !enabledListeners.contains(listener.flattenToString())) {
                return -1;
            }
            Device.vrModeEnabled = enabled;
            return 0;
        }
    }
}
