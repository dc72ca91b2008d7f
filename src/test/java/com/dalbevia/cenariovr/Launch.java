/*
 * Drives MainActivity through create, start and resume, an OEM screenshot request, pause, stop and
 * destroy under Robolectric. After each step it prints what StandIns.vrService, its client record
 * and the Device fields hold. StandIns.install() must run first, because the VR service object is
 * read from StandIns before the activity exists. Its Loading config is seeded with frame() so
 * there is a loading frame to push. After most steps idle() drains the main looper so posted work
 * lands before the state is printed; nothing is asserted, so a missing client or screenshot shows
 * up only as an exception.
 */
package com.dalbevia.cenariovr;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import standin.Device;
import standin.StandIns;
import standin.VRServiceStandIn;

/**
 * Starts the app as the device would: MainActivity on the stand-ins, through its lifecycle, and
 * prints each step and what the runtime saw. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        StandIns.install();
        VRServiceStandIn server = StandIns.vrService;
        // The value is a JSON object whose Loading array holds one base64 PNG, shaped like
        // {"Loading":["<base64>"]}.
        server.config.put("Loading", "{\"Loading\":[\"" + frame() + "\"]}");
        say("device: VR service " + StandIns.VR_SERVICE.flattenToShortString() + ", API "
                + server.minApi + ".." + server.maxApi);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.create();
        idle();
        // Takes whichever client the map yields first; if create registered none, next() throws
        // NoSuchElementException.
        VRServiceStandIn.Client client = server.clients.values().iterator().next();
        say("create: client registered with API level " + client.info.getInt("APILevel")
                + ", build " + client.info.getString("buildVersion") + ", server started "
                + client.started);
        say("server ready: Android VR mode " + (Device.vrModeEnabled ? "on" : "off"));

        controller.start().resume();
        idle();
        say("resume: server resumed " + client.resumed + ", focused " + client.focused
                + ", OEM client registered " + (server.oem.client != null));
        say("render ready: platform " + com.htc.vr.sdk.VRPlatform.getPlatformType()
                + ", gaze frame pushed " + Device.gazeBitmap.getWidth() + "x"
                + Device.gazeBitmap.getHeight() + ", loading frame pushed "
                + (Device.loadingBitmap != null));
        say("connection: runtime opened one through the VR service, which received "
                + server.received().length + " bytes");

        // The request goes through the OEM binder; idle() lets the client answer before entry 0 is
        // read.
        server.oem.requestScreenshot(0);
        idle();
        Bitmap shot = server.oem.screenshots.get(0);
        say("screenshot: OEM binder asked the client for one, received "
                + shot.getWidth() + "x" + shot.getHeight());

        controller.pause();
        idle();
        say("pause: focused " + client.focused + ", runtime paused the client "
                + Device.pauseCount + " time(s)");
        // No idle() follows stop, so the print shows only what stop did on the spot.
        controller.stop();
        say("stop: server resumed " + client.resumed);
        controller.destroy();
        idle();
        say("destroy: server started " + client.started + ", clients registered "
                + server.clients.size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an 8x8 ARGB_8888 bitmap of one color, encodes it as PNG and base64-encodes it with
     * NO_WRAP, so no line breaks end up inside the JSON string the caller builds.
     */
    private static String frame() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void say(String line) {
        System.out.println("[Launch] " + line);
    }
}
