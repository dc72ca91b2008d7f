/*
 * Robolectric tests cover the other overlay kinds: the dashboard and its list of overlay services,
 * dashboard tabs held by StandIns.dashboardHost, the keyboard, the system dialog, the permission
 * overlay and the stress-test and binary-compatibility types. setUp installs StandIns, marks the
 * native dashboard as created and launches MainActivity. Most tests start a TypeService whose
 * onVROverlayResume shows a row of 100x50 keys in an overlay of the requested type, then drive
 * Device rays and buttons and read back clicks, hovers and device records. A ray gives an overlay
 * id, x and y as fractions of the overlay with y counted from the bottom, and a controller index,
 * where -1 is the gaze.
 */
package com.htc.vr.sdk.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbevia.cenariovr.MainActivity;
import com.htc.vr.sdk.VRActivityTest;
import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.VROverlay.OnRayEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DashboardHostStandIn;
import standin.Device;
import standin.OverlayManagerStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VROverlayTypesTest {
    /** An overlay service that shows its view in an overlay of its type on every resume. */
    public static class TypeService extends VROverlayService {
        /**
         * Defaults to a system dialog, so a TypeService started by class name from the dashboard
         * test shows one without its fields being set.
         */
        int type = VROverlayType.TYPE_SYSTEMDIALOGOVERLAY;
        View view;
        /**
         * Result of the last showOverlay, kept so tests can assert the call succeeded.
         */
        VROverlayError shown;

        @Override
        protected void onVROverlayResume() {
            // A service started without start() has no view, so a Started key is made on first
            // resume.
            if (view == null) {
                view = key("Started", new ArrayList<>());
            }
            VROverlay overlay = getVROverlay(new VROverlayParams(new VROverlayType(type)));
            // The overlay's class picks the call; an overlay that is not a system dialog, keyboard
            // or dashboard overlay must be a VRCustomizeOverlay, or the last cast throws.
            if (overlay instanceof VRSystemDialogOverlay) {
                shown = ((VRSystemDialogOverlay) overlay).showOverlay(view);
            } else if (overlay instanceof VRKeyboardOverlay) {
                shown = ((VRKeyboardOverlay) overlay).showOverlay(view);
            } else if (overlay instanceof VRDashboardOverlay) {
                shown = ((VRDashboardOverlay) overlay).showOverlay(view);
            } else {
                shown = ((VRCustomizeOverlay) overlay).showOverlay(view);
            }
        }
    }

    /** A dashboard service as an author writes one: the base gets its dashboard on resume. */
    public static class DashboardService extends VRDashboardService {
    }

    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        StandIns.install();
        // Set before launch so the activity has a dashboard; one test clears it and pauses and
        // resumes to show what happens without one.
        Device.nativeDashboardCreated = true;
        activity = VRActivityTest.launch();
    }

    /** A 100x50 clickable key that notes its clicks. */
    static TextView key(String label, List<String> seen) {
        // The fixed 100x50 layout size makes each key's place in a row known: key n spans x 100n
        // to 100n+100.
        TextView key = new TextView(RuntimeEnvironment.getApplication());
        key.setText(label);
        key.setBackgroundColor(Color.BLUE);
        key.setLayoutParams(new LinearLayout.LayoutParams(100, 50));
        key.setOnClickListener(v -> seen.add("click " + label));
        return key;
    }

    private static LinearLayout row(List<String> seen, String... labels) {
        // A LinearLayout lays children out horizontally by default, so two keys make a 200x50 row.
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        for (String label : labels) {
            row.addView(key(label, seen));
        }
        return row;
    }

    private static TypeService start(int type, View view) {
        ServiceController<TypeService> controller = Robolectric.buildService(TypeService.class);
        controller.get().type = type;
        controller.get().view = view;
        controller.create();
        VRActivityTest.idle();
        return controller.get();
    }

    private static Device.Overlay onDevice(VROverlayService service) {
        return Device.overlays.get(service.getVROverlay().getOverlayId());
    }

    /** A button pressed and released, then the time the repeat filter and a click post need. */
    private static void press(VRInputId input, int device) {
        // Action 1 presses and 2 releases the input on the given controller; the main looper is
        // then idled for 200 ms.
        Device.button(1, input.ordinal(), device);
        Device.button(2, input.ordinal(), device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static List<String> statuses(VROverlayServiceStatus[] list) {
        List<String> out = new ArrayList<>();
        for (VROverlayServiceStatus status : list) {
            // Strips everything up to the last $, so a nested class name such as
            // VROverlayTypesTest$TypeService becomes TypeService.
            out.add(status.getServiceName().replaceAll(".*\\$", "") + " " + status.isRunning());
        }
        return out;
    }

    @Test
    public void dashboardShowsHidesAViewAndStartsStopsAndListsServices() {
        DashboardService service = Robolectric.buildService(DashboardService.class).create().get();
        VRActivityTest.idle();
        VRDashboard dashboard = service.getDashboard();
        TextView view = key("Menu", new ArrayList<>());
        // The dashboard bitmap is the view at its 100-pixel width; a background change while shown
        // is redrawn after idle.
        assertEquals(VROverlayError.None, dashboard.showOverlay(view));
        assertEquals(100, Device.dashboardBitmap.getWidth());
        assertEquals(Color.BLUE, Device.dashboardBitmap.getPixel(0, 0));
        view.setBackgroundColor(Color.RED);
        VRActivityTest.idle();
        assertEquals(Color.RED, Device.dashboardBitmap.getPixel(0, 0));

        // isOverlayShow reads the device's shown flag, so the test sets it directly; hiding clears
        // it and stops redraws, leaving the red pixel after a green background.
        Device.dashboardShown = true;
        assertTrue(dashboard.isOverlayShow());
        assertEquals(VROverlayError.None, dashboard.hideOverlay());
        assertFalse(Device.dashboardShown || dashboard.isOverlayShow());
        view.setBackgroundColor(Color.GREEN);
        VRActivityTest.idle();
        assertEquals(Color.RED, Device.dashboardBitmap.getPixel(0, 0));

        // Starting TypeService by package and class name lists it as running and shows its default
        // dialog as the only device overlay; stopping it removes that overlay, a second stop
        // returns false, and an unknown class cannot be started.
        String pkg = service.getPackageName();
        String name = TypeService.class.getName();
        assertTrue(service.startVROverlayService(pkg, name));
        VRActivityTest.idle();
        assertEquals(List.of("DashboardService true", "TypeService true"),
                statuses(service.getVROverlayServices()));
        assertEquals(1, Device.overlays.size());
        assertTrue(service.stopVROverlayService(pkg, name));
        assertEquals(List.of("DashboardService true", "TypeService false"),
                statuses(service.getVROverlayServices()));
        assertTrue(Device.overlays.isEmpty());
        assertFalse(service.stopVROverlayService(pkg, name));
        assertFalse(service.startVROverlayService(pkg, name + "Missing"));
    }

    @Test
    public void dashboardBitmapBudgetAndAnActivityWithoutDashboard() {
        DashboardService service = Robolectric.buildService(DashboardService.class).create().get();
        VRActivityTest.idle();
        TextView view = key("Menu", new ArrayList<>());
        // 4 MiB frames are added until the budget is exceeded and setDashboardView refuses with
        // OnLowMemory; recycling one frame brings usage back under and the call succeeds.
        Bitmap frame = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        while (!service.isOverBitmapUsage()) {
            service.plusBitmapSize(frame);
        }
        assertEquals(VROverlayError.OnLowMemory, service.setDashboardView(view));
        service.recycleBitmap(frame);
        assertFalse(service.isOverBitmapUsage());
        assertEquals(VROverlayError.None, service.setDashboardView(view));
        assertEquals(Color.BLUE, Device.dashboardBitmap.getPixel(0, 0));

        // With no native dashboard after a pause and resume, setDashboardView returns
        // RequestFailed and the device keeps the earlier blue bitmap though the view is now red.
        Device.nativeDashboardCreated = false;
        activity.pause();
        activity.resume();
        VRActivityTest.idle();
        view.setBackgroundColor(Color.RED);
        assertEquals(VROverlayError.RequestFailed, service.setDashboardView(view));
        assertEquals(Color.BLUE, Device.dashboardBitmap.getPixel(0, 0));
    }

    @Test
    public void dashboardViewWithoutAnActivityCallbackIsUnavailable() {
        DashboardService service = Robolectric.buildService(DashboardService.class).create().get();
        VRActivityTest.idle();
        // Registering a null callback leaves the manager without an activity callback, so
        // setDashboardView cannot reach the activity.
        StandIns.overlayManager.registerCallbackVersion(null, null);
        assertEquals(VROverlayError.OverlayUnavailable,
                service.setDashboardView(key("Menu", new ArrayList<>())));
    }

    @Test
    public void dashboardTabGoesToTheHostAndRaysAreScaledByItsBounds() {
        List<String> seen = new ArrayList<>();
        LinearLayout row = row(seen, "A", "B");
        // A dashboard-tab service's view goes to the host as tab 0 and shows the dashboard; the
        // 200x50 row gives a 200x50 tab.
        TypeService service = start(VROverlayType.TYPE_DASHBOARD_TAB, row);
        DashboardHostStandIn host = StandIns.dashboardHost;
        assertEquals(VROverlayError.None, service.shown);
        assertTrue(Device.dashboardShown);
        assertEquals(200, host.tabs.get(0).getWidth());
        assertEquals(50, host.tabs.get(0).getHeight());

        // The host centres the 200x50 tab in its 1200x800 image: left 500, bottom 375.
        Device.ray(0, 650 / 1200f, 400 / 800f, 0);
        // Image point 650, 400 is x 150 and y 25 on the tab, inside B's 100 to 200, so releasing
        // the trigger clicks B.
        Device.button(2, VRInputId.Trigger.ordinal());
        assertEquals(List.of("click B"), seen);

        // A zero host memory budget makes addDashboardTab fail with OnLowMemory; with the budget
        // back at 1 << 20, 32 outstanding host serial numbers make it fail with ServerBusy
        // instead.
        host.memoryBudget = 0;
        assertEquals(VROverlayError.OnLowMemory, service.addDashboardTab(row, 0));
        host.memoryBudget = 1 << 20;
        for (int i = 0; i < 32; i++) {
            host.getNextSerialNumber(0);
        }
        assertEquals(VROverlayError.ServerBusy, service.addDashboardTab(row, 0));
    }

    @Test
    public void dashboardTabTakesAViewThatHasAnotherParent() {
        List<String> seen = new ArrayList<>();
        TypeService service = start(VROverlayType.TYPE_DASHBOARD_TAB, row(seen, "A", "B"));
        // The key still belongs to another row; showOverlay accepts it anyway and the tab takes
        // the single key's 100-pixel width.
        View key = row(seen, "C").getChildAt(0);
        VRDashboardOverlay tab = (VRDashboardOverlay) service.getVROverlay();
        assertEquals(VROverlayError.None, tab.showOverlay(key));
        assertEquals(100, StandIns.dashboardHost.tabs.get(0).getWidth());
    }

    @Test
    public void dashboardTabWithoutAManagerOrADashboardHostIsUnavailable() {
        TypeService service = start(VROverlayType.TYPE_DASHBOARD_TAB, key("A", new ArrayList<>()));
        // First a manager with the activity callback registered but no dashboard service callback,
        // then no manager at all: both make addDashboardTab return OverlayUnavailable.
        OverlayManagerStandIn noHost = new OverlayManagerStandIn(StandIns.dashboardHost) {
            @Override
            public IVRDashboardService getDashboardServiceCallback() {
                return null;
            }
        };
        noHost.registerCallbackVersion("2.1.8", StandIns.overlayManager.getActivityCallback());
        service.mServiceManager = noHost;
        assertEquals(VROverlayError.OverlayUnavailable, service.addDashboardTab(service.view, 0));
        service.mServiceManager = null;
        assertEquals(VROverlayError.OverlayUnavailable, service.addDashboardTab(service.view, 0));
    }

    @Test
    public void keyboardShowsHidesPlacesAndSendsTheKeyUnderTheRay() {
        List<String> keys = new ArrayList<>();
        // Its minimum size makes the keyboard bitmap 200 wide and two 50-pixel rows tall.
        View board = new View(RuntimeEnvironment.getApplication());
        board.setMinimumWidth(200);
        board.setMinimumHeight(100);
        board.setClickable(true);
        TypeService service = start(VROverlayType.TYPE_KEYBOARDOVERLAY, board);
        VRKeyboardOverlay keyboard = (VRKeyboardOverlay) service.getVROverlay();
        // The author's keyboard view: two rows "qw" over "as"; a lifted touch sends its key.
        board.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_UP) {
                // Row is y/50 and column x/100, so index row*2+column picks from qwas: x 150, y 25
                // gives index 1, w.
                int code = "qwas".charAt((int) (e.getY() / 50) * 2 + (int) (e.getX() / 100));
                keyboard.sendKeyboardViewKeyCode(code, new int[] {code});
            }
            return true;
        });
        // Each code sent through sendKeyboardViewKeyCode reaches this listener with its codes
        // array, noted as the character plus the array.
        keyboard.setOverlayOnKeyboardEventListener(board,
                (code, codes) -> keys.add((char) code + Arrays.toString(codes)));
        Device.Overlay shown = onDevice(service);
        assertEquals(VROverlayType.TYPE_KEYBOARDOVERLAY, shown.key);
        assertTrue(shown.shown && keyboard.isOverlayShow());
        assertEquals(200, shown.bitmap.getWidth());
        // Seven doubles reach the device record unchanged as the absolute placement.
        double[] place = {1, 0, 0, 0, 0, -0.5, -1};
        assertEquals(VROverlayError.None, keyboard.setOverlayAbsolutePosition(place));
        assertArrayEquals(place, shown.absolute, 0);

        // y counts from the bottom: 0.75 is the upper row.
        Device.ray(keyboard.getOverlayId(), 0.75f, 0.75f, 0);
        // With the ray at x 150 and y 25 on the board, the trigger press ends in a lifted touch
        // that sends w (119); a direct send of a with a and s follows.
        press(VRInputId.Trigger, 0);
        assertEquals(VROverlayError.None,
                keyboard.sendKeyboardViewKeyCode('a', new int[] {'a', 's'}));
        assertEquals(List.of("w[119]", "a[97, 115]"), keys);

        assertEquals(VROverlayError.None, keyboard.hideOverlay());
        assertFalse(shown.shown);
    }

    @Test
    public void systemDialogTakesFocusAndClicksByTriggerGazeOrReportsOutOfBound() throws Exception {
        List<String> seen = new ArrayList<>();
        TypeService service = start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY, row(seen, "Yes", "No"));
        VRSystemDialogOverlay dialog = (VRSystemDialogOverlay) service.getVROverlay();
        int id = dialog.getOverlayId();
        // Showing a system dialog takes the overlay input focus.
        assertTrue(Device.overlayFocus && onDevice(service).shown);

        // x 0.25 is on Yes; Menu is not accepted yet and gives no click, while Trigger clicks
        // once.
        Device.ray(id, 0.25f, 0.5f, 0);
        press(VRInputId.Menu, 0);
        assertTrue(seen.isEmpty());
        press(VRInputId.Trigger, 0);
        assertEquals(List.of("click Yes"), seen);
        // With Menu as the input type, Trigger no longer clicks and Menu does; System is refused,
        // as is a flags value of 128, while the Grip flag is accepted and Grip then clicks.
        assertEquals(VROverlayError.None, dialog.setOverlayInputType(VRInputId.Menu));
        press(VRInputId.Trigger, 0);
        assertEquals(1, seen.size());
        press(VRInputId.Menu, 0);
        assertEquals(2, seen.size());
        assertEquals(VROverlayError.InvalidParameter, dialog.setOverlayInputType(VRInputId.System));
        assertEquals(VROverlayError.InvalidParameter, dialog.setOverlayInputFlags(128));
        assertEquals(VROverlayError.None, dialog.setOverlayInputFlags(
                VRInputId.getInputIdFlag(VRInputId.Grip)));
        press(VRInputId.Grip, 0);
        assertEquals(3, seen.size());

        // A ray off the overlay sends the Grip release to the out-of-bound listener with event
        // type, input and controller 0.
        dialog.setOnOutOfBoundButtonEventListener((type, input, device) ->
                seen.add("out " + type + " " + input + " " + device));
        Device.ray(id, -1, -1, 0);
        press(VRInputId.Grip, 0);
        assertEquals("out ButtonUnpressed Grip 0", seen.get(seen.size() - 1));

        seen.clear();
        // With input flags 0, a gaze ray on No has to click by dwell alone, with no button.
        dialog.setOverlayInputFlags(0);
        // The gaze dwell's timer runs on a thread of its own, in real time.
        Device.ray(id, 0.75f, 0.5f, -1);
        // Waits up to 300 rounds of 20 ms, about 6 seconds, idling the main looper each round so
        // the click posted by the dwell timer runs.
        for (int i = 0; i < 300 && seen.isEmpty(); i++) {
            VRActivityTest.idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("click No"), seen);

        // Hiding gives the focus back and marks the device record hidden.
        assertEquals(VROverlayError.None, dialog.hideOverlay());
        assertFalse(Device.overlayFocus || onDevice(service).shown);
    }

    @Test
    public void permissionOverlayClicksTheHitViewOncePerPress() {
        List<String> seen = new ArrayList<>();
        LinearLayout row = row(seen, "Allow");
        CheckBox remember = new CheckBox(RuntimeEnvironment.getApplication());
        remember.setLayoutParams(new LinearLayout.LayoutParams(100, 50));
        row.addView(remember);
        TypeService service = start(VROverlayType.TYPE_PERMISSINOVERLAY, row);
        // The permission overlay is recorded on the device under the system dialog key and takes
        // focus.
        assertEquals(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY, onDevice(service).key);
        assertTrue(Device.overlayFocus);

        // Allow spans x 0 to 100 and the checkbox 100 to 200; one press must toggle the box
        // exactly once, since a second click would uncheck it.
        Device.ray(service.getVROverlay().getOverlayId(), 0.25f, 0.25f, 0);
        press(VRInputId.Trigger, 0);
        assertEquals(List.of("click Allow"), seen);
        Device.ray(service.getVROverlay().getOverlayId(), 0.75f, 0.25f, 0);
        press(VRInputId.Trigger, 0);
        assertTrue(remember.isChecked());
    }

    @Test
    public void rayMovingOnAViewHoversAtThePointOnIt() {
        for (int type : new int[] {VROverlayType.TYPE_CUSTOMIZEOVERLAY,
                VROverlayType.TYPE_KEYBOARDOVERLAY, VROverlayType.TYPE_PERMISSINOVERLAY}) {
            // Only B notes hover moves, checked for each of the three types.
            LinearLayout row = row(new ArrayList<>(), "A", "B");
            List<String> moves = new ArrayList<>();
            row.getChildAt(1).setOnHoverListener((v, e) -> e.getAction()
                    == MotionEvent.ACTION_HOVER_MOVE && moves.add(e.getX() + "," + e.getY()));
            int id = start(type, row).getVROverlay().getOverlayId();
            // B spans x 100..200 of the 200x50 row: x 0.7 and 0.8 are 40 and 60 on it.
            Device.ray(id, 0.7f, 0.5f, 0);
            // The list holds only the 60.0 move, so the ray's arrival on B at x 40 is not
            // delivered as ACTION_HOVER_MOVE; y 0.5 is 25 on the 50-pixel row.
            Device.ray(id, 0.8f, 0.5f, 0);
            assertEquals(List.of("60.0,25.0"), moves);
        }
    }

    @Test
    public void rayListenerHoversAtTheRayPointOnTheOverlay() {
        for (int type : new int[] {VROverlayType.TYPE_CUSTOMIZEOVERLAY,
                VROverlayType.TYPE_SYSTEMDIALOGOVERLAY, VROverlayType.TYPE_PERMISSINOVERLAY}) {
            List<String> hovers = new ArrayList<>();
            LinearLayout row = row(new ArrayList<>(), "Yes", "No");
            VROverlay overlay = start(type, row).getVROverlay();
            // Listener on No: x 0.75 of the 200-pixel row is 150, and the hover reports that
            // overlay point, not 50 inside No.
            overlay.setOverlayOnRayEventListener(row.getChildAt(1), new OnRayEventListener() {
                public void onRayIn(View v) {}
                public void onRayHover(View v, float x, float y) {
                    hovers.add(x + "," + y);
                }
                public void onRayOut(View v) {}
                public void onRayClick(View v, VREventType t, VRInputId i) {}
            });
            Device.ray(overlay.getOverlayId(), 0.75f, 0.5f, 0);
            // The type is the failure message, so a failing case names its type.
            assertEquals(type + "", List.of("150.0,25.0"), hovers);
        }
    }

    @Test
    public void eachControllerPressesTheViewItsOwnRayHits() {
        for (int type : new int[] {VROverlayType.TYPE_SYSTEMDIALOGOVERLAY,
                VROverlayType.TYPE_PERMISSINOVERLAY}) {
            List<String> seen = new ArrayList<>();
            LinearLayout row = row(new ArrayList<>(), "Yes", "No");
            VROverlay dialog = start(type, row).getVROverlay();
            dialog.setOverlayOnRayEventListener(row.getChildAt(0), new OnRayEventListener() {
                public void onRayIn(View v) {}
                public void onRayHover(View v, float x, float y) {}
                public void onRayOut(View v) {}
                public void onRayClick(View v, VREventType t, VRInputId i) {
                    seen.add(t + " Yes");
                }
            });
            // Controller 0 points at Yes and controller 1 at No; pressing on controller 0 must
            // reach Yes only.
            Device.ray(dialog.getOverlayId(), 0.25f, 0.5f, 0);
            Device.ray(dialog.getOverlayId(), 0.75f, 0.5f, 1);
            press(VRInputId.Trigger, 0);
            assertEquals(List.of("ButtonPressed Yes", "ButtonUnpressed Yes"), seen);
        }
    }

    @Test
    public void systemDialogReleasesAPressThatLeftTheOverlay() {
        List<String> seen = new ArrayList<>();
        LinearLayout row = row(seen, "Yes", "No");
        int id = start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY, row).getVROverlay().getOverlayId();
        // The trigger is pressed on No, the ray leaves before the release, then returns over Yes:
        // no click is noted and Yes is hovered, so the press was not left held.
        Device.ray(id, 0.75f, 0.5f, 0);
        Device.button(1, VRInputId.Trigger.ordinal(), 0);
        Device.ray(id, -1, -1, 0);
        Device.button(2, VRInputId.Trigger.ordinal(), 0);
        Device.ray(id, 0.25f, 0.5f, 0);
        assertTrue(seen.isEmpty() && row.getChildAt(0).isHovered());
    }

    @Test
    public void systemDialogShownFromAWorkerLeavesButtonEventsFree() throws Exception {
        TypeService service =
                start(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY, row(new ArrayList<>(), "Yes"));
        VRSystemDialogOverlay dialog = (VRSystemDialogOverlay) service.getVROverlay();
        Thread worker = new Thread(() -> dialog.showOverlay(row(new ArrayList<>(), "No")));
        worker.start();
        // While showOverlay waits for the UI thread, the UI thread takes a button event; in
        // Robolectric that thread is the test's own, so another thread takes the event here.
        while (worker.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        Thread ui = new Thread(() ->
                dialog.onButtonEvent(VREventType.ButtonPressed, VRInputId.Trigger, 0));
        ui.start();
        // blocked records whether the event thread is still running after 2 seconds.
        ui.join(2000);
        boolean blocked = ui.isAlive();
        // Idling the main looper lets the worker's showOverlay finish, so both threads end before
        // the assertion.
        while (worker.isAlive() || ui.isAlive()) {
            VRActivityTest.idle();
            worker.join(10);
        }
        assertFalse(blocked);
    }

    @Test
    public void stressTestAndBinaryCompatibilityAreFixedCustomizeOverlaysShownOnCreation() {
        for (int type : new int[] {VROverlayType.TYPE_STRESSTESTOVERLAY,
                VROverlayType.TYPE_BINARYCOMPATIBILITY}) {
            // Both types show a customize overlay on creation at fixed position 0, 0, -1 with
            // transform type 2 and the 100-pixel key as its bitmap.
            TypeService service = start(type, key("T" + type, new ArrayList<>()));
            Device.Overlay shown = onDevice(service);
            assertEquals(VROverlayError.None, service.shown);
            assertEquals(VROverlayType.TYPE_CUSTOMIZEOVERLAY, shown.key);
            assertTrue(shown.shown);
            assertArrayEquals(new double[] {0, 0, -1}, shown.fixed, 0);
            assertEquals(2, shown.transformType);
            assertEquals(100, shown.bitmap.getWidth());
        }
    }
}
