/*
 * Shows the overlay by sending the given view's bitmap under this overlay's id. It returns
 * OverlayUnavailable when the overlay is unavailable or mService is null.
 */
package com.htc.vr.sdk.overlay;

import android.view.View;

public class VRSystemOverlay extends VROverlay {
	private final String TAG = "VRSystemOverlay";
	
	VRSystemOverlay(IVROverlayServiceManager svMng, VROverlayService svs, VROverlayParams svParams) {
		super(svMng, svs, svParams);
	}

	public VROverlayError showOverlay(View view) {
		VROverlayError error = VROverlayError.OverlayUnavailable;
		if (!isOverlayAvailable()) {
			return error;
		}
		if (mService != null) {
			error = mService.sendViewBitmap(view, getOverlayId());
		}
		return error;
	}
}
