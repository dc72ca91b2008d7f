/*
 * Turns pointer rays and button presses from VR input devices into Android touch and hover
 * MotionEvents on an overlay view, and runs a gaze timer that can synthesize a click. onRayEvent
 * maps normalized ray coordinates to view pixels and keeps one MultiTouchEvent record per device
 * index in mMultiTouchEvents. It dispatches hover or drag events, stores each device's hit view in
 * mHitViewMap and tells registered listeners about ray in, hover and out. onButtonEvent uses the
 * same per-device record to filter repeats, dispatch down and up for trigger inputs and pass
 * clicks to the hit view's listener. showOverlay attaches and sizes the view on the UI thread,
 * then replays the last ray; hideOverlay resets the shared pointer state.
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
import java.util.List;
import java.util.Map;

public class VRSystemDialogOverlay extends VROverlay {
   private final String TAG = "VRSystemDialogOverlay";
   protected VRGaze mGaze;
   /**
    * These four fields are the repeat filter's memory of the last accepted button event, read by
    * isButtonRepeatedly and written by onButtonEvent.
    */
   private long mLastButtonEventTime;
   private VRInputId mLastInputId;
   private VREventType mLastEventType;
   private int mLastDeviceIndex;
   /**
    * Device index of the pointer that last hovered into the view; -2 means none, because -1 is the
    * gaze pointer and onRayEvent never creates a record below -1.
    */
   private int mFocusDeviceIndex;
   private final int mFilterSameEventInNs;
   private OnOutOfBoundButtonEventListener mOnOutOfBoundButtonEventListener;
   
   VRSystemDialogOverlay(IVROverlayServiceManager serviceManager, VROverlayService service, VROverlayParams params) {
      super(serviceManager, service, params);
      mGaze = new VRGaze();
      mLastButtonEventTime = System.nanoTime();
      mLastInputId = null;
      mLastEventType = null;
      mLastDeviceIndex = -1;
      mFocusDeviceIndex = -2;
      // 100000000 ns is a 100 ms window for dropping identical button events.
      mFilterSameEventInNs = 100000000;

      Log.d(TAG, "VRSystemDialogOverlay()");
      // Gaze progress is forwarded to the activity callback, which receives zero while the timer
      // is stopped.
      mGaze.setInProgressListener(new VRGaze.InProgressListener() {

         @Override
         public void inProgress(int currentProgress) {
            sendGazePercentage(currentProgress);
         }

      });
      // When the gaze timer fires, a press and release are synthesized on device -1, the gaze
      // pointer. This is skipped when the trigger type is button-only or no trigger input is
      // configured.
      mGaze.setOnTriggerListener(new VRGaze.OnTriggerListener() {

         @Override
         public void onTrigger() {
            mService.runOnUiThreadSync(new Runnable() {

               @Override
               public void run() {
                  // User-set flags win when nonzero; otherwise the default trigger flags apply, as
                  // in onButtonEvent.
                  List<VRInputId> list = VRInputId.getInputIdsFromFlags(mUserSetTriggerIdFlags != 0 ? mUserSetTriggerIdFlags
                      : mDefaultTriggerIdFlags);
                  if (list.size() > 0 && mService.mGazeTriggerType != TRIGGER_TYPE_BUTTON) {
                     onButtonEvent(VREventType.ButtonPressed, list.get(0), -1);
                     onButtonEvent(VREventType.ButtonUnpressed, list.get(0), -1);
                  }
               }

            });
         }

      });
   }

   /**
    * Receives button events whose device pointer is off the view and not pressed, so the view
    * never sees them.
    */
   public interface OnOutOfBoundButtonEventListener {
       void onOutOfBoundButtonEvent(VREventType eventType, VRInputId inputId, int deviceIndex);
   }
   
   public void setOnOutOfBoundButtonEventListener(OnOutOfBoundButtonEventListener listener) {
       mOnOutOfBoundButtonEventListener = listener;
   }
   
   @Override
   protected void onVROverlayResume() {
      super.onVROverlayResume();
      // Dropping all records means each device's next ray builds a fresh record, which starts
      // again with a hover enter.
      mMultiTouchEvents.clear();
      if (mOverlayViewRoot != null) {
         Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + mService.mServiceName);
         addOverlayView(mOverlayViewRoot);
      }
   }

   @Override
   protected void onVROverlayPause() {
      super.onVROverlayPause();
      if (mOverlayViewRoot != null) {
         Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + mService.mServiceName);
         removeOverlayView(mOverlayViewRoot);
      }
   }

   @Override
   protected void onVROverlayDestroy() {
      super.onVROverlayDestroy();
      if (mOverlayViewRoot != null) {
         Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + mService.mServiceName);
         removeOverlayView(mOverlayViewRoot);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (mOverlayViewRoot != null) removeOverlayView(mOverlayViewRoot);
   }

   /**
    * Unlike clear(), this keeps the records but marks each pointer off the overlay (-1, -1),
    * released and ready for a new hover enter.
    */
   private void clearMultiTouchEvent() {
      for (MultiTouchEvent event : mMultiTouchEvents) {
         event.mPointerCoord.x = -1.0F;
         event.mPointerCoord.y = -1.0F;
         event.mButtonPressed = false;
         event.mHoverFirstEnter = true;
         event.mIsOutOfBoundary = false;
      }
   }

   /**
    * Linear search by device index; null means no ray has arrived yet from that device, since only
    * onRayEvent adds records.
    */
   private MultiTouchEvent getMultiTouchEvent(int deviceIndex) {
      for (MultiTouchEvent event : mMultiTouchEvents) {
         if (event.getDeviceIndex() == deviceIndex) return event;
      }
      return null;
   }

   /**
    * The count of pressed records becomes the MotionEvent's pointer count, so a pointer is part of
    * a gesture only while its mButtonPressed flag is set.
    */
   private int getMultiTouchCount() {
      int count = 0;
      for (MultiTouchEvent event : mMultiTouchEvents) {
         if (event.mButtonPressed) count++;
      }
      return count;
   }

   /**
    * Builds one MotionEvent from every pressed record and stores it on settingEvent. Callers set
    * mButtonPressed before a down and clear it after an up, so the count includes the pointer that
    * is changing.
    */
   private boolean dispatchMultiTouchEvent(MultiTouchEvent settingEvent, View vg) {
      long downTime = SystemClock.uptimeMillis();
      long eventTime = SystemClock.uptimeMillis();
      int pointerNumber = getMultiTouchCount();
      int action = settingEvent.mAction;

      MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerNumber];
      MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerNumber];
      if (pointerNumber > 1) {
         for (MultiTouchEvent event : mMultiTouchEvents) {
            // Only pressed pointers are reported. Pointer ids double as array indexes. With two or
            // more pressed pointers every id is clamped to 0 or 1, so at most two are reported.
            if (!event.mButtonPressed) continue;
            if (event.mPointerProperty.id != 0) event.mPointerProperty.id = 1;
            event.mPointerCoord.size = 1;
            event.mPointerCoord.pressure = 1;
            pointerProperties[event.mPointerProperty.id] = event.mPointerProperty;
            pointerCoords[event.mPointerProperty.id] = event.mPointerCoord;
         }
         // A press while another pointer is down becomes a secondary down at index 1:
         // ACTION_POINTER_DOWN (5) + (1 << 8) = 261.
         if (action == MotionEvent.ACTION_DOWN)
            action = MotionEvent.ACTION_POINTER_DOWN + (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
         else if (action == MotionEvent.ACTION_UP) {
            // The releasing pointer's id picks the index: id 0 gives 6, which is
            // ACTION_POINTER_UP, and id 1 gives 6 + 256 = 262.
            action = MotionEvent.ACTION_POINTER_UP + (settingEvent.mPointerProperty.id << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
         }
      } else {
         // onButtonEvent resets a released pointer's id to -1, so a lone pointer is reported with
         // id 0.
         if (settingEvent.mPointerProperty.id == -1) settingEvent.mPointerProperty.id = 0;
         settingEvent.mPointerCoord.size = 1;
         settingEvent.mPointerCoord.pressure = 1;
         pointerProperties[0] = settingEvent.mPointerProperty;
         pointerCoords[0] = settingEvent.mPointerCoord;
      }

      // Down and event times are both now; meta and button state 0, x and y precision 1, device id
      // 0, edge flags 0, touchscreen source, flags 0.
      settingEvent.event = MotionEvent.obtain(downTime, eventTime, action, pointerNumber, pointerProperties, pointerCoords,
                                                       0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
      boolean result = vg.dispatchTouchEvent(settingEvent.event);
      if (action != MotionEvent.ACTION_MOVE) Log.d(TAG, "dispatchMultiTouchEvent() event.event = " + settingEvent.event);
      return result;
   }

   /**
    * Single-pointer touch event at the given view coordinates, with down time equal to event time
    * and no meta state.
    */
   private boolean dispatchTouchEvent(int action, float x, float y, View view) {
      if (action != MotionEvent.ACTION_MOVE) Log.d(TAG, "dispatchTouchEvent() action = " + getActionName(action) + " x = " + x + " y = "
                                                                + y + " vg = " + view);

      MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
      event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      return view.dispatchTouchEvent(event);
   }

   /**
    * Hover actions are sent through dispatchGenericMotionEvent rather than dispatchTouchEvent,
    * because Android routes hover events to views that way.
    */
   private boolean dispatchGenericMotionEvent(int action, float x, float y, View view) {
      if (action != MotionEvent.ACTION_HOVER_MOVE) Log.d(TAG, "dispatchGenericMotionEvent() action = " + getActionName(action)
                                                                          + " x = " + x + " y = " + y + " vg = " + view);
      MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
      event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      return view.dispatchGenericMotionEvent(event);
   }

   /**
    * An event counts as a repeat only if it matches the last accepted one in type, input id and
    * device within 100 ms. Example: Pressed from device 0 at t, then again at t+40 ms, is dropped;
    * at t+150 ms it passes. A Pressed followed by an Unpressed always passes because the types
    * differ.
    */
   private boolean isButtonRepeatedly(VREventType type, VRInputId inputId, int deviceIndex) {
      if (mLastInputId != null && inputId != null) {
         long elapsedNs = System.nanoTime() - mLastButtonEventTime;
         float elapsedMs = elapsedNs / 1000000F;
         if (type == mLastEventType && inputId == mLastInputId && mLastDeviceIndex == deviceIndex && elapsedNs < mFilterSameEventInNs) {
            Log.d(TAG, "isButtonRepeatedly() same input id = " + inputId + " in " + elapsedMs + "ms");
            return true;
         }
      }
      return false;
   }

   @Override
   protected synchronized void onButtonEvent(VREventType type, VRInputId inputId, int deviceIndex) {
      if (mOverlayView == null) return;
      if (!mShown) {
         Log.d(TAG, "onButtonEvent() mService.mServiceName = " + mService.mServiceName + " hided");
         return;
      }

      if (mService.mInteractionMode == MODE_TYPE_GAZE) {
         if (mService.mGazeTriggerType == TRIGGER_TYPE_TIMEOUT) {
            if (deviceIndex != -1) {
               return;
            }
         } else if (deviceIndex != -1) {
            deviceIndex = -1;
         }
      }

      // A missing record means no ray from this device has reached the overlay yet.
      MultiTouchEvent event = getMultiTouchEvent(deviceIndex);
      if (event == null) {
         Log.w(TAG, "onButtonEvent() event is null! deviceIndex = " + deviceIndex + " mMultiTouchEvents.size() = " 
               + mMultiTouchEvents.size());
         for (MultiTouchEvent e : mMultiTouchEvents)
            Log.w(TAG, "onButtonEvent() event is null! e = " + e);
         return;
      }

      // -1 coordinates mean the ray is off the overlay. Unless its pointer is still pressed, so
      // that the release reaches the view, the button goes to the out-of-bound listener and does
      // not update the repeat-filter state.
      if ((event.mPointerCoord.x == -1.0F || event.mPointerCoord.y == -1.0F) && !event.mButtonPressed) {
         Log.d(TAG, "onButtonEvent() invalid x,y");
         if (mOnOutOfBoundButtonEventListener != null) {
            mOnOutOfBoundButtonEventListener.onOutOfBoundButtonEvent(type, inputId, deviceIndex);
         }
         return;
      }
      OnRayEventListener listener = null;
      ViewGroup vg = (ViewGroup) mOverlayView;
      if (isButtonRepeatedly(type, inputId, deviceIndex)) {
         Log.d(TAG, "onButtonEvent() filter event inputId = " + inputId + ", due to repeat in 50ms.");
         return;
      }
      // Filter state is recorded before the trigger check, so non-trigger buttons also arm the
      // repeat window.
      mLastButtonEventTime = System.nanoTime();
      mLastInputId = inputId;
      mLastEventType = type;
      mLastDeviceIndex = deviceIndex;
      final int triggerIdFlags = this.mUserSetTriggerIdFlags != 0 ? this.mUserSetTriggerIdFlags : this.mDefaultTriggerIdFlags;
      Log.d(TAG, "onButtonEvent() mServiceName = " + mService.mServiceName + " type = " + type + " inputId = " + inputId + " triggerIdFlags = " + Integer.toString(triggerIdFlags, 2) + " mViewX = " + event.mPointerCoord.x + " mViewY = " + event.mPointerCoord.y);

      try {
         // Only trigger inputs produce touch events; other buttons still reach the hit view's
         // listener below.
         if (VRInputId.containInputIdFlag(triggerIdFlags, inputId)) {
            switch (type) {
               case ButtonPressed:
                  // The pressed flag is set before dispatch so getMultiTouchCount includes this
                  // pointer in the down event.
                  event.mButtonPressed = true;
                  event.mAction = MotionEvent.ACTION_DOWN;
                  dispatchMultiTouchEvent(event, vg);
                  break;
               case ButtonUnpressed:
                  // On release the pointer is dispatched while still counted as pressed;
                  // afterwards its id and flag are reset so it drops out of later gestures.
                  event.mAction = MotionEvent.ACTION_UP;
                  dispatchMultiTouchEvent(event, vg);
                  event.mPointerProperty.id = -1;
                  event.mButtonPressed = false;
                  break;
            }
         }
      } catch (Exception e) {
         Log.d(TAG, "onButtonEvent() e = " + e);
      }
      // The hit view comes from this device's latest ray, so each controller clicks what it points
      // at.
      View hitView = mHitViewMap.get(deviceIndex);
      // Use loop instead of listener.get(hitView) due to the key need to be
      // removed.
      Iterator<Map.Entry<View, OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<View, OnRayEventListener> entry = it.next();
         View key = entry.getKey();
         if (key == hitView) {
            listener = entry.getValue();
            if (listener != null) {
               try {
                  listener.onRayClick(key, type, inputId);
               } catch (Exception e) {
                  // Removing through the iterator drops a listener that threw without a
                  // ConcurrentModificationException.
                  it.remove();
                  Log.d(TAG, "onButtonEvent() e = " + e);
               }
            }
         }
      }
   }

   @Override
   protected synchronized void onRayEvent(int overlayId, float x, float y, int deviceIndex) {
      if ((overlayId != -1) && (getOverlayId() != overlayId)) return;
      if (mOverlayView == null) return;
      ViewGroup vg = (ViewGroup) mOverlayView;

      mRayX = x;
      mRayY = y;
      mViewX = x != -1.0F ? vg.getMeasuredWidth() * x : -1.0F;
      mViewY = y != -1.0F ? vg.getMeasuredHeight() - vg.getMeasuredHeight() * y : -1.0F;

      MultiTouchEvent event = getMultiTouchEvent(deviceIndex);
      if (event != null) {
         event.mPointerCoord.x = mViewX;
         event.mPointerCoord.y = mViewY;
      } else if (deviceIndex >= -1) {
         mMultiTouchEvents.add(new MultiTouchEvent(mViewX, mViewY, deviceIndex));
         event = getMultiTouchEvent(deviceIndex);
      }
      if (event == null) {
         Log.w(TAG, "onRayEvent() cannot find deviceIndex = " + deviceIndex);
         return;
      }

      // The pointer is out of bounds only when both coordinates are -1.
      event.mIsOutOfBoundary = false;
      if (x == -1.0F && y == -1.0F) event.mIsOutOfBoundary = true;

      vg.setEnabled(true);
      // A released pointer gets HOVER_ENTER on its first in-bound ray, HOVER_EXIT when out of
      // bounds (which rearms the enter), and HOVER_MOVE otherwise. A pressed pointer gets
      // ACTION_MOVE, so a drag continues.
      if (!event.mButtonPressed) {
         if (event.mIsOutOfBoundary == false && event.mHoverFirstEnter) {
            event.mAction = MotionEvent.ACTION_HOVER_ENTER;
            event.mHoverFirstEnter = false;
            mFocusDeviceIndex = deviceIndex;
         } else if (event.mIsOutOfBoundary == true) {
            event.mAction = MotionEvent.ACTION_HOVER_EXIT;
            event.mHoverFirstEnter = true;
            mFocusDeviceIndex = -2;
         } else {
            event.mAction = MotionEvent.ACTION_HOVER_MOVE;
         }

         dispatchGenericMotionEvent(event.mAction, event.mPointerCoord.x, event.mPointerCoord.y, vg);
      } else {
         event.mAction = MotionEvent.ACTION_MOVE;
         dispatchMultiTouchEvent(event, vg);
      }

      // mPreHitView and mHitView are shared by all devices, so the previous hit view may come from
      // another device's ray.
      mPreHitView = mHitView;
      mHitView = getHoverView(vg);

      if (mHitView != null) Log.d(TAG, "onRayEvent() mServiceName = " + mService.mServiceName + " x = " + x + " y = " + y
                                                  + " mHitView = " + mHitView);

      // Each device keeps the hit view of its own latest ray.
      mHitViewMap.put(deviceIndex, mHitView);

      // The gaze timer only runs for the gaze pointer (device index -1) while a view is hit.
      if (mHitView != null && deviceIndex == -1
          && mService.mGazeTriggerType != TRIGGER_TYPE_BUTTON) {
         // Moving the gaze onto a different view restarts the timer from zero.
         if (mHitView != mPreHitView) if (mGaze.isTimerStart()) mGaze.stopTimer();

         if (!mGaze.isTimerStart()) mGaze.startTimer();
      } else {
         // Any other ray stops a running timer if the previous ray hit a view. This includes rays
         // with no hit, controller rays and rays under a button-only trigger.
         if (mPreHitView != null && mGaze.isTimerStart()) {
            mGaze.stopTimer();
         }
      }

      // Use loop instead of listener.get(hitView) due to the key need to be
      // removed.
      Iterator<Map.Entry<View, OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<View, OnRayEventListener> entry = it.next();
         View key = entry.getKey();
         OnRayEventListener listener = entry.getValue();
         if (listener != null) {
            try {
               // The hit view's listener gets in and hover on every ray. The previous view's
               // listener gets out only when the hit changed, because the first branch wins when
               // both are the same view.
               if (key == mHitView) {
                  listener.onRayIn(key);
                  listener.onRayHover(key, mViewX, mViewY);
               } else if (key == mPreHitView) {
                  listener.onRayOut(key);
               }
            } catch (Exception e) {
               it.remove();
               Log.d(TAG, "onRayEvent() e = " + e);
            }
         }
      }
   }

   @Override
   protected VROverlayError sendOverlayView(View overlayView) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      if (mService == null) return error;
      return mService.sendViewBitmap(overlayView, getOverlayId());
   }

   /**
    * Seven values are required. A RemoteException leaves the result at OverlayUnavailable.
    */
   public VROverlayError setOverlayPose(double[] poses) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      if (!isOverlayAvailable()) return error;

      if (poses.length != 7) return VROverlayError.InvalidParameter;
      // The first four values must each lie in [-1, 1].
      for (int i = 0; i < 4; ++i) {
         if (poses[i] < -1 || poses[i] > 1) return VROverlayError.InvalidParameter;
      }

      try {
         error = mServiceManager.setOverlayPose(overlayId, poses);
      } catch (RemoteException e) {
         Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
      }
      return error;
   }

   /**
    * The values are passed to the service manager without any length or range check.
    */
   public VROverlayError setOverlayAbsolutePosition(double[] poses) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      if (!isOverlayAvailable()) return error;

      try {
         error = mServiceManager.setOverlayAbsolutePosition(overlayId, poses);
      } catch (RemoteException e) {
         Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
      }
      return error;
   }

   /**
    * Like setOverlayAbsolutePosition, the array is passed unchecked and a remote failure yields
    * OverlayUnavailable.
    */
   public VROverlayError setOverlayFixedPosition(double[] tx) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      if (!isOverlayAvailable()) return error;

      try {
         error = mServiceManager.setOverlayFixedPosition(overlayId, tx);
      } catch (RemoteException e) {
         Log.d(TAG, "setOverlayFixedPosition() e = " + e);
      }
      return error;
   }

   /**
    * Focus is dropped before hiding, and the hide result replaces the focus result. The reset
    * afterwards sets mFocusDeviceIndex to -2, so the ray replay in the next showOverlay finds no
    * record and dispatches nothing.
    */
   public synchronized VROverlayError hideOverlay() {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") Begin");
      if (!isOverlayAvailable()) return error;

      try {
         error = mServiceManager.setOverlayFocus(false);
      } catch (RemoteException e) {
         Log.d(TAG, "setOverlayFocus(id=" + getOverlayId() + ") e = " + e);
      }

      try {
         error = mServiceManager.hideOverlay(overlayId);
      } catch (RemoteException e) {
         Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") e = " + e);
      }

      removeOverlayView(mOverlayViewRoot);

      clearMultiTouchEvent();
      mViewX = -1.0F;
      mViewY = -1.0F;
      mRayX = -1.0F;
      mRayY = -1.0F;
      mPreHitView = null;
      mHitView = null;
      mHitViewMap.clear();
      mShown = false;
      mFocusDeviceIndex = -2;
      Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") End");
      return error;
   }

   /**
    * Returns InvalidParameter for a null view. Otherwise the returned error comes from the last
    * service call that completed: the focus request, or the show request when the overlay was not
    * already shown.
    */
   public VROverlayError showOverlay(View overlayView) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");
      if (!isOverlayAvailable()) return VROverlayError.OverlayUnavailable;

      if (overlayView == null) return VROverlayError.InvalidParameter;

      Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") mService.mServiceName = " + mService.mServiceName);

      mOverlayView = overlayView;

      // The view is detached from any previous parent first, because ViewGroup.addView throws if
      // the child already has a parent. Measuring with UNSPECIFIED specs gives its natural size.
      mService.runOnUiThreadSync(new Runnable() {

         @SuppressWarnings("deprecation")
         @Override
         public void run() {
            mOverlayViewRoot.removeAllViews();
            if (mOverlayView.getParent() != null) ((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
            mOverlayViewRoot.addView(mOverlayView);
            mOverlayViewRoot.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            addOverlayView(mOverlayViewRoot);
         }

      });
      // Unless a ratio was set, the size is the measured size as a fraction of 1440 pixels.
      float width = mWidthRatio > 0 ? mWidthRatio : mOverlayViewRoot.getMeasuredWidth() / 1440F;
      float height = mHeightRatio > 0 ? mHeightRatio : mOverlayViewRoot.getMeasuredHeight() / 1440F;

      try {
         mServiceManager.setOverlayWidth(overlayId, width);
         mServiceManager.setOverlayHeight(overlayId, height);
         error = mServiceManager.setOverlayFocus(true);
      } catch (RemoteException e) {
         Log.d(TAG, "setOverlayFocus(id=" + getOverlayId() + ") e = " + e);
      }

      // The service show call and the pre-draw callback run only when the overlay is not already
      // showing.
      if (!isOverlayShow()) {
         try {
            error = mServiceManager.showOverlay(overlayId);
            mOverlayPreDrawListener.onPreDraw();
         } catch (RemoteException e) {
            Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") e = " + e);
         }
      }
      // Only this part holds the lock: the UI thread, which the steps above wait for, takes it for
      // button and ray events.
      synchronized (this) {
         mShown = true;
         mHitView = null;
         mHitViewMap.clear();
         // Replaying the last ray for the focused device rebuilds hover state and the hit view for
         // the new content.
         onRayEvent(overlayId, mRayX, mRayY, mFocusDeviceIndex);
      }
      Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");
      return error;
   }

   /**
    * While the timer is stopped, zero is sent instead of the given value, so the progress shown
    * resets. A null callback sends nothing, and a remote failure is ignored.
    */
   private void sendGazePercentage(int gazePercentage) {
      try {
         IVROverlayActivityCallback callback = mServiceManager.getActivityCallback();
         if (callback != null) {
            if (mGaze.isTimerStart()) {
               callback.setGazePercentage(gazePercentage);
            } else {
               if (gazePercentage != 0) {
                  Log.d(TAG, "But VRGaze(mGaze) is stopped. So send zero CP:" + gazePercentage);
               }
               callback.setGazePercentage(0);
            }
         }
      } catch (RemoteException e) {
      }
   }

   /**
    * Unlike the public setters, this only requires a service manager, not an available overlay.
    */
   private VROverlayError setOverlayFocus(boolean focus) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      if (mServiceManager == null) return error;
      try {
         error = mServiceManager.setOverlayFocus(focus);
      } catch (RemoteException e) {
         Log.d(TAG, "setOverlayFocus() e = " + e);
      }
      return error;
   }

   /**
    * System and null are rejected; otherwise the single input's flag replaces any user flags set
    * earlier.
    */
   public VROverlayError setOverlayInputType(VRInputId inputId) {
      VROverlayError error = VROverlayError.None;
      if (inputId == VRInputId.System) return VROverlayError.InvalidParameter;

      if (null != inputId) {
         mUserSetTriggerIdFlags = VRInputId.getInputIdFlag(inputId);
         Log.i(TAG, "setOverlayInputType() mUserSetTriggerIdFlags = " + mUserSetTriggerIdFlags);
      } else {
         error = VROverlayError.InvalidParameter;
      }
      return error;
   }

   /**
    * Values above 127 are rejected. Passing 0 makes trigger checks fall back to the default flags,
    * because the user flags are only used when nonzero.
    */
   public VROverlayError setOverlayInputFlags(int flags) {
      if (flags > 127) {
          Log.i(TAG, "setOverlayInputFlags() InvalidParameter");
          return VROverlayError.InvalidParameter;
      }
      mUserSetTriggerIdFlags = flags;
      Log.i(TAG, "setOverlayInputFlags() mUserSetTriggerIdFlags = " + mUserSetTriggerIdFlags);
      return VROverlayError.None;
   }

   /**
    * Alpha must lie in [0, 1]; an unavailable overlay is reported before the range is checked.
    */
   public VROverlayError setShadowAlpha(float alpha) {
      VROverlayError error = VROverlayError.OverlayUnavailable;
      if (!isOverlayAvailable()) return error;

      if (alpha < 0 || alpha > 1) return VROverlayError.InvalidParameter;

      try {
         error = mServiceManager.setShadowAlpha(alpha);
      } catch (RemoteException e) {
         Log.d(TAG, "setShadowAlpha() e = " + e);
      }
      return error;
   }
   
   /**
    * Names the touch and hover actions this class dispatches for log messages; any other action
    * logs as Unknown.
    */
   private String getActionName(int action) {
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            return "ACTION_DOWN";
         case MotionEvent.ACTION_UP:
            return "ACTION_UP";
         case MotionEvent.ACTION_HOVER_MOVE:
            return "ACTION_HOVER_MOVE";
         case MotionEvent.ACTION_HOVER_ENTER:
            return "ACTION_HOVER_ENTER";
         case MotionEvent.ACTION_HOVER_EXIT:
            return "ACTION_HOVER_EXIT";
         case MotionEvent.ACTION_MOVE:
            return "ACTION_MOVE";
         default:
            return "Unknown";
      }
   }
}
