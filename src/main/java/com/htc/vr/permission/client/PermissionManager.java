/*
 * Routes runtime permission requests for one activity down one of two paths chosen by isShow2D():
 * a 3D path that binds the installer's IPermission service and gets results back through the
 * binder callback cb, or a 2D path that posts a notification through the VR notification service
 * and then shows the platform permission dialog. setActivity must be called first, because it
 * stores the activity, checks whether the installer package is present and binds the config
 * service that sets isShow2DNotify. The isInProcess flag lets one request run at a time, and the
 * pause flag blocks new requests. Most reads and writes of these flags happen under a lock on
 * PermissionManager.class. 3D results, failed binds, remote errors and pauses all end in
 * requestPermissionCompleted, which wraps mRequestString and mResultArray in a GrantedResult for
 * the caller's callback.
 */
package com.htc.vr.permission.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.packageinstallerforvr.permission.IPermission;
import com.htc.packageinstallerforvr.permission.IPermissionCallback;

import java.util.List;

import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;
import vive.wave.vr.oem.notification.server.IVRNServiceAgent;
import vive.wave.vr.oem.notification.server.IVRNServiceApi1;
import vive.wave.vr.oem.notification.server.NotificationItem;

public class PermissionManager {
    private static final String TAG = "Java_PermissionManager";
    /**
     * Created lazily by getInstance with no locking.
     */
    private static PermissionManager mInstance = null;
    private static String mPackageName;
    /**
     * Holds CONNECT_NOT_START, CONNECTING or CONNECTED; requestPermission acts only in CONNECTED.
     */
    private int connectState = 0;
    /**
     * Index-aligned with mResultArray: entry i of the result answers entry i of the request.
     */
    private String[] mRequestString = null;
    private boolean[] mResultArray = null;
    private IPermission PermissionService = null;
    private final int CONNECT_NOT_START   = 0;
    private final int CONNECTING          = 1;
    private final int CONNECTED           = 2;
    /**
     * Holds the last bindService outcome for the permission service; it gates 3D requests and
     * decides whether requestPermissionCompleted unbinds.
     */
    private boolean isPermissionServiceExist = false;
    private PermissionCallback mCallback = null;
    /**
     * True from when a request is accepted until it completes; requests made while it is set are
     * dropped without a callback.
     */
    private boolean isInProcess = false;
    private boolean isOnPause = false;

    private final String PermissionManagerPackageName = "com.htc.packageinstallerforvr";
    private final String NotificationServices = "com.htc.vr.singleton.notification.service";
    private final String ConfigServices = "com.htc.vr.intent.action.OEMVRConfigService";
    private final String SHOW_2D_NOTIFY = "show_2d_notify";
    private final String Behavior = "behavior";

    private final int REQUEST_CODE = 1;

    private Thread mWorkThread = null;

    private PackageManager mPackageManager = null;
    private Activity mActivity = null;
    private IVRNServiceAgent mNSAgent = null;
    private IVRNServiceApi1 mNSApi1 = null;
    private IVRConfigService mConfigs = null;
    private ServiceConnection mNotificationConnection = null;
    private ServiceConnection mConfigServiceConnection = null;
    private boolean isNotificationServiceExist = false;
    private boolean isInstallPackage = false;
    private boolean isShow2DNotify = false;
    /**
     * Milliseconds the 2D worker waits after posting the notification before showing the dialog.
     */
    private final int WaitTime = 5000;
    /**
     * Whether the config service bind succeeded; isShow2D trusts isShow2DNotify only when this is
     * set.
     */
    private boolean isOEMSerivcesExist = false;

    private IPermissionCallback cb = new IPermissionCallback.Stub() {

        @Override
        public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults) throws RemoteException {
            Log.d(TAG, "onRequestPermissionResult");
        }

        @Override
        public void updatePermissionResult(String[] permissions, int[] grantResults) throws RemoteException {
            // Same lock as the request and pause paths, so a late result and a pause cannot both
            // complete one request.
            synchronized (PermissionManager.class) {
                Log.d(TAG, "callback permission count = " + permissions.length + " result count = " + grantResults.length);
                // A result that arrives after the request already finished, for example after a
                // pause reported all-false, is ignored.
                if (!isInProcess) {
                    return;
                }
                // Sized from grantResults, and permissions[i] is read at the same index.
                // PERMISSION_GRANTED is 0, so grantResults {0, -1} becomes {true, false}.
                mResultArray = new boolean[grantResults.length];
                for (int i = 0; i < grantResults.length; i++) {
                    Log.i(TAG, "Permission[" + i + "] = " + permissions[i] + " result[" + i + "] = " + grantResults[i]);
                    mResultArray[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                requestPermissionCompleted();
            }
        }
    };

    /**
     * Used only as a probe: it binds to test whether the service exists and unbinds as soon as it
     * connects.
     */
    private ServiceConnection checkConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "PermissionService is exist");
            mActivity.unbindService(checkConnection);
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "checkConnection onServiceDisconnected");
        }
    };

    /**
     * The binding for a real request; connecting sends the stored mRequestString at once.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            PermissionService = IPermission.Stub.asInterface(service);
            connectState = CONNECTED;
            Log.d(TAG, "PermissionService connected, connectState = " + connectState);
            if (PermissionService == null) {
                Log.d(TAG, "PermissionService is null");
            }
            // The request data must already be stored, which requestPermissions3D does before it
            // binds.
            requestPermission();
        }

        public void onServiceDisconnected(ComponentName name) {
            PermissionService = null;
            // No completion is delivered here, so a request in flight stays marked in process
            // until a pause or a later result ends it.
            connectState = CONNECT_NOT_START;
            Log.d(TAG, "onServiceDisconnected, connectState = " + connectState);
        }
    };

    public PermissionManager() {
        Log.i(TAG, "constructor");
    }

    public static PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    /**
     * Called from isInitialized to find out ahead of time whether the installer's permission
     * service can be bound; the bind result becomes isPermissionServiceExist.
     */
    private void checkServerConnection() {
        if(mActivity != null) {
            Intent intent = new Intent("com.htc.packageinstallerforvr.permission.PermissionService");
            intent.setPackage(PermissionManagerPackageName);
            try {
                isPermissionServiceExist = mActivity.bindService(intent, checkConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                isPermissionServiceExist = false;
            }
            if (!isPermissionServiceExist) {
                Log.e(TAG, "checkServerConnection fail, PermissionService might haven't been installed");
                mActivity.unbindService(checkConnection);
            }
        }
    }

    // Package name passed to PermissionService with each request
    public void setPackageName(String packageName) {
        mPackageName = packageName;
        Log.d(TAG, "Package name = " + mPackageName);
    }

    /**
     * In 3D mode this fails a pending request at once with all-false results. In 2D mode it only
     * sets the pause flag, because the platform dialog is already showing or the request was
     * dropped.
     */
    public void onPauseAndReturnFail() {
        Log.i(TAG, "onPause");
        if(!isShow2D()) {
            synchronized (PermissionManager.class) {
                isOnPause = true;
                if (isInProcess) {
                    Log.i(TAG, "onPause and request still in process");
                    // A new boolean array is already all false, so the log line prints false even
                    // before the assignment.
                    mResultArray = new boolean[mRequestString.length];
                    for (int i = 0; i < mRequestString.length; i++) {
                        Log.i(TAG, "Permission[" + i + "] = " + mRequestString[i] + " result[" + i + "] = " + mResultArray[i]);
                        mResultArray[i] = false;
                    }
                    requestPermissionCompleted();
                }
            }
        } else {
            isOnPause = true;
        }
    }

    /**
     * Clearing the flag lets requestPermissions accept new requests again.
     */
    public void onResume() {
        Log.i(TAG, "onResume");
        synchronized (PermissionManager.class) {
            isOnPause = false;
        }
    }

    private void connectPermissionService() {
        Log.i(TAG, "start to bind PermissionService ");
        // Reset first so an early return or a failed bind leaves no stale CONNECTING or CONNECTED
        // state.
        connectState = CONNECT_NOT_START;
        if(mActivity == null) {
            Log.i(TAG, "mActivity is null ");
            return;
        }
        Intent intent = new Intent("com.htc.packageinstallerforvr.permission.PermissionService");
        intent.setPackage(PermissionManagerPackageName);
        try {
            // Set before bindService because onServiceConnected can move it to CONNECTED later.
            connectState = CONNECTING;
            isPermissionServiceExist = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            isPermissionServiceExist = false;
            connectState = CONNECT_NOT_START;
            Log.e(TAG, "bind PermissionService fail due to SecurityException, connectState = " + connectState);
        }
        // On failure the binding is released here, and callers check isPermissionServiceExist to
        // report the failure.
        if (!isPermissionServiceExist) {
            connectState = CONNECT_NOT_START;
            Log.e(TAG, "bind PermissionService fail, connectState = " + connectState);
            mActivity.unbindService(mConnection);
        }
    }

    /**
     * Does nothing unless connected to a non-null service, so the request stays pending. A
     * RemoteException completes it with a new all-false array.
     */
    private void requestPermission() {
        if (connectState == CONNECTED && PermissionService != null) {
            try {
                PermissionService.requestPermissionsWithPackage(mPackageName, mRequestString, cb);
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception when call requestPermission");
                mResultArray = new boolean[mRequestString.length];
                requestPermissionCompleted();
            }
        }
    }

    private void requestPermissions3D(String[] permissions, PermissionCallback callback){
        Log.d(TAG, "call requsetPermission3D");

        // A null callback still lets the request run, but requestPermissionCompleted then has no
        // one to deliver the result to.
        if (callback == null) {
            Log.w(TAG, "[WARNING] unity callback is null.");
        }

        synchronized (PermissionManager.class) {
            // Each skip below returns without calling the callback.
            if (!isPermissionServiceExist) {
                Log.e(TAG, "[SKIP] Permission Service is not initialized.");
                return;
            }
            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                return;
            }
            if (isInProcess) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                return;
            }

            // Set while holding the lock, so a concurrent caller hits the isInProcess skip.
            isInProcess = true;

            int count = permissions.length;
            mRequestString = new String[count];

            mCallback = callback;

            // Copying element by element means later changes to the caller's array do not reach
            // the stored request.
            for (int i = 0; i < count; i++) {
                mRequestString[i] = permissions[i];
            }
            Log.i(TAG, "requestPermissions, length = " + mRequestString.length);
            Log.d(TAG, "PermissionManager is occupied by "+ mPackageName);
        }
        // The bind happens outside the lock. A successful bind finishes asynchronously:
        // mConnection, then requestPermission, then cb.updatePermissionResult.
        connectPermissionService();
        // A failed bind is reported synchronously through the callback, with every permission
        // false.
        if (!isPermissionServiceExist) {
            Log.i(TAG, "bind service fail, return fail result.");
            mResultArray = new boolean[mRequestString.length];
            for (int i = 0; i < mRequestString.length; i++) {

                mResultArray[i] = false;
                Log.i(TAG, "Permission[" + i + "] = " + mRequestString[i] + " result[" + i + "] = " + mResultArray[i]);
            }
            requestPermissionCompleted();
        }
    }

    /**
     * Reads the activity's current grant state directly, so setActivity must have been called.
     */
    public boolean isPermissionGranted(String permission) {
        Log.d(TAG, "call isPermissionGranted");
        return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The exact negation of isPermissionGranted: true while the permission is not yet granted.
     */
    public boolean shouldGrantPermission(String permission) {
        Log.d(TAG, "call shouldGrantPermission");
        return mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True means requests take the 3D service path.
     */
    public boolean showDialogOnVRScene() {
        Log.d(TAG, "call showDialogOnVRScene return value = " + !isShow2D());
        return !isShow2D();
    }

    /**
     * Returns false without an activity, while a request runs or while paused. In 3D mode it
     * probes the service once if it is not yet known to exist; in 2D mode it returns true.
     */
    public boolean isInitialized(){
        if(mActivity == null) {
            Log.i(TAG, "mActivity is null, isInitialized return false");
            return false;
        }

        if(isInProcess) {
            return false;
        }
        if(isOnPause) {
            return false;
        }

        if(!isShow2D()) {
            if (!isPermissionServiceExist) {
                checkServerConnection();
            }
            return isPermissionServiceExist;
        } else {
            return true;
        }
    }

    /**
     * Delivers the result before releasing the binding and clearing isInProcess. Used for service
     * results, failed calls, bind failures (whose binding connectPermissionService released) and
     * pauses.
     */
    private void requestPermissionCompleted() {
        Log.d(TAG, "requestPermissionCompleted");
        if(mCallback != null) {
            Log.d(TAG, "requestPermissionCompleted with object");
            mCallback.onRequestCompletedwithObject(new GrantedResult(mRequestString, mResultArray));

        }
        connectState = CONNECT_NOT_START;
        if (isPermissionServiceExist) {
            mActivity.unbindService(mConnection);
        }
        // Cleared only after the callback returns, so a new request made from inside the callback
        // is skipped as still in process.
        isInProcess = false;
    }

    /**
     * Binds to the single service that resolves the notification action. The API handle is fetched
     * in onServiceConnected, which then starts the worker that requestPermissions2D has already
     * created.
     */
    private void connectNotificationService() {
        Intent intent = new Intent();
        intent.setAction(NotificationServices);
        Intent eintent = createExplicitFromImplicitIntent(mActivity, intent);
        mNotificationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(TAG, "onServiceConnected: ComponentName = " + className);
                mNSAgent = IVRNServiceAgent.Stub.asInterface(service);
                try {
                    // Identifies the caller as package name, a slash, then the activity's class
                    // name.
                    String callingActivity = mActivity.getPackageName() + "/" + mActivity.getClass().getName();
                    IBinder binder = mNSAgent.getApi(callingActivity, 1);
                    mNSApi1 = IVRNServiceApi1.Stub.asInterface(binder);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Without the API the worker fails and drops the request.
                if(mWorkThread != null){
                    mWorkThread.start();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                mNSApi1 = null;
                mNSAgent = null;
            }
        };
        if(eintent != null) {
            isNotificationServiceExist = mActivity.bindService(eintent, mNotificationConnection, Context.BIND_AUTO_CREATE);
        } else {
            isNotificationServiceExist = false;
        }
    }

    /**
     * Reads the PermissionMgr_property JSON once and unbinds right away. A behavior.show_2d_notify
     * boolean is used as given; otherwise isShow2DNotify becomes !isInstallPackage.
     */
    private void connectConfigService() {
        Intent intent = new Intent();
        intent.setAction(ConfigServices);
        Intent eintent = createExplicitFromImplicitIntent(mActivity, intent);
        mConfigServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                try{
                    mConfigs = IVRConfigService.Stub.asInterface(service);
                    String JSON_DATA = mConfigs.getConfigValue("PermissionMgr_property");
                    Log.d(TAG, "onConfigsConnected: json data = " + JSON_DATA);

                    boolean default_value = true;
                    if(JSON_DATA == null) {
                        // With no config, isShow2DNotify is true when the installer package is
                        // absent and false when it is present.
                        isShow2DNotify = !isInstallPackage ? default_value : false;
                    } else {
                        // Expected shape: {"behavior":{"show_2d_notify":true}}; a missing key at
                        // either level falls back to the default.
                        JSONObject config = new JSONObject(JSON_DATA);
                        if (config.has(Behavior)) {
                            JSONObject Obj = config.getJSONObject(Behavior);
                            if (Obj.has(SHOW_2D_NOTIFY)) {
                                isShow2DNotify = Obj.getBoolean(SHOW_2D_NOTIFY);
                            } else {
                                isShow2DNotify = !isInstallPackage ? default_value : false;
                            }
                        } else {
                            isShow2DNotify = !isInstallPackage ? default_value : false;
                        }
                    }
                    if(mConfigServiceConnection != null) {
                        mActivity.unbindService(mConfigServiceConnection);
                    }
                } catch (Exception e) {
                    // A parse or remote error uses the same default as a missing config.
                    isShow2DNotify = !isInstallPackage;
                    mConfigs = null;
                    if(mConfigServiceConnection != null) {
                        mActivity.unbindService(mConfigServiceConnection);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mConfigs = null;
                if(mConfigServiceConnection != null) {
                    mActivity.unbindService(mConfigServiceConnection);
                }
            }
        };
        if(eintent != null) {
            isOEMSerivcesExist = mActivity.bindService(eintent, mConfigServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            isOEMSerivcesExist = false;
        }
    }

    /**
     * Returns null unless exactly one service matches, so an ambiguous or missing service leads
     * the caller to record the bind as failed.
     */
    private static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Scans the installed applications for the installer package name; setActivity sets
     * mPackageManager just before calling this.
     */
    private boolean isInstallPermissionsManagerPackage() {
        if (mPackageManager == null) {
            Log.e(TAG, "Can not find main activity");
        }
        List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo ai : apps) {
            if (ai.packageName.equals(PermissionManagerPackageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once the config service is bound, the result is just isShow2DNotify. Before it connects,
     * that flag is still false, so 3D is chosen. Without the config service, 2D is chosen only
     * when the installer is missing.
     */
    public boolean isShow2D() {
        if (isOEMSerivcesExist) {
            if ((isInstallPackage == true)&&(isShow2DNotify == true)) {
                return true;
            } else if ((isInstallPackage == true)&&(isShow2DNotify == false)) {
                return false;
            } else if ((isInstallPackage == false)&&(isShow2DNotify == true)) {
                return true;
            } else if ((isInstallPackage == false)&&(isShow2DNotify == false)) {
                return false;
            }
        } else {
            Log.d(TAG, "OEMServices is not exist");
            return !isInstallPackage;
        }
        return false;
    }

    /**
     * Shows the platform dialog with request code 1. Results go to the activity's
     * onRequestPermissionsResult, not to the PermissionCallback, and the manager is marked free
     * right away.
     */
    private void requestPermissions2D(String[] permissions) {
        mActivity.requestPermissions(permissions, PermissionManager.this.REQUEST_CODE);

        isInProcess = false;

        unbindNotificationService();
    }

    /**
     * Clearing the reference makes a second call do nothing.
     */
    private void unbindNotificationService() {
        if (mNotificationConnection != null && isNotificationServiceExist) {
            mActivity.unbindService(mNotificationConnection);
            mNotificationConnection = null;
        }
    }

    /**
     * The callback is not used on this path. If the notification service cannot be bound, the
     * dialog is shown at once on the calling thread; otherwise a worker is prepared and started
     * only when the service connects.
     */
    private void requestPermissions2D(final String[] permissions, final PermissionCallback callback) {
        Log.d(TAG, "call requestPermission2D");
        synchronized (PermissionManager.class) {
            if (isOnPause) {
                Log.e(TAG, "[SKIP] Activity is going to onPause.");
                return;
            }
            if (isInProcess) {
                Log.e(TAG, "[SKIP] Permission Manager is requesting.");
                return;
            }

            isInProcess = true;
        }
        connectNotificationService();
        if(!isNotificationServiceExist){
            requestPermissions2D(permissions);
        } else {
            // Started from the notification service connection once the API is available
            mWorkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread; mNSApi1 is set by onServiceConnected just
                        // before the thread starts.
                        mNSApi1.setWhiteName(mActivity.getPackageName(), true);
                        NotificationItem notifyItem = new NotificationItem(
                                mActivity.getResources().getString(R.string.notify_key),
                                mActivity.getResources().getString(R.string.notify_title),
                                mActivity.getResources().getString(R.string.notify_content),
                                1,
                                mActivity.getPackageName(),
                                0
                        );
                        mNSApi1.postNotification(notifyItem);
                        // The dialog follows only after this wait, and it is raised from the
                        // worker thread.
                        Thread.sleep(WaitTime);
                    } catch (Exception e) {
                        // On any failure the request is dropped: isInProcess is cleared, the
                        // notification service released and no dialog is shown.
                        e.printStackTrace();
                        isInProcess = false;
                        unbindNotificationService();
                        mWorkThread.interrupt();
                        return;
                    }
                    requestPermissions2D(permissions);
                }
            });
        }
    }

    /**
     * The 2D or 3D choice is made at call time, so it depends on whether the config service has
     * connected yet.
     */
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        if(isShow2D()){
            requestPermissions2D(permissions, callback);
        } else {
            requestPermissions3D(permissions, callback);
        }
    }

    /**
     * Must come before any request. The config binding is asynchronous, so isShow2D can change
     * after this returns.
     */
    public void setActivity(Activity activity) {
        Log.d(TAG, "call setActivity");
        mPackageManager = activity.getPackageManager();
        mActivity = activity;
        isInstallPackage = isInstallPermissionsManagerPackage();
        connectConfigService();
    }
}
