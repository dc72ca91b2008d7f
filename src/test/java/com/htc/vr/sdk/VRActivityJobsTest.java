/*
 * Drives MainActivity, and a plain Activity that wraps VR, through Robolectric to check the jobs
 * the VR client runs beside rendering. These are screenshots requested over the OEM binder or by
 * holding both volume keys, controller models read from a service archive, touch gestures that set
 * viewport zoom and eye offset, volume keys, mirror-screen settings, and the switch to SVR
 * behaviour. Each test starts from StandIns.install(), then reads results from the shared Device
 * record and the server object. Timed behaviour is stepped by advancing the main looper's clock
 * with idleFor, so assertions placed between steps pin down when something happens.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.dalbevia.cenariovr.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Device;
import standin.StandIns;
import standin.VRServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VRActivityJobsTest {
    /**
     * Broadcast action that saved() filters on; each screenshot written to storage is expected to
     * be announced with it, and OEM-requested screenshots are expected not to be.
     */
    private static final String SAVED = "com.htc.ACTION_SCREENSHOT_SAVED";
    private VRServiceStandIn server;

    @Before
    public void setUp() {
        // Runs before every test; the tests rely on Device counters such as verifyCount starting
        // over, for example by expecting exactly 1 after a single launch.
        StandIns.install();
        server = StandIns.vrService;
    }

    /** A plain Activity that runs the VR client through the wrapper. */
    public static class WrapperActivity extends Activity {
        /**
         * Assigned in onCreate, so every other override depends on onCreate having run first.
         */
        VR vr;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // VR gets the Activity itself and then sees each lifecycle call; the setup calls below
            // run after super, and the teardown calls run before it.
            vr = new VR(this);
            vr.onCreate(savedInstanceState);
        }

        @Override
        protected void onStart() {
            super.onStart();
            vr.onStart();
        }

        @Override
        protected void onResume() {
            super.onResume();
            vr.onResume();
        }

        @Override
        protected void onPause() {
            vr.onPause();
            super.onPause();
        }

        @Override
        protected void onStop() {
            vr.onStop();
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            vr.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Focus changes go to vr alone; the wrapper test expects the server to see the client
            // as focused after resume.
            vr.onWindowFocusChanged(hasFocus);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Short-circuits, so super only gets a key vr did not consume; a volume key that vr
            // handles returns true and skips the default handling.
            return vr.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // vr sees every touch, but its answer is dropped; the return value is the normal view
            // dispatch result.
            vr.dispatchTouchEvent(event);
            return super.dispatchTouchEvent(event);
        }
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; this is how tests
        // step through the three-second screenshot hold and the 300 ms wait before gesture offsets
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static KeyEvent key(int action, int code, int repeat) {
        // Down time and event time are both 0; repeat is the repeat count, so a value of 1 stands
        // for the auto-repeat of a held key.
        return new KeyEvent(0, 0, action, code, repeat);
    }

    /** A touch event with pointers 0, 1, ... at the given x, y pairs; action may carry an index. */
    private static MotionEvent touch(int action, float... xy) {
        // An odd number of values drops the last one. For example, (50, 100, 250, 100) gives two
        // pointers: id 0 at (50, 100) and id 1 at (250, 100).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Zero meta and button state, precision 1 for both axes, and device, edge flags, source
        // and flags all 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int second(int action) {
        // Writes pointer index 1 into the action's index bits, so ACTION_POINTER_DOWN (5) becomes
        // 5 | 1 << 8 = 261, meaning the second finger went down.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    private static float width(Activity activity) {
        Point size = new Point();
        // Real display width in pixels; the drag tests express moves as fractions of it, and a
        // move of width / 4 is expected to give an offset of 0.25.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size.x;
    }

    private static void assertOffset(float zoom, float ipd, boolean svr) {
        // Only the latest push counts, read as {zoom, ipd, svr flag} with floats compared within
        // 1e-5; this throws if nothing was pushed yet.
        Object[] last = Device.viewportOffsets.get(Device.viewportOffsets.size() - 1);
        assertEquals(zoom, (float) last[0], 1e-5f);
        assertEquals(ipd, (float) last[1], 1e-5f);
        assertEquals(svr, last[2]);
    }

    private static List<Intent> saved() {
        List<Intent> saved = new ArrayList<>();
        // Every broadcast the application sent during this test, narrowed to screenshot
        // announcements.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SAVED.equals(i.getAction())) {
                saved.add(i);
            }
        }
        return saved;
    }

    private static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    private static int musicVolume() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void oemBinderGetsTheScreenshotItRequests() throws Exception {
        ActivityController<MainActivity> controller = VRActivityTest.launch();
        // Requests a screenshot over the OEM binder; the image is expected back on that binder at
        // 640 x 360, and no saved-file broadcast is expected.
        server.oem.requestScreenshot(0);
        VRActivityTest.idle();
        assertEquals(1, server.oem.screenshots.size());
        assertEquals(640, server.oem.screenshots.get(0).getWidth());
        assertEquals(360, server.oem.screenshots.get(0).getHeight());
        assertTrue(saved().isEmpty());

        // Pausing is expected to unhook the client from the OEM binder.
        controller.pause();
        assertNull(server.oem.client);
    }

    @Test
    public void bothVolumeKeysHeldThreeSecondsSaveAScreenshot() throws Exception {
        MainActivity activity = VRActivityTest.launch().get();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        // At 10 ms short of three seconds after the second key went down, nothing is saved; 30 ms
        // more, reaching 3020 ms, crosses the mark.
        idleFor(2990);
        assertTrue(saved().isEmpty());
        idleFor(30);

        assertEquals(1, saved().size());
        Intent intent = saved().get(0);
        // The broadcast carries the MIME type and the saved file's path in the file_location
        // extra.
        assertEquals("image/png", intent.getType());
        File file = new File(intent.getStringExtra("file_location"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots"), file.getParentFile());
        // The name is Screenshot_, eight digits, a dash, six digits, then .png; the name itself
        // serves as the failure message.
        assertTrue(file.getName(), file.getName().matches("Screenshot_\\d{8}-\\d{6}\\.png"));
        byte[] png = Files.readAllBytes(file.toPath());
        // Decoding the saved bytes shows that a real PNG was written at the 640-pixel frame width.
        assertEquals(640, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void screenshotKeysLetGoEarlyTakeNoneAndRepeatsTakeOne() {
        MainActivity activity = VRActivityTest.launch().get();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        idleFor(2000);
        // Releasing one key at 2000 ms cancels the pending save, and 5000 ms more still yields
        // nothing.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        idleFor(5000);
        assertTrue(saved().isEmpty());

        // Volume up was never released, so this press makes both keys held again and starts a new
        // hold.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        idleFor(1000);
        // The held key's auto-repeat does not produce a second screenshot: after the wait exactly
        // one is saved.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1));
        idleFor(5000);
        assertEquals(1, saved().size());
    }

    @Test
    public void controllerModelComesFromTheServiceArchive() {
        byte[] obj = "v 0 0 0".getBytes();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Device 2's archive holds a directory entry and two files; the directory entry is
        // expected to be left out, which leaves 2 entries.
        server.controllerModels.put(2, Map.of("Overlay/", new byte[0], "Overlay/model.obj", obj,
                "Overlay/model.png", png));
        VRActivityTest.launch();

        Map<String, byte[]> model = Device.controllerModel(2);
        assertEquals(2, model.size());
        assertArrayEquals(obj, model.get("Overlay/model.obj"));
        assertArrayEquals(png, model.get("Overlay/model.png"));
        // A device that has no archive gives null.
        assertNull(Device.controllerModel(3));
        // Once the server stops offering the extension, even device 2 gives null, so the earlier
        // answer is not kept.
        server.offersExtension = false;
        assertNull(Device.controllerModel(2));
    }

    @Test
    public void oneFingerDragShiftsTheIntraOcularDistance() {
        MainActivity activity = VRActivityTest.launch().get();
        float w = width(activity);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        VRActivityTest.idle();
        // A first finger going down alone pushes no offset.
        assertTrue(Device.viewportOffsets.isEmpty());

        // Horizontal travel of a quarter of the width is expected to give an eye offset of 0.25
        // with zoom left at 1; the 20-pixel vertical drift does not show.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + w / 4, 120));
        // Offsets appear only after the looper runs, and 300 ms is enough in these tests.
        idleFor(300);
        assertOffset(1f, 0.25f, false);
    }

    @Test
    public void pinchZoomsAndAnyFingerUpDropsTheTrackedPoints() {
        MainActivity activity = VRActivityTest.launch().get();
        float w = width(activity);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        activity.dispatchTouchEvent(touch(second(MotionEvent.ACTION_POINTER_DOWN), 100, 100, 200, 100));
        VRActivityTest.idle();
        // The fingers start 100 px apart and end 200 px apart (50 to 250), so zoom is expected to
        // double with no eye offset.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        idleFor(300);
        assertOffset(2f, 0f, false);

        // A first finger down while two are still tracked (their up was missed) starts afresh.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        VRActivityTest.idle();
        // A tenth of the width gives an offset of 0.1, and zoom returns to 1, so the new gesture
        // does not carry over the earlier pinch.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + w / 10, 100));
        idleFor(300);
        assertOffset(1f, 0.1f, false);

        // One finger up drops both; the other finger's moves count for nothing.
        int offsets = Device.viewportOffsets.size();
        activity.dispatchTouchEvent(touch(second(MotionEvent.ACTION_POINTER_DOWN), 100, 100, 200, 100));
        activity.dispatchTouchEvent(touch(second(MotionEvent.ACTION_POINTER_UP), 100, 100, 200, 100));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
        idleFor(300);
        // The count is unchanged, so nothing was pushed after the pointer went up.
        assertEquals(offsets, Device.viewportOffsets.size());
    }

    @Test
    public void volumeKeysStepTheMusicStreamOnKeyDown() {
        MainActivity activity = VRActivityTest.launch().get();
        // Hardware volume keys are routed to the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        int volume = 5;
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Volume up is consumed on key down and raises the music stream by one step immediately,
        // from 5 to 6.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        assertEquals(volume + 1, musicVolume());
        // Key up leaves the volume alone.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertEquals(volume + 1, musicVolume());
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        // The repeat steps too: 6 goes to 5 and then to 4, which is volume - 1.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1));
        assertEquals(volume - 1, musicVolume());
    }

    @Test
    public void mirrorSettingReachesTheCallbackWhileResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        List<Integer> settings = new ArrayList<>();
        // Registered after create but before start, so the first report is the one delivered
        // around resume.
        controller.get().registerMirrorScreenSettingCallback(settings::add);
        controller.start().resume();
        VRActivityTest.idle();
        // With no global setting written, the report is MIRROR_SCREEN_OFF.
        assertEquals(List.of(VRPlatform.MIRROR_SCREEN_OFF), settings);

        setMirror(VRPlatform.MIRROR_SCREEN_MONO);
        assertEquals(List.of(VRPlatform.MIRROR_SCREEN_OFF, VRPlatform.MIRROR_SCREEN_MONO), settings);
        // After pause the setting still changes, but the callback hears nothing and stays at 2
        // entries.
        controller.pause();
        setMirror(VRPlatform.MIRROR_SCREEN_STEREO);
        assertEquals(2, settings.size());
    }

    private static void setMirror(int setting) {
        // Writes the global setting under VRMiracastConnector's key, then idles so any observer
        // runs before the assertions.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                VRMiracastConnector.MIRROR_SCREEN_SETTING, setting);
        VRActivityTest.idle();
    }

    @Test
    public void wrapperRunsAPlainActivityLikeVRActivity() {
        ActivityController<WrapperActivity> controller = Robolectric.buildActivity(WrapperActivity.class);
        controller.create().start().resume();
        VRActivityTest.idle();
        // Takes the first registered client; the test relies on it being the wrapper's only one.
        VRServiceStandIn.Client client = server.clients.values().iterator().next();
        assertTrue(client.started && client.resumed && client.focused);
        // The wrapper is expected to reach the same readiness as MainActivity: VR mode on,
        // verified once, ready once and a gaze bitmap drawn.
        assertTrue(Device.vrModeEnabled);
        assertEquals(1, Device.verifyCount);
        assertEquals(1, Device.readyCount);
        assertNotNull(Device.gazeBitmap);

        WrapperActivity activity = controller.get();
        int volume = 5;
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        // Key up is also consumed here, and the volume stays one step up.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        assertEquals(volume + 1, musicVolume());
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A drag of half the width gives an offset of 0.5.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + width(activity) / 2, 100));
        idleFor(300);
        assertOffset(1f, 0.5f, false);

        // Full teardown through the wrapper is expected to stop and unregister the client the same
        // way MainActivity does.
        controller.pause().stop().destroy();
        assertFalse(client.started);
        assertTrue(server.clients.isEmpty());
    }

    @Test
    public void svrDropsOrientationTakesTheSurfaceAndEndsTheProcess() {
        ActivityController<MainActivity> wvr = VRActivityTest.launch();
        // On WVR the requested orientation is kept, and hooking a Unity surface pushes nothing to
        // the runtime.
        wvr.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wvr.get().getRequestedOrientation());
        wvr.get().hookUnitySurface(new SurfaceView(wvr.get()));
        assertFalse(Device.pushed.containsKey("nativeHookSurface"));
        wvr.pause().stop().destroy();
        // Destroying a WVR activity leaves the process alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Counters are captured here because the first activity has already moved them.
        int verified = Device.verifyCount;
        int ready = Device.readyCount;
        // From here on the device reports SVR support, and the neck-model config carries only SVR
        // offsets.
        Device.svrSupported = true;
        server.config.put("neckmodel_property",
                "{\"svr_vertical_offset\":0.31,\"svr_horizontal_offset\":-0.12}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        List<Integer> mirror = new ArrayList<>();
        activity.registerMirrorScreenSettingCallback(mirror::add);
        controller.start().resume();
        VRActivityTest.idle();
        // SVR offsets are pushed as {vertical, horizontal}.
        assertArrayEquals(new float[] {0.31f, -0.12f},
                (float[]) Device.pushed.get("nativeSetNeckModelOffset"), 0);
        // One more ready and, below, one more verify than before, so the second launch ran the
        // full startup again.
        assertEquals(ready + 1, Device.readyCount);
        assertEquals(List.of(VRPlatform.MIRROR_SCREEN_OFF), mirror);
        assertTrue(activity.IsSVRPlatform());
        assertEquals("SVR", VRPlatform.getPlatformType());
        assertEquals(verified + 1, Device.verifyCount);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // On SVR a requested orientation is dropped and the activity stays unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.setCustomContextSurfaceType(2);
        assertEquals(2, Device.pushed.get("nativeSetCustomContextSurfaceType"));
        SurfaceView surface = new SurfaceView(activity);
        activity.hookUnitySurface(surface);
        // On SVR the holder's own Surface object reaches the runtime.
        assertSame(surface.getHolder().getSurface(), Device.pushed.get("nativeHookSurface"));

        controller.pause().stop().destroy();
        // On SVR, destroy ends the process, checked against this process id.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
