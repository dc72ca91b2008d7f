/*
 * Drives a VrRecordAgent through prepare, start, pause, resume, stop and reset under Robolectric,
 * then checks three things: the virtual displays listed in Device, the MediaFormat that each
 * VideoEncoderStandIn encoder received, and the file written under the Movies directory. The
 * agent's private recorder thread is reached by reflection, so tests can join it after stop or
 * reset and prove that it ended. Frames reach the file only while the main looper is advanced, so
 * recording tests idle it in a loop before they inspect the output.
 */
package com.htc.vr.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import com.htc.vr.sdk.VRPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.zip.Inflater;

import standin.Device;
import standin.StandIns;
import standin.VideoEncoderStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VrRecordAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Output files are expected here; the last test lists this directory to find the file that was
     * named by default.
     */
    private final File movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);

    @Before
    public void setUp() {
        // The tests index VideoEncoderStandIn.encoders from 0 and count Device.virtualDisplays, so
        // they rely on this call giving each test a fresh start.
        StandIns.install();
    }

    static Thread recorder(VrRecordAgent agent) throws Exception {
        // Reads the private field by its exact name; renaming mRecorder makes these helpers throw
        // NoSuchFieldException.
        Field field = VrRecordAgent.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        return (Thread) field.get(agent);
    }

    /** Lets the runtime mirror frames until the file holds at least one encoded sample. */
    static void recordUntilWritten(File file) throws InterruptedException {
        // A five-second wall-clock cap ends the loop even if nothing is ever written; a file that
        // stays empty then fails the read and inflate assertions instead of hanging the run.
        long deadline = System.currentTimeMillis() + 5000;
        while (file.length() == 0 && System.currentTimeMillis() < deadline) {
            // Each pass moves the main looper on by 33 ms, about one frame at 30 fps, so posted
            // mirroring work runs; the 10 ms sleep gives the recorder thread time to write.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(10);
        }
    }

    static void stopAndJoin(VrRecordAgent agent) throws Exception {
        // The thread is taken before stop, so the join waits on the thread that was running no
        // matter what stop does to the field.
        Thread thread = recorder(agent);
        agent.stop();
        // The join is bounded, so a recorder that never ends shows up as a failed isAlive check
        // rather than a stuck test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void recordsTheMirroredFramesIntoAFileUnderMovies() throws Exception {
        VrRecordAgent agent = new VrRecordAgent();
        agent.setOutputFileName("clip.mp4");
        agent.setVideoSize(320, 180);
        agent.setBitRate(2_000_000);
        agent.prepare(context);
        agent.start(VRPlatform.MIRROR_SCREEN_MONO);
        File file = new File(movies, "clip.mp4");
        recordUntilWritten(file);

        // Pause must drop the virtual display, and resume must create a new one with the same mono
        // layout; stop drops it again.
        agent.pause();
        assertTrue(Device.virtualDisplays.isEmpty());
        agent.resume();
        assertEquals(VRPlatform.MIRROR_SCREEN_MONO, Device.virtualDisplays.values().iterator().next().layout);
        stopAndJoin(agent);
        assertTrue(Device.virtualDisplays.isEmpty());

        // Index 0 is the encoder created by this test's prepare, which carries the size and bit
        // rate set above.
        MediaFormat format = VideoEncoderStandIn.encoders.get(0).format;
        assertEquals(320, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(180, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        // The first sample is the runtime's frame at the video size.
        byte[] sample = new byte[(int) file.length()];
        // The file is read in one call, and the equality check rules out a short read.
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(sample.length, in.read(sample));
        }
        Inflater inflater = new Inflater();
        inflater.setInput(sample);
        // 320 * 180 * 4 = 230400 RGBA bytes; the spare byte means that inflating exactly 230400
        // also proves the frame is no larger.
        byte[] frame = new byte[320 * 180 * 4 + 1];
        assertEquals(320 * 180 * 4, inflater.inflate(frame));
        // DKGRAY has equal red, green and blue, so its red channel is the expected value for all
        // three colour bytes, with alpha 255.
        int gray = Color.red(Color.DKGRAY);
        assertArrayEquals(new byte[] {(byte) gray, (byte) gray, (byte) gray, (byte) 255},
                new byte[] {frame[0], frame[1], frame[2], frame[3]});
    }

    @Test
    public void startNeedsPrepareAndASecondPrepareKeepsTheRecorder() throws Exception {
        VrRecordAgent agent = new VrRecordAgent();
        // Without prepare there is nothing to start, so no display appears.
        agent.start(VRPlatform.MIRROR_SCREEN_STEREO);
        assertTrue(Device.virtualDisplays.isEmpty());

        agent.prepare(context);
        Thread first = recorder(agent);
        agent.start(VRPlatform.MIRROR_SCREEN_OFF);
        assertTrue(Device.virtualDisplays.isEmpty());
        // Prepare only creates the recorder thread; starting with MIRROR_SCREEN_OFF leaves it
        // unstarted.
        assertEquals(Thread.State.NEW, first.getState());

        agent.start(VRPlatform.MIRROR_SCREEN_STEREO);
        // A second prepare after a real start must keep the same thread, encoder and display: the
        // counts stay at one.
        agent.prepare(context);
        assertSame(first, recorder(agent));
        assertEquals(1, VideoEncoderStandIn.encoders.size());
        assertEquals(1, Device.virtualDisplays.size());
        stopAndJoin(agent);
    }

    @Test
    public void resetStopsAndClearsTheSettings() throws Exception {
        VrRecordAgent agent = new VrRecordAgent();
        agent.setOutputFileName("clip.mp4");
        agent.setVideoSize(320, 180);
        agent.setBitRate(2_000_000);
        agent.prepare(context);
        Thread first = recorder(agent);
        agent.start(VRPlatform.MIRROR_SCREEN_MONO);
        // Reset must end the running recorder and remove its display.
        agent.reset();
        first.join(5000);
        assertFalse(first.isAlive());
        assertTrue(Device.virtualDisplays.isEmpty());

        agent.prepare(context);
        // After reset, prepare builds a new recorder thread rather than reusing the one that
        // ended.
        assertNotSame(first, recorder(agent));
        agent.start(VRPlatform.MIRROR_SCREEN_MONO);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        MediaFormat format = VideoEncoderStandIn.encoders.get(1).format;
        // Reset cleared the size, bit rate and name, so the defaults apply: half the default
        // display's size and 8 * 1024 * 1024 = 8388608 bits per second.
        assertEquals(display.getWidth() / 2, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(display.getHeight() / 2, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(8 * 1024 * 1024, format.getInteger(MediaFormat.KEY_BIT_RATE));
        stopAndJoin(agent);
        // The default name is Record_ followed by eight digits, a dash, six digits and .mp4;
        // exactly one such file must exist.
        String[] names = movies.list((dir, name) -> name.matches("Record_\\d{8}-\\d{6}\\.mp4"));
        assertEquals(1, names.length);
    }
}
