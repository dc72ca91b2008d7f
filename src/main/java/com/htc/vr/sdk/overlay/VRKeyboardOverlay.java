/*
 * Keyboard overlay that maps ray hits onto a local view tree. onRayEvent scales normalized
 * coordinates to pixels, finds the hit view and synthesizes mouse-source hover exit, move and
 * enter events. An internal VRGaze timer turns a sustained gaze (tracking id -1) into a Trigger
 * button release. Resume, pause and destroy add or remove the root view, while showOverlay and
 * hideOverlay also call the service manager. Key codes are fanned out to the registered keyboard
 * listeners.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.Iterator;
import java.util.Map;

public class VRKeyboardOverlay extends VROverlay{
    private final String TAG = "VRKeyboardOverlay";
    /**
     * One timer per overlay. A gaze hover entering a view starts it, and leaving that view stops
     * it.
     */
    private VRGaze mGaze = new VRGaze();

    VRKeyboardOverlay(IVROverlayServiceManager sm, VROverlayService service, VROverlayParams vrOverlayParams) {
        super(sm,service,vrOverlayParams);
        // Each progress tick is forwarded to the VR activity callback; this runs on the VRGaze
        // timer thread.
        mGaze.setInProgressListener(new VRGaze.InProgressListener() {
            @Override
            public void inProgress(int percentage) {
                sendGazePercentage(percentage);
            }
        });

        mGaze.setOnTriggerListener(new VRGaze.OnTriggerListener() {
            @Override
            public void onTrigger() {
                // The trigger fires on the timer thread, so the synthetic button event is moved
                // onto the UI thread, and the timer thread waits for it to finish.
                mService.runOnUiThreadSync(new Runnable() {
                    @Override
                    public void run() {
                        onButtonEvent(VREventType.ButtonUnpressed, VRInputId.Trigger, -1);
                    }
                });
            }
        });
    }

    @Override
    protected void onVROverlayResume() {
        super.onVROverlayResume();
        if (mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + mService.mServiceName);
            addOverlayView(mOverlayViewRoot);
        }
    }

    @Override
    protected void onVROverlayPause() {
        super.onVROverlayPause();
        if(mOverlayViewRoot != null)
        {
            Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }
    @Override
    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();
        if(mOverlayViewRoot != null)
        {
            Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mOverlayViewRoot != null) {
            removeOverlayView(mOverlayViewRoot);
        }
    }

    @Override
    protected void onRayEvent(int resultOverlayId, float x, float y, int trackingId) {
        // A result id of -1 is accepted as not aimed at a particular overlay; any other id must
        // match this overlay.
        if (resultOverlayId != -1 && getOverlayId() != resultOverlayId) {
            return;
        }

        if (mOverlayView == null) {
            return;
        }
        mKeyboardViewX = -1.0f;
        mKeyboardViewY = -1.0f;

        // x and y are fractions of the view's size: x = 0.25 on an 800 px wide view gives newX =
        // 200.
        final float newX = x * mOverlayView.getMeasuredWidth();
        final float newY = y * mOverlayView.getMeasuredHeight();

        mPreHitView = mHitView;
        mHitView = getHitView(newX,newY);

        // Only the latest tracking id is kept, so after this the map holds exactly one entry.
        mHitViewMap.clear();
        mHitViewMap.put(trackingId, mHitView);

        if (mHitView != null) {
            float relativeLeft = getRelativeLeft(mHitView);
            // Y is measured from the bottom of the overlay view
            float relativeTop = mOverlayView.getMeasuredHeight() - getRelativeTop(mHitView) - mHitView.getHeight();
            // subX and subY are the hit point relative to the hit view, used as the hover-enter
            // and hover-move coordinates.
            float subX = newX - relativeLeft;
            // Example: a view height of 600 and a hit view with top 100 and height 50 give
            // relativeTop 450; newY 480 then yields subY 30.
            float subY = newY - relativeTop;
            if (mHitView != mPreHitView) { // New View
                // => ACTION_HOVER_EXIT
                if (mPreHitView != null) {
                    // Clearing focus and hover on the old view first leaves at most one view
                    // focused and hovered.
                    mPreHitView.setFocusable(false);
                    mPreHitView.setFocusableInTouchMode(false);
                    mPreHitView.requestFocus();
                    mPreHitView.setHovered(false);
                    MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                    me.setSource(InputDevice.SOURCE_MOUSE);
                    mPreHitView.dispatchGenericMotionEvent(me);
                }
                // Only gaze (tracking id -1) drives the timer. Moving to another view stops it
                // here, and the enter branch below starts it again for the new view.
                if (trackingId == -1 && mGaze.isTimerStart()) {
                    mGaze.stopTimer();
                }
            } else {
                // => Keep ACTION_HOVER_MOVE
                MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_HOVER_MOVE, subX, subY, 0);
                me.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(me);
            }
            // Runs for a new view, and also for the same view if its hover flag was cleared, so an
            // enter event always comes before further moves.
            if(!mHitView.isHovered()){ // New View
                // => ACTION_HOVER_ENTER
                mHitView.setFocusable(true);
                mHitView.setFocusableInTouchMode(true);
                mHitView.requestFocus();
                mHitView.setHovered(true);
                MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_HOVER_ENTER, subX, subY, 0);
                me.setSource(InputDevice.SOURCE_MOUSE);
                mHitView.dispatchGenericMotionEvent(me);
  
                if (trackingId == -1 && !mGaze.isTimerStart()){//not touch and first time
                    mGaze.startTimer();
                }
            }
        } else { // mHitView is null
            // The ray has left every view: the previous view gets an exit event and any gaze dwell
            // is cancelled.
            if(mPreHitView != null) { // have hit view
                mPreHitView.setFocusable(false);
                mPreHitView.setFocusableInTouchMode(false);
                mPreHitView.requestFocus();
                mPreHitView.setHovered(false);
                MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_HOVER_EXIT, -1, -1, 0);
                me.setSource(InputDevice.SOURCE_MOUSE);
                
                mPreHitView.dispatchGenericMotionEvent(me);
                if (trackingId == -1 && mGaze.isTimerStart()) {
                    mGaze.stopTimer();
                }
            }
        }

        // A listener on the hit view gets onRayIn and onRayHover on every event while the ray
        // stays on it, not only on entry. The previous view's listener gets onRayOut on the event
        // where the hit changes. A listener that throws is removed through the iterator and gets
        // no further events.
        Iterator<Map.Entry<View, OnRayEventListener>> listenerIterator = overlayOnRayEventListenerMap.entrySet().iterator();
        while (listenerIterator.hasNext()) {
            Map.Entry<View, OnRayEventListener> entry = listenerIterator.next();
            View listenerView = entry.getKey();
            OnRayEventListener listener = entry.getValue();
            try {
                if (listener != null) {
                    if (listenerView == mHitView) {
                        listener.onRayIn(listenerView);
                        listener.onRayHover(listenerView, newX, newY);
                    } else if (listenerView == mPreHitView) {
                        listener.onRayOut(listenerView);
                    }
                }
            } catch (Exception e) {
                listenerIterator.remove();
                Log.d(TAG, "onRayEvent() e = " + e);
            }
        }

    }
    
    @Override
    protected VROverlayError sendOverlayView(View view){
        VROverlayError errorType = VROverlayError.OverlayUnavailable;
        if(mService == null){
            return errorType;
        }
        // Bitmap delivery goes through the service, tagged with this overlay's id.
        return mService.sendViewBitmap(view,getOverlayId());
    }

    public VROverlayError setOverlayAbsolutePosition(final double[] absolutePosMatrix){
        VROverlayError errorType = VROverlayError.OverlayUnavailable;
        if(!isOverlayAvailable()){
            return errorType;
        }
        try {
            // A RemoteException leaves OverlayUnavailable as the result.
            errorType =  mServiceManager.setOverlayAbsolutePosition(overlayId, absolutePosMatrix);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }
        return errorType;
    }
    
    public VROverlayError hideOverlay(){
        VROverlayError errorType = VROverlayError.OverlayUnavailable;
        Log.d(TAG,"hideOverlay(id=" + getOverlayId() + ") Begin");
        if(!isOverlayAvailable()){
            return errorType;
        }

        try {
            errorType =  mServiceManager.hideOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") e = " + e);
        }

        // The local view root is removed even when the remote hide fails.
        removeOverlayView(mOverlayViewRoot);
        Log.d(TAG,"hideOverlay(id=" + getOverlayId() + ") End");
        return errorType;
    }
    
    public VROverlayError showOverlay(final View overlayView){
        VROverlayError errorType = VROverlayError.OverlayUnavailable;
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");
        if(!isOverlayAvailable()){
            return VROverlayError.OverlayUnavailable;
        }

        if(overlayView == null){
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") mService.mServiceName = " + mService.mServiceName);

        // Stored before the UI runnable runs, because the runnable reads mOverlayView.
        mOverlayView = overlayView;

        // Runs synchronously, so the view tree is attached before the remote show request and the
        // pre-draw call below.
        mService.runOnUiThreadSync(new Runnable(){
            @Override
            public void run() {
                mOverlayViewRoot.removeAllViews();
                // An Android View can have only one parent, and addView throws if the view is
                // still attached elsewhere, so it is detached first.
                if(mOverlayView.getParent() != null)
                    ((ViewGroup)mOverlayView.getParent()).removeView(mOverlayView);
                mOverlayViewRoot.addView(mOverlayView);
                addOverlayView(mOverlayViewRoot);
            }
        });

        try {
            errorType =  mServiceManager.showOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") e = " + e);
        }
        mOverlayPreDrawListener.onPreDraw();
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");
        return errorType;
    }

    private void sendGazePercentage(int percentage) {
        // Failures are ignored: a missing callback or a RemoteException just drops this progress
        // value.
        try {
            IVROverlayActivityCallback callback = mServiceManager.getActivityCallback();
            if(callback != null){
                callback.setGazePercentage(percentage);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Forwards the key to every registered keyboard listener and removes any listener that throws.
     * Always returns None, even when no listener is registered.
     */
    public VROverlayError sendKeyboardViewKeyCode(int keyCode, int[] otherIds){
        Iterator<Map.Entry<View, OnKeyboardEventListener>> iterator = overlayOnKeyboardEventListenerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<View, OnKeyboardEventListener> entry = iterator.next();
            OnKeyboardEventListener listener = entry.getValue();
            try {
                if (listener != null) {
                    listener.onKey(keyCode, otherIds);
                }
            } catch (Exception e) {
                iterator.remove();
                Log.d(TAG, "sendKeyboardViewKeyCode() e = " + e);
            }
        }
        return VROverlayError.None;
    }
}
