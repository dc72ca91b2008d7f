package standin;

import android.graphics.Bitmap;
import android.os.RemoteException;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's OEM binder that the VR service hands to its clients: it keeps the
 * registered client, asks it for screenshots and keeps the bitmaps it receives.
 */
public class OEMServiceStandIn extends IVRCustomizedOEMService_api1.Stub {
    public IVRCustomizedOEMClient_api1 client;
    public final List<Bitmap> screenshots = new ArrayList<>();

    @Override
    public void registerClient(IVRCustomizedOEMClient_api1 c) {
        client = c;
    }

    @Override
    public void unregisterClient() {
        client = null;
    }

    @Override
    public void setScreenshotBitmap(Bitmap bitmap) {
        screenshots.add(bitmap);
    }

    public void requestScreenshot(int type) throws RemoteException {
        client.screenshot(type);
    }
}
