/*
 * Runs one app-side call that a scene would make, picked by a system property, and prints its
 * outcome with a [SceneCalls] prefix. card draws a text, timer or question card through CanvasLib
 * and writes the PNGs. setting writes and reads back one row through the two VR content providers.
 * permissions resumes MainActivity and requests permissions through PermissionManager, while
 * record resumes MainActivity and captures about a second of mirrored output to an MP4. Every
 * branch except card calls StandIns.install() before touching the app.
 */
package com.dalbevia.cenariovr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dalbevia.canvaslib.CanvasLib;
import com.dalbevia.canvaslib.CanvasLibResult;
import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.tools.VrRecordAgent;
import com.htc.vr.permission.client.PermissionManager;
import com.htc.vr.unity.ContentProvider;
import com.htc.vr.unity.OEMContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import standin.StandIns;
import standin.VideoEncoderStandIn;

/**
 * Does the engine's part for the calls the scenes make into the app's Java side, one call per run,
 * chosen by a -D property, e.g.
 * `mvn -q test -Dtest=SceneCalls -Dcard=text|timer|question -Dprops='<json>' -Dout=<file.png>`.
 * README lists the calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneCalls {
    /**
     * The Robolectric application for this test run, used as the drawing context by card().
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void call() throws Exception {
        // Properties are checked in a fixed order, so when several are set the first wins: -Dcard
        // together with -Drecord runs only the card.
        if (System.getProperty("card") != null) {
            // need() fails on a missing props or out before any drawing happens.
            card(System.getProperty("card"), need("props"), need("out"));
        } else if (System.getProperty("setting") != null) {
            setting(System.getProperty("setting"));
        } else if (System.getProperty("permissions") != null) {
            permissions(System.getProperty("permissions"));
        } else if (System.getProperty("record") != null) {
            record(System.getProperty("record"));
        } else {
            throw new IllegalArgumentException("name a call: -Dcard=<card>, -Dsetting=<name>,"
                    + " -Dpermissions=<a,b> or -Drecord=<file.mp4>");
        }
    }

    /** Draws a card as a scene asks for it, writes its PNGs and prints the layout JSON. */
    private void card(String card, String props, String out) throws IOException {
        CanvasLibResult result;
        if (card.equals("text")) {
            result = CanvasLib.DrawText(context, props);
        } else if (card.equals("timer")) {
            result = CanvasLib.DrawTimer(context, props);
        } else if (card.equals("question")) {
            result = CanvasLib.DrawQuestion(context, props);
        } else {
            throw new IllegalArgumentException("-Dcard is text, timer or question, not " + card);
        }
        say("json " + result.json);
        // Made absolute so the printed paths are complete and the choice files land beside it.
        File file = new File(out).getAbsoluteFile();
        // A null image means only the per-choice PNGs are written.
        if (result.image != null) {
            write(file, result.image);
        } else {
            say("no card image (each choice is its own card)");
        }
        if (result.choices != null) {
            // Drops one trailing .png, matched case-sensitively: out /tmp/q.png gives
            // /tmp/q-choice0.png, /tmp/q-choice1.png and so on, while /tmp/q.PNG keeps its suffix
            // and gives /tmp/q.PNG-choice0.png.
            String base = file.getPath().replaceFirst("\\.png$", "");
            for (int i = 0; i < result.choices.length; i++) {
                write(new File(base + "-choice" + i + ".png"), result.choices[i]);
            }
        }
    }

    /**
     * A settings row: {@code -Dsetting=wall|passenger|interaction|gaze|role [-Dvalue=<v>]}
     * writes the value when one is given, then reads the setting back.
     */
    private void setting(String setting) {
        // Optional: without -Dvalue the setting is only read.
        String value = System.getProperty("value");
        StandIns.install();
        Application app = RuntimeEnvironment.getApplication();
        ContentProvider vrData = ContentProvider.getInstance();
        // Both providers get the application as context before any read or write.
        vrData.setContext(app);
        OEMContentProvider oemData = OEMContentProvider.getInstance();
        oemData.setContext(app);

        String read;
        switch (setting) {
            case "wall":
                // wall and passenger parse the value as an int, so -Dvalue=on throws
                // NumberFormatException; interaction, gaze and role take the string as given.
                if (value != null) vrData.writeVirtualWallValue(Integer.parseInt(value));
                read = vrData.readVirtualWallValue();
                break;
            case "passenger":
                if (value != null) vrData.writePassengerModeValue(Integer.parseInt(value));
                read = vrData.readPassengerModeValue();
                break;
            case "interaction":
                if (value != null) oemData.writeInteractionModeValue(value);
                read = oemData.readInteractionModeValue();
                break;
            case "gaze":
                if (value != null) oemData.writeGazeTriggerModeValue(value);
                read = oemData.readGazeTriggerModeValue();
                break;
            case "role":
                if (value != null) vrData.writeControllerRoleValue(value);
                // No read call for the role: the engine reads the row itself.
                try (Cursor row = app.getContentResolver().query(Uri.parse("content://vr_data2/Role"),
                        new String[] {"value"}, "name = ?", new String[] {"role_default"}, null)) {
                    // Reads the value column of the first row named role_default; with no such
                    // row, read stays null and prints as null.
                    read = row.moveToNext() ? row.getString(0) : null;
                }
                break;
            default:
                throw new IllegalArgumentException("setting " + setting
                        + ": use wall, passenger, interaction, gaze or role");
        }
        // Prints, for example, setting wall: wrote 1, read <value> when a value was given, or
        // setting wall: read <value> otherwise.
        say("setting " + setting + (value != null ? ": wrote " + value + "," : ":") + " read " + read);
    }

    /** Asks PermissionManager for the permissions from MainActivity and prints the GrantedResult. */
    private void permissions(String asked) {
        StandIns.install();
        // The activity is created, started and resumed, and idle() then runs what those steps
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        idle();
        PermissionManager manager = PermissionManager.getInstance();
        manager.setActivity(activity);
        manager.setPackageName(activity.getPackageName());
        // Runs the main-looper work posted since setActivity and setPackageName before the
        // manager's state is printed.
        idle();
        say("permissions: dialog in the VR scene " + manager.showDialogOnVRScene()
                + ", service found " + manager.isInitialized());
        idle();
        // -Dpermissions=a,b gives the array {a, b}; the callback prints one line per requested
        // permission, pairing requestPermissions[i] with result[i].
        manager.requestPermissions(asked.split(","), result -> {
            for (int i = 0; i < result.result.length; i++) {
                say("GrantedResult: " + result.requestPermissions[i] + " = " + result.result[i]);
            }
        });
        // Only work due within the next 16 ms runs here, so a callback that arrives later prints
        // nothing.
        idle();
    }

    /** Records one second of the mirrored runtime with VrRecordAgent into the file. */
    private void record(String target) throws Exception {
        StandIns.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.create().start().resume();
        idle();

        // Only the file name goes to the agent; the recording is read back from the external
        // Movies directory below and copied to the target path.
        String name = new File(target).getName();
        VrRecordAgent agent = new VrRecordAgent();
        agent.setOutputFileName(name);
        agent.setVideoSize(640, 360);
        agent.prepare(controller.get());
        agent.start(VRPlatform.MIRROR_SCREEN_MONO);
        // 30 steps of 33 ms, about 990 ms, advance both the looper clock and wall time, since the
        // recorder runs on a real thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(33);
        }
        agent.stop();
        // The recorder closes the file when its thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VideoRecorder")) {
                thread.join(5000);
            }
        }

        File recorded = new File(new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_MOVIES), name);
        File out = new File(target).getAbsoluteFile();
        // Overwrites any existing target; a missing recording makes Files.copy throw.
        Files.copy(recorded.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // frames comes from the first video encoder created in this run.
        say("record: " + out + ", " + out.length() + " bytes, "
                + VideoEncoderStandIn.encoders.get(0).frames + " frames of 640x360");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Returns the named system property, or throws an error naming the -D flag when it is unset.
     */
    private static String need(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("-D" + name + " is missing");
        }
        return value;
    }

    /**
     * Overwrites the file with the PNG bytes; try-with-resources closes the stream even if the
     * write fails.
     */
    private static void write(File file, byte[] png) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(png);
        }
        say("wrote " + file + " (" + png.length + " bytes)");
    }

    private static void say(String line) {
        System.out.println("[SceneCalls] " + line);
    }
}
