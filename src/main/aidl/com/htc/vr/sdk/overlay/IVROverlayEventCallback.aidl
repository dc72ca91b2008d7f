package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

/** Implemented by each overlay service: the events the overlay service manager hands on. */
interface IVROverlayEventCallback {
    void onVROverlayResume();
    void onVROverlayPause();
    void onVROverlayDestroy();
    boolean isDashboardTab();
    void onVRActivityChanged();
    void onButtonEvent(in VREventType evt, in VRInputId id);
    void onButtonDeviceEvent(in VREventType evt, in VRInputId id, int deviceIndex);
    void onRayEvent(int overlayId, float x, float y, int deviceIndex);
    void onInteractionModeChange(int mode);
    void onGazeTriggerChange(int mode);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void onTrigger(int overlayId);
    void onDisable(int overlayId);
    int getVROverlayId();
    void onDefaultTriggerIdChanged(in VRInputId id);
    void notifyServerShow();
    void notifyServerHide();
}
