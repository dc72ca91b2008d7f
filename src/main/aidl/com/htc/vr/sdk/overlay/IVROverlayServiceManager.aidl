package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVRDashboardService;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VROverlayServiceStatus;

/** Brokers between the VR activity's callback and the overlay services' event callbacks. */
interface IVROverlayServiceManager {
    // Overlay services
    int genOverlayWithName(String serviceName, int overlayType);
    int regenOverlay(int oldOverlayId, int overlayType);
    VROverlayError delOverlay(int overlayId);
    void registerEventCallback(String serviceName, IVROverlayEventCallback callback);
    void unRegisterEventCallback(String serviceName);
    boolean isOverlayShow(int overlayId);
    VROverlayError showOverlay(int overlayId);
    VROverlayError hideOverlay(int overlayId);
    VROverlayError setOverlaySize(int overlayId, float size);
    VROverlayError setOverlayWidth(int overlayId, float widthRatio);
    VROverlayError setOverlayHeight(int overlayId, float heightRatio);
    VROverlayError setBlendOverlayColor(int overlayId, float r, float g, float b);
    float[] getBlendOverlayColor(int overlayId);
    VROverlayError setBlendOverlayAlpha(int overlayId, float alpha);
    float getBlendOverlayAlpha(int overlayId);
    VROverlayError setOverlayPose(int overlayId, in double[] pose);
    VROverlayError setOverlayAbsolutePosition(int overlayId, in double[] pose);
    VROverlayError setOverlayFixedPosition(int overlayId, in double[] position);
    float[] getOverlayFixedPosition(int overlayId);
    int getOverlayTransformType(int overlayId);
    VROverlayError setOverlayFocus(boolean focus);
    VROverlayError setShadowAlpha(float alpha);
    IVROverlayActivityCallback getActivityCallback();
    IVRDashboardService getDashboardServiceCallback();
    VRActivityStatus getVRActivityStatus();
    boolean isCurrentVRActivityDied();
    void notifyActivityCallbackDied();
    boolean isNoShowDashboardInCurrentVRActivity();
    boolean startVROverlayService(String requestPkgName, String serviceName);
    boolean stopVROverlayService(String requestPkgName, String serviceName);
    VROverlayServiceStatus[] getVROverlayServices();

    // VR activity
    void registerCallbackVersion(String version, IVROverlayActivityCallback callback);
    void onVROverlayResume();
    void triggerClientReady();
    void onVROverlayPause();
    void onVROverlayDestroy();
    void onButtonEvent(in VREventType type, in VRInputId id);
    void onButtonDeviceEvent(in VREventType type, in VRInputId id, int deviceIndex);
    void onRayEvent(int overlayId, float x, float y, int deviceIndex);
    void onInteractionModeChange(int mode);
    void onGazeTriggerTypeChange(int type);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void onDefaultTriggerIdChanged(in VRInputId id);
}
