package com.htc.vr.core;

/** Entry point of the VR service: the API levels it speaks and the binder for each. */
interface IVRService {
    int getMinApiVersion();
    int getMaxApiVersion();
    IBinder getApi(int apiLevel);
}
