package com.htc.vr.sdk;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

/**
 * Watches the device's mirror screen setting while the activity is resumed and reports it to the
 * registered callback, on every change and when the client becomes ready.
 */
public class VRMiracastConnector {
    private static final String TAG = "VRMiracastConnector";

    /**
     * Settings.Global int holding the mirror screen setting, one of VRPlatform.MIRROR_SCREEN_*.
     * When absent the setting is VRPlatform.MIRROR_SCREEN_OFF.
     */
    public static final String MIRROR_SCREEN_SETTING = "vr_mirror_screen";

    /**
     * Receives the mirror screen setting: VRPlatform.MIRROR_SCREEN_STEREO, MIRROR_SCREEN_MONO,
     * MIRROR_SCREEN_DISTORTED_MONO or MIRROR_SCREEN_OFF.
     */
    public interface Callback {
        void onMirrorScreenSettingChange(int setting);
    }

    protected Activity mOwner;
    private Callback mCallback = null;

    private final ContentObserver mSettingObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            Log.d(TAG, "mirror screen setting changed");
            notifyMirrorScreenSetting();
        }
    };

    public VRMiracastConnector(VRActivityDecorator decorator) {
    }

    public void registerCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Hands the current setting to the callback, if one is registered.
     */
    private void notifyMirrorScreenSetting() {
        if (mCallback == null) {
            return;
        }
        int setting = Settings.Global.getInt(mOwner.getContentResolver(), MIRROR_SCREEN_SETTING,
                VRPlatform.MIRROR_SCREEN_OFF);
        Log.d(TAG, "onMirrorScreenSettingChange(" + setting + ")");
        mCallback.onMirrorScreenSettingChange(setting);
    }

    public void onCreate(Activity owner, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        mOwner = owner;
    }

    /**
     * Starts watching the setting; onVRActivityPause stops it.
     */
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume");
        mOwner.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(MIRROR_SCREEN_SETTING), false, mSettingObserver);
    }

    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
        mOwner.getContentResolver().unregisterContentObserver(mSettingObserver);
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        mOwner.getContentResolver().unregisterContentObserver(mSettingObserver);
    }

    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        notifyMirrorScreenSetting();
    }
}
