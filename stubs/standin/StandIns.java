package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Installs the device's stand-ins with Robolectric before an Activity or Service is built: a
 * freshly booted device ({@link Device}), the VR service and its OEM binder and the overlay
 * service manager behind their bind intents, the VR server package with its meta-data and VR
 * listener, the VR mode feature, and the settings providers ({@link SettingsRows}).
 * Call it first in every test; the objects it installs stay reachable through these fields.
 */
public final class StandIns {
    public static final String SERVER = "com.htc.vr.core.server";
    public static final ComponentName VR_SERVICE = new ComponentName(SERVER, SERVER + ".VRService");
    public static final ComponentName VR_LISTENER = new ComponentName(SERVER, SERVER + ".VRListenerService");
    public static final ComponentName OVERLAY_MANAGER = new ComponentName(SERVER, SERVER + ".VROverlayServiceManager");
    public static final ComponentName CONFIG_SERVICE = new ComponentName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
    public static final String CONFIG_ACTION = "com.htc.vr.intent.action.OEMVRConfigService";
    public static final String PERMISSION_PACKAGE = "com.htc.packageinstallerforvr";
    public static final String PERMISSION_ACTION = PERMISSION_PACKAGE + ".permission.PermissionService";
    public static final ComponentName PERMISSION_SERVICE = new ComponentName(PERMISSION_PACKAGE, PERMISSION_ACTION);
    public static final String NOTIFICATION_ACTION = "com.htc.vr.singleton.notification.service";
    public static final ComponentName NOTIFICATION_SERVICE = new ComponentName("vive.wave.vr.oem", "vive.wave.vr.oem.notification.server.VRNotificationService");

    public static VRServiceStandIn vrService;
    public static VRConfigServiceStandIn configService;
    public static OverlayManagerStandIn overlayManager;
    public static DashboardHostStandIn dashboardHost;
    public static PermissionServiceStandIn permissionService;
    public static NotificationServiceStandIn notificationService;
    public static SettingsRows vrData;
    public static SettingsRows oemData;

    private StandIns() {
    }

    public static void install() {
        Device.reset();
        freshProcess();
        // The display's vsync follows the looper's clock instead of running ahead of it.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());

        pm.setSystemFeature(PackageManager.FEATURE_VR_MODE, true);
        // As on a device, unbindService does not call the connection's onServiceDisconnected.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        PackageInfo server = new PackageInfo();
        server.packageName = SERVER;
        server.applicationInfo = new ApplicationInfo();
        server.applicationInfo.packageName = SERVER;
        server.applicationInfo.metaData = new Bundle();
        server.applicationInfo.metaData.putInt("maxWaveServerVersion", 5);
        pm.installPackage(server);
        pm.addServiceIfNotPresent(VR_LISTENER);
        Settings.Secure.putString(app.getContentResolver(), "enabled_vr_listeners",
                VR_LISTENER.flattenToString());

        vrService = new VRServiceStandIn();
        bind(shadowApp, VR_SERVICE, vrService);
        vrData = Robolectric.setupContentProvider(SettingsRows.VrData.class, "vr_data2");
        oemData = Robolectric.setupContentProvider(SettingsRows.OemData.class, "oem_data");
        dashboardHost = new DashboardHostStandIn();
        overlayManager = new OverlayManagerStandIn(dashboardHost);
        bind(shadowApp, OVERLAY_MANAGER, overlayManager);
        // The OEM config service: by its component, and by its action as the one service that
        // resolves it (bound then with the action and the resolved component).
        configService = new VRConfigServiceStandIn();
        pm.addServiceIfNotPresent(CONFIG_SERVICE);
        pm.addIntentFilterForService(CONFIG_SERVICE, new IntentFilter(CONFIG_ACTION));
        bind(shadowApp, CONFIG_SERVICE, configService);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CONFIG_ACTION).setComponent(CONFIG_SERVICE), CONFIG_SERVICE, configService);
        // The permission package, its service bound by action and package.
        PackageInfo permission = new PackageInfo();
        permission.packageName = PERMISSION_PACKAGE;
        permission.applicationInfo = new ApplicationInfo();
        permission.applicationInfo.packageName = PERMISSION_PACKAGE;
        pm.installPackage(permission);
        permissionService = new PermissionServiceStandIn();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PERMISSION_ACTION).setPackage(PERMISSION_PACKAGE), PERMISSION_SERVICE, permissionService);
        // The notification service, the one service its action resolves to.
        notificationService = new NotificationServiceStandIn();
        pm.addServiceIfNotPresent(NOTIFICATION_SERVICE);
        pm.addIntentFilterForService(NOTIFICATION_SERVICE, new IntentFilter(NOTIFICATION_ACTION));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(NOTIFICATION_ACTION)
                .setComponent(NOTIFICATION_SERVICE), NOTIFICATION_SERVICE, notificationService);
        // The video encoder, the camera, and shared storage with its standard folders.
        VideoEncoderStandIn.install();
        CameraStandIn.install();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).mkdirs();
    }

    /** A device without the permission package: not installed, its service not bindable. */
    public static void removePermissionPackage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(PERMISSION_PACKAGE);
        shadowOf(app).declareComponentUnbindable(PERMISSION_SERVICE);
    }

    static void bind(ShadowApplication shadowApp, ComponentName component, IBinder binder) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
    }

    /**
     * Robolectric keeps one class loader for many tests; the project's static state is reset
     * here as a new process would have it.
     */
    @SuppressWarnings("unchecked")
    private static void freshProcess() {
        try {
            for (String[] f : new String[][] {
                    {"com.htc.vr.sdk.VRBaseServiceConnector", "mLoadingAnimation"},
                    {"com.htc.vr.sdk.VROverlayServiceManagerDecorator", "mGazeAnimation"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                ((List<Bitmap>) field.get(null)).clear();
            }
            for (String[] f : new String[][] {
                    {"com.htc.vr.unity.OEMConfig", "mInstance"},
                    {"com.htc.vr.unity.ContentProvider", "mInstance"},
                    {"com.htc.vr.unity.OEMContentProvider", "mInstance"},
                    {"com.htc.vr.permission.client.PermissionManager", "mInstance"},
                    {"com.htc.vr.permission.client.PermissionManager", "mPackageName"}}) {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
