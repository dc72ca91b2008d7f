/*
 * Turns controller rays and button presses into Android hover and touch events on the child view
 * under the ray, then passes them on to per-view ray listeners. onRayEvent finds the hit view,
 * updates hover and focus between the previous and current view, and stores the hit view per
 * device index in mHitViewMap. onButtonEvent reads that map, so a device's button does nothing
 * until a ray event has recorded a view for it. Device index -1 also drives the gaze timer: the
 * timer starts on hover enter and stops when the hit view changes or is lost.
 */
package com.htc.vr.sdk.overlay;

import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.Iterator;
import java.util.Map;

public class VRPermissionOverlay extends VRSystemDialogOverlay {
	private final String TAG = "VRPermissionOverlay";
	
	VRPermissionOverlay(IVROverlayServiceManager svMng, VROverlayService svs, VROverlayParams svParams) {
		super(svMng, svs, svParams);
		Log.d(TAG, "VRPermissionOverlay()");
	}

	@Override
	protected void onButtonEvent(VREventType event, VRInputId inputId, int deviceIndex) {
		View hitView = mHitViewMap.get(deviceIndex);
		// A nonzero user-set mask replaces the default trigger mask, and zero means none was set.
		int triggerIdFlags = mDefaultTriggerIdFlags;
		if (mUserSetTriggerIdFlags != 0) {
			triggerIdFlags = mUserSetTriggerIdFlags;
		}
		Log.d(TAG, "onButtonEvent() mServiceName = " + mService.mServiceName);
		Log.d(TAG, "onButtonEvent() type = " + event);
		Log.d(TAG, "onButtonEvent() inputId = " + inputId);
		Log.d(TAG, "onButtonEvent() deviceIndex = " + deviceIndex);
		Log.d(TAG, "onButtonEvent() hitView = " + hitView);
		Log.d(TAG, "onButtonEvent() triggerIdFlags = "
				+ Integer.toString(triggerIdFlags, 16));
		// Nothing happens, not even listener calls, while this device's ray has no recorded view.
		if (hitView != null) {
			try {
				if (VRInputId.containInputIdFlag(triggerIdFlags, inputId)) {
					switch (event) {
						case ButtonPressed:
							// -1 marks an unset coordinate. The coordinates are fractions of the
							// view size, with Y flipped to a top origin: mKeyboardViewY 0.25 on a
							// view 400 tall gives y = 0.75 * 400 = 300.
							if ((mKeyboardViewX != -1f) && (mKeyboardViewY != -1f)) {
								MotionEvent e = MotionEvent.obtain(
										SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
										mKeyboardViewX * hitView.getMeasuredWidth(),
										(1f - mKeyboardViewY) * hitView.getMeasuredHeight(), 0);
								e.setSource(InputDevice.SOURCE_MOUSE);
								hitView.dispatchTouchEvent(e);
							}
							break;
						case ButtonUnpressed:
							if ((mKeyboardViewX != -1f) && (mKeyboardViewY != -1f)) {
								MotionEvent e = MotionEvent.obtain(
										SystemClock.uptimeMillis(),
										SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
										mKeyboardViewX * hitView.getMeasuredWidth(),
										(1f - mKeyboardViewY) * hitView.getMeasuredHeight(), 0);
								e.setSource(InputDevice.SOURCE_MOUSE);
								hitView.dispatchTouchEvent(e);
							}
							// The click fires on release even when the coordinates are unset and
							// no touch events were sent.
							hitView.performClick();
							break;
						default:
							break;
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "onButtonEvent() e = " + e);
			}
			// Listeners for the hit view get every button event, whether or not the input matches
			// the trigger mask.
			for (Iterator<Map.Entry<View, VROverlay.OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet()
							.iterator(); it.hasNext();) {
				Map.Entry<View, VROverlay.OnRayEventListener> childEntry = it.next();
				View v = childEntry.getKey();
				if (v == hitView) {
					VROverlay.OnRayEventListener l = childEntry.getValue();
					if (l != null) {
						try {
							l.onRayClick(v, event, inputId);
						} catch (Exception e) {
							// A listener that throws is dropped through the iterator, which avoids
							// a ConcurrentModificationException, so it is never called again.
							it.remove();
							Log.d(TAG, "onButtonEvent() e = " + e);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onRayEvent(int overlayId, float viewX, float viewY, int deviceIndex) {
		// An overlayId of -1 is accepted by every overlay; any other id must match this overlay.
		if ((overlayId != -1) && (getOverlayId() != overlayId)) {
			return;
		}
		if (mOverlayView == null) {
			return;
		}
		float x = 0f;
		float y = 0f;
		// An unset coordinate of -1 becomes 0, the view's edge.
		if (viewX != -1f) {
			x = viewX * mOverlayView.getMeasuredWidth();
		}
		if (viewY != -1f) {
			y = viewY * mOverlayView.getMeasuredHeight();
		}
		mPreHitView = mHitView;
		mHitView = getHitView(x, y);
		// Each device index keeps the hit view of its own latest ray, which its button events press.
		mHitViewMap.put(deviceIndex, mHitView);
		Log.d(TAG, "onRayEvent() mHitView = " + mHitView);
		if (mHitView != null) {
			float left = getRelativeLeft(mHitView);
			// Puts the view's top in the same bottom-origin frame as y. With the overlay 1000
			// tall, getRelativeTop 200 and a view height 100, top is 700, so a ray at y 750 gives
			// localY 50.
			float top = mOverlayView.getMeasuredHeight() - getRelativeTop(mHitView)
							- mHitView.getHeight();
			float localX = (x - left);
			float localY = (y - top);
			if (mHitView != mPreHitView) {
				if (mPreHitView != null) {
					mPreHitView.setFocusable(false);
					mPreHitView.setFocusableInTouchMode(false);
					mPreHitView.requestFocus();
					mPreHitView.setHovered(false);
					// Sent to the view the ray just left.
					MotionEvent m = MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1.0F, -1.0F, 0);
					m.setSource(InputDevice.SOURCE_MOUSE);
					mPreHitView.dispatchGenericMotionEvent(m);
				}
				// Device index -1 is gaze. The gaze timer stops when the hit view changes and starts
				// again on hover enter.
				if ((deviceIndex == -1) && (mGaze.isTimerStart())) {
					mGaze.stopTimer();
				}
			} else {
				// Used while the ray stays on the same view.
				MotionEvent m = MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, localX, localY, 0);
				m.setSource(InputDevice.SOURCE_MOUSE);
				mHitView.dispatchGenericMotionEvent(m);
			}
			// A newly hit view is never hovered yet, so on a change it gets HOVER_ENTER instead of
			// HOVER_MOVE.
			if (!mHitView.isHovered()) {
				mHitView.setFocusable(true);
				mHitView.setFocusableInTouchMode(true);
				mHitView.requestFocus();
				mHitView.setHovered(true);
				// Sent only once, while the view is not yet hovered.
				MotionEvent m = MotionEvent.obtain(
						SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_ENTER, localX, localY, 0);
				m.setSource(InputDevice.SOURCE_MOUSE);
				mHitView.dispatchGenericMotionEvent(m);
				if ((deviceIndex == -1) && (!mGaze.isTimerStart())) {
					mGaze.startTimer();
				}
			}
		} else if (mPreHitView != null) {
			mPreHitView.setFocusable(false);
			mPreHitView.setFocusableInTouchMode(false);
			mPreHitView.requestFocus();
			mPreHitView.setHovered(false);
			MotionEvent m = MotionEvent.obtain(
					SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, -1.0F, -1.0F, 0);
			m.setSource(InputDevice.SOURCE_MOUSE);
			mPreHitView.dispatchGenericMotionEvent(m);
			if ((deviceIndex == -1) && (mGaze.isTimerStart())) {
				mGaze.stopTimer();
			}
		}
		// The current view's listener gets onRayIn and onRayHover on every ray event, not only on
		// entry, with overlay-level x and y rather than local ones. onRayOut goes only to the view
		// just left, since an unchanged view matches the first branch.
		for (Iterator<Map.Entry<View, VROverlay.OnRayEventListener>> it = overlayOnRayEventListenerMap.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<View, VROverlay.OnRayEventListener> childEntry = it.next();
			View v = childEntry.getKey();
			VROverlay.OnRayEventListener l = childEntry.getValue();
			if (l != null) {
				try {
					if (v == mHitView) {
						l.onRayIn(v);
						l.onRayHover(v, x, y);
					} else if (v == mPreHitView) {
						l.onRayOut(v);
					}
				} catch (Exception e) {
					it.remove();
					Log.d(TAG, "onRayEvent() e = " + e);
				}
			}
		}
	}
}
