package com.htc.vr.sdk;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Turns touch gestures on the target display into a viewport offset for the native side. The
 * owner tracks pointers here and posts this worker; each run reads the tracked pointers:
 * one pointer dragged sideways shifts the intra-ocular distance, two pointers pinched zoom.
 */
public class VRViewportWorker implements Runnable {
    private static final String TAG = "VRViewportWorker";

    private final Display mDisplay;
    private final boolean mIsSVRPlatform;
    /**
     * Tracked pointers by pointer id, in the order they went down. Slot 0 of each array is the
     * touch-down position, slot 1 the move point.
     */
    private final LinkedHashMap<Integer, PointF[]> mTouchPoints = new LinkedHashMap<>();
    /**
     * Ids of the tracked pointers whose move point has been set.
     */
    private final Set<Integer> mMovedPoints = new HashSet<>();

    public VRViewportWorker(Display display, boolean isSVRPlatform) {
        mDisplay = display;
        mIsSVRPlatform = isSVRPlatform;
    }

    /**
     * Starts tracking a pointer. Slot 0 holds the touch-down position, slot 1 the move point.
     */
    public void addTouchPoint(int id, PointF[] points) {
        mTouchPoints.put(id, points);
        mMovedPoints.remove(id);
    }

    /**
     * Returns the points of a tracked pointer, or null when the pointer is not tracked.
     */
    public PointF[] getTouchPoint(int id) {
        return mTouchPoints.get(id);
    }

    /**
     * Stores the pointer's current position in slot 1 and records that it has moved.
     */
    public void setMovePoint(int id, float x, float y) {
        PointF[] points = mTouchPoints.get(id);
        points[1].set(x, y);
        mMovedPoints.add(id);
    }

    public int getTouchPointSize() {
        return mTouchPoints.size();
    }

    /**
     * Drops every tracked pointer.
     */
    public void clearTouchPoint() {
        mTouchPoints.clear();
        mMovedPoints.clear();
    }

    /**
     * Does nothing until a tracked pointer has moved. With one pointer the horizontal drag, as a
     * fraction of the display width, becomes the intra-ocular distance at zoom 1. With two or
     * more, the first two make a pinch: zoom is the distance between their current positions
     * over the distance between their down positions, and the intra-ocular distance is 0. A
     * pointer that has not moved yet counts at its down position.
     */
    @Override
    public void run() {
        if (mMovedPoints.isEmpty()) {
            return;
        }

        float zoom;
        float intraOcularDistance;
        if (mTouchPoints.size() == 1) {
            int id = mTouchPoints.keySet().iterator().next();
            PointF[] points = mTouchPoints.get(id);
            Point size = new Point();
            mDisplay.getRealSize(size);
            zoom = 1.0f;
            intraOcularDistance = (points[1].x - points[0].x) / size.x;
        } else {
            List<Integer> ids = new ArrayList<>(mTouchPoints.keySet());
            PointF[] first = mTouchPoints.get(ids.get(0));
            PointF[] second = mTouchPoints.get(ids.get(1));
            PointF firstMove = mMovedPoints.contains(ids.get(0)) ? first[1] : first[0];
            PointF secondMove = mMovedPoints.contains(ids.get(1)) ? second[1] : second[0];
            float downDistance = PointF.length(second[0].x - first[0].x, second[0].y - first[0].y);
            float moveDistance = PointF.length(secondMove.x - firstMove.x, secondMove.y - firstMove.y);
            zoom = moveDistance / downDistance;
            intraOcularDistance = 0.0f;
        }

        Log.d(TAG, "setViewportOffset zoom = " + zoom + ", intraOcularDistance = " + intraOcularDistance);
        VRActivity.setViewportOffset(zoom, intraOcularDistance, mIsSVRPlatform);
    }
}
