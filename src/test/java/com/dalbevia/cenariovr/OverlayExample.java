/*
 * Shows a TextView through a system overlay from a VROverlayService while MainActivity runs, and
 * prints what the overlay manager and Device recorded. The activity is resumed first so that its
 * overlay callback is registered before the service is created. The service's onVROverlayResume
 * then fetches a system overlay, shows the view and keeps the result in shown. After the service
 * is destroyed, the remaining overlays and registered services are printed, and then the activity
 * is paused, stopped and destroyed.
 */
package com.dalbevia.cenariovr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VROverlayParams;
import com.htc.vr.sdk.overlay.VROverlayService;
import com.htc.vr.sdk.overlay.VROverlayType;
import com.htc.vr.sdk.overlay.VRSystemOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.Device;
import standin.StandIns;

/**
 * Shows a TextView in a system overlay from an overlay service, as a caller of the overlay library
 * would, while MainActivity runs on the stand-ins, and prints what reached the device. Run with
 * `mvn -q test -Dtest=OverlayExample`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayExample {
    /** The caller's overlay service: a line of text in a system overlay, shown on each resume. */
    public static class HelloOverlayService extends VROverlayService {
        /**
         * Result of the latest showOverlay call; stays null until onVROverlayResume has run.
         */
        VROverlayError shown;

        @Override
        protected void onVROverlayResume() {
            TextView text = new TextView(this);
            text.setText("Hello from an overlay service");
            text.setTextSize(24);
            // The cast relies on getVROverlay returning a VRSystemOverlay for TYPE_SYSTEMOVERLAY;
            // any other type throws ClassCastException.
            VRSystemOverlay overlay = (VRSystemOverlay) getVROverlay(
                    new VROverlayParams(new VROverlayType(VROverlayType.TYPE_SYSTEMOVERLAY)));
            shown = overlay.showOverlay(text);
        }
    }

    @Test
    public void showOverlay() {
        StandIns.install();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class);
        activity.create().start().resume();
        idle();
        say("activity: render-ready, its overlay callback registered with "
                + StandIns.OVERLAY_MANAGER.flattenToShortString() + " (version "
                + StandIns.overlayManager.activityVersion + ")");

        // Only create() is called here; the resume that sets shown comes from the already resumed
        // activity once idle() runs.
        ServiceController<HelloOverlayService> service =
                Robolectric.buildService(HelloOverlayService.class).create();
        idle();
        say("service: " + StandIns.overlayManager.services.keySet() + " resumed with the activity, "
                + "showOverlay(TextView) = " + service.get().shown);
        for (Device.Overlay overlay : Device.overlays.values()) {
            say("device: overlay id " + overlay.id + " (type " + overlay.key + "), bitmap "
                    + overlay.bitmap.getWidth() + "x" + overlay.bitmap.getHeight());
        }

        // The counts are read right after destroy with no idle(), so they show only its immediate
        // effect.
        service.destroy();
        say("service destroyed: overlays on the device " + Device.overlays.size()
                + ", services registered " + StandIns.overlayManager.services.size());
        activity.pause();
        idle();
        activity.stop().destroy();
    }

    private static void idle() {
        // Advances the main looper clock by 16 ms and runs every task due by then, so work posted
        // with a delay of up to 16 ms also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void say(String line) {
        System.out.println("[OverlayExample] " + line);
    }
}
