/*
 * Presents the dashboard as an overlay with the fixed id DEFAULT_ID_DASHBOARD rather than one
 * generated by the service manager, so generation and regeneration only assign that id and return
 * true. showOverlay places the caller's view in mOverlayViewRoot on the UI thread and attaches the
 * root, without measuring it or issuing a remote show. hideOverlay goes through the service
 * manager and then detaches the root. sendOverlayView hands the root to the owning service, which
 * must be a VRDashboardService. Lifecycle callbacks re-attach the root on resume and detach it on
 * pause and destroy.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * VRDashboard is extended from VROverlay.
 */
public class VRDashboard extends VROverlay {
    private final String TAG = "VRDashboard";

    VRDashboard(IVROverlayServiceManager serviceManager, VROverlayService service, VROverlayParams params) {
        super(serviceManager, service, params);
    }

    @Override
    protected boolean genOverlay() {
        overlayId = DEFAULT_ID_DASHBOARD;
        return true;
    }

    @Override
    protected boolean regenOverlay( int id) {
        // The id argument is ignored; a regenerated dashboard always returns to
        // DEFAULT_ID_DASHBOARD.
        overlayId = DEFAULT_ID_DASHBOARD;
        return true;
    }

    @Override
    protected void onVROverlayResume() {
        super.onVROverlayResume();
        if(mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayResume() mService.mServiceName = " + this.mService.mServiceName);
            addOverlayView(mOverlayViewRoot);
        }
    }
    @Override
    protected void onVROverlayPause() {
        super.onVROverlayPause();
        if(mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayPause() mService.mServiceName = " + this.mService.mServiceName);
            removeOverlayView(mOverlayViewRoot);
        }
    }
    @Override
    protected void onVROverlayDestroy() {
        super.onVROverlayDestroy();
        if(mOverlayViewRoot != null) {
            Log.d(TAG, "onVROverlayDestroy() mService.mServiceName = " + this.mService.mServiceName);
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
        Log.d(TAG, "sendOverlayView(id=" + getOverlayId() + ") Begin");
        if (mService == null) {
            return VROverlayError.OverlayUnavailable;
        }

        // The cast throws ClassCastException if mService is any other VROverlayService type.
        VRDashboardService service = (VRDashboardService)mService;

        if(service == null) {
            return VROverlayError.OverlayUnavailable;
        }

        Log.d(TAG, "sendOverlayView(id=" + getOverlayId() + ") End");
        // The root container, not the parameter v, is what the dashboard service receives.
        return service.setDashboardView(mOverlayViewRoot);
    }

    public  VROverlayError  hideOverlay(){
        VROverlayError err = VROverlayError.OverlayUnavailable;
        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") Begin");

        if(!isOverlayAvailable()) {
            return err;
        }

        try {
            err = mServiceManager.hideOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") e = " + e);
        }

        // As in VRCustomizeOverlay, the root is detached even if the remote hide threw.
        removeOverlayView(mOverlayViewRoot);
        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") End");

        return err;
    }

    public  VROverlayError  showOverlay(final View v){
        // err starts at None and is never reassigned, so once the two checks pass the method
        // reports None.
        VROverlayError err = VROverlayError.None;
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");

        if( !isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if(v == null) {
            return VROverlayError.InvalidParameter;
        }

        mOverlayView = v;

        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                // The root is cleared and the view detached from any earlier parent before being
                // added, since Android rejects adding a view that already has a parent.
                mOverlayViewRoot.removeAllViews();

                if(mOverlayView.getParent() != null) {
                    ((ViewGroup)mOverlayView.getParent()).removeView(mOverlayView);
                }

                mOverlayViewRoot.addView(mOverlayView);
                addOverlayView(mOverlayViewRoot);
            }
        });

        mOverlayPreDrawListener.onPreDraw();

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");

        return err;
    }
}
