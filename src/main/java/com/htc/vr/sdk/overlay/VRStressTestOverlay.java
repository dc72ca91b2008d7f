/*
 * Generates or regenerates an overlay through the parent, then pins it at a fixed origin and asks
 * the service manager to show it. Any failure, whether from the parent, a null manager or a
 * RemoteException, returns false. showOverlay attaches a view under mOverlayViewRoot once and then
 * sends the root's bitmap on each call.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class VRStressTestOverlay extends VRCustomizeOverlay{
	private final String TAG = "VRStressTestOverlay";
	
	VRStressTestOverlay(IVROverlayServiceManager svMng, VROverlayService svs, VROverlayParams svParams){
		super(svMng, svs, svParams);
	}
	
	@Override
	protected boolean genOverlay() {
		if (!super.genOverlay()) {
            return false;
        }
		if (mServiceManager == null) {
            return false;
        }
		try {
			// regenOverlay sets the same origin as genOverlay, so a regenerated overlay gets the
			// same fixed position under its new id.
			double[] origin = new double[3]; 
			origin[0] = 0;
			origin[1] = 0;
			origin[2] = -1;
			mServiceManager.setOverlayFixedPosition(overlayId, origin);
			mServiceManager.showOverlay(overlayId);
        } catch (RemoteException e) {
			Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }
		Log.d(TAG, "genOverlay() overlayId =  " + overlayId);
		return true;
	}
	
	@Override
    protected boolean regenOverlay(int new_overlayId) {
        if (!super.regenOverlay(new_overlayId)) {
            return false;
        }
        if (mServiceManager == null) {
            return false;
        }
        try {
        	double[] origin = new double[3]; 
			origin[0] = 0;
			origin[1] = 0;
			origin[2] = -1;
			mServiceManager.setOverlayFixedPosition(overlayId, origin);
			mServiceManager.showOverlay(overlayId);
        } catch (RemoteException e) {
        	Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }
        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId);
        return true;
    }
	
	@Override
    public VROverlayError showOverlay(View view) {
        VROverlayError error = VROverlayError.OverlayUnavailable;
        if (!isOverlayAvailable()) {
            return error;
        }
        // Only the first view is attached. Later calls ignore the argument and just resend the
        // bitmap of the view already attached.
        if (mOverlayView == null) {
            Log.d(TAG, "showOverlay() mOverlayView =  " + mOverlayView);
            mOverlayView = view;
            // The hierarchy is changed on the UI thread and waited for, so the bitmap below sees
            // the new child. Detaching from any old parent first is needed because addView throws
            // if the view still has a parent.
            mService.runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                	mOverlayViewRoot.removeAllViews();
					if (mOverlayView.getParent() != null) {
						((ViewGroup) mOverlayView.getParent())
								.removeView(mOverlayView);
					}
					mOverlayViewRoot.addView(mOverlayView);
                }
            });
        }
        error = mService.sendViewBitmap(mOverlayViewRoot, getOverlayId());
        Log.d(TAG, "showOverlay() error =  " + error);
        return error;
    }
}
