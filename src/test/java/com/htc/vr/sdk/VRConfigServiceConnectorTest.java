/*
 * Tests how VRConfigServiceConnector reads JSON and plain-value settings from the VR service and
 * the OEM config service and pushes them to the runtime as attribute objects and arrays. The VR
 * service's map is usually tried first with the OEM service as fallback, though the stencil mesh
 * test expects the OEM value to win. Pushes are captured in Device.pushed by native method name,
 * so a missing key means that push never happened. The virtual wall is set on the connector's own
 * handler thread, which has to be idled before reading it.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import standin.Device;
import standin.StandIns;
import standin.VRConfigServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VRConfigServiceConnectorTest {
    /**
     * Tolerance for float comparisons; colour channels are byte / 255, so 0x80 has to match 128 /
     * 255.
     */
    private static final float D = 1e-4f;
    /**
     * A complete arm-model section in single-quote form for j(); serverReady expects head-to-elbow
     * 0.1, 0.2, 0.3, elbow-to-wrist z 0.4, pitch offset z 3, max 60 and raise depth 0.2 from it.
     */
    private static final String ARM = "{'head_to_elbow_offset':[0.1,0.2,0.3],'elbow_to_wrist_offset':[0,0,0.4],"
            + "'wrist_to_controller_offset':[0,0,0.05],'elbow_pitch_angle_offset':[1,2,3],'elbow_pitch_angle_min':0,"
            + "'elbow_pitch_angle_max':60,'elbow_yaxis_raise_height':0.1,'elbow_zaxis_raise_depth':0.2}";
    private Map<String, String> server;
    private VRConfigServiceStandIn oem;

    @Before
    public void setUp() {
        StandIns.install();
        // The VR service's config map; OEM values are kept in oem.values and in oem's wall fields.
        server = StandIns.vrService.config;
        oem = StandIns.configService;
    }

    /** Single quotes stand for double quotes, to keep the JSON readable. */
    private static String j(String json) {
        return json.replace('\'', '"');
    }

    @SuppressWarnings("unchecked")
    private static <T> T pushed(String nativeMethod) {
        // Unchecked cast to the type of the caller's variable: a wrong type fails at the
        // assignment with ClassCastException, and the result is null if nothing was pushed.
        return (T) Device.pushed.get(nativeMethod);
    }

    /** Waits for the connector's own thread, where the virtual wall is set. */
    private static void idleConnectorThread() {
        // Runs pending work on the connector handler's looper rather than on the main one.
        shadowOf(Device.platform.mConfigServiceConnector.mHandler.getLooper()).idle();
    }

    /** gaze, loading, block_bg and its colour as the runtime got them. */
    private static float[] overlayAttribute() {
        // Null here when nothing was pushed, which then fails with a NullPointerException.
        VRConfigServiceConnector.OverlayAttribute a = pushed("nativeSetOverlayAttributeClass");
        return new float[] {a.mEnableGaze, a.mEnableLoading, a.mEnableBlockBG, a.mBlockBGColorR, a.mBlockBGColorG,
                a.mBlockBGColorB};
    }

    private static String performance() {
        VRConfigServiceConnector.PerformanceConfigAttribute p = pushed("nativeSetPerformanceAttribute");
        // Policy and the two CPU affinity masks joined by spaces, for example "2 0f c0".
        return p.policy + " " + p.render_cpu_affinity_mask + " " + p.warp_cpu_affinity_mask;
    }

    private static String controller(String startColor, String endColor, String pointColor) {
        // The pointer section is a JSON string that holds JSON: after j(), \' becomes \", so the
        // pointer object arrives quoted inside its own string value and the connector is expected
        // to parse it a second time.
        return j("{'beam':{'start_width':0.1,'end_width':0.2,'length':3.5,'start_color':'" + startColor
                + "','end_color':'" + endColor + "'},'pointer':\"{\\'diameter\\':0.05,\\'distance\\':2.0,"
                + "\\'color\\':\\'" + pointColor + "\\'}\",'arm':" + ARM + "}");
    }

    private static String overlay(String blockColor) {
        // Gaze on, loading off, block background on with the given colour; expected back as 1, 0,
        // 1 followed by the colour's channels.
        return j("{'gaze':{'enable':1},'loading':{'enable':0},'block_bg':{'enable':1,'color':'" + blockColor + "'}}");
    }

    @Test
    public void serverReadyAppliesTheVrServiceConfig() {
        server.put("Loading", "{\"Loading\":[\"" + VRActivityTest.png(0xffff0000) + "\",\""
                + VRActivityTest.png(0xff00ff00) + "\"]}");
        // Comma-separated x, y and z, pushed as three floats.
        server.put("overlayControllerPosition", "0.2,-0.5,0.15");
        server.put("controller_property", controller("#FF800040", "#00FF00FF", "#0000FF80"));
        server.put("overlay_property", overlay("#336699"));
        // Expected out as "1 f0 30": policy -1 becomes 1, the empty render mask becomes f0, and
        // the warp mask is kept.
        server.put("performance_property", j("{'policy':-1,'render_cpu_affinity_mask':'','warp_cpu_affinity_mask':'30'}"));
        // The OEM service is only the fallback.
        oem.values.put("overlayControllerPosition", "9.0,9.0,9.0");
        oem.values.put("overlay_property", overlay("#FFFFFF"));
        VRActivityTest.launch();

        // Two Base64 PNGs decode into two loading frames with red first, and the first one is what
        // the runtime shows.
        assertEquals(2, VRBaseServiceConnector.mLoadingAnimation.size());
        assertEquals(0xffff0000, VRBaseServiceConnector.mLoadingAnimation.get(0).getPixel(0, 0));
        assertEquals(0xff00ff00, VRBaseServiceConnector.mLoadingAnimation.get(1).getPixel(0, 0));
        assertEquals(0xffff0000, Device.loadingBitmap.getPixel(0, 0));
        int pushes = Device.loadingPushCount;
        // Lost tracking plays the slider built from these frames, from the first one.
        Device.lostTracking(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pushes + 1, Device.loadingPushCount);

        assertArrayEquals(new float[] {0.2f, -0.5f, 0.15f}, pushed("nativeSetControllerTranslation"), D);
        VRConfigServiceConnector.ControllerBeamAttribute beam = pushed("nativeSetControllerBeamAttributeClass");
        // Start colour #FF800040 reads as R 1, G 128/255, B 0, A 64/255, and end colour #00FF00FF
        // as 0, 1, 0, 1.
        assertArrayEquals(new float[] {0.1f, 0.2f, 3.5f, 1f, 128 / 255f, 0f, 64 / 255f, 0f, 1f, 0f, 1f},
                new float[] {beam.mStartWidth, beam.mEndWidth, beam.mLength, beam.mStartColorR, beam.mStartColorG,
                        beam.mStartColorB, beam.mStartColorA, beam.mEndColorR, beam.mEndColorG, beam.mEndColorB,
                        beam.mEndColorA}, D);
        VRConfigServiceConnector.ControllerPointAttribute point = pushed("nativeSetControllerPointAttributeClass");
        // Pointer colour #0000FF80 gives full blue with alpha 128/255.
        assertArrayEquals(new float[] {0.05f, 2f, 0f, 0f, 1f, 128 / 255f}, new float[] {point.mPointDiameter,
                point.mPointDistance, point.mPointColorR, point.mPointColorG, point.mPointColorB, point.mPointColorA}, D);
        VRConfigServiceConnector.ControllerArmModelAttribute arm = pushed("nativeSetControllerArmModeAttributeClass");
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f, 3f, 60f, 0.2f}, new float[] {arm.mHeadToElbowOffsetX,
                arm.mHeadToElbowOffsetY, arm.mHeadToElbowOffsetZ, arm.mElbowToWristOffsetZ, arm.mElbowPitchAngleOffsetZ,
                arm.mElbowPitchAngleMax, arm.mElbowZAxisRaiseDepth}, D);
        // #336699 gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6, and the OEM's #FFFFFF
        // is not used.
        assertArrayEquals(new float[] {1f, 0f, 1f, 0.2f, 0.4f, 0.6f}, overlayAttribute(), D);
        assertEquals("1 f0 30", performance());
    }

    @Test
    public void serverReadyFallsBackToTheOemService() {
        // No overlay attributes from the VR service, and an empty performance value.
        server.put("performance_property", "");
        oem.values.put("overlayControllerPosition", "1.5,0.0,-2.25");
        oem.values.put("controller_property", j("{'beam':{'start_width':0.3,'end_width':0.4,'length':5,"
                + "'start_color':'','end_color':''},'pointer':'','arm':''}"));
        oem.values.put("overlay_property", overlay("#33669980"));
        oem.values.put("performance_property", j("{'policy':2,'render_cpu_affinity_mask':'0f','warp_cpu_affinity_mask':''}"));
        VRActivityTest.launch();

        // The position comes from the OEM service.
        assertArrayEquals(new float[] {1.5f, 0f, -2.25f}, pushed("nativeSetControllerTranslation"), D);
        VRConfigServiceConnector.ControllerBeamAttribute beam = pushed("nativeSetControllerBeamAttributeClass");
        // The beam still reaches the runtime with empty colour strings and empty pointer and arm
        // sections.
        assertEquals(5f, beam.mLength, D);
        // The OEM's #33669980 matches #336699 because the alpha pair is not read.
        assertArrayEquals(new float[] {1f, 0f, 1f, 0.2f, 0.4f, 0.6f}, overlayAttribute(), D);
        // OEM performance: policy 2, the 0f render mask kept, and the empty warp mask expected as
        // c0.
        assertEquals("2 0f c0", performance());
    }

    @Test
    public void noPerformanceFromTheVrServiceFallsBackToTheOemService() {
        // This time the VR service has no performance_property at all, and the result matches the
        // empty-value case.
        oem.values.put("performance_property", j("{'policy':2,'render_cpu_affinity_mask':'0f','warp_cpu_affinity_mask':''}"));
        VRActivityTest.launch();

        assertEquals("2 0f c0", performance());
    }

    @Test
    public void renderReadyAppliesStencilMeshNeckModelAndVirtualWall() {
        oem.values.put("stencilmesh_property", j("{'realtime':true,'center':[0.1,-0.2],'radius':[-1.0,0.5]}"));
        // Both services give a stencil mesh, and the OEM one is expected to win.
        server.put("stencilmesh_property", j("{'realtime':false,'center':[0.7,0.7],'radius':[0.7,0.7]}"));
        server.put("neckmodel_property", j("{'svr_vertical_offset':9,'svr_horizontal_offset':9,"
                + "'wvr_vertical_offset':0.075,'wvr_horizontal_offset':0.1}"));
        server.put("virtualWallTileImage", VRActivityTest.png(0xff0000ff));
        server.put("virtualWallCameraImage", VRActivityTest.png(0xffffff00));
        server.put("scaledTile", "2.0");
        server.put("scaledCamera", "0.5");
        server.put("extendHeight", "1.25");
        // Set so the test shows that the server's scaledTile wins when all three numbers parse.
        oem.wallScaledTile = 7f;
        VRActivityTest.launch();
        idleConnectorThread();

        VRConfigServiceConnector.StencilMeshConfigAttribute stencil = pushed("nativeSetStencilMeshAttribute");
        assertTrue(stencil.realtime);
        // Radii of -1.0 and 0.5 are both expected back as 1.
        assertArrayEquals(new float[] {0.1f, -0.2f, 1f, 1f},
                new float[] {stencil.center[0], stencil.center[1], stencil.radius[0], stencil.radius[1]}, D);
        assertEquals("WVR", VRPlatform.getPlatformType());
        // On WVR only the wvr_ offsets are used, and the svr_ 9s are ignored.
        assertArrayEquals(new float[] {0.075f, 0.1f}, pushed("nativeSetNeckModelOffset"), D);
        Object[] wall = pushed("nativeCustomizeChaperone");
        assertEquals(0xff0000ff, ((Bitmap) wall[0]).getPixel(0, 0));
        assertEquals(0xffffff00, ((Bitmap) wall[1]).getPixel(0, 0));
        // wall holds the tile bitmap, the camera bitmap, then scaled tile, scaled camera and
        // extend height as floats.
        assertArrayEquals(new Object[] {2f, 0.5f, 1.25f}, new Object[] {wall[2], wall[3], wall[4]});
    }

    @Test
    public void virtualWallFallsBackToTheOemGetters() {
        server.put("scaledTile", "2.0");
        // One unparsable number makes all three numbers come from the OEM getters, including the
        // two that parse on the server.
        server.put("scaledCamera", "not a number");
        server.put("extendHeight", "1.25");
        oem.wallTileImage = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        oem.wallTileImage.eraseColor(0xff00ffff);
        oem.wallScaledTile = 3f;
        oem.wallScaledCamera = 0.25f;
        oem.wallExtendHeight = 0.5f;
        VRActivityTest.launch();
        idleConnectorThread();

        Object[] wall = pushed("nativeCustomizeChaperone");
        assertEquals(0xff00ffff, ((Bitmap) wall[0]).getPixel(0, 0));
        // No camera image from the server and none set on the OEM side leaves slot 1 null.
        assertNull(wall[1]);
        assertArrayEquals(new Object[] {3f, 0.25f, 0.5f}, new Object[] {wall[2], wall[3], wall[4]});
    }

    @Test
    public void oemServiceConnectedSetsTheWatchdog() {
        oem.values.put("watchdog_config", j("{'default_timeout_ms':1000,'default_warning_ms':500,'submit_timeout_ms':"
                + "2000,'submit_warning_ms':1500,'unity_timeout_ms':3000,'unity_warning_ms':2500}"));
        VRActivityTest.launch();

        VRConfigServiceConnector.WatchDogConfig dog = pushed("nativeSetWatchDogConfig");
        // Six watchdog values in order: default, submit and unity, each as timeout then warning.
        assertArrayEquals(new int[] {1000, 500, 2000, 1500, 3000, 2500}, new int[] {dog.mDefaultTimeoutMs,
                dog.mDefaultWarningMs, dog.mSubmitTimeoutMs, dog.mSubmitWarningMs, dog.mUnityTimeoutMs,
                dog.mUnityWarningMs});
    }

    /** 2.1.8 is not at or below 2.0.27 (1 > 0), so connecting pushes no overlay attributes. */
    @Test
    public void oemServiceConnectedPushesNoOverlayAttributesForThisVersion() {
        StandIns.vrService.minApi = 2;
        StandIns.vrService.maxApi = 2;
        oem.values.put("overlayControllerPosition", "1.5,0.0,-2.25");
        oem.values.put("overlay_property", overlay("#336699"));
        oem.values.put("watchdog_config", j("{'default_timeout_ms':1,'default_warning_ms':1,'submit_timeout_ms':1,"
                + "'submit_warning_ms':1,'unity_timeout_ms':1,'unity_warning_ms':1}"));
        VRActivityTest.launch();

        // The watchdog still goes through, while the OEM's translation and overlay attributes do
        // not.
        assertTrue(Device.pushed.containsKey("nativeSetWatchDogConfig"));
        assertFalse(Device.pushed.containsKey("nativeSetControllerTranslation"));
        assertFalse(Device.pushed.containsKey("nativeSetOverlayAttributeClass"));
    }

    /** #RRGGBBAA and, where only three pairs are read, #RRGGBB are taken; any other form leaves 0. */
    @Test
    public void coloursOtherThanRrggbbOrRrggbbaaAreRefused() {
        // An invalid hex digit G, seven digits, and no leading #: each colour is expected to read
        // as all zero.
        server.put("controller_property", controller("#12345G78", "#1234567", "12345678"));
        server.put("overlay_property", overlay("#33669980"));
        VRActivityTest.launch();

        VRConfigServiceConnector.ControllerBeamAttribute beam = pushed("nativeSetControllerBeamAttributeClass");
        VRConfigServiceConnector.ControllerPointAttribute point = pushed("nativeSetControllerPointAttributeClass");
        // Widths and the diameter are kept; only the colours are zeroed.
        assertArrayEquals(new float[] {0.1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0.05f, 0f, 0f, 0f, 0f},
                new float[] {beam.mStartWidth, beam.mStartColorR, beam.mStartColorG, beam.mStartColorB,
                        beam.mStartColorA, beam.mEndColorR, beam.mEndColorG, beam.mEndColorB, beam.mEndColorA,
                        point.mPointDiameter, point.mPointColorR, point.mPointColorG, point.mPointColorB,
                        point.mPointColorA}, D);
        assertArrayEquals(new float[] {1f, 0f, 1f, 0.2f, 0.4f, 0.6f}, overlayAttribute(), D);
    }

    @Test
    public void rrggbbColoursAreOpaque() {
        server.put("controller_property", controller("#FF8000", "#00FF00", "#0000FF"));
        VRActivityTest.launch();

        VRConfigServiceConnector.ControllerBeamAttribute beam = pushed("nativeSetControllerBeamAttributeClass");
        VRConfigServiceConnector.ControllerPointAttribute point = pushed("nativeSetControllerPointAttributeClass");
        // A six-digit colour gets alpha 1.
        assertArrayEquals(new float[] {1f, 128 / 255f, 0f, 1f, 0f, 1f, 0f, 1f, 0f, 0f, 1f, 1f},
                new float[] {beam.mStartColorR, beam.mStartColorG, beam.mStartColorB, beam.mStartColorA,
                        beam.mEndColorR, beam.mEndColorG, beam.mEndColorB, beam.mEndColorA,
                        point.mPointColorR, point.mPointColorG, point.mPointColorB, point.mPointColorA}, D);
        // With all three colours valid, the arm model is pushed as well.
        assertTrue(Device.pushed.containsKey("nativeSetControllerArmModeAttributeClass"));
    }

    @Test
    public void aMissingKeyEndsItsStep() {
        // No "beam": pointer and arm are skipped and the overlay attributes are not tried.
        server.put("controller_property", j("{'pointer':{'diameter':0.05,'distance':2.0,'color':''},'arm':" + ARM + "}"));
        server.put("overlay_property", overlay("#336699"));
        // The watchdog lacks unity_warning_ms, so it is not pushed.
        oem.values.put("watchdog_config", j("{'default_timeout_ms':1,'default_warning_ms':1,'submit_timeout_ms':1,"
                + "'submit_warning_ms':1,'unity_timeout_ms':1}"));
        // The stencil mesh lacks center.
        oem.values.put("stencilmesh_property", j("{'realtime':true,'radius':[0.5,0.5]}"));
        // The neck model has only svr_ keys, which a WVR launch does not read.
        server.put("neckmodel_property", j("{'svr_vertical_offset':9,'svr_horizontal_offset':9}"));
        VRActivityTest.launch();

        // Startup still completes exactly once despite the failed steps.
        assertEquals(1, Device.readyCount);
        // Performance is absent from both services, so it is expected unpushed as well.
        for (String nativeMethod : new String[] {"nativeSetControllerBeamAttributeClass",
                "nativeSetControllerPointAttributeClass", "nativeSetControllerArmModeAttributeClass",
                "nativeSetOverlayAttributeClass", "nativeSetPerformanceAttribute", "nativeSetWatchDogConfig",
                "nativeSetStencilMeshAttribute", "nativeSetNeckModelOffset"}) {
            assertFalse(nativeMethod, Device.pushed.containsKey(nativeMethod));
        }
    }
}
