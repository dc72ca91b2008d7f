/*
 * Wraps a remotely managed overlay whose content is an Android view. The setters and getters first
 * check isOverlayAvailable, then forward overlayId and their arguments to the service manager. A
 * RemoteException only produces a log line, so the error or sentinel value already held is what
 * the caller gets back. showOverlay puts the caller's view into mOverlayViewRoot on the UI thread,
 * measures it, derives width and height ratios and asks the service manager to size and show the
 * overlay; hideOverlay does the remote hide and then detaches the root. The lifecycle callbacks
 * re-attach the root on resume and detach it on pause and destroy.
 */
package com.htc.vr.sdk.overlay;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * VRCustomizeOverlay is extended from VROverlay.
 */
public class VRCustomizeOverlay extends VROverlay {
    private final String TAG = "VRCustomizeOverlay";

    VRCustomizeOverlay(IVROverlayServiceManager serviceManager, VROverlayService service, VROverlayParams params) {
        super(serviceManager, service, params);
    }

    /**
     * Runs after the base resume so the content root comes back with the overlay; the pause and
     * destroy overrides below detach it again, and all of them skip the step when mOverlayViewRoot
     * is null.
     */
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

    /**
     * Renders v as a bitmap through the owning service, tagged with this overlay's id; without a
     * service there is nowhere to send it, so OverlayUnavailable is returned.
     */
    @Override
    protected VROverlayError sendOverlayView(View v) {
        if (mService == null) {
            return VROverlayError.OverlayUnavailable;
        }

        return mService.sendViewBitmap(v, getOverlayId());
    }

    public VROverlayError setBlendOverlayColor(float red, float green, float blue) {
        VROverlayError err = VROverlayError.OverlayUnavailable;
        if(!isOverlayAvailable()) {
            return err;
        }

        // Each channel must lie in the closed range 0 to 1. For example, red 1.2 or blue -0.1
        // returns RequestFailed without any remote call, while 0.0 and 1.0 pass.
        if((red < 0.0f  || red > 1.0f) || (green < 0.0f  || green > 1.0f) || (blue < 0.0f  || blue > 1.0f)) {
            return VROverlayError.RequestFailed;
        }

        try {
            // If the remote call throws, err keeps its initial OverlayUnavailable, so the caller
            // sees the same code as for an unavailable overlay.
            err = mServiceManager.setBlendOverlayColor(overlayId, red, green, blue);
        } catch (RemoteException e) {
            Log.d(TAG, "setBlendOverlayColor() e = " + e);
        }

        return err;
    }

    /**
     * Returns null both when the overlay is unavailable and when the service reports no usable
     * colour; setError is called on the object that is then discarded, so callers can only test
     * for null.
     */
    public VROverlayBlendColor getBlendOverlayColor() {
        VROverlayBlendColor vrOverlayBlendColor = new VROverlayBlendColor();

        if(!isOverlayAvailable()) {
            vrOverlayBlendColor.setError();
            return null;
        }

        try {
            float[] rgb = mServiceManager.getBlendOverlayColor(overlayId);

            // A null array, or -1 in any of the three channels, is treated as failure.
            if(rgb != null && rgb[0] != -1.0f && rgb[1] != -1.0f && rgb[2] != -1.0f) {
                vrOverlayBlendColor.setRed(rgb[0]);
                vrOverlayBlendColor.setGreen(rgb[1]);
                vrOverlayBlendColor.setBlue(rgb[2]);
            } else {
                vrOverlayBlendColor.setError();
                return null;
            }
        } catch (RemoteException e) {
            // On RemoteException the object is returned as constructed, with no channel setter
            // called and no error flag raised.
            Log.d(TAG, "getBlendOverlayColor() e = " + e);
        }

        return vrOverlayBlendColor;
    }

    public VROverlayError setBlendOverlayAlpha(float alpha) {
        VROverlayError err = VROverlayError.OverlayUnavailable;
        if(!isOverlayAvailable()) {
            return err;
        }

        if(alpha < 0.0f  || alpha > 1.0f) {
            return VROverlayError.RequestFailed;
        }

        try {
            err = mServiceManager.setBlendOverlayAlpha(overlayId, alpha);
        } catch (RemoteException e) {
            Log.d(TAG, "setBlendOverlayAlpha() e = " + e);
        }

        return err;
    }

    public float getBlendOverlayAlpha() {
        // -1 is returned when the overlay is unavailable or the remote call throws;
        // setBlendOverlayAlpha only accepts 0 to 1, so an alpha set through it cannot be -1.
        float alpha = -1.0f;

        if(!isOverlayAvailable()) {
            return alpha;
        }

        try {
            alpha = mServiceManager.getBlendOverlayAlpha(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "getBlendOverlayAlpha() e = " + e);
        }

        return alpha;
    }

    public VROverlayError setOverlayPose(double[] posesParams) {
        VROverlayError err = VROverlayError.OverlayUnavailable;
        if(!isOverlayAvailable()) {
            return err;
        }

        // The pose array must hold exactly seven values; any other length returns InvalidParameter
        // before the service is contacted.
        if(posesParams.length != 7) {
            err = VROverlayError.InvalidParameter;
            return err;
        }

        try {
            err = mServiceManager.setOverlayPose(overlayId, posesParams);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayPose() e = " + e);
        }
        return err;
    }

    public VROverlayError setOverlayAbsolutePosition(double[] absolutePositionParams) {
        VROverlayError err = VROverlayError.OverlayUnavailable;
        if(!isOverlayAvailable()) {
            return err;
        }

        try {
            // Unlike setOverlayPose, the array is passed through without a length check, so any
            // length rules are left to the service.
            err = mServiceManager.setOverlayAbsolutePosition(overlayId, absolutePositionParams);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayAbsolutePosition() e = " + e);
        }

        return err;
    }

    public VROverlayError setOverlayFixedPosition(double[] fixedPositionParams) {
        VROverlayError err = VROverlayError.OverlayUnavailable;
        if(!isOverlayAvailable()) {
            return err;
        }

        try {
            err = mServiceManager.setOverlayFixedPosition(overlayId, fixedPositionParams);
        } catch (RemoteException e) {
            Log.d(TAG, "setOverlayFixedPosition() e = " + e);
        }

        return err;
    }

    public VROverlayPosition getOverlayFixedPosition() {
        VROverlayPosition position = new VROverlayPosition();

        if(!isOverlayAvailable()) {
            position.setError();
            return position;
        }

        try {
            // The transform type is read first so the fixed position is fetched only for type 2.
            // Type 1 or any other code yields a position with its error flag set.
            int type = mServiceManager.getOverlayTransformType(overlayId);
            // 2 = fixed transform type
            if (type == 2) {
                float [] XYZ = mServiceManager.getOverlayFixedPosition(overlayId);
                if(XYZ == null) {
                    position.setError();
                } else {
                    VROverlayPosition.X = XYZ[0];
                    VROverlayPosition.Y = XYZ[1];
                    VROverlayPosition.Z = XYZ[2];
                }
            } else {
                position.setError();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getOverlayFixedPosition() e = " + e);
            position.setError();
        }

        return position;
    }

    public VROverlayTransformType getOverlayTransformType() {
        VROverlayTransformType type = VROverlayTransformType.None;

        if(!isOverlayAvailable()) {
            return type;
        }

        try {
            int typeInt = mServiceManager.getOverlayTransformType(overlayId);
            // Maps service code 1 to Absolute and 2 to Fixed; any other code calls setError on
            // None, while a RemoteException returns None without that call.
            if (typeInt == 1) {
                type = VROverlayTransformType.Absolute;
            } else if (typeInt == 2) {
                type = VROverlayTransformType.Fixed;
            }else {
                type.setError();
            }
        } catch (RemoteException e) {
            Log.d(TAG, "getOverlayTransformType() e = " + e);
        }

        return type;
    }

    /**
     * Synchronized on this instance together with showOverlay, so a hide cannot interleave with a
     * show on the same overlay.
     */
    public synchronized VROverlayError hideOverlay() {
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

        // The root is detached even when the remote hide threw, so local teardown happens whatever
        // err holds.
        removeOverlayView(mOverlayViewRoot);
        Log.d(TAG, "hideOverlay(id=" + getOverlayId() + ") End");

        return err;
    }

    public synchronized  VROverlayError showOverlay(final View v) {
        VROverlayError err = VROverlayError.OverlayUnavailable;
        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") Begin");

        if( !isOverlayAvailable()) {
            return VROverlayError.OverlayUnavailable;
        }

        if(v == null) {
            return VROverlayError.InvalidParameter;
        }

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") mService.mServiceName = " + this.mService.mServiceName);
        // Stored in the field because the UI-thread runnable below reads mOverlayView rather than
        // the parameter.
        mOverlayView = v;

        mService.runOnUiThreadSync(new Runnable() {
            @Override
            public void run() {
                // Clearing the root keeps a single content view inside it. A view that still has
                // another parent is detached first because Android refuses to add a child that
                // already has a parent.
                mOverlayViewRoot.removeAllViews();

                if(mOverlayView.getParent() != null) {
                    ((ViewGroup)mOverlayView.getParent()).removeView(mOverlayView);
                }
                mOverlayViewRoot.addView(mOverlayView);

                // UNSPECIFIED specs of size 0 let the root measure to its natural content size,
                // which the ratio calculation below reads back.
                int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                mOverlayViewRoot.measure(width, height);

                addOverlayView(mOverlayViewRoot);
            }
        });


        float widthRatio;
        float heightRatio;

        // A ratio above 0 wins; otherwise the measured size is divided by 1440, so a root measured
        // at 720 by 360 pixels gives ratios 0.5 and 0.25. These reads depend on the measure in the
        // runnable having finished before runOnUiThreadSync returns.
        if( mWidthRatio > 0 )
            widthRatio = mWidthRatio;
        else
            widthRatio = ((float)mOverlayViewRoot.getMeasuredWidth()) / 1440.0f;

        if( mHeightRatio > 0 )
            heightRatio = mHeightRatio;
        else
            heightRatio = ((float)mOverlayViewRoot.getMeasuredHeight()) / 1440.0f;

        // Width and height are set before the show call; if either setter throws, the show is
        // skipped and err stays OverlayUnavailable.
        try {
            mServiceManager.setOverlayWidth(overlayId, widthRatio);
            mServiceManager.setOverlayHeight(overlayId, heightRatio);

            err = mServiceManager.showOverlay(overlayId);
        } catch (RemoteException e) {
            Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") e = " + e);
        }
        // Triggered after every show that passes the argument checks, whatever err holds.
        mOverlayPreDrawListener.onPreDraw();

        Log.d(TAG, "showOverlay(id=" + getOverlayId() + ") End");
        return err;
    }
}
