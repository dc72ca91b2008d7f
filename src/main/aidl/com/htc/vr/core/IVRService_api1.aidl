package com.htc.vr.core;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRServiceExtension_api1;

/** API level 1 of the VR service, as a VR client drives it. */
interface IVRService_api1 {
    String getApiVersion();
    void registerClient(IVRClient_api1 client, in Bundle info);
    void unregisterClient(IVRClient_api1 client);
    void startServer(IVRClient_api1 client, boolean validate);
    void stopServer(IVRClient_api1 client);
    void resumeServer(IVRClient_api1 client);
    void suspendServer(IVRClient_api1 client);
    void notifyClientFocusd(IVRClient_api1 client, boolean focused);
    ParcelFileDescriptor makeConnection();
    String getConfigData(String key);
    IVRServiceExtension_api1 getExtension_2();
}
