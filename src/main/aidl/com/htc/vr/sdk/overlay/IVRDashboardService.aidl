package com.htc.vr.sdk.overlay;

import android.graphics.Bitmap;
import com.htc.vr.sdk.overlay.VROverlayError;

/** The dashboard host that takes the dashboard tabs' bitmaps. */
interface IVRDashboardService {
    boolean isLowMemory();
    int getTaskCountInQueueIVRDashboard();
    int getNextSerialNumber(int overlayId);
    VROverlayError asyncAddDashboardOverlayMap(int overlayId, in Bitmap bmp, int serialNumber);
    VROverlayError addDashboardOverlayMap(int overlayId, in Bitmap bmp);
    int[] getDashboardImageViewInfo();
}
