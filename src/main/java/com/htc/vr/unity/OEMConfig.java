/*
 * Fetches a controller configuration string from an external VR config service through a one-shot
 * binding. After setContext, connectOEM binds to the service by explicit component. When the
 * service connects, the callback reads the "controller_property" value, marks the service present
 * and unbinds right away. getJsonRawData hands out that string, or an empty one when the bind was
 * refused.
 */
package com.htc.vr.unity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import vive.wave.vr.oem.lib.IVRConfigService;

public class OEMConfig {
    private static final String TAG = "OEMConfig";

    private static Context mContext = null;
    private static OEMConfig mInstance = null;
    private boolean OEMExist = false;
    private String controllerJson = "";

    public OEMConfig() {
        Log.i(TAG, "constructor");
    }

    /**
     * Connection callback; the binding lasts only long enough to read one value, so disconnection
     * is just logged.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            IVRConfigService vrconfigService = IVRConfigService.Stub.asInterface(service);
            readControllerConfig(vrconfigService);
            OEMExist = true;
            mContext.unbindService(serviceConn);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    /**
     * On RemoteException the string keeps its earlier value, which is empty until a read succeeds.
     */
    private void readControllerConfig(IVRConfigService vrconfigService) {
	try {
	    controllerJson = vrconfigService.getConfigValue("controller_property");
	} catch (RemoteException e) {
	    Log.e(TAG, e.toString());
	}
    }

    public void connectOEM() {

	Intent intent = new Intent();
	intent.setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
	// Holds bindService's result, which can be true before onServiceConnected runs, so
	// getJsonRawData may still return the initial empty string until the callback fills it in.
	OEMExist = mContext.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    public static OEMConfig getInstance() {
	if (mInstance == null) {
	    mInstance = new OEMConfig();
	}
	return mInstance;
    }

    public void setContext(Context context) {
	mContext = context;
    }

    public String getJsonRawData() {
	if(OEMExist)
	    return controllerJson;
	else
	    return "";
    }

}
