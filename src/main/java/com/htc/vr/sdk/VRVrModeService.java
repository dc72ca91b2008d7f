/*
 * Wraps one activity's VR platform switches. The constructor reads two JSON flags and a three-part
 * hint string from the decorator. setVrModeEnable uses them only when registering the listener
 * component fails with NameNotFoundException, and then a modal dialog either opens the VR listener
 * settings or finishes the activity. The other public methods ignore the parsed settings.
 * mAndroidVRModeEnabled is the only field that records a call's result, and isVrModeEnabled
 * reports it.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies Android VR mode, sustained performance mode and the VR thread for one activity, using
 * settings read from the decorator's config data. Calls below the required API level return false
 * (getExclusiveCores an empty array); setVrThread is the exception.
 */
public class VRVrModeService {
    private final String TAG = "VRVrModeService";
    private Context mContext = null;
    private Activity mActivity = null;
    /**
     * Both flags stay false when the config is missing. getBoolean throws on a missing key, so a
     * config without show_enable_notify leaves both false, while one lacking only
     * navigate_to_VR_helper still sets mShowEnableNotify.
     */
    private boolean mShowEnableNotify = false;
    private boolean mNavigateToVRhelper = false;
    private boolean mAndroidVRModeEnabled = false;
    /**
     * These three strings are filled from the &&-separated parts of enableWaveVRServiceTextHint.
     * They stay empty when that entry is absent, and the dialog then shows a blank title and
     * message.
     */
    private String enableWaveVRServiceTextHintTitle ="";
    private String enableWaveVRServiceTextHintContent ="";
    private String navigate_to_vrhelper_context ="";

    public VRVrModeService(Context context, VRActivityDecorator VRDecorator) {
        mContext = context;
        // The cast requires the context to be an Activity; any other Context makes the constructor
        // throw ClassCastException.
        mActivity = (Activity) mContext;

        // The native setup runs before the config is parsed and before any other method can be
        // called. Its boolean result is not checked.
        nativeInitVRPerformanceManager();

        if (VRDecorator != null) {
            Log.i(TAG, "setVrModeServiceAttribute");
            setVrModeServiceAttribute(VRDecorator);
        } else
            Log.e(TAG, "decorator in NULL");
    }

    private void setVrModeServiceAttribute(VRActivityDecorator VRDecorator) {
        try {
            String wavevr_service_config = VRDecorator.getConfigData("wavevr_service");
            Log.d(TAG, "wavevr_service_config = " + wavevr_service_config);
            if (wavevr_service_config == null || wavevr_service_config.isEmpty()) {
                Log.e(TAG, "wavevr_service_config is empty.");
            } else {
                JSONObject jObj;
                try {
                    jObj = new JSONObject(wavevr_service_config);
                    mShowEnableNotify = jObj.getBoolean("show_enable_notify");
                    Log.d(TAG, "wavevr_service_config : show_enable_notify = " + mShowEnableNotify);
                    mNavigateToVRhelper = jObj.getBoolean("navigate_to_VR_helper");
                    Log.d(TAG, "wavevr_service_config : navigate_to_VR_helper = " + mNavigateToVRhelper);
                } catch (JSONException e) {
                    Log.e(TAG, "Parsing wavevr_service_config error : " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Parsing wavevr_service_config error :" + e);
                }
            }
            // Splits on the literal && into title, message and the text used when navigation is
            // off. With fewer than three parts the index access throws and the outer catch logs
            // it, keeping the parts already assigned. For example, "A&&B" sets title A and message
            // B and leaves the third field empty. A null value also ends in the outer catch.
            String tmp = VRDecorator.getConfigData("enableWaveVRServiceTextHint");
            if (!tmp.isEmpty()) {
                enableWaveVRServiceTextHintTitle = tmp.split("&&")[0];
                enableWaveVRServiceTextHintContent = tmp.split("&&")[1];
                navigate_to_vrhelper_context = tmp.split("&&")[2];
            } else {
                Log.e(TAG, "Can't find enableWaveVRServiceTextHint");
            }

        } catch (Exception e) {
            Log.e(TAG, "SetVrModeServiceAttribute fail : " + e);
        }
    }

    public boolean isVrModeEnabled() {
        return mAndroidVRModeEnabled;
    }

    /**
     * Returns true only when the platform call succeeds; every other path returns false.
     * mAndroidVRModeEnabled changes only on success, so a failed enable keeps the earlier state.
     */
    public boolean setVrModeEnable(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE)) {
                Log.w(TAG, "Failed to set VR mode: This platform don't support android vr");
                return false;
            }

            // The listener component is fixed. Activity.setVrModeEnabled throws
            // NameNotFoundException when that component is not installed or not enabled by the
            // user. The catch below tells these two cases apart by scanning the installed
            // packages.
            ComponentName cn = new ComponentName("com.htc.vr.core.server", "com.htc.vr.core.server.VRListenerService");
            try {
                mActivity.setVrModeEnabled(enable, cn);
                if (enable)
                    mAndroidVRModeEnabled = true;
                else
                    mAndroidVRModeEnabled = false;

                Log.d(TAG, "SetVrModeEnabled success :" + enable);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                boolean hasListener = false;
                for (ApplicationInfo app : mContext.getPackageManager().getInstalledApplications(0)) {
                    if (app.packageName.equals("com.htc.vr.core.server")) {
                        hasListener = true;
                        break;
                    }
                }

                // The dialog appears only if the listener package is installed and
                // show_enable_notify was set; otherwise the failure is only logged.
                if (hasListener) {
                    if (mShowEnableNotify) {
                        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog))
                                .setTitle(enableWaveVRServiceTextHintTitle)
                                .setMessage(enableWaveVRServiceTextHintContent)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mNavigateToVRhelper) {
                                            Log.d(TAG, "Navigate to VR helper services");
                                            mActivity.startActivity(new Intent(Settings.ACTION_VR_LISTENER_SETTINGS));
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "Canceled, force close activity from VRVrModeService.");
                                        mActivity.finish();
                                    }
                                })
                                .create();
                        // Back presses and outside taps cannot dismiss the dialog, so the user
                        // must pick a button: OK may open the VR listener settings, and Cancel
                        // finishes the activity.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        // When navigation is off, OK only closes the dialog, so the message is
                        // replaced by the third hint part.
                        if (!mNavigateToVRhelper) {
                            dialog.setMessage(navigate_to_vrhelper_context);
                        }
                        dialog.show();

                        // Increase the text size of the message.
                        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                        textView.setTextSize(16);
                    }
                    Log.d(TAG, "VrModeEnable failed. To have a better VR experience, suggest to enable WaveVR service in VR helper services");
                    return false;
                } else {
                    Log.e(TAG, "Can't find any VRListenerService");
                    return false;
                }
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "Failed to set VR mode: " + e);
                return false;
            } catch (Exception e) {
                Log.e(TAG, "Failed to set VR mode:" + e.getMessage());
                return false;
            }
        } else {
            Log.e(TAG, "Failed to set VR mode: setVrModeEnabled are not support Android SDK API level < 24 : " + Build.VERSION.SDK_INT);
            return false;
        }
    }

    public boolean setSustainedPerformanceMode(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Unsupported devices return false before the window is touched, so true means the
            // device supports the mode and the activity has a window.
            if (!((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isSustainedPerformanceModeSupported()) {
                Log.d(TAG, "Sustained performance mode is not supported on this device.");
                return false;
            } else {
                Window mainWindow = mActivity.getWindow();
                if (mainWindow == null) {
                    Log.e(TAG, "Activity does not have a window");
                    return false;
                }
                mainWindow.setSustainedPerformanceMode(enable);
                Log.d(TAG, "SetSustainedPerformanceMode success:" + enable);
                return true;
            }
        } else {
            Log.d(TAG, "setSustainedPerformanceMode are not support Android SDK API level < 24 : " + Build.VERSION.SDK_INT);
            return false;
        }

    }

    /**
     * The tid is passed straight to ActivityManager. Any exception from that call is caught and
     * gives false.
     */
    public boolean setVrThread(int tid){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            try{
                am.setVrThread(tid);
                Log.d(TAG, "Set Android VR thread : "+ tid);
            }catch ( Exception e ) {
                Log.d(TAG, "Set Android VR thread failed");
                Log.e(TAG,"Error: " + e.getMessage());
                return false;
            }
        }
        else{
            Log.e(TAG, "SetVrThread is not support under SDK version 25");
        }
        return true;
    }

    public int[] getExclusiveCores(){
        // An empty array means no cores are reserved, or API level below 24. The loop then logs
        // nothing.
        int[] excl_cores = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? android.os.Process.getExclusiveCores() : new int[0];
        if(excl_cores.length > 0){
            Log.v(TAG, "HasExclusiveCores:" + excl_cores.length);
        }
        for (int i=0;i<excl_cores.length;i++)
        {
            Log.v(TAG, "excl_cores : "+ excl_cores[i]);
        }
        return excl_cores;
    }

    /**
     * This is a native method: its library must be loaded before the constructor runs, or the call
     * throws UnsatisfiedLinkError.
     */
    private native boolean nativeInitVRPerformanceManager();
}
