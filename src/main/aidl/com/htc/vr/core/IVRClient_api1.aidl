package com.htc.vr.core;

import com.htc.vr.core.InteractionMode;

/** What the VR service calls back on a registered client. */
interface IVRClient_api1 {
    void finishActivity();
    void serverReady(boolean hasExternalDisplay, boolean dimScreen);
    String getSDKVersion();
    InteractionMode getInteractionMode();
    void updateOEMInternalBinder(IBinder oemBinder);
}
