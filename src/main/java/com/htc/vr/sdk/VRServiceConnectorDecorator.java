/*
 * Forwarding connector that wraps another VRBaseServiceConnector and passes each lifecycle, input,
 * overlay and tracking callback to it unchanged. Every forward is skipped while the wrapped
 * connector is null, which is the case after the no-arg constructor. Subclasses can override
 * single callbacks and still reach the wrapped connector through mServiceConnector.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Bundle;

public abstract class VRServiceConnectorDecorator extends VRBaseServiceConnector {

    protected VRBaseServiceConnector mServiceConnector;
    protected Activity mOwner;
    protected ServiceConnection mConnection;

    /**
     * SERVICE_CLASS_NAME is computed from this field at initialization. Changing
     * SERVICE_PACKAGE_NAME afterwards leaves the class name on the old package.
     */
    protected String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    protected String SERVICE_CLASS_NAME = SERVICE_PACKAGE_NAME  + ".VROverlayServiceManager";

    //This class should not be instantiated.
    public VRServiceConnectorDecorator() {
    }

    /**
     * Keeps the given connector as the target of every forward; passing null makes all forwards
     * no-ops.
     */
    public  VRServiceConnectorDecorator(VRBaseServiceConnector serviceConnector) {
        mServiceConnector = serviceConnector;
    }

    private final static String TAG="VRSCD";

    /**
     * Forwards onCreate to the wrapped connector.
     */
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        if (mServiceConnector != null) {
            mServiceConnector.onCreate(owner, savedInstanceState);
        }
    }

    /**
     * Forwards the activity resume to the wrapped connector.
     */
    public void onVRActivityResume() {

        if (mServiceConnector != null) {
            mServiceConnector.onVRActivityResume();
        }
    }

    /**
     * Forwards the activity pause to the wrapped connector.
     */
    public void onVRActivityPause() {
        if (mServiceConnector != null) {
            mServiceConnector.onVRActivityPause();
        }
    }

    /**
     * Forwards onDestroy to the wrapped connector.
     */
    public void onDestroy() {
        if (mServiceConnector != null) {
            mServiceConnector.onDestroy();
        }
    }

    /**
     * Each button overload forwards to its matching overload, so the controller argument is kept
     * only when the three-argument form is called.
     */
    public void onButtonEvent(int actionEvent, int buttonId) {
        if (mServiceConnector != null) {
            mServiceConnector.onButtonEvent(actionEvent, buttonId);
        }
    }

    public void onButtonEvent(int actionEvent, int buttonId, int controller) {
        if (mServiceConnector != null) {
            mServiceConnector.onButtonEvent(actionEvent, buttonId, controller);
        }
    }

    public void onRayEvent(int sensorId, float x, float y, int timestamp) {
        if (mServiceConnector != null) {
            mServiceConnector.onRayEvent(sensorId,x, y,timestamp);
        }
    }

    /**
     * Forwards the overlay resume to the wrapped connector.
     */
    public void onVROverlayResume() {
        if (mServiceConnector != null) {
            mServiceConnector.onVROverlayResume();
        }
    }

    /**
     * Like every forward here, this returns without effect when no connector is wrapped, and
     * callers get no signal that the event was dropped.
     */
    public void triggerClientReady()
    {
        if (mServiceConnector != null) {
            mServiceConnector.triggerClientReady();
        }
    }

    public void onHMDLostTracking(boolean tracking) {
        if (mServiceConnector != null) {
            mServiceConnector.onHMDLostTracking(tracking);
        }
    }

    public void onOverlayShow(int id) {
        if (mServiceConnector != null) {
            mServiceConnector.onOverlayShow(id);
        }
    }

    public void onOverlayDismiss(int id) {
        if (mServiceConnector != null) {
            mServiceConnector.onOverlayDismiss(id);
        }
    }

    public void onDefaultTriggerIdChanged(int triggerId) {
        if (mServiceConnector != null) {
            mServiceConnector.onDefaultTriggerIdChanged(triggerId);
        }
    }
}
