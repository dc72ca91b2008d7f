/*
 * Passes the runtime version number to native code.
 */
package com.htc.vr.sdk;

public class WvrBridge {

    public static native void nativeSetRuntimeVerion(int wvr_version);
}
