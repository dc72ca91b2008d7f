/*
 * Robolectric tests of MainActivity's link to the VR service: registration and lifecycle
 * reporting, turning VR mode on once, the enable dialog, refusing a server without API 1, a
 * server-driven finish, and gaze and loading frames. The class also holds the launch, idle and png
 * helpers that the other test classes call, so any change to their timing or output reaches those
 * tests as well. Results are read from the server object and the Device record that
 * StandIns.install() prepares before each test.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.dalbevia.cenariovr.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.Device;
import standin.StandIns;
import standin.VRServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VRActivityTest {
    private VRServiceStandIn server;

    @Before
    public void setUp() {
        StandIns.install();
        server = StandIns.vrService;
    }

    /** Runs the main looper through one display frame, which shown windows wait for. */
    public static void idle() {
        // Callers in every test class use this after a lifecycle step or a server call, before
        // asserting on its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** MainActivity created, started and resumed, with the runtime's answers delivered. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Creates, starts and resumes in one chain, then idles once so that server replies posted
        // to the main looper have arrived when callers assert.
        controller.create().start().resume();
        idle();
        return controller;
    }

    public static String png(int color) {
        // A 4 x 4 bitmap of one ARGB colour, such as 0xffff0000 for opaque red, written as a
        // lossless PNG and Base64 without line breaks so it fits inside a JSON string; readers
        // compare pixel (0, 0) with the same colour.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void registersWithTheServerAndFollowsTheActivity() throws Exception {
        // Create only: the client is expected to register and count as started before the activity
        // itself starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        idle();
        VRServiceStandIn.Client client = server.clients.values().iterator().next();
        // The registration bundle carries the API level, build version 2.1.8, validate false, and
        // the application and activity infos.
        assertEquals(Device.sdkVersion, client.info.getInt("APILevel"));
        assertEquals("2.1.8", client.info.getString("buildVersion"));
        assertFalse(client.info.getBoolean("validate"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                ((android.content.pm.ApplicationInfo) client.info.getParcelable("applicationInfo")).packageName);
        assertEquals(MainActivity.class.getName(),
                ((android.content.pm.ActivityInfo) client.info.getParcelable("activityInfo")).name);
        assertTrue(client.started);
        assertEquals(5, Device.runtimeVersion);

        controller.start().resume();
        idle();
        assertTrue(client.resumed && client.focused);
        assertNotNull(Device.connection);
        // After resume the server receives the package name as UTF-8 bytes.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                new String(server.received(), StandardCharsets.UTF_8));
        controller.pause().stop();
        // Pause and stop clear both resumed and focused.
        assertFalse(client.resumed || client.focused);
        controller.destroy();
        assertFalse(client.started);
        assertTrue(server.clients.isEmpty());
        // Destroy unregisters the client and unbinds from the service.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void serverReadyTurnsOnVrModeOnce() throws Exception {
        launch();
        assertTrue(Device.vrModeEnabled);
        assertEquals(1, Device.verifyCount);

        // A second serverReady on the client's token must not verify again, so verifyCount stays
        // at 1.
        server.clients.values().iterator().next().token.serverReady(false, false);
        idle();
        assertEquals(1, Device.verifyCount);
    }

    @Test
    public void vrModeNeedsTheFeatureAndAnEnabledListener() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VR_MODE, false);
        // Without the VR-mode system feature, VR mode is left off.
        launch().pause().stop().destroy();
        assertFalse(Device.vrModeEnabled);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VR_MODE, true);
        // The feature is on but no VR listeners are enabled, so VR mode stays off and the enable
        // dialog appears instead.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_vr_listeners", "");
        server.config.put("wavevr_service", "{\"show_enable_notify\":true,\"navigate_to_VR_helper\":false}");
        // The hint is split on &&, and the dialog shows the third part as its message.
        server.config.put("enableWaveVRServiceTextHint", "Enable VR&&Turn the VR service on&&Turn it on in settings");
        MainActivity activity = launch().get();
        assertFalse(Device.vrModeEnabled);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Turn it on in settings",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverWithoutApi1ShowsTheErrorAndFinishes() {
        server.minApi = 2;
        server.maxApi = 3;
        MainActivity activity = launch().get();
        // The message is built from the server's min and max API.
        String message = "Api1 is not supported by the server: min=2 max=3";
        assertEquals(message, ((TextView) activity.findViewById(com.htc.vr.R.id.left)).getText().toString());
        assertEquals(message, ((TextView) activity.findViewById(com.htc.vr.R.id.right)).getText().toString());
        // The message shows on both eye views; finishing waits, and has happened by 5 seconds.
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFinishesTheActivity() throws Exception {
        MainActivity activity = launch().get();
        server.finishClients();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renderReadyDrawsGazeFramesAndFirstLoadingFrame() {
        server.config.put("Loading", "{\"Loading\":[\"" + png(0xffff0000) + "\",\"" + png(0xff00ff00) + "\"]}");
        ActivityController<MainActivity> controller = launch();
        // Render ready builds 101 gaze frames; frame 0 is the one handed to the runtime, and
        // loading frame 0 likewise.
        assertEquals(101, VROverlayServiceManagerDecorator.mGazeAnimation.size());
        assertTrue(Device.gazeBitmap.sameAs(VROverlayServiceManagerDecorator.mGazeAnimation.get(0)));
        assertTrue(Device.loadingBitmap.sameAs(VRBaseServiceConnector.mLoadingAnimation.get(0)));

        controller.pause();
        idle();
        // Pause clears the gaze frames.
        assertTrue(VROverlayServiceManagerDecorator.mGazeAnimation.isEmpty());
    }
}
