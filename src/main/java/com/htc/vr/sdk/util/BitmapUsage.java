package com.htc.vr.sdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.htc.vr.sdk.overlay.VROverlayError;

/**
 * Counts the bytes of the bitmaps in use against a share of the heap: share times
 * Runtime.getRuntime().maxMemory(). Bitmaps are counted by plusSize or createBitmap and released
 * by recycleAndMinusBitmap or recycleBitmap. Binder threads call it, so every count is taken under
 * the object's lock, and a release wakes the callers waiting in checkAndWaitBitmapUsage.
 */
public class BitmapUsage {
    private static final String TAG = "BitmapUsage";
    private static final int DefaultWaitTime = 15;

    private final long mMaxUsage;
    private long mUsage = 0;
    /**
     * The number of 1 ms waits checkAndWaitBitmapUsage makes at most.
     */
    private int mWaitTime = DefaultWaitTime;

    public BitmapUsage(float share) {
        mMaxUsage = (long) (share * Runtime.getRuntime().maxMemory());
        Log.d(TAG, "BitmapUsage() share = " + share + ", max usage = " + mMaxUsage);
    }

    /**
     * Counts the bitmap and returns its byte count, which recycleAndMinusBitmap takes back.
     */
    public synchronized int plusSize(Bitmap bitmap) {
        int size = bitmap.getByteCount();
        mUsage += size;
        return size;
    }

    /**
     * True when the counted bytes are above the share.
     */
    public synchronized boolean isOverUsage() {
        return mUsage > mMaxUsage;
    }

    /**
     * Takes back the size plusSize returned and recycles the bitmap if it is not recycled yet.
     */
    public synchronized void recycleAndMinusBitmap(int size, Bitmap bitmap) {
        minusSize(size);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Takes back the bitmap's byte count and recycles it. A bitmap that is already recycled is
     * left alone, as its size can no longer be read.
     */
    public synchronized void recycleBitmap(Bitmap bitmap) {
        if (!bitmap.isRecycled()) {
            minusSize(bitmap.getByteCount());
            bitmap.recycle();
        }
    }

    /**
     * Creates a bitmap and counts it. OutOfMemoryError reaches the caller.
     */
    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        plusSize(bitmap);
        return bitmap;
    }

    /**
     * Sets how many 1 ms waits checkAndWaitBitmapUsage makes at most. 0 or less means no wait.
     */
    public synchronized void setWaitTimeWhenLowMemory(int waitTime) {
        mWaitTime = waitTime;
    }

    /**
     * Returns None when the usage is within the share. Otherwise it waits, up to mWaitTime times
     * 1 ms, for bitmaps to be released, and returns OnLowMemory if the usage is still above the
     * share.
     */
    public synchronized VROverlayError checkAndWaitBitmapUsage() {
        for (int i = 0; i < mWaitTime && isOverUsage(); i++) {
            try {
                wait(1);
            } catch (InterruptedException e) {
                Log.d(TAG, "checkAndWaitBitmapUsage() e = " + e);
                break;
            }
        }

        if (isOverUsage()) {
            Log.d(TAG, "checkAndWaitBitmapUsage() OnLowMemory usage = " + mUsage + ", max = "
                    + mMaxUsage);
            return VROverlayError.OnLowMemory;
        }
        return VROverlayError.None;
    }

    private void minusSize(int size) {
        mUsage -= size;
        notifyAll();
    }
}
