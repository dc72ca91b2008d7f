package com.htc.vr.sdk;

import android.app.Activity;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * Static bridge between the activity and the runtime's native core. It passes the activity's
 * create, resume and pause to native code, and lets native code open a connection through the VR
 * service by way of the Actions set once the service is connected.
 */
public class VRCoreBridge {
    private static final String TAG = "VRCoreBridge";

    /**
     * Opens a connection through the VR service; yields null when that fails.
     */
    public interface Actions {
        ParcelFileDescriptor makeConnection();
    }

    private static volatile Actions sActions = null;

    public static void setActions(Actions actions) {
        Log.d(TAG, "setActions");
        sActions = actions;
    }

    public static void notifyActivityCreate(Activity activity) {
        Log.d(TAG, "notifyActivityCreate");
        nativeNotifyActivityCreate(activity);
    }

    public static void notifyActivityResume() {
        Log.d(TAG, "notifyActivityResume");
        nativeNotifyActivityResume();
    }

    public static void notifyActivityPause() {
        Log.d(TAG, "notifyActivityPause");
        nativeNotifyActivityPause();
    }

    /**
     * Called by the native side. Returns the connection the kept Actions open, or null when no
     * Actions are set.
     */
    public static ParcelFileDescriptor makeConnection() {
        Actions actions = sActions;
        if (actions == null) {
            Log.w(TAG, "makeConnection: no actions set");
            return null;
        }
        return actions.makeConnection();
    }

    private static native void nativeNotifyActivityCreate(Activity activity);
    private static native void nativeNotifyActivityResume();
    private static native void nativeNotifyActivityPause();
}
