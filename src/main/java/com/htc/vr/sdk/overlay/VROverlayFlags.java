package com.htc.vr.sdk.overlay;

/**
 * The flags of an overlay, carried by VROverlayParams. It has no members yet.
 */
public class VROverlayFlags {
}
