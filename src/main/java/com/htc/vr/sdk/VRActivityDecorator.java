/*
 * Connects an Activity to a remote VR runtime service and mirrors the Activity's lifecycle onto
 * it. onCreate binds the service. Once connected, the connection callback checks the API range,
 * registers a client token with a Bundle describing the app and starts the server. It then replays
 * the started and focused state held in mActive and mFocused, because lifecycle calls may have run
 * before binding finished. onStart/onStop resume and suspend the server, onResume/onPause report
 * focus and register or unregister with an optional OEM binder, and onDestroy stops, unregisters
 * and unbinds; service calls arriving on the token reach a Listener on the UI thread.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.vr.R;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;
import com.htc.vr.sdk.frontend.ClientEnvironmentChecker;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

public class VRActivityDecorator {

    /**
     * Callbacks with empty default bodies; override only the ones needed and pass the instance to
     * setListener.
     */
    public static class Listener {
        /**
         * Receives the hasExternalDisplay flag from the service's serverReady call, delivered on
         * the UI thread.
         */
        public void onServerReady(boolean supportExtDisp) {
            /* nop */
        }
        /**
         * Called on the UI thread when the service asks the Activity to finish, and also from
         * onServiceDisconnected when the service connection drops.
         */
        public void onFinishActivity() {
            /* nop */
        }

        /**
         * Receives the parameter of a screenshot request from the OEM binder; the reply goes back
         * through sendScreenshot.
         */
        public void onRequestScreenshot(int param) { /* Nop */}
    }

    private static final String TAG = "VRCORE Decorator";
    private static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private static final String SERVICE_CLASS_NAME = "com.htc.vr.core.server.VRService";
    /**
     * The single API level this client asks for; the server's min..max range must contain it, so
     * min=1 max=3 passes while min=2 shows an error and finishes the Activity.
     */
    private static final int USE_SERVICE_API = 1;

    protected final Activity mOwner;
    protected final ClientEnvironmentChecker mEnvironmentChecker;
    /**
     * When true, finishing on a finishActivity request is left to the listener; when false the
     * Activity is also finished. The flag is sent to the server in the registration Bundle and to
     * startServer.
     */
    protected final boolean mEnableUserValidation;
    /**
     * Starts as a no-op Listener so callbacks arriving before setListener still have a target;
     * setListener rejects null, so this is never null.
     */
    private Listener mListener = new Listener();
    /**
     * Set on the UI thread by updateOEMInternalBinder and stays null until the service supplies
     * one; every OEM call checks it for null first.
     */
    IVRCustomizedOEMService_api1 mOEMInternalBinder = null;
    /**
     * Null until onServiceConnected obtains the API 1 interface, and null again after
     * onServiceDisconnected; each lifecycle call checks it before use.
     */
    private IVRService_api1 mService;

    /**
     * Binder handed to the service as this client's identity in every call; the service calls back
     * through it on a binder thread, so methods that touch the Activity post to the UI thread.
     */
    private IVRClient_api1 mToken = new IVRClient_api1.Stub() {
        @Override
        public void finishActivity() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::finishActivity");
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onFinishActivity();

                       // Only when validation is off; with validation on, finishing is left
                       // entirely to the listener.
                       if (!mEnableUserValidation) {
                           // finish non-VR Activity
                        Log.i(TAG, "finish non VR Activity");
                        mOwner.finish();
                       }
                    }
            });
        }

        @Override
        public void serverReady(final boolean hasExternalDisplay, final boolean dimScreen) {
            Log.d(TAG, "IVRClient_api1::serverReady");
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dim-screen setting is applied before the listener hears that the server
                    // is ready.
                    mEnvironmentChecker.setDimScreen(dimScreen);
                    mListener.onServerReady(hasExternalDisplay);
                }});
        }

        @Override
        public String getSDKVersion() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::getSDKVersion = " + "2.1.8");
            return "2.1.8";
        }

        @Override
        public InteractionMode getInteractionMode() throws RemoteException {
            Log.d(TAG,"IVRClient_api1::getInteractionMode");
            // The interaction mode is read from native code at call time and converted from its
            // int form.
            return InteractionMode.intToEnum(VRJniBridge.nativeGetInteractionMode());
        }

        @Override
        public void updateOEMInternalBinder(final IBinder oemBinder) throws RemoteException {
            Log.d(TAG, "IVRClient_api1::updateOEMInternalBinder: oemBinder " + oemBinder);
            // Registers at once so an OEM binder that arrives while the Activity is focused takes
            // effect without waiting for the next onResume; unfocused, onResume registers it.
            mOwner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOEMInternalBinder = IVRCustomizedOEMService_api1.Stub.asInterface(oemBinder);
                    if (mFocused)
                        registerToOEM();
                }});
        }
    };
    /**
     * True between onStart and onStop; onServiceConnected reads it to call resumeServer or
     * suspendServer for a connection that completes after or before onStart.
     */
    private boolean mActive = false;
    /**
     * True between onResume and onPause; replayed to the server on connect and checked before
     * registering a newly arrived OEM binder.
     */
    private boolean mFocused = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + mOwner.getApplicationContext().getPackageName());
            // The bound binder first exposes the versioned entry point; the API 1 interface is
            // fetched from it only after the range check passes.
            IVRService wrap = IVRService.Stub.asInterface(service);
            try {
                int min = wrap.getMinApiVersion();
                int max = wrap.getMaxApiVersion();
                if (USE_SERVICE_API < min || USE_SERVICE_API > max) {
                    showMessageAndFinish(String.format("Api%d is not supported by the server: min=%d max=%d",
                            USE_SERVICE_API, min, max));
                    return;
                }
                IBinder binder = wrap.getApi(USE_SERVICE_API);
                mService = IVRService_api1.Stub.asInterface(binder);

                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 getApiVersion");
                String serverApiVersion = mService.getApiVersion();
                // A mismatched build string is only logged as a warning; registration still goes
                // ahead.
                if(!"2.1.8".equals(serverApiVersion)) {
                    String err = mOwner.getPackageName() + " version is not compatible. " +
                            "client:" + "2.1.8" + " server: " + serverApiVersion;
                    Log.w(TAG, "RuntimeException: " + err);
                }

                // Registration data: native SDK level, build string, validation flag,
                // ApplicationInfo and, when the lookup succeeds, the owner's ActivityInfo.
                Bundle bundle = new Bundle();
                bundle.putInt("APILevel", VRJniBridge.nativeGetWaveSDKVersion());
                bundle.putString("buildVersion", "2.1.8");
                bundle.putBoolean("validate", mEnableUserValidation);
                bundle.putParcelable("applicationInfo", mOwner.getApplicationContext().getApplicationInfo());
                try {
                    bundle.putParcelable("activityInfo", mOwner.getApplicationContext().getPackageManager().getActivityInfo(mOwner.getComponentName(), 0));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 registerClient");
                // Order matters: register the token, start the server, then apply the current
                // started and focused state so a late connection catches up with lifecycle calls
                // that found mService null.
                mService.registerClient(mToken, bundle);
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 startServer");
                mService.startServer(mToken, mEnableUserValidation);
                if (mActive) {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 resumeServer");
                    mService.resumeServer(mToken);
                } else {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 suspendServer");
                    mService.suspendServer(mToken);
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 notifyClientFocusd");
                mService.notifyClientFocusd(mToken, mFocused);
                // Native code reaches the server through this callback; it returns null if the
                // remote call fails.
                VRCoreBridge.setActions(new VRCoreBridge.Actions() {
                    @Override
                    public ParcelFileDescriptor makeConnection() {
                        try {
                            Log.d(TAG, "VRActivityDecorator::setActions, callIVRService_api1 makeConnection");
                            return mService.makeConnection();
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                        return null;
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, (mOwner.getApplicationContext().getPackageName()) + "is disconnected with vr server");
            // Clearing mService turns later lifecycle calls into no-ops until a new connection
            // arrives.
            mService = null;
            Log.d(TAG, "VRActivityDecorator::onServiceDisconnected");
            // Called directly rather than posted, since ServiceConnection callbacks are delivered
            // on the main thread.
            mListener.onFinishActivity();
        }
    };

    public VRActivityDecorator(Activity owner, boolean enableUserValidation) {
        mOwner = owner;
        mEnableUserValidation = enableUserValidation;
        mEnvironmentChecker = new ClientEnvironmentChecker(owner);
    }

    public VRActivityDecorator(Activity owner) {
        this(owner, false);
    }

    /**
     * Puts the same message into both the left and right text views of the error layout, then
     * finishes the Activity 5 seconds later on the main looper.
     */
    private void showMessageAndFinish(String message) {
        Log.e(TAG, message);
        View vg = LayoutInflater.from(mOwner).inflate(R.layout.error_layout, null);
        TextView left = (TextView) vg.findViewById(R.id.left);
        if (null != left) {
            left.setText(message);
        }
        TextView right = (TextView) vg.findViewById(R.id.right);
        if (null != right) {
            right.setText(message);
        }
        mOwner.setContentView(vg);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOwner.finish();
            }
        }, 5000);
    }

    public void onCreate(Bundle icicle) {
        Log.i( "VR_VERSION", "(client) " + mOwner.getApplicationContext().getPackageName() + " reversion is " + "2.1.8");

        Intent intent = new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        Log.d(TAG, "VRActivityDecorator::Bind " + SERVICE_CLASS_NAME);
        // A false result means the service cannot be bound; the error screen is shown, but the
        // steps below still run.
        if (false == mOwner.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            showMessageAndFinish("Could not bind VRService");
        }

        try {
            // UnsatisfiedLinkError is caught, so a missing native method only logs a warning.
            WvrBridge.nativeSetRuntimeVerion(getRuntimeVersion(mOwner, SERVICE_PACKAGE_NAME));
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, e.getMessage());
        }

        VRCoreBridge.notifyActivityCreate(mOwner);
    }
    public void onStart() {
        mActive = true;
        try
        {
            if(mService != null) {
                Log.d(TAG, "VRActivityDecorator::onStart, call IVRService_api1 resumeServer");
                mService.resumeServer(mToken);
            }
        } catch(RemoteException e){
            Log.e(TAG, e.toString());
        }
    }
    /**
     * The focus flag is set before the null check so a later onServiceConnected replays it even
     * when the remote call here is skipped.
     */
    public void onResume() {
        VRCoreBridge.notifyActivityResume();

        mFocused = true;
        if (mService == null)
            return;
        try {
            Log.d(TAG, "VRActivityDecorator::onResume, call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, true);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
        // OEM registration follows the focus report; if no binder exists yet,
        // updateOEMInternalBinder registers it later while focused.
        registerToOEM();
    }
    public void onPause() {
        VRCoreBridge.notifyActivityPause();

        // Cleared before the null check, like onResume, so a connection arriving while unfocused
        // reports false.
        mFocused = false;
        if (mService == null)
            return;
        try {
            Log.d(TAG, "VRActivityDecorator::onPause, call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, false);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }

        // Reached only while mService is non-null because of the early return above, so the OEM
        // unregister is skipped when disconnected.
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
        }
        else {
            try {
                mOEMInternalBinder.unregisterClient();
                Log.d(TAG, "unregister from oem success");
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }

    }
    public void onStop() {
        mActive = false;
        try
        {
            if(mService != null) {
                mService.suspendServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onStop, call IVRService_api1 suspendServer");
            }
        }catch(RemoteException e){
            Log.e(TAG, e.toString());
        }
    }
    /**
     * stopServer precedes unregisterClient, and unbindService runs even if either remote call
     * fails or the service never connected.
     */
    public void onDestroy() {
        try
        {
            if (mService != null) {
                Log.d(TAG, "VRActivityDecorator::onDestroy, call IVRService_api1 stopServer");
                mService.stopServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onDestroy, call IVRService_api1 unregisterClient");
                mService.unregisterClient(mToken);
            }
        }catch(RemoteException e){
            Log.e(TAG,e.toString());
        }
        Log.d(TAG, "VRActivityDecorator::UNBIND " + SERVICE_CLASS_NAME);
        mOwner.unbindService(mConnection);
    }

    /**
     * Returns the server's value for path, or null when not connected or when the remote call
     * fails.
     */
    public String getConfigData(String path) {
        String result = null;
        if(mService != null) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigData, call IVRService_api1 getConfigData");
                result = mService.getConfigData(path);
            } catch (RemoteException e) {
                Log.e(TAG,e.toString());
            }
        }
        else {
            Log.w(TAG,"There is no runtime server.");
        }

        return result;
    }

    /**
     * Null is rejected with NullPointerException, which keeps mListener non-null.
     */
    public void setListener(Listener listener) {
        if(listener == null) {
            throw new NullPointerException();
        }
        mListener = listener;
    }

    /**
     * Reads the integer meta-data key "maxWaveServerVersion" from the named package's manifest;
     * returns 0 when the package is not found, has no meta-data or lacks the key, since
     * Bundle.getInt defaults to 0.
     */
    private int getRuntimeVersion(Context context, String pkgName) {
        int version = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            if(null != info.metaData) {
                for(String s: info.metaData.keySet()) {
                    Log.d(TAG,s  + ": " + info.metaData.getInt(s));
                }
                version = info.metaData.getInt("maxWaveServerVersion");
            }
            else {
                Log.w(TAG, "Can't get application info from " + pkgName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns the model descriptor from the extension interface; null when not connected, when no
     * extension is available or on RemoteException.
     */
    public AssetFileDescriptor getControllerModelFileDescriptor(int deviceType) {
        if (mService == null) {
            Log.w(TAG, "There is no runtime server.");
            return null;
        }
        try {
            Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor call IVRService_api1 getExtension");
            IVRServiceExtension_api1 extension = mService.getExtension_2();
            if(extension == null) {
                Log.w(TAG, mOwner.getPackageName() + " can't get extension api to check server vrsion.");
            } else {
                Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor call IVRServiceExtension_api1 getControllerModelFileDescriptor");
                return extension.getControllerModelFileDescriptor(deviceType);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callback given to the OEM binder on registration; screenshot requests are forwarded to the
     * listener on the UI thread.
     */
    private IVRCustomizedOEMClient_api1 mCustomizedOEMClient = new IVRCustomizedOEMClient_api1.Stub() {
        @Override
        public void screenshot(final int paramType) throws RemoteException {
            Log.d(TAG, "IVRCustomizedOEMClient_api1::screenshot");
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    mListener.onRequestScreenshot(paramType);
                }
            });
        }
    };

    /**
     * Logs and does nothing without a binder; it is called from onResume and from
     * updateOEMInternalBinder while focused.
     */
    private void registerToOEM()
    {
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
        }
        else{
            try {
                mOEMInternalBinder.registerClient(mCustomizedOEMClient);
                Log.d(TAG, "Register to oem success");
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Sends the bitmap to the OEM binder in answer to onRequestScreenshot; with no binder it only
     * logs a warning.
     */
    public void sendScreenshot(Bitmap bitmap)
    {
        if (mOEMInternalBinder == null) {
            Log.w(TAG, "Invalid OEM binder");
        }
        else{
            try {
                mOEMInternalBinder.setScreenshotBitmap(bitmap);
                Log.d(TAG, "Send screenshot success");
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

}
