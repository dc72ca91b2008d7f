/*
 * Checks PermissionManager against a running MainActivity, with StandIns installed before each
 * test. scene() stores the PermissionMgr_property config, launches the activity through
 * VRActivityTest and sets up the shared manager, while request() feeds the callback results into
 * results. The tests cover a 3D request through the permission service and the 2D path that posts
 * a notification and asks Android after a worker-thread wait. They also cover a pause that fails a
 * pending request, missing services, a failing notification API, and how isShow2D() and
 * showDialogOnVRScene() settle for several configs.
 */
package com.htc.vr.permission.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalbevia.cenariovr.MainActivity;
import com.htc.vr.sdk.VRActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import standin.NotificationServiceStandIn;
import standin.StandIns;
import vive.wave.vr.oem.notification.server.IVRNServiceAgent;
import vive.wave.vr.oem.notification.server.NotificationItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Config key under which the manager's settings are stored in StandIns.configService.
     */
    private static final String PROPERTY = "PermissionMgr_property";
    /**
     * Config whose behavior.show_2d_notify is true, which selects the 2D path.
     */
    private static final String SHOW_2D = "{\"behavior\":{\"show_2d_notify\":true}}";
    /**
     * Holds every GrantedResult in callback order; JUnit creates a fresh instance per test, so the
     * list starts empty each time.
     */
    private final List<GrantedResult> results = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void setUp() {
        StandIns.install();
    }

    /** MainActivity running, and the manager set up from it as a scene does. */
    private PermissionManager scene(String config) {
        // Stored before the activity starts and the manager is set up, so the config is already in
        // place for them; in these tests null leads to the 3D path.
        StandIns.configService.values.put(PROPERTY, config);
        activity = VRActivityTest.launch().get();
        // The shared instance, unlike manager() below, which builds its own.
        PermissionManager manager = PermissionManager.getInstance();
        manager.setActivity(activity);
        manager.setPackageName(activity.getPackageName());
        VRActivityTest.idle();
        return manager;
    }

    private void request(PermissionManager manager, String... permissions) {
        manager.requestPermissions(permissions, results::add);
    }

    @Test
    public void asksThePermissionServiceIn3D() {
        PermissionManager manager = scene(null);
        // Denied after setup and before the request, so only CAMERA comes back false.
        StandIns.permissionService.denied.add(CAMERA);
        assertTrue(manager.isInitialized());
        VRActivityTest.idle();
        request(manager, AUDIO, CAMERA);
        VRActivityTest.idle();
        assertEquals(1, results.size());
        assertArrayEquals(new String[] {AUDIO, CAMERA}, results.get(0).requestPermissions);
        assertArrayEquals(new boolean[] {true, false}, results.get(0).result);
        // The permission service saw the app's package exactly once.
        assertEquals(List.of(activity.getPackageName()), StandIns.permissionService.packages);
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(AUDIO));
        assertEquals(PackageManager.PERMISSION_DENIED, activity.checkSelfPermission(CAMERA));
        assertTrue(manager.isInitialized());
    }

    @Test
    public void postsTheNotificationThenAsksAndroidIn2D() throws InterruptedException {
        PermissionManager manager = scene(SHOW_2D);
        long start = System.nanoTime();
        request(manager, CAMERA);
        VRActivityTest.idle();
        ShadowActivity shadow = shadowOf(activity);
        // Right after the request, Android has not been asked yet; the worker thread joined next
        // must finish first.
        assertNull(shadow.getLastRequestedPermission());
        ((Thread) ReflectionHelpers.getField(manager, "mWorkThread")).join(10000);
        // The worker thread takes at least 5,000,000,000 ns (5 s) from the request, while the join
        // above waits up to 10 s.
        assertTrue(System.nanoTime() - start >= 5_000_000_000L);
        NotificationServiceStandIn service = StandIns.notificationService;
        String pkg = activity.getPackageName();
        // The notification service was called with the activity's flattened component name, the
        // package, a slash and MainActivity's full class name.
        assertEquals(List.of(pkg + "/" + MainActivity.class.getName()), service.callers);
        assertEquals(Set.of(pkg), service.whiteList);
        assertEquals(1, service.posted.size());
        NotificationItem item = service.posted.get(0);
        assertEquals(List.of(activity.getString(R.string.notify_key), activity.getString(R.string.notify_title),
                        activity.getString(R.string.notify_content), pkg),
                List.of(item.getKey(), item.getTitle(), item.getContent(), item.getPackageName()));
        assertArrayEquals(new String[] {CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // Android is asked with request code 1.
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        assertTrue(manager.isInitialized());
    }

    @Test
    public void aPauseFailsThe3DRequestAndSkipsRequestsUntilResume() {
        PermissionManager manager = scene(null);
        manager.isInitialized();
        VRActivityTest.idle();
        // Two requests are made before the pause, and only the first ever gets a callback.
        request(manager, AUDIO, CAMERA);
        request(manager, AUDIO);
        // The pause reports the in-flight request as all false right away, without an idle.
        manager.onPauseAndReturnFail();
        assertEquals(1, results.size());
        assertArrayEquals(new String[] {AUDIO, CAMERA}, results.get(0).requestPermissions);
        assertArrayEquals(new boolean[] {false, false}, results.get(0).result);
        VRActivityTest.idle();
        assertEquals(1, results.size());
        assertFalse(manager.isInitialized());
        // While paused, a new request is dropped with no callback.
        request(manager, CAMERA);
        VRActivityTest.idle();
        assertEquals(1, results.size());
        // After onResume the manager is initialized again, and the next CAMERA request is granted.
        manager.onResume();
        assertTrue(manager.isInitialized());
        request(manager, CAMERA);
        VRActivityTest.idle();
        assertEquals(2, results.size());
        assertArrayEquals(new boolean[] {true}, results.get(1).result);
    }

    @Test
    public void withoutItsServicesA3DRequestFailsAndA2DOneAsksAndroidAtOnce() {
        PermissionManager manager = scene(null);
        assertTrue(manager.isInitialized());
        VRActivityTest.idle();
        // Removing the permission package after initialization makes the next request fail at once
        // with false.
        StandIns.removePermissionPackage();
        request(manager, CAMERA);
        assertEquals(1, results.size());
        assertArrayEquals(new boolean[] {false}, results.get(0).result);
        // released once, as a device allows: a second unbind throws "Service not registered"
        Object connection = ReflectionHelpers.getField(manager, "mConnection");
        assertEquals(1, Collections.frequency(shadowOf(activity.getApplication()).getUnboundServiceConnections(), connection));
        assertFalse(manager.isInitialized());
        // With the manager no longer initialized, this request gets no callback and never reaches
        // the permission service.
        request(manager, CAMERA);
        VRActivityTest.idle();
        assertEquals(1, results.size());
        assertTrue(StandIns.permissionService.packages.isEmpty());

        shadowOf(activity.getPackageManager()).removeService(StandIns.NOTIFICATION_SERVICE);
        // A fresh manager with SHOW_2D and no notification service still reports 2D, asks Android
        // directly with code 1 and posts nothing.
        PermissionManager other = manager(SHOW_2D);
        VRActivityTest.idle();
        assertTrue(other.isShow2D());
        request(other, AUDIO);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(StandIns.notificationService.posted.isEmpty());
    }

    @Test
    public void a2DRequestWhoseNotificationApiFailsIsDroppedAndFreesTheManager() throws InterruptedException {
        PermissionManager manager = scene(SHOW_2D);
        // Binds the notification intent to a Stub whose getApi throws RemoteException.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(StandIns.NOTIFICATION_ACTION).setComponent(StandIns.NOTIFICATION_SERVICE),
                StandIns.NOTIFICATION_SERVICE, new IVRNServiceAgent.Stub() {
                    @Override
                    public IBinder getApi(String callingActivity, int apiVersion) throws RemoteException {
                        throw new RemoteException("gone");
                    }
                });
        request(manager, CAMERA);
        VRActivityTest.idle();
        ((Thread) ReflectionHelpers.getField(manager, "mWorkThread")).join(10000);
        // The request is dropped: Android is never asked, yet the manager stays initialized.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(manager.isInitialized());
    }

    /**
     * Stores the config, then builds a separate manager that has only the activity set.
     */
    private PermissionManager manager(String config) {
        StandIns.configService.values.put(PROPERTY, config);
        PermissionManager manager = new PermissionManager();
        manager.setActivity(activity);
        return manager;
    }

    /** isShow2D() of a manager set up now, before and after the config service answers. */
    private String show2D(String config) {
        PermissionManager manager = manager(config);
        boolean before = manager.isShow2D();
        VRActivityTest.idle();
        assertEquals(!manager.isShow2D(), manager.showDialogOnVRScene());
        return before + " " + manager.isShow2D();
    }

    @Test
    public void reportsGrantsAndTheDialogMode() {
        PermissionManager manager = scene(null);
        assertFalse(manager.isPermissionGranted(CAMERA));
        assertTrue(manager.shouldGrantPermission(CAMERA));
        // Granting CAMERA flips both answers.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(manager.isPermissionGranted(CAMERA));
        assertFalse(manager.shouldGrantPermission(CAMERA));

        // null and an explicit false stay false, while SHOW_2D and the malformed {bad turn true
        // only after idle; with the config service removed, isShow2D() is true from the start.
        assertEquals("false false", show2D(null));
        assertEquals("false true", show2D(SHOW_2D));
        StandIns.removePermissionPackage();
        assertEquals("false false", show2D("{\"behavior\":{\"show_2d_notify\":false}}"));
        assertEquals("false true", show2D("{bad"));
        shadowOf(activity.getPackageManager()).removeService(StandIns.CONFIG_SERVICE);
        assertEquals("true true", show2D(SHOW_2D));
    }
}
