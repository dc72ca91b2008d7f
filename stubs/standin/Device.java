package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.htc.vr.sdk.VRCameraService;
import com.htc.vr.sdk.VRCoreBridge;
import com.htc.vr.sdk.VRPlatform;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the device's VR runtime, the native libraries vr_jni and wvr_api. The Shadow*
 * classes beside it route the project's native methods here; this class keeps what the runtime
 * would hold (overlays, the bitmaps it was given, the settings pushed to it) and makes the calls
 * the runtime makes into Java: render-ready once the client is active, pause when it stops, the
 * core's connection through the VR service once the activity has resumed, a screenshot after a
 * request, and the button, ray and tracking events a test injects. It also
 * draws its frames into the mirror displays attached to it, and keeps the camera service it was
 * handed with the frames that came back through it.
 */
public final class Device {
    /** The runtime's result codes, the values of VROverlayError. */
    public static final int OK = 0;
    public static final int UNAVAILABLE = 1;

    /** What the device reports about itself. */
    public static boolean svrSupported;
    public static int interactionMode;
    public static int gazeTriggerType;
    public static int sdkVersion;
    public static boolean nativeDashboardCreated;

    /** The platform object the runtime was handed, and whether its client renders. */
    public static VRPlatform platform;
    public static boolean clientActive;
    public static boolean serverRunning;
    public static int runtimeVersion;
    public static int readyCount;
    public static int pauseCount;
    /** How often the renderer was told that the VR environment is verified. */
    public static int verifyCount;

    /** One overlay of the compositor. */
    public static final class Overlay {
        public final int id;
        public final int key;
        public boolean shown;
        public Bitmap bitmap;
        public float width = -1;
        public float height = -1;
        public float size = -1;
        public double[] pose;
        public double[] absolute;
        public double[] fixed;
        public int transformType;
        public float[] color = {1f, 1f, 1f};
        public float alpha = 1f;
        public boolean showShadow;
        final Set<Integer> pendingSerials = new HashSet<>();
        int nextSerial;

        Overlay(int id, int key) {
            this.id = id;
            this.key = key;
        }
    }

    public static final Map<Integer, Overlay> overlays = new HashMap<>();
    private static int nextOverlayId;

    /** The dashboard the runtime draws itself. */
    public static boolean dashboardShown;
    public static Bitmap dashboardBitmap;
    public static double[] dashboardPose;
    private static final Set<Integer> dashboardSerials = new HashSet<>();
    private static int nextDashboardSerial;

    public static boolean overlayFocus;
    public static float shadowAlpha;
    public static int systemOverlayDuration;
    public static int recenterCount;

    /** Gaze and loading frames as pushed; the runtime keeps a copy of each. */
    public static Bitmap gazeBitmap;
    public static int gazePushCount;
    public static Bitmap loadingBitmap;
    public static int loadingPushCount;

    /** Settings the client pushed to the runtime, by native method name. */
    public static final Map<String, Object> pushed = new HashMap<>();

    /** Viewport offsets as handed over: zoom, intra-ocular distance, SVR flag. */
    public static final List<Object[]> viewportOffsets = new ArrayList<>();

    /**
     * The runtime's native core: the activity it was handed, whether that is resumed, and the
     * connection it opened through the VR service.
     */
    static Activity coreActivity;
    static boolean coreResumed;
    public static ParcelFileDescriptor connection;

    /** System VR mode as the Android VR manager holds it. */
    public static boolean vrModeEnabled;

    /** A mirror display the runtime draws its frames into, in its layout (MIRROR_SCREEN_*). */
    public static final class VirtualDisplay {
        public final Surface surface;
        public final int layout;

        VirtualDisplay(Surface surface, int layout) {
            this.surface = surface;
            this.layout = layout;
        }
    }

    /** The mirror displays attached, by the index the runtime handed out. */
    public static final Map<Integer, VirtualDisplay> virtualDisplays = new HashMap<>();
    private static int nextDisplayIndex;
    private static Handler mirror;

    /** The camera service the client handed over, and the frames that reached the runtime. */
    public static VRCameraService cameraService;
    public static int cameraFrames;
    /** The last camera frame: data, width, height, format. */
    public static Object[] cameraFrame;

    private Device() {
    }

    /** A device as it boots: WVR, interaction and gaze trigger 1, nothing drawn. */
    public static void reset() {
        svrSupported = false;
        interactionMode = 1;
        gazeTriggerType = 1;
        sdkVersion = 5;
        nativeDashboardCreated = false;
        platform = null;
        clientActive = false;
        serverRunning = false;
        runtimeVersion = 0;
        readyCount = 0;
        pauseCount = 0;
        verifyCount = 0;
        overlays.clear();
        nextOverlayId = 1;
        dashboardShown = false;
        dashboardBitmap = null;
        dashboardPose = null;
        dashboardSerials.clear();
        nextDashboardSerial = 1;
        overlayFocus = false;
        shadowAlpha = 0;
        systemOverlayDuration = 0;
        recenterCount = 0;
        gazeBitmap = null;
        gazePushCount = 0;
        loadingBitmap = null;
        loadingPushCount = 0;
        pushed.clear();
        viewportOffsets.clear();
        vrModeEnabled = false;
        virtualDisplays.clear();
        nextDisplayIndex = 1;
        mirror = null;
        cameraService = null;
        cameraFrames = 0;
        cameraFrame = null;
        coreActivity = null;
        coreResumed = false;
        connection = null;
    }

    /** The runtime's calls arrive on their own, not held behind the window's drawing. */
    static void post(Runnable r) {
        Handler.createAsync(Looper.getMainLooper()).post(r);
    }

    /**
     * The client starts or stops rendering. Once it is active and the VR server runs, the
     * runtime resumes its overlays and reports render-ready; when it stops, the runtime pauses it.
     */
    static void setClientActive(VRPlatform p, boolean active) {
        platform = p;
        clientActive = active;
        if (active) {
            renderWhenReady();
        } else {
            post(() -> {
                pauseCount++;
                p.triggerClientPause();
            });
        }
    }

    /** The VR service started (or stopped) the server for its client. */
    static void serverRunning(boolean running) {
        serverRunning = running;
        renderWhenReady();
        connectWhenReady();
    }

    static void coreResumed(boolean resumed) {
        coreResumed = resumed;
        connectWhenReady();
    }

    /**
     * Once the activity has resumed and the VR service runs its server, the core opens one
     * connection through the service (VRCoreBridge.makeConnection) and introduces the client on
     * it by package name.
     */
    private static void connectWhenReady() {
        if (!coreResumed || !serverRunning || connection != null) {
            return;
        }
        post(() -> {
            if (connection != null) {
                return;
            }
            connection = VRCoreBridge.makeConnection();
            if (connection == null) {
                return;
            }
            try {
                FileOutputStream out = new FileOutputStream(connection.getFileDescriptor());
                out.write(coreActivity.getPackageName().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void renderWhenReady() {
        VRPlatform p = platform;
        if (!clientActive || !serverRunning || p == null) {
            return;
        }
        post(() -> {
            if (clientActive && platform == p) {
                readyCount++;
                p.onVROverlayResume();
                p.triggerClientReady();
            }
        });
    }

    static Bitmap copy(Bitmap bm) {
        return bm == null || bm.isRecycled() ? null : bm.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** What the runtime shows, at 640x360: a dark grey scene with each shown overlay's bitmap. */
    static Bitmap renderFrame() {
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.DKGRAY);
        for (Overlay o : overlays.values()) {
            if (o.shown && o.bitmap != null) {
                canvas.drawBitmap(o.bitmap, 0, 0, null);
            }
        }
        return frame;
    }

    // ---- the runtime's mirror displays ----

    /**
     * Attaches a mirror display drawing into the surface, in one of the three layouts; returns its
     * index, or -1 when refused.
     */
    static int addVirtualDisplay(Surface surface, int layout) {
        if (surface == null || !surface.isValid() || layout < VRPlatform.MIRROR_SCREEN_STEREO
                || layout > VRPlatform.MIRROR_SCREEN_DISTORTED_MONO) {
            return -1;
        }
        int index = nextDisplayIndex++;
        virtualDisplays.put(index, new VirtualDisplay(surface, layout));
        if (mirror == null) {
            mirror = Handler.createAsync(Looper.getMainLooper());
            mirror.post(Device::mirrorFrame);
        }
        return index;
    }

    static void removeVirtualDisplay(int index) {
        virtualDisplays.remove(index);
        if (virtualDisplays.isEmpty() && mirror != null) {
            mirror.removeCallbacksAndMessages(null);
            mirror = null;
        }
    }

    /**
     * Draws the runtime's frame into every mirror display, 30 times a second: once per eye side
     * by side in stereo, once over the whole surface in the mono layouts (no lens distortion here).
     */
    private static void mirrorFrame() {
        Bitmap frame = renderFrame();
        for (VirtualDisplay display : virtualDisplays.values()) {
            if (!display.surface.isValid()) {
                continue;
            }
            Canvas canvas = display.surface.lockHardwareCanvas();
            int w = canvas.getWidth();
            int h = canvas.getHeight();
            if (display.layout == VRPlatform.MIRROR_SCREEN_STEREO) {
                canvas.drawBitmap(frame, null, new Rect(0, 0, w / 2, h), null);
                canvas.drawBitmap(frame, null, new Rect(w / 2, 0, w, h), null);
            } else {
                canvas.drawBitmap(frame, null, new Rect(0, 0, w, h), null);
            }
            display.surface.unlockCanvasAndPost(canvas);
        }
        mirror.postDelayed(Device::mirrorFrame, 1000 / 30);
    }

    // ---- the runtime's overlay compositor ----

    static int createOverlay(int key) {
        if (!clientActive) {
            return -1;
        }
        int id = nextOverlayId++;
        overlays.put(id, new Overlay(id, key));
        return id;
    }

    static int recreateOverlay(int id, int key) {
        if (!clientActive) {
            return -1;
        }
        overlays.remove(id);
        return createOverlay(key);
    }

    static int destroyOverlay(int id) {
        return overlays.remove(id) == null ? UNAVAILABLE : OK;
    }

    static Overlay overlay(int id) {
        return overlays.get(id);
    }

    /** Applies a change to an overlay: OK, or UNAVAILABLE when the id is unknown. */
    static int change(int id, Consumer<Overlay> change) {
        Overlay o = overlays.get(id);
        if (o == null) {
            return UNAVAILABLE;
        }
        change.accept(o);
        return OK;
    }

    static int setBitmap(int id, Bitmap bm) {
        return change(id, o -> o.bitmap = copy(bm));
    }

    static int nextSerial(int id) {
        Overlay o = overlays.get(id);
        if (o == null) {
            return -1;
        }
        o.pendingSerials.add(++o.nextSerial);
        return o.nextSerial;
    }

    static int waitSetBitmap(int id, Bitmap bm, int serial) {
        Overlay o = overlays.get(id);
        if (o == null || !o.pendingSerials.remove(serial)) {
            return UNAVAILABLE;
        }
        o.bitmap = copy(bm);
        return OK;
    }

    static void removeSerial(int id, int serial) {
        Overlay o = overlays.get(id);
        if (o != null) {
            o.pendingSerials.remove(serial);
        }
    }

    /** Frames handed out a serial number and not drawn or given back yet. */
    static int queuedFrames() {
        int count = dashboardSerials.size();
        for (Overlay o : overlays.values()) {
            count += o.pendingSerials.size();
        }
        return count;
    }

    static int nextDashboardSerial() {
        dashboardSerials.add(nextDashboardSerial);
        return nextDashboardSerial++;
    }

    static int waitSetDashboard(Bitmap bm, int serial) {
        if (!dashboardSerials.remove(serial)) {
            return UNAVAILABLE;
        }
        dashboardBitmap = copy(bm);
        return OK;
    }

    static void removeDashboardSerial(int serial) {
        dashboardSerials.remove(serial);
    }

    // ---- events the runtime sends to the client ----

    /** A controller button: eventType 1 pressed, 2 released (the runtime's codes). */
    public static void button(int eventType, int inputId, int device) {
        platform.onButtonEvent(eventType, inputId, device);
    }

    /** A button event in the runtime's form without a device. */
    public static void button(int eventType, int inputId) {
        platform.onButtonEvent(eventType, inputId);
    }

    public static void ray(int overlayId, float x, float y, int device) {
        platform.onRayEvent(overlayId, x, y, device);
    }

    /** The HMD loses (true) or finds again (false) its tracking. */
    public static void lostTracking(boolean lost) {
        platform.onHMDLostTracking(lost);
    }

    public static void changeInteractionMode(int mode) {
        interactionMode = mode;
        platform.onInteractionModeChange(mode);
    }

    public static void changeGazeTriggerType(int type) {
        gazeTriggerType = type;
        platform.onGazeTriggerChange(type);
    }

    /** The runtime loads a controller's model: the client's archive entries by name. */
    public static Map<String, byte[]> controllerModel(int type) {
        return platform.getControllerModel(type);
    }
}
