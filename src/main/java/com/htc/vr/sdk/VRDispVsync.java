package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;
import android.view.Choreographer;

/**
 * Feeds the display's vsync times to the native side. Between startinvalOnVsync and
 * stopinvalOnVsync every frame's vsync time is handed over. Start and stop run on the main
 * thread, whose Choreographer delivers the frames.
 */
public class VRDispVsync {
    private static final String TAG = "VRDispVsync";

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            nativeOnVsync(frameTimeNanos);
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public VRDispVsync(Context context) {
    }

    public void init() {
        Log.d(TAG, "init");
        nativeInit();
    }

    public void startinvalOnVsync() {
        Log.d(TAG, "startinvalOnVsync");
        Choreographer.getInstance().postFrameCallback(mFrameCallback);
    }

    public void stopinvalOnVsync() {
        Log.d(TAG, "stopinvalOnVsync");
        Choreographer.getInstance().removeFrameCallback(mFrameCallback);
    }

    public void clean() {
        Log.d(TAG, "clean");
        nativeClean();
    }

    private native void nativeInit();
    private native void nativeOnVsync(long frameTimeNanos);
    private native void nativeClean();
}
