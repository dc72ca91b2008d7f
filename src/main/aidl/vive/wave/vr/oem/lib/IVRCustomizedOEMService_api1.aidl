package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;
import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;

interface IVRCustomizedOEMService_api1 {
    void registerClient(IVRCustomizedOEMClient_api1 client);
    void unregisterClient();
    void setScreenshotBitmap(in Bitmap bitmap);
}
