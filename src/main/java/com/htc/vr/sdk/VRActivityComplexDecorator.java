package com.htc.vr.sdk;

import android.app.Activity;

/**
 * The decorator VR and VRActivity use. User validation is off, so the decorator finishes the
 * Activity itself when the service asks it to.
 */
public class VRActivityComplexDecorator extends VRActivityDecorator {

    public VRActivityComplexDecorator(Activity owner) {
        super(owner);
    }
}
