package com.htc.vr.sdk.overlay;

/**
 * The format of an overlay, taken by a VROverlayParams constructor. It has no members yet.
 */
public class VROverlayFormat {
}
