/*
 * Creates the VROverlay subclass that matches the integer type in the params and passes the same
 * service manager and service to its constructor. Null params, an unlisted type, or a
 * NullPointerException raised while reading the type or constructing the overlay all yield null,
 * so callers must check the result.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

class VROverlayFactory {
    private static final String TAG = "VROverlayFactory";
    public static VROverlay getOverlay(VROverlayParams vrOverlayParams,IVROverlayServiceManager serviceManager, VROverlayService service){
        VROverlay vrOverlay = null;
        if(vrOverlayParams == null){
            Log.d(TAG, "getOverlay() params is null, please specify overlay type");
            return vrOverlay;
        }
        Log.d(TAG,"getOverlay() serviceManager = " + serviceManager);
        try {
            // Params built with a null VROverlayType make this call throw a NullPointerException,
            // which is caught below.
            int type = vrOverlayParams.getVROverlayType().getType();
            // A type without a case leaves vrOverlay null.
            switch (type) {
                case VROverlayType.TYPE_SYSTEMOVERLAY:
                    vrOverlay = new VRSystemOverlay(serviceManager,service, vrOverlayParams);
                    break;
                case VROverlayType.TYPE_CUSTOMIZEOVERLAY:
                    vrOverlay = new VRCustomizeOverlay(serviceManager, service,vrOverlayParams);
                    break;
                case VROverlayType.TYPE_KEYBOARDOVERLAY:
                    vrOverlay = new VRKeyboardOverlay(serviceManager,service,vrOverlayParams);
                    break;
                // VRDashboardService casts the overlay for this type to VRDashboard, so this
                // mapping has to stay in step with that cast.
                case VROverlayType.TYPE_DASHBOARD_DEFAULT_TAB:
                    vrOverlay = new VRDashboard(serviceManager,service, vrOverlayParams);
                    break;
                case VROverlayType.TYPE_DASHBOARD_TAB:
                    vrOverlay = new VRDashboardOverlay(serviceManager,service,vrOverlayParams);
                    break;
                case VROverlayType.TYPE_STRESSTESTOVERLAY:
                    vrOverlay = new VRStressTestOverlay(serviceManager,service,vrOverlayParams);
                    break;
                case VROverlayType.TYPE_SYSTEMDIALOGOVERLAY:
                    vrOverlay = new VRSystemDialogOverlay(serviceManager,service,vrOverlayParams);
                    break;
                case VROverlayType.TYPE_PERMISSINOVERLAY:
                    vrOverlay = new VRPermissionOverlay(serviceManager,service,vrOverlayParams);
                    break;
                case VROverlayType.TYPE_BINARYCOMPATIBILITY:
                    vrOverlay = new VRBinaryCompatibilityOverlay(serviceManager,service,vrOverlayParams);
                    break;
            }
        } catch (NullPointerException e){
            Log.d(TAG, "getOverlay() e = " + e + " message = " + e.getMessage());
        }

        return vrOverlay;
    }
}
