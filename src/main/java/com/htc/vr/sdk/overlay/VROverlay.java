/*
 * Base class for a VR overlay that mirrors an Android view tree into a remote overlay service and
 * turns that service's ray and button events back into Android hover, focus, touch and click
 * input. The constructor attaches a hidden FrameLayout root to the window manager and registers
 * the service's event callback; genOverlay or regenOverlay then obtain an overlay id, and each
 * remote call first checks it through isOverlayAvailable. A pre-draw listener, attached by
 * addOverlayView, sends the root view through sendOverlayView on each draw pass while the activity
 * is resumed. onRayEvent hit-tests the ray point against clickable views and stores mHitView and
 * mPreHitView, which onButtonEvent later clicks, touches and reports to per-view listeners.
 * delOverlay removes the window view and deletes the remote overlay, and onDestroy unregisters the
 * callback and clears the ray listeners.
 */
package com.htc.vr.sdk.overlay;

import android.graphics.PixelFormat;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class VROverlay {

    private final String TAG = "VROverlay";

    public static final int MODE_TYPE_SYSTEMDEFAULT = 1;
    public static final int MODE_TYPE_GAZE = 2;
    public static final int MODE_TYPE_CONTROLLER = 3;

    public static final int DEFAULT_ID_DASHBOARD = 0;

    public static final int TRIGGER_TYPE_TIMEOUT = 1;
    public static final int TRIGGER_TYPE_BUTTON = 2;
    public static final int TRIGGER_TYPE_TIMEOUT_BUTTON = 3;

    /**
     * Bit mask of input ids that count as a trigger; onDefaultTriggerIdChanged only ORs bits into
     * it, so bits are never cleared here.
     */
    protected int mDefaultTriggerIdFlags = 112;
    /**
     * When nonzero this mask replaces mDefaultTriggerIdFlags in both onButtonEvent overloads; zero
     * means "use the default".
     */
    protected int mUserSetTriggerIdFlags = 0;

    /**
     * Last hit point inside a keyboard overlay's hit view, as fractions of that view's size with Y
     * counted from the bottom; -1 means no point has been recorded, and then the pointer-id
     * onButtonEvent sends no touch events.
     */
    protected float mKeyboardViewX = -1f;
    protected float mKeyboardViewY = -1f;

    protected float mViewX = -1;
    protected float mViewY = -1;

    protected List<MultiTouchEvent> mMultiTouchEvents = new ArrayList<>();
    protected float mRayX = -1;
    protected float mRayY = -1;

    protected boolean mShown = false;

    /**
     * -1 means no remote overlay exists; pause, genOverlay and regenOverlay reset it to -1 before
     * anything else.
     */
    protected int overlayId = -1;

    protected VROverlayParams params = null;
    protected IVROverlayServiceManager mServiceManager = null;
    protected VROverlayService mService;

    protected float mWidthRatio = -1f;
    protected float mHeightRatio = -1f;

    protected View mHitView = null;
    protected View mPreHitView = null;
    protected ViewGroup mOverlayViewRoot = null;
    protected View mOverlayView = null;

    /**
     * Hit view per pointer id, looked up by the pointer-id overload of onButtonEvent; a missing
     * entry makes that call do nothing.
     */
    protected HashMap<Integer, View> mHitViewMap = new HashMap<>();
    protected HashMap<View, OnRayEventListener> overlayOnRayEventListenerMap = new HashMap<>();

    protected HashMap<View, OnKeyboardEventListener> overlayOnKeyboardEventListenerMap =
            new HashMap<>();

    /**
     * Runs on every draw pass of the observed view. It returns false once the service is
     * destroyed, which cancels that draw; otherwise it pushes the root view on the UI thread and
     * returns true so drawing continues.
     */
    ViewTreeObserver.OnPreDrawListener mOverlayPreDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    if (mService.isDestroyed()) {
                        return false;
                    }
                    // Runs synchronously so the view is sent before this draw pass goes on;
                    // nothing is sent unless the activity is resumed and a root view exists.
                    mService.runOnUiThreadSync(new Runnable() {

                        @Override
                        public void run() {
                            if (mService.vrActivityStatus == VRActivityStatus.ON_RESUME &&
                                    mOverlayViewRoot != null) {
                                VROverlayError ret;
                                ret = sendOverlayView(mOverlayViewRoot);
                                // A null result is only logged, while a result with errors is
                                // handed to the service.
                                if (ret == null) {
                                    Log.d(TAG, "onPreDraw() error = null, Could not read bitmap blob?");
                                } else if (ret.hasErrors()) {
                                    mService.onPreDrawError(ret);
                                }
                            }
                        }
                    });

                    return true;
                }
            };

    /**
     * Each of the three arguments must be non-null or a NullPointerException is thrown. The fields
     * are assigned before the root is created and attached, because the window runnable reads
     * mService and mOverlayViewRoot.
     */
    protected VROverlay(IVROverlayServiceManager overlayMgr,
                        VROverlayService overlayService, VROverlayParams params) {

        Log.d(TAG, "VROverlay()");

        if (overlayMgr == null) {
            Log.d(TAG, "VROverlay() IVROverlayServiceManager is null");
            throw new NullPointerException("IVROverlayServiceManager is null");
        }

        if (overlayService == null) {
            Log.d(TAG, "VROverlay() VROverlayService is null");
            throw new NullPointerException("VROverlayService is null");
        }

        if (params == null) {
            Log.d(TAG, "VROverlay() VROverlayParams is null");
            throw new NullPointerException("VROverlayParams is null");
        }

        mServiceManager = overlayMgr;
        mService = overlayService;
        this.params = params;

        // The root FrameLayout is the view attached to the window and the one sent on each
        // pre-draw.
        mOverlayViewRoot = new FrameLayout(mService);

        addWindowManagerView(mOverlayViewRoot);

        // The returned success flag is ignored; a RemoteException here is only logged.
        registerEventCallback();
    }

    /**
     * Dropping the id makes isOverlayAvailable false, so remote setters and queries return their
     * unavailable defaults until a new id is obtained.
     */
    protected void onVROverlayPause() {
        Log.d(TAG, "onVROverlayPause set overlayId = -1");
        overlayId = -1;
    }

    protected void onVROverlayResume() {

    }

    protected void onVROverlayDestroy() {

    }

    protected void onDestroy() {
        unregisterEventCallback();

        overlayOnRayEventListenerMap.clear();
    }

    /**
     * Default does nothing and reports VROverlayError.None; the pre-draw listener calls it with
     * the root view on each draw pass.
     */
    protected VROverlayError sendOverlayView(View view) {
        return VROverlayError.None;
    }

    protected void onDefaultTriggerIdChanged(VRInputId inputId) {
        Log.d(TAG, "onDefaultTriggerIdChanged inputId = "
                + inputId);

        // The flag is ORed in, so each changed trigger id is added to the default mask rather than
        // replacing it.
        mDefaultTriggerIdFlags |= VRInputId.getInputIdFlag(inputId);
    }

    /**
     * Ray-driven button handling for the single hit view from onRayEvent. The view is clicked only
     * on release, and only when inputId is in the active trigger mask, which is the user mask if
     * nonzero or the default mask otherwise. Every listener registered for that view then gets
     * onRayClick for both press and release, whatever the trigger mask says.
     */
    protected void onButtonEvent(VREventType type, VRInputId inputId) {
        // Copied into a local so the whole call works on one view even if onRayEvent replaces
        // mHitView meanwhile.
        View hitView = mHitView;

        int triggerIdFlags = mDefaultTriggerIdFlags;
        if (mUserSetTriggerIdFlags != 0) {
            triggerIdFlags = mUserSetTriggerIdFlags;
        }

        if (hitView != null) {
            try {
                if (VRInputId.containInputIdFlag(triggerIdFlags, inputId)) {
                    switch (type) {
                        case ButtonPressed:
                            break;
                        case ButtonUnpressed:
                            hitView.performClick();
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }

            // An explicit iterator is used so a listener that throws can be removed from the map
            // during the loop without a ConcurrentModificationException.
            Iterator<Map.Entry<View, OnRayEventListener>> it =
                    overlayOnRayEventListenerMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<View, OnRayEventListener> entry = it.next();
                View view = entry.getKey();

                if (view == hitView) {
                    OnRayEventListener l = entry.getValue();
                    if (l != null) {
                        try {
                            l.onRayClick(view, type, inputId);
                        } catch (Exception e) {
                            // A throwing listener is dropped and gets no further events.
                            it.remove();
                            Log.d(TAG, "onButtonEvent() e = " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-pointer variant: the hit view comes from mHitViewMap. For a trigger input it also
     * dispatches a mouse-sourced touch at the stored keyboard point. The stored Y is measured from
     * the bottom, so it is flipped; for example mKeyboardViewX 0.5 and mKeyboardViewY 0.25 on a
     * 200 by 80 view give a touch at (100, 60).
     */
    protected void onButtonEvent(VREventType type, VRInputId inputId,
                                 int pointerId) {

        View hitView = mHitViewMap.get(pointerId);
        int triggerIdFlags = mUserSetTriggerIdFlags;
        if (triggerIdFlags == 0) {
            triggerIdFlags = mDefaultTriggerIdFlags;
        }

        if (hitView != null) {
            try {
                if (VRInputId.containInputIdFlag(triggerIdFlags, inputId)) {
                    switch (type) {
                        case ButtonPressed:
                            if (mKeyboardViewX != -1 && mKeyboardViewY != -1) {
                                MotionEvent motionEventDown =
                                        MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                                                mKeyboardViewX * hitView.getMeasuredWidth(),
                                                (1f - mKeyboardViewY) * hitView.getMeasuredHeight(),
                                                0);

                                motionEventDown.setSource(InputDevice.SOURCE_MOUSE);
                                hitView.dispatchTouchEvent(motionEventDown);
                            }
                            break;
                        case ButtonUnpressed:
                            if (mKeyboardViewX != -1 && mKeyboardViewY != -1) {
                                MotionEvent motionEventUp =
                                        MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                                                mKeyboardViewX * hitView.getMeasuredWidth(),
                                                (1f - mKeyboardViewY) * hitView.getMeasuredHeight(),
                                                0);
                                motionEventUp.setSource(InputDevice.SOURCE_MOUSE);
                                hitView.dispatchTouchEvent(motionEventUp);
                            }
                            // The click is performed on release even when no keyboard point was
                            // stored and so no ACTION_UP was sent.
                            hitView.performClick();
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "onButtonEvent() e = " + e);
            }

            // Listener notification is the same as in the single-pointer overload, including
            // dropping a listener that throws.
            Iterator<Map.Entry<View, OnRayEventListener>> it =
                    overlayOnRayEventListenerMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<View, OnRayEventListener> entry = it.next();
                View view = entry.getKey();

                if (view == hitView) {
                    OnRayEventListener l = entry.getValue();
                    if (l != null) {
                        try {
                            l.onRayClick(view, type, inputId);
                        } catch (Exception e) {
                            it.remove();
                            Log.d(TAG, "onButtonEvent() e = " + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * An overlayId of -1 is accepted by any overlay; any other id must match this one. x and y are
     * fractions of the overlay, with y counted from the bottom. For example on a 400 by 1000
     * overlay, x 0.5 and y 0.75 give the point (200, 750).
     */
    protected void onRayEvent(int overlayId, float x, float y, int pointerId) {
        if (overlayId != -1 && getOverlayId() != overlayId) {
            return;
        }

        if (mOverlayView == null) {
            return;
        }

        float hitX = mOverlayView.getMeasuredWidth() * x;
        float hitY = mOverlayView.getMeasuredHeight() * y;

        // For a dashboard tab with known dashboard size, the fractions are scaled by the
        // dashboard's size instead of the overlay view's measured size.
        if (mService.getDashboardServiceCallback() != null && isDashboardTab()) {
            if (mService.dashboardHeight == -1 || mService.dashboardWidth == -1) {
                // do nothing
            } else {
                hitX = mService.dashboardWidth * x;
                hitY = mService.dashboardHeight * y;
            }
        }

        // The old hit view is kept so the hover-exit and onRayOut below can reach it.
        mPreHitView = mHitView;
        mHitView = getHitView(hitX, hitY);

        if (mHitView != null) {
            float viewX = getRelativeLeft(mHitView);
            // Converts the view's top-down position into the bottom-up space of hitY; on a
            // 1000-tall overlay a 100-tall view whose top is at 200 spans 700 to 800, so hitY 750
            // gives hoverY 50.
            float viewY = mOverlayView.getMeasuredHeight()
                    - getRelativeTop(mHitView) - mHitView.getHeight();

            float hoverX = hitX - viewX;
            float hoverY = hitY - viewY;

            // On a change of hit view the new view gets focus, hover and a HOVER_ENTER, and the
            // old view loses focusability and hover and gets a HOVER_EXIT at (-1, -1). Both happen
            // only when the new view is not already hovered.
            if (mHitView != mPreHitView) {
                if (!mHitView.isHovered()) {
                    mHitView.setFocusable(true);
                    mHitView.setFocusableInTouchMode(true);
                    mHitView.requestFocus();
                    mHitView.setHovered(true);
                    MotionEvent motionEventHover =
                            MotionEvent.obtain(SystemClock.uptimeMillis(),
                                    SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER,
                                    hoverX, hoverY, 0);
                    motionEventHover.setSource(InputDevice.SOURCE_MOUSE);
                    mHitView.dispatchGenericMotionEvent(motionEventHover);

                    if (mPreHitView != null) {
                        mPreHitView.setFocusable(false);
                        mPreHitView.setFocusableInTouchMode(false);
                        mPreHitView.requestFocus();
                        mPreHitView.setHovered(false);
                        MotionEvent motionEventHoverExit = MotionEvent.obtain(
                                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                        motionEventHoverExit.setSource(InputDevice.SOURCE_MOUSE);
                        mPreHitView.dispatchGenericMotionEvent(motionEventHoverExit);
                    }
                }
            } else {
                // The move event carries the point on the view, as the enter event does.
                MotionEvent motionEventHover = null;
                motionEventHover =
                        MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE,
                                hoverX, hoverY, 0);
                motionEventHover.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(motionEventHover);
            }
        } else {
            // The ray hit nothing, so the previous view, if any, is un-hovered and gets a
            // HOVER_EXIT.
            if (mPreHitView != null) {
                mPreHitView.setFocusable(false);
                mPreHitView.setFocusableInTouchMode(false);
                mPreHitView.requestFocus();
                mPreHitView.setHovered(false);
                MotionEvent motionEventHoverExit = MotionEvent.obtain(
                        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                motionEventHoverExit.setSource(InputDevice.SOURCE_MOUSE);
                mPreHitView.dispatchGenericMotionEvent(motionEventHoverExit);
            }
        }

        // onRayIn and onRayHover go to the current hit view's listener on every ray event, not
        // only on entering. onRayOut reaches the previous view only when it differs from the
        // current one. The hover point passed is in overlay coordinates, not view-local ones.
        Iterator<Map.Entry<View, OnRayEventListener>> it =
                overlayOnRayEventListenerMap.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<View, OnRayEventListener> entry = it.next();
            View view = entry.getKey();
            OnRayEventListener l = entry.getValue();

            if (l != null) {
                try {
                    if (view == mHitView) {
                        l.onRayIn(view);
                        l.onRayHover(view, hitX, hitY);
                    } else if (view == mPreHitView) {
                        l.onRayOut(view);
                    }
                } catch (Exception e) {
                    it.remove();
                    Log.d(TAG, "onRayEvent() e = " + e);
                }
            }
        }
    }

    /**
     * One listener per view; registering again for the same view replaces the earlier listener.
     */
    void setOverlayOnRayEventListener(View view,
                                      OnRayEventListener l) {

        overlayOnRayEventListenerMap.put(view, l);
    }

    protected void setParams(VROverlayParams params) {
        this.params = params;
    }

    protected VROverlayParams getParams() {
        return params;
    }

    protected void setOverlayView(View overlayView) {
        this.mOverlayView = overlayView;
    }

    protected View getOverlayView() {
        return this.mOverlayView;
    }

    /**
     * A dashboard tab changes how hits are scaled and offset in onRayEvent and isViewHit.
     */
    protected boolean isDashboardTab() {
        return params != null &&
                params.getVROverlayType().getType() == VROverlayType.TYPE_DASHBOARD_TAB;
    }

    protected int getOverlayId() {
        return overlayId;
    }

    protected boolean isOverlayAvailable() {
        // The overlay counts as available only once a remote id is held; pause, deletion failure
        // paths and genOverlay's reset all leave -1.
        return mServiceManager != null && overlayId != -1;
    }

    /**
     * The id is reset first so a failure leaves the overlay unavailable. Some overlay types are
     * remapped before the request, and true is returned whenever the remote call does not throw.
     */
    protected boolean genOverlay() {
        overlayId = -1;

        if (mServiceManager == null) {
            return false;
        }

        try {
            int overlayType = params.getVROverlayType().getType();

            // some overlay types are generated as another type
            if (overlayType == VROverlayType.TYPE_STRESSTESTOVERLAY) {
                overlayType = VROverlayType.TYPE_CUSTOMIZEOVERLAY;
            }

            if (overlayType == VROverlayType.TYPE_PERMISSINOVERLAY) {
                overlayType = VROverlayType.TYPE_SYSTEMDIALOGOVERLAY;
            }

            if (overlayType == VROverlayType.TYPE_BINARYCOMPATIBILITY) {
                overlayType = VROverlayType.TYPE_CUSTOMIZEOVERLAY;
            }

            overlayId = mServiceManager.genOverlayWithName(mService.mServiceName, overlayType);
        } catch (RemoteException e) {
            Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }

        Log.d(TAG, "genOverlay() overlayId =  " + overlayId);

        return true;
    }

    /**
     * Asks the service to replace oldOverlayId with a new id for this overlay's type. Unlike
     * genOverlay, no type remapping is applied here.
     */
    protected boolean regenOverlay(int oldOverlayId) {
        overlayId = -1;

        if (mServiceManager == null) {
            return false;
        }

        try {
            overlayId = mServiceManager.regenOverlay(oldOverlayId, params.getVROverlayType().getType());
        } catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId);
        return true;
    }

    /**
     * Registers the service's shared event callback under the service name; only a RemoteException
     * is caught, and then false is returned.
     */
    private boolean registerEventCallback() {
        boolean ret = false;
        try {
            mServiceManager.registerEventCallback(mService.mServiceName,
                    mService.mOverlayEventCallback);
            ret = true;
        } catch (RemoteException e) {
            Log.d(TAG, "registerEventCallback e = " + e);
        }
        return ret;
    }

    /**
     * Unregisters by service name only, so it applies to whatever callback the service registered
     * under that name.
     */
    private boolean unregisterEventCallback() {
        boolean ret = false;
        try {
            mServiceManager.unRegisterEventCallback(mService.mServiceName);
            ret = true;
        } catch (RemoteException e) {
            Log.d(TAG, "unregisterEventCallback e = " + e);
        }
        return ret;
    }

    /**
     * Result is the remote error code on success, or OverlayUnavailable when there is no id.
     */
    protected VROverlayError delOverlay() {
        VROverlayError error = VROverlayError.OverlayUnavailable;

        // The window view is removed before the remote delete, even for a paused overlay, and
        // regardless of its outcome. If the remote call throws, OverlayUnavailable is returned.
        removeWindowManagerView(mOverlayViewRoot);

        if (!isOverlayAvailable()) {
            return error;
        }

        try {
            error = mServiceManager.delOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "delOverlay() e = " + e);
        }

        return error;
    }

    /**
     * One keyboard listener per view; a later call for the same view replaces the earlier one.
     */
    public void setOverlayOnKeyboardEventListener(View v,
                                                  final OnKeyboardEventListener l) {

        overlayOnKeyboardEventListenerMap.put(v, l);
    }

    /**
     * Returns false when there is no overlay id or the remote call throws.
     */
    public boolean isOverlayShow() {
        boolean ret = false;
        if (!isOverlayAvailable()) {
            return ret;
        }

        try {
            ret = mServiceManager.isOverlayShow(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "isOverlayShow() e = " + e);
        }

        return ret;
    }

    public interface OnKeyboardEventListener {

        void onKey(int primaryCode, int[] keyCodes);
    }

    public interface OnRayEventListener {

        void onRayIn(View v);

        void onRayHover(View v, float x, float y);

        void onRayOut(View v);

        void onRayClick(View v, VREventType type, VRInputId inputId);
    }

    /**
     * Set by the add runnable: true after a successful addView, false after a failed one.
     */
    private boolean mAddViewDone = false;

    /**
     * The view argument is only null-checked. mAddWindowViewRunnable always attaches
     * mOverlayViewRoot. If the synchronous attempt fails, one retry is queued with a delay of
     * 3000.
     */
    void addWindowManagerView(View view) {
        if (mService == null || view == null) {
            return;
        }

        // The retry is queued only when the synchronous attempt did not succeed.
        mService.runOnUiThreadSync(mAddWindowViewRunnable);

        if (!mAddViewDone) {
            Log.d(TAG, "addWindowManagerView() mAddViewDone = " + mAddViewDone);
            mService.runOnUiThreadAsync(mAddWindowViewRunnable, 3000);
        }
    }

    /**
     * Builds window params for a non-touchable, non-focusable transparent window, so the real
     * screen never delivers input to it; input arrives only through the ray and button events.
     */
    private Runnable mAddWindowViewRunnable = new Runnable() {

        @Override
        public void run() {

            Log.d(TAG, "addWindowManagerView() mService.mServiceName = "
                    + mService.mServiceName);
            WindowManager windowManager =
                    (WindowManager) mService.getSystemService(mService.WINDOW_SERVICE);

            WindowManager.LayoutParams windowLayoutParams;

            windowLayoutParams =
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_TOAST,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSPARENT);

            windowLayoutParams.verticalMargin = -10;
            windowLayoutParams.gravity = Gravity.TOP;
            // The root is made GONE before it is attached, so it is never shown on the real
            // display.
            mOverlayViewRoot.setVisibility(View.GONE);
            try {
                Log.d(TAG, "windowManager.addView()");
                windowManager.addView(mOverlayViewRoot, windowLayoutParams);
                mAddViewDone = true;
            } catch (Exception e) {
                Log.d(TAG, "windowManager.addView() e = " + e);
                mAddViewDone = false;
            }
        }
    };

    /**
     * Removes the view immediately on the UI thread and waits; an exception, such as for a view
     * that is not attached, is only logged.
     */
    private void removeWindowManagerView(final View oldView) {
        if (mService == null || oldView == null) {
            return;
        }

        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                WindowManager windowManager =
                        (WindowManager) mService.getSystemService(mService.WINDOW_SERVICE);

                Log.d(TAG, "removeWindowManagerView() oldView = "
                        + oldView);
                Log.d(TAG, "removeWindowManagerView() oldView.getWindowToken() = "
                        + oldView.getWindowToken());

                try {
                    windowManager.removeViewImmediate(oldView);
                } catch (Exception e) {
                    Log.d(TAG, "removeWindowManagerView() e = " + e);
                }
            }
        });
    }

    /**
     * Removing before adding keeps the same listener from being registered twice on one observer.
     * Nothing is done when the observer is no longer alive.
     */
    void addOverlayView(View view) {
        Log.d(TAG, "addOverlayView() mService.mServiceName = " +
                mService.mServiceName);

        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(mOverlayPreDrawListener);
            observer.addOnPreDrawListener(mOverlayPreDrawListener);
        }
    }

    void removeOverlayView(View view) {
        Log.d(TAG, "removeOverlayView() mService.mServiceName = " +
                mService.mServiceName);

        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(mOverlayPreDrawListener);
        }
    }

    /**
     * Returns OverlayUnavailable with no id or when the remote call throws; otherwise the
     * service's code is returned.
     */
    public VROverlayError setOverlaySize(float size) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }

        try {
            error = mServiceManager.setOverlaySize(overlayId, size);
        } catch (RemoteException e) {
            Log.d(TAG, "setShadowAlpha() e = " + e);
        }

        return error;
    }

    /**
     * The cached ratio changes only when the service reports VROverlayError.None, so a failed call
     * keeps the previous value.
     */
    public VROverlayError setOverlayWidth(float widthRatio) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }

        try {
            error = mServiceManager.setOverlayWidth(overlayId, widthRatio);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayWidth() e = " + e);
        }

        if (error == VROverlayError.None) {
            mWidthRatio = widthRatio;
        }

        return error;
    }

    /**
     * Same pattern as setOverlayWidth: mHeightRatio is updated only when the service reports
     * VROverlayError.None.
     */
    public VROverlayError setOverlayHeight(float heightRatio) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }

        try {
            error = mServiceManager.setOverlayHeight(overlayId, heightRatio);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayHeight() e = " + e);
        }

        if (error == VROverlayError.None) {
            mHeightRatio = heightRatio;
        }

        return error;
    }

    /**
     * Returns the first clickable view in getAllChildren order that contains the point, or null. A
     * group comes before its children's subtrees in that list, so a clickable group wins over a
     * clickable child it contains.
     */
    protected View getHitView(float x, float y) {
        if (mOverlayView == null) {
            return null;
        }

        View hitView = null;

        ArrayList<View> viewPath = getAllChildren(mOverlayView);

        for (View view : viewPath) {
            if (!view.isClickable()) {
                continue;
            }

            if (isViewHit(view, x, y)) {
                hitView = view;
                break;
            }
        }

        return hitView;
    }

    /**
     * Returns the first view in getAllChildren order that is both hovered and clickable, or null
     * for a null or non-matching tree.
     */
    protected View getHoverView(ViewGroup view) {
        if (view == null) {
            return null;
        }

        View hoverView = null;

        ArrayList<View> viewPath = getAllChildren(view);

        for (View v : viewPath) {
            if (v.isHovered() && v.isClickable()) {
                hoverView = v;
                break;
            }
        }

        return hoverView;
    }

    /**
     * A plain view yields a one-element list. A group with N children yields the group once before
     * each child's subtree, so the group appears N times, and a group with no children yields an
     * empty list.
     */
    protected ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {

            ArrayList<View> viewHierarchyArray = new ArrayList<View>();
            viewHierarchyArray.add(v);
            return viewHierarchyArray;
        }

        ArrayList<View> result = new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) v;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            ArrayList<View> viewHierarchyArray = new ArrayList<View>();
            viewHierarchyArray.add(v);
            viewHierarchyArray.addAll(getAllChildren(child));

            result.addAll(viewHierarchyArray);
        }
        return result;
    }

    /**
     * The view's box is converted to bottom-up coordinates, the same as in onRayEvent. Edges are
     * exclusive, so a point exactly on a border misses. For a dashboard tab, the service's overlay
     * offsets are added, and the view counts as a miss while either offset is still -1.
     */
    protected boolean isViewHit(View view, float x, float y) {
        if (mOverlayView == null) {
            return false;
        }

        int left = getRelativeLeft(view);
        int top = mOverlayView.getMeasuredHeight()
                - getRelativeTop(view) - view.getHeight();
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        if (mService.getDashboardServiceCallback() != null && isDashboardTab()) {
            if (mService.overlayLeft == -1 || mService.overlayBottom == -1) {
                return false;
            } else {
                left = left + mService.overlayLeft;
                top = top + mService.overlayBottom;
                right = left + view.getWidth();
                bottom = top + view.getHeight();
            }
        }

        boolean isInside = false;
        if (x > left && x < right && y > top && y < bottom) {
            // A hit on a keyboard overlay stores the point as fractions of the hit view; pressing
            // a button later turns it into a touch.
            if (params != null
                    && params.getVROverlayType().getType() == VROverlayType.TYPE_KEYBOARDOVERLAY) {
                mKeyboardViewX = (x - left) / view.getMeasuredWidth();
                mKeyboardViewY = (y - top) / view.getMeasuredHeight();
            }

            isInside = true;
        }

        return isInside;
    }

    /**
     * Sums getLeft up the parent chain and stops at a view whose parent is the root view or
     * missing. For example a button at left 20 inside a container at left 50 gives 70.
     */
    protected int getRelativeLeft(View myView) {
        if (myView.getParent() == null
                || ((myView.getParent()) == myView.getRootView())) {
            return myView.getLeft();
        } else {
            return myView.getLeft()
                    + getRelativeLeft((View) myView.getParent());
        }
    }

    /**
     * Same walk as getRelativeLeft for top offsets; the result is top-down and callers flip it
     * against the overlay's measured height.
     */
    protected int getRelativeTop(View myView) {
        if (myView.getParent() == null
                || ((myView.getParent()) == myView.getRootView())) {
            return myView.getTop();
        } else {
            return myView.getTop()
                    + getRelativeTop((View) myView.getParent());
        }
    }

    /**
     * Pointer state for one input device. A new one starts as ACTION_DOWN with a pending first
     * hover enter, no button press, and an invalid pointer id until one is assigned.
     */
    class MultiTouchEvent {

        private int mDeviceIndex;
        int mAction;
        boolean mHoverFirstEnter;
        boolean mButtonPressed;
        boolean mIsOutOfBoundary;
        MotionEvent event;
        MotionEvent.PointerProperties mPointerProperty = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords mPointerCoord = new MotionEvent.PointerCoords();

        /**
         * Pressure and size are set to 1, and the finger tool type is used for the pointer.
         */
        MultiTouchEvent(float x, float y, int deviceIndex) {

            mDeviceIndex = deviceIndex;
            mAction = MotionEvent.ACTION_DOWN;
            mHoverFirstEnter = true;
            mButtonPressed = false;
            mIsOutOfBoundary = false;
            event = null;

            mPointerProperty.id = MotionEvent.INVALID_POINTER_ID;
            mPointerProperty.toolType = MotionEvent.TOOL_TYPE_FINGER;
            mPointerCoord.x = x;
            mPointerCoord.y = y;
            mPointerCoord.pressure = 1;
            mPointerCoord.size = 1;
        }

        public int getDeviceIndex() {
            return mDeviceIndex;
        }

        public String toString() {
            return "mDeviceIndex = "
                    + mDeviceIndex
                    + " mAction = "
                    + mAction
                    + " mHoverFirstEnter = "
                    + mHoverFirstEnter
                    + " mButtonPressed = "
                    + mButtonPressed
                    + " mIsOutOfBoundary = "
                    + mIsOutOfBoundary
                    + " mPointerProperty.id = "
                    + mPointerProperty.id
                    + " mPointerCoord.x = "
                    + mPointerCoord.x
                    + " mPointerCoord.y = "
                    + mPointerCoord.y
                    + " event = " + event;
        }
    }
}
