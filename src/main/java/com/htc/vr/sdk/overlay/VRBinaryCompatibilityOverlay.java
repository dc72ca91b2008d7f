/*
 * Makes an overlay on top of the customizable overlay behaviour. Once the parent has generated or
 * regenerated it, the overlay is pinned at a fixed position and shown straight away through the
 * service manager. Both generation paths report false if the parent step fails, the service
 * manager is absent or a remote call throws. Showing a view checks availability, records the view
 * and then defers to the parent's show logic.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * VRBinaryCompatibilityOverlay is extended from VRCustomizeOverlay.
 */
public class VRBinaryCompatibilityOverlay extends VRCustomizeOverlay {
    private final String TAG = "VRStressTestOverlay";

    VRBinaryCompatibilityOverlay(IVROverlayServiceManager serviceManager, VROverlayService service, VROverlayParams params) {
        super(serviceManager, service, params);
    }

    @Override
    protected boolean genOverlay() {
        boolean bSuccess = super.genOverlay();
        if(!bSuccess) {
            return bSuccess;
        }

        if (mServiceManager == null) {
            return false;
        }
        try {
            // The same fixed offset {0, 0, -1} is used on both generation paths; if setting the
            // position throws, showOverlay is skipped and false is returned.
            double[] positionParams = new double[]{0.0, 0.0, -1.0};
            mServiceManager.setOverlayFixedPosition(overlayId, positionParams);
            mServiceManager.showOverlay(overlayId);

        } catch (RemoteException e) {
            Log.d(TAG, "genOverlay() e = " + e);
            return false;
        }

        Log.d(TAG, "genOverlay() overlayId =  " + overlayId);

        return true;
    }

    @Override
    protected boolean regenOverlay(int id) {
        boolean bSuccess = super.regenOverlay(id);
        if(!bSuccess) {
            return bSuccess;
        }

        if (mServiceManager == null) {
            return false;
        }
        try {
            double[] positionParams = new double[]{0.0, 0.0, -1.0};
            mServiceManager.setOverlayFixedPosition(overlayId, positionParams);
            mServiceManager.showOverlay(overlayId);

        } catch (RemoteException e) {
            Log.d(TAG, "regenOverlay() e = " + e);
            return false;
        }

        Log.d(TAG, "regenOverlay() overlayId =  " + overlayId);

        return true;
    }

    public VROverlayError serverToClientTest() {
        return VROverlayError.OverlayUnavailable;
    }

    @Override
    public VROverlayError showOverlay(View v) {
        VROverlayError error = VROverlayError.OverlayUnavailable;

        if(!isOverlayAvailable()) {
            return error;
        }
        mOverlayView = v;

        return super.showOverlay(v);
    }
}
