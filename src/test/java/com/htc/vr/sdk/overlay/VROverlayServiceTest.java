/*
 * Robolectric tests run a MainActivity and overlay services built with Robolectric.buildService
 * through showing, redrawing, placing, ray and button input, pause and resume, manager
 * reconnection and error results. setUp installs StandIns, puts two loading frames in the VR
 * service config and launches the activity. Each test then starts a PanelService, which asks the
 * base for an overlay of its type and shows its view each time onVROverlayResume runs. Results are
 * read back from Device, which holds overlay records keyed by overlay id, takes ray and button
 * events, and keeps the gaze and loading bitmaps pushed to it. Tests call VRActivityTest.idle
 * between a step and the assertions that depend on it.
 */
package com.htc.vr.sdk.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevia.cenariovr.MainActivity;
import com.htc.vr.sdk.VRActivityTest;
import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.VROverlayServiceManagerDecorator;
import com.htc.vr.sdk.VRPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.Device;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VROverlayServiceTest {
    /** An overlay service as an author writes one: it shows its view on every resume. */
    public static class PanelService extends VROverlayService {
        /**
         * Overlay type handed to VROverlayType on resume; start sets it before create so it is in
         * place when the base first calls onVROverlayResume.
         */
        int type;
        View view;

        @Override
        protected void onVROverlayResume() {
            // The class of the returned overlay, not type, picks the cast, so a type that yields
            // neither VRSystemOverlay nor VRCustomizeOverlay throws ClassCastException here.
            VROverlay overlay = getVROverlay(new VROverlayParams(new VROverlayType(type)));
            if (overlay instanceof VRSystemOverlay) {
                ((VRSystemOverlay) overlay).showOverlay(view);
            } else {
                ((VRCustomizeOverlay) overlay).showOverlay(view);
            }
        }
    }

    /** The activity's gaze and loading frames, as its overlay side keeps them. */
    static class Frames extends VROverlayServiceManagerDecorator {
        /**
         * Frame for a gaze percentage, read through this subclass from the decorator's static gaze
         * list; the gaze test compares Device.gazeBitmap against it.
         */
        static Bitmap gaze(int percentage) {
            return mGazeAnimation.get(percentage);
        }

        /**
         * Loading frame at an index of the decorator's static loading list, which the Loading
         * config from setUp fills.
         */
        static Bitmap loading(int index) {
            return mLoadingAnimation.get(index);
        }
    }

    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        StandIns.install();
        // Two loading frames, red then green, as PNG data in JSON under the Loading key; the
        // lost-tracking test expects exactly two pushes, one for each frame.
        StandIns.vrService.config.put("Loading", "{\"Loading\":[\"" + VRActivityTest.png(Color.RED)
                + "\",\"" + VRActivityTest.png(Color.GREEN) + "\"]}");
        // The controller is kept so tests can pause, resume, stop and destroy the activity under a
        // running service.
        activity = VRActivityTest.launch();
    }

    /**
     * The blue background lets tests check a pushed bitmap's corner pixel; the TextView sizes
     * itself from its text, so longer text gives a wider bitmap.
     */
    private static TextView text(String s) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(s);
        view.setBackgroundColor(Color.BLUE);
        return view;
    }

    /**
     * Fields are set on the instance before create(); the idle afterwards lets the base reach
     * onVROverlayResume, so the returned service already has its overlay shown.
     */
    private static PanelService start(int type, View view) {
        ServiceController<PanelService> controller = Robolectric.buildService(PanelService.class);
        controller.get().type = type;
        controller.get().view = view;
        controller.create();
        VRActivityTest.idle();
        return controller.get();
    }

    private static Device.Overlay onDevice(PanelService service) {
        // Looks up the device record by the service's current overlay id; after a pause and resume
        // the id changes, so the lookup has to be repeated, not kept.
        return Device.overlays.get(service.getVROverlay().getOverlayId());
    }

    @Test
    public void systemOverlayPutsTheViewOnItsDeviceId() {
        TextView view = text("Hello");
        PanelService service = start(VROverlayType.TYPE_SYSTEMOVERLAY, view);
        assertTrue(service.getVROverlay() instanceof VRSystemOverlay);
        Device.Overlay overlay = onDevice(service);
        // The record's key is the requested overlay type, and its bitmap is the view drawn at its
        // measured size.
        assertEquals(VROverlayType.TYPE_SYSTEMOVERLAY, overlay.key);
        assertEquals(view.getMeasuredWidth(), overlay.bitmap.getWidth());
        assertEquals(view.getMeasuredHeight(), overlay.bitmap.getHeight());
        assertEquals(Color.BLUE, overlay.bitmap.getPixel(0, 0));
    }

    @Test
    public void aViewEmptyInOneDimensionGivesNoBitmap() {
        PanelService service = start(VROverlayType.TYPE_SYSTEMOVERLAY, text("Line"));
        // With width 100 and height 0, getViewBitmap returns null instead of an empty bitmap.
        View line = new View(RuntimeEnvironment.getApplication());
        line.setMinimumWidth(100);
        assertNull(service.getViewBitmap(line));
    }

    @Test
    public void customizeOverlayShowsHidesPlacesAndRedraws() {
        TextView view = text("Hi");
        PanelService service = start(VROverlayType.TYPE_CUSTOMIZEOVERLAY, view);
        VRCustomizeOverlay overlay = (VRCustomizeOverlay) service.getVROverlay();
        Device.Overlay shown = onDevice(service);
        assertTrue(shown.shown && overlay.isOverlayShow());
        // The device width is the measured pixel width divided by 1440, so a 144-pixel view would
        // be 0.1 wide.
        assertEquals(view.getMeasuredWidth() / 1440f, shown.width, 0f);
        int width = shown.bitmap.getWidth();

        // A text change while shown is redrawn after idle, and the pushed bitmap grows with the
        // wider text.
        view.setText("Hi there, a longer line");
        VRActivityTest.idle();
        assertTrue(shown.bitmap.getWidth() > width);

        assertEquals(VROverlayError.None, overlay.setBlendOverlayColor(0.25f, 0.5f, 1f));
        // A red of 1.5 is refused while 1 was accepted above, and the refused call leaves the
        // earlier colour in place, as the read-back shows.
        assertEquals(VROverlayError.RequestFailed, overlay.setBlendOverlayColor(1.5f, 0f, 0f));
        VROverlayBlendColor color = overlay.getBlendOverlayColor();
        assertArrayEquals(new float[] {0.25f, 0.5f, 1f},
                new float[] {color.getRed(), color.getGreen(), color.getBlue()}, 0f);
        assertEquals(VROverlayError.None, overlay.setBlendOverlayAlpha(0.5f));
        assertEquals(0.5f, overlay.getBlendOverlayAlpha(), 0f);

        // Seven doubles reach the device record unchanged; an array of three is refused with
        // InvalidParameter.
        double[] pose = {0, 0, 0, 1, 0.5, 1, -2};
        assertEquals(VROverlayError.None, overlay.setOverlayPose(pose));
        assertArrayEquals(pose, shown.pose, 0);
        assertEquals(VROverlayError.InvalidParameter, overlay.setOverlayPose(new double[3]));
        // Each position setter also switches the transform type, so the last one called decides
        // it: Absolute after the two-value call, Fixed after the three-value call.
        assertEquals(VROverlayError.None, overlay.setOverlayAbsolutePosition(new double[] {1, 2}));
        assertEquals(VROverlayTransformType.Absolute, overlay.getOverlayTransformType());
        assertEquals(VROverlayError.None, overlay.setOverlayFixedPosition(new double[] {0, 1, -1}));
        assertEquals(VROverlayTransformType.Fixed, overlay.getOverlayTransformType());
        // getOverlayFixedPosition reports through the static X, Y and Z of VROverlayPosition, not
        // a return value, so those fields are read right after the call.
        overlay.getOverlayFixedPosition();
        assertArrayEquals(new float[] {0, 1, -1},
                new float[] {VROverlayPosition.X, VROverlayPosition.Y, VROverlayPosition.Z}, 0f);

        // Once hidden, text changes are not redrawn: the bitmap keeps the width it had when
        // hidden.
        assertEquals(VROverlayError.None, overlay.hideOverlay());
        assertFalse(shown.shown || overlay.isOverlayShow());
        width = shown.bitmap.getWidth();
        view.setText("Hidden");
        VRActivityTest.idle();
        assertEquals(width, shown.bitmap.getWidth());
    }

    @Test
    public void raysAndButtonsReachTheViewUnderTheRay() {
        List<String> seen = new ArrayList<>();
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView left = text("L");
        TextView right = text("R");
        for (TextView v : new TextView[] {left, right}) {
            row.addView(v, new LinearLayout.LayoutParams(100, 50));
            v.setOnClickListener(c -> seen.add("click " + ((TextView) c).getText()));
        }
        PanelService service = start(VROverlayType.TYPE_CUSTOMIZEOVERLAY, row);
        VROverlay overlay = service.getVROverlay();
        for (TextView v : new TextView[] {left, right}) {
            overlay.setOverlayOnRayEventListener(v, new VROverlay.OnRayEventListener() {
                public void onRayIn(View view) {
                    seen.add("in " + v.getText());
                }

                public void onRayHover(View view, float x, float y) {
                    seen.add("hover " + v.getText() + " " + x);
                }

                public void onRayOut(View view) {
                    seen.add("out " + v.getText());
                }

                public void onRayClick(View view, VREventType type, VRInputId inputId) {
                    seen.add(type + " " + v.getText());
                }
            });
        }
        int id = overlay.getOverlayId();

        // The ray on another overlay's id is ignored; on this overlay x 0.75 of the 200-pixel row
        // is 150, inside R (100 to 200), giving in and hover events for R only.
        Device.ray(id + 1, 0.75f, 0.5f, 0);
        Device.ray(id, 0.75f, 0.5f, 0);
        // Press and release of the default trigger give ButtonPressed, the click and
        // ButtonUnpressed; releasing Menu adds another ButtonUnpressed but no click, since Menu is
        // not the trigger yet.
        Device.button(1, VRInputId.Trigger.ordinal());
        Device.button(2, VRInputId.Trigger.ordinal());
        Device.button(2, VRInputId.Menu.ordinal());
        assertEquals(List.of("in R", "hover R 150.0", "ButtonPressed R", "click R",
                "ButtonUnpressed R", "ButtonUnpressed R"), seen);
        seen.clear();
        // A ray with overlay id -1 is expected to reach this overlay too; x 0.25 is 50, inside L,
        // so L is entered and R left, compared as a set so either order passes.
        Device.ray(-1, 0.25f, 0.5f, 0);
        assertEquals(Set.of("in L", "hover L 50.0", "out R"), new HashSet<>(seen));

        seen.clear();
        // After the default trigger id becomes Menu, releasing Menu clicks the view under the ray,
        // now L.
        Device.platform.onDefaultTriggerIdChanged(VRInputId.Menu.ordinal());
        Device.button(2, VRInputId.Menu.ordinal());
        assertEquals(List.of("click L", "ButtonUnpressed L"), seen);

        // Interaction mode and gaze trigger type changes from the device are copied into the
        // service's fields.
        Device.changeInteractionMode(2);
        Device.changeGazeTriggerType(3);
        assertEquals(2, service.mInteractionMode);
        assertEquals(3, service.mGazeTriggerType);
    }

    @Test
    public void pauseTakesTheOverlayAwayAndResumeBringsItBack() {
        PanelService service = start(VROverlayType.TYPE_CUSTOMIZEOVERLAY, text("Back"));
        VRCustomizeOverlay overlay = (VRCustomizeOverlay) service.getVROverlay();
        int id = overlay.getOverlayId();

        // Pausing the activity releases the overlay: its id becomes -1, the service sees ON_PAUSE,
        // and any show fails with OverlayUnavailable.
        activity.pause();
        VRActivityTest.idle();
        assertEquals(-1, overlay.getOverlayId());
        assertEquals(VRActivityStatus.ON_PAUSE, service.vrActivityStatus);
        assertEquals(VROverlayError.OverlayUnavailable, overlay.showOverlay(text("Paused")));

        // Resume gives the overlay a new id and onVROverlayResume shows the view again, so the
        // record must be fetched under the new id.
        activity.resume();
        VRActivityTest.idle();
        assertNotEquals(-1, overlay.getOverlayId());
        assertNotEquals(id, overlay.getOverlayId());
        assertTrue(onDevice(service).shown && onDevice(service).bitmap != null);
    }

    @Test
    public void overlaysDrawAgainAfterTheOverlayManagerReconnects() {
        // Reads the platform connector's ServiceConnection by reflection so the test can drop and
        // restore the overlay manager binding directly.
        ServiceConnection connection = ReflectionHelpers.getField(
                ReflectionHelpers.getField(Device.platform, "mConnector"), "mConnection");
        connection.onServiceDisconnected(StandIns.OVERLAY_MANAGER);
        connection.onServiceConnected(StandIns.OVERLAY_MANAGER, StandIns.overlayManager);
        // The activity is paused and resumed after reconnecting, before the service starts; the
        // check is that drawing still reaches the device.
        activity.pause();
        activity.resume();
        VRActivityTest.idle();

        PanelService service = start(VROverlayType.TYPE_SYSTEMOVERLAY, text("Again"));
        assertEquals(Color.BLUE, onDevice(service).bitmap.getPixel(0, 0));
    }

    @Test
    public void busyLowMemoryDestroyedAndDeadActivityComeBackAsErrors() throws Exception {
        TextView view = text("Err");
        PanelService service = start(VROverlayType.TYPE_SYSTEMOVERLAY, view);
        int id = service.getVROverlay().getOverlayId();
        IVROverlayActivityCallback activityCallback =
                service.getActivityCallback(service.mServiceManager);
        // 31 outstanding serial numbers still count as ready; the 32nd makes isClientReady return
        // ServerBusy.
        int[] queued = new int[32];
        for (int i = 0; i < 31; i++) {
            queued[i] = activityCallback.getNextSerialNumber(id);
        }
        assertEquals(VROverlayError.None, service.isClientReady(activityCallback));
        queued[31] = activityCallback.getNextSerialNumber(id);
        assertEquals(VROverlayError.ServerBusy, service.isClientReady(activityCallback));
        // All 32 serials are handed back so the busy state does not mask the memory check that
        // follows.
        for (int serial : queued) {
            VRPlatform.nativeRemoveOverlaySerialNumber(id, serial);
        }
        // Each 1024x1024 ARGB_8888 frame holds 4 MiB of pixels; adding frames until isOverUsage
        // holds drives isClientReady to OnLowMemory.
        Bitmap frame = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        while (!service.mBmpUsage.isOverUsage()) {
            service.mBmpUsage.plusSize(frame);
        }
        assertEquals(VROverlayError.OnLowMemory, service.isClientReady(activityCallback));

        // After the activity is destroyed, sendViewBitmap fails with OverlayUnavailable; once its
        // process is reported dead the same call gives DeadObjectException and the manager records
        // the death.
        activity.pause();
        VRActivityTest.idle();
        activity.stop().destroy();
        assertEquals(VRActivityStatus.ON_DESTROYED, service.vrActivityStatus);
        assertEquals(VROverlayError.OverlayUnavailable, service.sendViewBitmap(view, id));

        StandIns.overlayManager.activityProcessDied();
        assertEquals(VROverlayError.DeadObjectException, service.sendViewBitmap(view, id));
        assertTrue(StandIns.overlayManager.isCurrentVRActivityDied());
    }

    @Test
    public void gazePercentagePushesItsFrameAndLostTrackingSlidesLoadingFrames() throws Exception {
        PanelService service = start(VROverlayType.TYPE_SYSTEMOVERLAY, text("Gaze"));
        // Percentage 40 pushes gaze frame 40 and not another frame such as 0.
        service.getActivityCallback(service.mServiceManager).setGazePercentage(40);
        assertTrue(Device.gazeBitmap.sameAs(Frames.gaze(40)));
        assertFalse(Device.gazeBitmap.sameAs(Frames.gaze(0)));

        // Counting from the current total keeps earlier pushes out of the check.
        int pushed = Device.loadingPushCount;
        // While tracking is lost each idle pushes the next loading frame: frame 0, then frame 1,
        // two pushes in all.
        Device.lostTracking(true);
        VRActivityTest.idle();
        assertTrue(Device.loadingBitmap.sameAs(Frames.loading(0)));
        VRActivityTest.idle();
        assertTrue(Device.loadingBitmap.sameAs(Frames.loading(1)));
        assertEquals(pushed + 2, Device.loadingPushCount);
        // After tracking returns, four more idles push nothing, so the count stays two above the
        // start.
        Device.lostTracking(false);
        for (int i = 0; i < 4; i++) {
            VRActivityTest.idle();
        }
        assertEquals(pushed + 2, Device.loadingPushCount);
    }
}
