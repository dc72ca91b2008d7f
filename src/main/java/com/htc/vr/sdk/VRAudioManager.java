package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Makes the volume keys control the music stream while in VR. It is built in the Activity's
 * constructor, so the Activity is only kept there; the AudioManager is fetched in onCreate.
 */
public class VRAudioManager {
    private static final String TAG = "VRAudioManager";

    private final Activity mOwner;
    private AudioManager mAudioManager = null;

    public VRAudioManager(Activity owner) {
        mOwner = owner;
    }

    /**
     * Points the owner's volume control at the music stream and fetches the AudioManager.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        mOwner.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) mOwner.getSystemService(Context.AUDIO_SERVICE);
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    /**
     * Raises or lowers the music stream by one step on the down event of a volume key and
     * returns true; any other key or action is left alone and returns false.
     */
    public boolean interceptVolumeKeyevent(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Log.d(TAG, "interceptVolumeKeyevent: volume up");
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.d(TAG, "interceptVolumeKeyevent: volume down");
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
        }
        return false;
    }

    /**
     * Changes nothing; the volume changes once, in interceptVolumeKeyevent. Returns whether the
     * event is a volume key.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
