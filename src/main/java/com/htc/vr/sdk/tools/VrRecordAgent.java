/*
 * Records the mirrored VR screen to an MP4 by pairing a VideoRecorder with a native virtual
 * display. Setters store an optional file name, size and bit rate. prepare(Context) builds the
 * recorder from them, or from defaults, and start attaches a virtual display to the recorder's
 * input surface and starts its encoding thread. pause and resume detach and reattach the display
 * while the recorder keeps running. stop detaches it and ends the recorder, so prepare must run
 * again before the next start.
 */
package com.htc.vr.sdk.tools;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.htc.vr.sdk.VRPlatform;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class VrRecordAgent {
    private final static String TAG = VideoRecorder.class.getSimpleName();
    /**
     * 8 × 1024 × 1024 = 8,388,608 bits per second, used when no positive bit rate was set.
     */
    private static final int BIT_RATE = 1024 * 1024 * 8;

    private VideoRecorder mRecorder;
    /**
     * Id returned by the native virtual-display add call; 0 means no display is attached, and
     * start, pause, resume and stop all branch on whether it is positive.
     */
    private int mVirtualDisplayId = 0;

    private String mFileName;
    private int mOutputWidth;
    private int mOutputHeight;
    private int mBitRate;
    /**
     * Mirror type used by resume; set to stereo when the recorder is prepared and replaced by the
     * type given to a successful start.
     */
    private int mMirrorType;

    public VrRecordAgent() {
        reset();
    }

    private void setupEnv(Context context) {
        int width = mOutputWidth;
        int height = mOutputHeight;

        // A non-positive width or height falls back to half the target display, e.g. a 2560×1440
        // display gives 1280×720.
        if (width <= 0 || height <= 0) {
            Display display = getTargetDisplay(context);
            width = display.getWidth() / 2;
            height = display.getHeight() / 2;
        }

        String filename;
        // A non-empty name from setOutputFileName is placed in the external Movies folder;
        // otherwise a Record_ name with a yyyyMMdd-HHmmss timestamp is built.
        if (mFileName != null && !mFileName.isEmpty()) {
            filename = getOutputPath(mFileName);
        } else {
            filename = getCapturePath();
        }

        int bitrate = mBitRate;
        if (bitrate <= 0) {
            bitrate = BIT_RATE;
        }
        mMirrorType = VRPlatform.MIRROR_SCREEN_STEREO;
        mRecorder = new VideoRecorder(width, height, bitrate, filename);
        // prepare creates the encoder and its input surface here, so the surface exists before
        // start hands it to the native virtual display.
        mRecorder.prepare();
    }

    private Display getTargetDisplay(Context context) {
        Display display = null;

        DisplayManager DM = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display [] presentationDisplays = DM.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        if (presentationDisplays.length > 0) {
            for (Display display_it : presentationDisplays) {
                String strName = display_it.getName();
                if (strName.contains("Overlay") || strName.contains("HDMI")) {
                    display =  display_it;
                    break;
                }
            }
        }

        // No matching presentation display found.  Use the default display
        if (display == null) {
            WindowManager WM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            display = WM.getDefaultDisplay();
        }
        return display;
    }

    private String getCapturePath() {
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(new GregorianCalendar().getTime());
        return getOutputPath(String.format("Record_%s.mp4", name));
    }

    private String getOutputPath(String fileName) {
        return String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES, fileName);
    }

    public void setOutputFileName(String fileName)  {
        mFileName = fileName;
    }

    public void setVideoSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public void prepare(Context context) {
        // Only one recorder at a time: a second call does nothing until stop or reset clears
        // mRecorder.
        if (mRecorder != null) {
            return;
        }
        setupEnv(context);
    }

    public void start(int mirror_type) {
        // A positive mVirtualDisplayId means a virtual display is attached to the recorder surface.
        if (mVirtualDisplayId > 0) {
            return;
        }

        if (mRecorder == null) {
            return;
        }

        mVirtualDisplayId = VRPlatform.nativeVirtualDisplayAdd(mRecorder.getInputSurface(), mirror_type);
        // The recorder thread starts only when the native call returns a positive id; otherwise
        // nothing is recorded and mVirtualDisplayId keeps the non-positive result.
        if (mVirtualDisplayId > 0) {
            mRecorder.start();
            mMirrorType = mirror_type;
        }
    }

    public void pause() {
        if (mVirtualDisplayId <= 0) {
            return;
        }

        if (mRecorder == null) {
            return;
        }

        // Detaches the display only; the recorder thread keeps running and resume reuses the same
        // surface.
        VRPlatform.nativeVirtualDisplayRemove(mVirtualDisplayId);
        mVirtualDisplayId = 0;
    }

    public void resume() {
        if (mVirtualDisplayId > 0) {
            return;
        }

        if (mRecorder == null) {
            return;
        }

        mVirtualDisplayId = VRPlatform.nativeVirtualDisplayAdd(mRecorder.getInputSurface(), mMirrorType);
    }

    public void stop() {
        if (mVirtualDisplayId > 0) {
            if (mRecorder != null) {
                VRPlatform.nativeVirtualDisplayRemove(mVirtualDisplayId);
            }
            mVirtualDisplayId = 0;
        }

        if (mRecorder != null) {
            // quit only signals the recorder thread; its encoder and muxer are released when that
            // thread finishes.
            mRecorder.quit();
            mRecorder = null;
        }
    }

    public void reset() {
        // Ends any recording first, then clears the settings so the next prepare uses the default
        // size, bit rate and file name.
        stop();
        mFileName = null;
        mOutputWidth = 0;
        mOutputHeight = 0;
        mBitRate = 0;
    }
}
