package com.htc.vr.sdk.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * Plays a list of frames in a loop on the main looper, one frame every slideMs milliseconds plus
 * slideNs nanoseconds. The handler only takes whole milliseconds, so the nanoseconds add up from
 * frame to frame and each full millisecond is added to one delay; on average the period is exact.
 * Before each frame the error listener is asked, and an error stops the slider.
 */
public class ImageSlider {
    private static final String TAG = "ImageSlider";
    private static final int NS_PER_MS = 1000000;

    /**
     * Receives each frame in turn.
     */
    public interface OnDrawListener {
        void onDraw(Bitmap bitmap);
    }

    /**
     * Asked before each frame. True stops the slider.
     */
    public interface OnErrorListener {
        boolean onError();
    }

    private final Handler mHandler;
    private final List<Bitmap> mFrames;
    private int mSlideMs = 0;
    private int mSlideNs = 0;
    private OnDrawListener mOnDrawListener = null;
    private OnErrorListener mOnErrorListener = null;

    private boolean mRunning = false;
    private int mIndex = 0;
    // Nanoseconds not yet added to a delay
    private int mNsRemainder = 0;

    private final Runnable mSlideRunnable = new Runnable() {
        @Override
        public void run() {
            slide();
        }
    };

    /**
     * The list is kept, not copied, and must not be empty when the slider runs.
     */
    public ImageSlider(Context context, List<Bitmap> frames) {
        mHandler = new Handler(context.getMainLooper());
        mFrames = frames;
    }

    public synchronized void setSlideMs(int ms) {
        mSlideMs = ms;
    }

    public synchronized void setSlideNs(int ns) {
        mSlideNs = ns;
    }

    public synchronized void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    public synchronized void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Starts from the first frame, drawn at once on the main looper. Does nothing while running.
     */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        Log.d(TAG, "start() frames = " + mFrames.size() + ", period = " + mSlideMs + " ms + "
                + mSlideNs + " ns");
        mRunning = true;
        mIndex = 0;
        mNsRemainder = 0;
        mHandler.post(mSlideRunnable);
    }

    /**
     * Removes the pending frame. Does nothing while stopped.
     */
    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        Log.d(TAG, "stop()");
        mRunning = false;
        mHandler.removeCallbacks(mSlideRunnable);
    }

    private synchronized void slide() {
        if (!mRunning) {
            return;
        }

        if (mOnErrorListener != null && mOnErrorListener.onError()) {
            Log.d(TAG, "slide() error, stop");
            stop();
            return;
        }

        if (mOnDrawListener != null) {
            mOnDrawListener.onDraw(mFrames.get(mIndex));
        }
        mIndex = (mIndex + 1) % mFrames.size();

        long delayMs = mSlideMs;
        mNsRemainder += mSlideNs;
        delayMs += mNsRemainder / NS_PER_MS;
        mNsRemainder %= NS_PER_MS;
        mHandler.postDelayed(mSlideRunnable, delayMs);
    }
}
