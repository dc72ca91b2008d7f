package com.dalbevia.cenariovr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.tools.VrRecordAgent;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import standin.StandIns;
import standin.VideoEncoderStandIn;

/**
 * The scenes' calls, each doing the engine's part in MainActivity on the stand-ins. Run with
 * `mvn -q test -Dtest=SceneCalls -D<call>=...`; a call whose property is not given is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneCalls {
    /** -Drecord=<file.mp4>: records one second of the mirrored runtime into that file. */
    @Test
    public void record() throws Exception {
        String target = System.getProperty("record");
        Assume.assumeNotNull(target);
        StandIns.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.create().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));

        String name = new File(target).getName();
        VrRecordAgent agent = new VrRecordAgent();
        agent.setOutputFileName(name);
        agent.setVideoSize(640, 360);
        agent.prepare(controller.get());
        agent.start(VRPlatform.MIRROR_SCREEN_MONO);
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
        Files.copy(recorded.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[SceneCalls] record: " + out + ", " + out.length() + " bytes, "
                + VideoEncoderStandIn.encoders.get(0).frames + " frames of 640x360");
    }
}
