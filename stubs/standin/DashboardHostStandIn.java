package standin;

import android.graphics.Bitmap;

import com.htc.vr.sdk.overlay.IVRDashboardService;
import com.htc.vr.sdk.overlay.VROverlayError;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's dashboard host, the IVRDashboardService that the overlay service
 * manager hands to dashboard tabs. It keeps each tab's bitmap by overlay id and shows the latest
 * one in its dashboard image, a panel of width x height with the tab centred in it; a serial
 * number it hands out waits in its queue until that tab's bitmap arrives; it is low on memory
 * while the bitmaps it keeps take more bytes than its budget.
 */
public class DashboardHostStandIn extends IVRDashboardService.Stub {
    public int width = 1200;
    public int height = 800;
    public long memoryBudget = 64L << 20;
    /** Tab bitmaps by overlay id, as they arrived. */
    public final Map<Integer, Bitmap> tabs = new LinkedHashMap<>();

    /** Queued serial numbers and the overlay id each was handed to. */
    private final Map<Integer, Integer> mQueue = new HashMap<>();
    private int mLastSerial;
    private Bitmap mShown;

    @Override
    public boolean isLowMemory() {
        long used = 0;
        for (Bitmap tab : tabs.values()) {
            used += tab.getByteCount();
        }
        return used > memoryBudget;
    }

    @Override
    public int getTaskCountInQueueIVRDashboard() {
        return mQueue.size();
    }

    @Override
    public int getNextSerialNumber(int overlayId) {
        if (overlayId < 0) {
            return -1;
        }
        mQueue.put(++mLastSerial, overlayId);
        return mLastSerial;
    }

    @Override
    public VROverlayError asyncAddDashboardOverlayMap(int overlayId, Bitmap bmp, int serialNumber) {
        Integer queuedFor = mQueue.remove(serialNumber);
        if (queuedFor == null || queuedFor != overlayId) {
            return VROverlayError.OverlayUnavailable;
        }
        return addDashboardOverlayMap(overlayId, bmp);
    }

    @Override
    public VROverlayError addDashboardOverlayMap(int overlayId, Bitmap bmp) {
        if (overlayId < 0 || bmp == null) {
            return VROverlayError.OverlayUnavailable;
        }
        tabs.put(overlayId, bmp);
        mShown = bmp;
        return VROverlayError.None;
    }

    /** [width, height, left, bottom] of the shown tab in the dashboard image; -1s before any. */
    @Override
    public int[] getDashboardImageViewInfo() {
        if (mShown == null) {
            return new int[] {-1, -1, -1, -1};
        }
        return new int[] {width, height, (width - mShown.getWidth()) / 2,
                (height - mShown.getHeight()) / 2};
    }
}
