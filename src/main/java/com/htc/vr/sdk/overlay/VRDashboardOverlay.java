/*
 * Presents a dashboard tab as an overlay pinned to id 0, so generation and regeneration only
 * assign that id and return true. sendOverlayView registers the given view as a dashboard tab
 * through the owning service under that id. showOverlay puts the view into mOverlayViewRoot on the
 * UI thread, attaches the root and then asks the service manager to show overlay 0. Lifecycle
 * callbacks re-attach the root on resume and detach it on pause and destroy.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class VRDashboardOverlay extends VROverlay {
    private final String TAG = "VRDashboardOverlay";

    VRDashboardOverlay(IVROverlayServiceManager serviceManager, VROverlayService service, VROverlayParams params) {
        super(serviceManager, service, params);
    }

    @Override
    protected boolean genOverlay() {
        overlayId = 0;
        return true;
    }

    @Override
    protected boolean regenOverlay( int id) {
        overlayId = 0;
        return true;
    }

    @Override
    protected void onVROverlayResume() {
        super.onVROverlayResume();
        if(mOverlayViewRoot != null) {
            addOverlayView(mOverlayViewRoot);
        }
    }
    @Override
    protected void onVROverlayPause() {
        super.onVROverlayPause();
        if(mOverlayViewRoot != null) {
            removeOverlayView(mOverlayViewRoot);
        }
    }
    @Override
    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();
        if(mOverlayViewRoot != null) {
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
    protected VROverlayError sendOverlayView(View v) {
        if (mService == null) {
            return VROverlayError.OverlayUnavailable;
        }

        return mService.addDashboardTab(v, getOverlayId());
    }

    public  VROverlayError  showOverlay(final View v){
        VROverlayError err = VROverlayError.OverlayUnavailable;
        if( !isOverlayAvailable()) {
            return err;
        }

        mOverlayView = v;

        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                // Clearing the root and detaching the view from any earlier parent keeps the add
                // below from being rejected by Android.
                mOverlayViewRoot.removeAllViews();

                if(mOverlayView.getParent() != null) {
                    ((ViewGroup)mOverlayView.getParent()).removeView(mOverlayView);
                }

                mOverlayViewRoot.addView(mOverlayView);
                addOverlayView(mOverlayViewRoot);
            }
        });

        try {
            // A RemoteException leaves err at OverlayUnavailable, but the local view is already
            // attached and onPreDraw still runs.
            err = mServiceManager.showOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay() e = " + e);
        }
        mOverlayPreDrawListener.onPreDraw();

        return err;
    }
}
