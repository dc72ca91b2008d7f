package com.htc.vr.sdk.overlay;

import android.graphics.Bitmap;
import com.htc.vr.sdk.overlay.VROverlayError;

/** Implemented by the VR activity: how overlay services draw into it. */
interface IVROverlayActivityCallback {
    boolean isActivityDestroyed();
    boolean isActivityResumed();
    VROverlayError asyncDrawBitmapToDashboard(in Bitmap bmp, int serialNumber);
    int getNextSerialNumber(int overlayId);
    int getNextDashboardSerialNumber();
    VROverlayError asyncDrawBitmapToVRActivity(int id, in Bitmap bmp, int serialNumber);
    VROverlayError drawBitmapToVRActivity(int id, in Bitmap bmp);
    VROverlayError drawBitmapToDashboard(in Bitmap bmp);
    VROverlayError setDashboardPose(in double[] pose);
    VROverlayError setBlendOverlayColor(int id, float r, float g, float b);
    float[] getBlendOverlayColor(int id);
    VROverlayError setBlendOverlayAlpha(int id, float a);
    float getBlendOverlayAlpha(int id);
    VROverlayError setOverlayPose(int id, in double[] pose);
    VROverlayError showOverlay(int id);
    VROverlayError hideOverlay(int id);
    boolean isOverlayShow(int id);
    VROverlayError setSystemOverlayDuration(int duration);
    VROverlayError hideDashboard();
    VROverlayError showDashboard();
    boolean isDashboardShown();
    VROverlayError setOverlayFocus(boolean focus);
    VROverlayError setShadowAlpha(float alpha);
    VROverlayError setOverlaySize(int id, float size);
    VROverlayError setOverlayWidth(int id, float width);
    VROverlayError setOverlayHeight(int id, float height);
    VROverlayError setOverlayAbsolutePosition(int id, in double[] pose);
    float[] getOverlayFixedPosition(int id);
    VROverlayError setOverlayFixedPosition(int id, in double[] pose);
    int getOverlayTransformType(int id);
    int getTaskCountInQueueVRActivity();
    boolean isNativeDashboardCreated();
    boolean isLowMemory();
    VROverlayError triggerRecenter();
    VROverlayError setShowShadow(int id, boolean show);
    void setGazePercentage(int percentage);
    int getInteractionMode();
    int getGazeTriggerType();
    int genOverlay(int key);
    int regenOverlay(int id, int key);
    VROverlayError delOverlay(int id);
}
