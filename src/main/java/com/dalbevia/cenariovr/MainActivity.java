package com.dalbevia.cenariovr;

import com.htc.vr.sdk.VRActivity;

/**
 * The app's launcher Activity. VRActivity runs the VR client.
 */
public class MainActivity extends VRActivity {
}
