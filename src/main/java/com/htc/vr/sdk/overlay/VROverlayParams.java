/*
 * Bundles the overlay type with optional flags and format for VROverlayFactory. The no-argument
 * constructor supplies a default VROverlayType, and flags and format stay null unless a
 * package-private constructor sets them.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayParams {
    private VROverlayType type;
    private VROverlayFlags flags;
    private VROverlayFormat format;

    public VROverlayParams() {
        type = new VROverlayType();
    }

    public VROverlayParams(VROverlayType type) {
        this.type = type;
    }

    VROverlayParams(VROverlayType type,VROverlayFlags flags) {
        this.type = type;
        this.flags = flags;
    }

    VROverlayParams(final VROverlayType type,final VROverlayFlags flags,final VROverlayFormat vrOverlayFormat){
        this.type = type;
        this.flags = flags;
        this.format = vrOverlayFormat;
    }
    public VROverlayType getVROverlayType(){
        return type;
    }

    VROverlayFlags getVROverlayFlags(){
        return flags;
    }

    VROverlayFormat getVROverlayFormat(){
        return format;
    }
}
