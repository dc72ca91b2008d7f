package vive.wave.vr.oem.lib;

interface IVRCustomizedOEMClient_api1 {
    void screenshot(int paramType);
}
