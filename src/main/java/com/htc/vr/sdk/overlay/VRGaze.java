/*
 * Gaze-dwell timer. startTimer runs a daemon Timer task every 20 ms that reports a percentage
 * counting up from 0 to the progress listener. On reaching 100 the task calls the trigger listener
 * and stops itself through stopTimer, which cancels the timer and reports 0. Both listeners are
 * called on the timer thread.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class VRGaze {
    private static final String TAG = "VRGaze";
    public interface OnTriggerListener {
        public void onTrigger();
    }

    public interface InProgressListener {
        public void inProgress(int percentage);
    }

    private Timer mGazeTriggerTimer;
    private final int mGazeTriggerMs = 2000;
    private final int mGazeTriggerPercentageMax = 100;
    /**
     * 2000 / 100 = 20 ms per tick. The first tick runs at once and reports 0, so the tick that
     * reports 100 comes at about 2000 ms.
     */
    private int mSleepPeriod = mGazeTriggerMs/mGazeTriggerPercentageMax;
    private int mGazeTriggerPercentage = 0;

    public OnTriggerListener mOnTriggerListener;
    public InProgressListener mInProgressListener;

    VRGaze() {
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    public void setInProgressListener(InProgressListener listener) {
        mInProgressListener = listener;
    }

    public synchronized void startTimer() {
        // Resets progress so that each start counts from 0.
        mGazeTriggerPercentage = 0;
        Log.d(TAG,"startTimer()");
        // true makes the Timer thread a daemon, so it does not keep the process alive.
        mGazeTriggerTimer = new Timer(true);
        mGazeTriggerTimer.schedule(new GazeTriggerTimerTask(), 0, mSleepPeriod);
    }

    public synchronized void stopTimer() {
        Log.d(TAG,"stopTimer()");
        if(mGazeTriggerTimer != null) {
            mGazeTriggerTimer.cancel();
            mGazeTriggerTimer = null;
        }

        mGazeTriggerPercentage = 0;
        if(mInProgressListener != null) {
            mInProgressListener.inProgress(0);
        }
    }


    public class GazeTriggerTimerTask extends TimerTask {
        @Override
        public void run() {
            if(mInProgressListener != null) {
                mInProgressListener.inProgress(mGazeTriggerPercentage);
            }
            if(mGazeTriggerPercentage == mGazeTriggerPercentageMax) {
                if(mOnTriggerListener!= null) {
                    mOnTriggerListener.onTrigger();
                }

                if(mGazeTriggerTimer != null) {
                    // stopTimer cancels this timer and reports 0, so after a trigger the progress
                    // listener sees 100 and then 0.
                    stopTimer();
                    return;
                }
            }
            mGazeTriggerPercentage++;

        }
    }

    public boolean isTimerStart(){
        return mGazeTriggerTimer != null;
    }
}
