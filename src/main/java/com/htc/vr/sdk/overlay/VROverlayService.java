/*
 * Runs an Android service that binds to a remote overlay service manager, registers an event
 * callback with it, and relays lifecycle, button, ray and mode events to overridable hooks and to
 * the single current VROverlay. It also renders Views into bitmaps and pushes them to the VR
 * activity or the dashboard service over binder callbacks. Each push is gated by readiness checks:
 * resume wait, activity death, bitmap budget, queue depth, low memory and whether the activity was
 * destroyed. mServiceDestroyed is cleared in onCreate and set in onDestroy, and most incoming
 * events are dropped while it is set. The Multi_Thread paths queue the remote call on mExecutor
 * and report failures through error queues that the next call returns.
 */
package com.htc.vr.sdk.overlay;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VROverlayService extends Service {
    private final String TAG = "VROverlayService";
    private final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private final String SERVICE_CLASS_NAME = "com.htc.vr.core.server.VROverlayServiceManager";
    /**
     * Alias of this that the inner callback and the binder-death listener use to reach the outer
     * hooks, so subclass overrides are the ones called.
     */
    VROverlayService mSingleton = this;
    private VROverlayService.VROverlayServiceManagerConnection mConnection;
    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected. While it is null,
     * isCurrentVRActivityDied reports true, getActivityCallback and getDashboardServiceCallback
     * return null, and notifyVRActivityDied returns early.
     */
    IVROverlayServiceManager mServiceManager;
    /**
     * The one overlay this service owns. It is null until getVROverlay(params) builds it, is
     * replaced when the requested type changes, and is torn down and cleared in onDestroy.
     */
    VROverlay vrOverlay = null;
    BitmapUsage mBmpUsage = null;
    /**
     * Last known state of the VR activity. It is written by notifyVRActivityStatus, the
     * resume/pause/destroy paths and onPreDrawError.
     */
    VRActivityStatus vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
    /**
     * Runtime class name of the concrete subclass, used as the key when registering the event
     * callback and in every log line.
     */
    String mServiceName = this.getClass().getName();
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dashboard geometry stays -1 until a successful getDashboardImageViewInfo call in
     * addDashboardTab fills these four fields from bounds[0] to bounds[3].
     */
    int dashboardWidth = -1;
    int dashboardHeight = -1;
    int overlayLeft = -1;
    int overlayBottom = -1;
    /**
     * Read only in onCreate when the executor is built, so changing it afterwards does not resize
     * the pool; setThreadCount keeps it within 1 to mThreadCount_Limit.
     */
    private int mThreadCount = 1;
    private int mThreadCount_Limit=5;
    ExecutorService mExecutor = null;
    /**
     * Used two ways: as a sleep length in milliseconds in checkAndWaitActivityResumed, and as the
     * number of polls in the busy and low-memory loops, which sleep 1 ms between polls.
     */
    private int mWaitTime = 15;
    private static final int DefaultWaitTime = 15;
    private static final int MaxWaitTime = 120;
    /**
     * A reported queue length of 32 or more counts as busy. The busy loops also start from this
     * value, so a poll that never completes is treated as busy.
     */
    private static final int VRActivityMaxTaskCount = 32;
    /**
     * Starts true so that events arriving before onCreate are ignored, the same as after
     * onDestroy.
     */
    boolean mServiceDestroyed = true;
    protected int mInteractionMode = VROverlay.MODE_TYPE_SYSTEMDEFAULT;
    protected int mGazeTriggerType = VROverlay.TRIGGER_TYPE_TIMEOUT;

    /**
     * Chooses between drawing synchronously on the calling thread and queuing the remote draw on
     * mExecutor.
     */
    enum MethodType {
        UI_Thread,
        Multi_Thread,
    }

    /**
     * On connect it turns the binder into a manager proxy, registers this service's event
     * callback, runs the pre-resume hook, and then syncs with the activity's current lifecycle
     * state.
     */
    class VROverlayServiceManagerConnection extends ServiceRebindableConnection{
        public VROverlayServiceManagerConnection() {
            super("VROverlayServiceManagerConnection");
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mServiceManager = IVROverlayServiceManager.Stub.asInterface(service);
            try {
                Log.d(TAG, "onServiceConnected() mServiceName = " + mServiceName);
                // Registration, the pre-resume hook and the status query share one try block, so a
                // failure while registering skips the other two and is only logged.
                mServiceManager.registerEventCallback(mServiceName, mOverlayEventCallback);
                onVROverlayPreResume();
                // Query the current VR activity status right after connecting.
                notifyVRActivityStatus();
            } catch (Exception e) {
                Log.d(TAG, "onServiceConnected() e = "+e);
            }

            Log.d(TAG,"onServiceConnected() connected mServiceManager = "+ mServiceManager);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect every manager-dependent helper takes its null branch until a
            // reconnect sets the field again.
            mServiceManager = null;
            Log.d(TAG, "onServiceDisconnected() disconnected mServiceManager = " + mServiceManager);
        }

        @Override
        protected Intent getBindServiceIntent() {
            // Explicit intent naming the manager's package and class, so the bind targets only
            // that component.
            return new Intent().setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        }

        @Override
        protected Context getContext() {
            return VROverlayService.this;
        }

    }

    /**
     * Handles death of the manager's process. Only if this service is still alive does it run the
     * destroy hook and then stopSelf, which leads the framework to call onDestroy.
     */
    class ServiceManagerOnBinderDiedListener implements ServiceRebindableConnection.OnBinderDiedListener{

        @Override
        public void binderDied() {
            Log.d(TAG,"VROverlayServiceManager binderDied() mServiceName = "+mServiceName);
            if (!isDestroyed()) {
                //We send 'onVROverlayDestroy' to service and stop service.
                Log.d(TAG,"VROverlayServiceManager binderDied() stopSelf");
                mSingleton.onVROverlayDestroy();
                mSingleton.stopSelf();

            }
       }

    }

    private ServiceManagerOnBinderDiedListener mServiceManagerOnBinderDiedListener =
            new ServiceManagerOnBinderDiedListener();

    /**
     * Serializes the resume, pause and destroy hooks when they are dispatched from the event
     * callback; onVRActivityChanged and the input events do not take it.
     */
    private Object mLock = new Object();
   /**
    * Binder-side callback that the manager calls. Lifecycle events go through runOnUiThreadAsync,
    * which by default runs inline on the calling thread. Input and mode events go through
    * runOnUiThreadSync, so the remote call returns only after the main thread has handled the
    * event.
    */
   IVROverlayEventCallback mOverlayEventCallback = new IVROverlayEventCallback.Stub() {
        @Override
        public void onVROverlayResume() throws RemoteException {
            Log.d(TAG, "onVROverlayResume()");
            // The destroyed check sits inside the runnable, so it is evaluated when the task
            // actually runs; this matters if a subclass overrides runOnUiThreadAsync to post to
            // another thread.
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    synchronized (mLock) {
                        // Calls the private resume path, not the public hook, so controller mode
                        // is refreshed, bitmaps are collected and the VR activity error queue is
                        // cleared before onVROverlayResume runs.
                        mSingleton._onVROverlayResume();
                    }
                }
            });

        }

        @Override
        public void onVROverlayPause() throws RemoteException {
            Log.d(TAG, "onVROverlayPause()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    synchronized (mLock) {
                        mSingleton.onVROverlayPause();
                    }
                }
            });

        }

        @Override
        public void onVROverlayDestroy() throws RemoteException {
            Log.d(TAG, "onVROverlayDestroy()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    synchronized (mLock) {
                        mSingleton.onVROverlayDestroy();
                    }
                }
            });

        }

        @Override
        public boolean isDashboardTab() throws RemoteException {
            // Answers false when no overlay has been created yet.
            return vrOverlay != null ? vrOverlay.isDashboardTab() : false;
        }

        @Override
        public void onVRActivityChanged() throws RemoteException {
            Log.d(TAG, "onVRActivityChanged()");
            runOnUiThreadAsync(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed())
                        return;
                    mSingleton.onVRActivityChanged();
                }
            });

        }

        @Override
        public void onButtonEvent(final VREventType evt, final VRInputId id) throws RemoteException {
            // Checked before blocking, so a destroyed service never waits on the main thread for
            // an event it would drop.
            if (isDestroyed())
                return;
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(evt,id);
                }
            });
        }

        @Override
        public void onButtonDeviceEvent(final VREventType evt, final VRInputId id, final int deviceIndex)throws RemoteException {
            if (isDestroyed())
                return;
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onButton(evt,id,deviceIndex);
                }
            });
        }

        @Override
        public void onRayEvent(final int id, final float x, final float y, final int deviceIndex) throws RemoteException {
            if (isDestroyed())
                return;
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onRayEvent(id,x,y,deviceIndex);
                }
            });
        }

        @Override
        public void onInteractionModeChange(final int mode) throws RemoteException{
            Log.d(TAG, "onInteractionModeChange");
            if (isDestroyed())
                return;
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onInteractionModeChange(mode);
                }
            });
        }

        @Override
        public void onGazeTriggerChange(final int mode) throws RemoteException{
            if (isDestroyed())
                return;
            runOnUiThreadSync(new Runnable() {
                @Override
                public void run() {
                    mSingleton.onGazeTriggerChange(mode);
                }
            });
        }

        @Override
        public void onOverlayShow(int overlayId) throws RemoteException {
            if (isDestroyed())
                return;
            // Show and dismiss notifications are only logged; they do not reach the overlay or any
            // hook.
            Log.d(TAG, "VROverlayService::onOverlayShow(int overlayId) overlayId=" + overlayId);
        }

        @Override
        public void onOverlayDismiss(int overlayId) throws RemoteException {
            if (isDestroyed())
                return;
            Log.d(TAG, "VROverlayService::onOverlayDismiss(int overlayId) overlayId=" + overlayId);
        }

        @Override
        public void onTrigger(int overlayId) throws RemoteException {
            if (isDestroyed())
                return;
            // Runs directly on the binder thread, without posting to the UI thread.
            mSingleton.onTrigger(overlayId);
        }

        @Override
        public void onDisable(int overlayId) throws RemoteException {
            if (isDestroyed())
                return;
            mSingleton.onDisable(overlayId);
        }

        @Override
        public int getVROverlayId() throws RemoteException {
            // Returns -1 when no overlay exists.
            if (getVROverlay() != null)
                return getVROverlay().getOverlayId();
            else
                return -1;
        }

        @Override
        public void onDefaultTriggerIdChanged(VRInputId Id) throws RemoteException {
            Log.d(TAG, "onDefaultTriggerIdChanged inputId = " + Id);
            if (isDestroyed())
                return;
            if (vrOverlay == null) {
                return;
            }
            try {
                // Exceptions thrown by the overlay are logged here, so they are not passed back to
                // the remote caller.
                vrOverlay.onDefaultTriggerIdChanged(Id);
            } catch (Exception e) {
                Log.d(TAG, "onDefaultTriggerIdChanged e = " + e);
            }
        }

        @Override
        public void notifyServerShow() throws RuntimeException {
            Log.d(TAG, "notifyServerShow() " + mServiceName);
            // Unlike most events, this is forwarded on the binder thread without a destroyed
            // check.
            mSingleton.onServerShow();
        }

        @Override
        public void notifyServerHide() throws RuntimeException {
            Log.d(TAG, "notifyServerHide() " + mServiceName);
            mSingleton.onServerHide();
        }
    };

    /**
     * Runs right after callback registration and before the activity status is queried, so a
     * subclass can prepare before any resume, pause or destroy hook fires.
     */
    protected void onVROverlayPreResume() {
        Log.d(TAG, "onVROverlayPreResume() mServiceName = " + mServiceName);
    }

    private void onDisable(int overlayId) {}

    private void onTrigger(int overlayId) {}

    /**
     * Errors from executor tasks that draw to the VR activity collect here. Each Multi_Thread
     * sendViewBitmap call polls and returns one of them before drawing anything new. The queue is
     * cleared on resume and when checkActivityDestroyed finds the activity destroyed.
     */
    private Queue<VROverlayError> mErrorVRActQueue = new ConcurrentLinkedQueue<VROverlayError>();
    /**
     * Same role for addDashboardTab. It is cleared when checkActivityDestroyed, given this queue,
     * finds the activity destroyed.
     */
    private Queue<VROverlayError> mErrorDashboardQueue = new ConcurrentLinkedQueue<VROverlayError>();

    protected VROverlayService() {
        Log.i(TAG, "(VROverlayService) mServiceName = " + mServiceName);
    }

    /**
     * Maps the manager's reported status to a hook: ON_RESUME to the full resume path, ON_PAUSE to
     * pause, ON_DESTROYED to destroy. ON_UNKNOWN, or a failed query, triggers no hook.
     */
    private void notifyVRActivityStatus() {
        try {
            vrActivityStatus = mServiceManager.getVRActivityStatus();
        } catch (android.os.RemoteException e) {
            vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
        }
        Log.d(TAG, "notifyVRActivityStatus() vrActivityStatus = " + vrActivityStatus);
        if (vrActivityStatus == VRActivityStatus.ON_RESUME) {
            Log.d(TAG, "notifyVRActivityStatus() onVROverlayResume()");
            // The private resume path is used so the service-side work (controller mode, GC,
            // clearing the error queue) happens along with the subclass hook.
            _onVROverlayResume();
            Log.d(TAG, "notifyVRActivityStatus() onVROverlayResume() End");
        } else if (vrActivityStatus == VRActivityStatus.ON_PAUSE) {
            onVROverlayPause();
        } else if (vrActivityStatus == VRActivityStatus.ON_DESTROYED) {
            onVROverlayDestroy();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceDestroyed = false;
        Log.d(TAG, "onCreate() mServiceName = " + mServiceName);
        connectOverlayServiceManager();
        mBmpUsage = new BitmapUsage(0.15f);

        if (mThreadCount == 1)
            mExecutor = Executors.newSingleThreadExecutor();
        else
            mExecutor = Executors.newFixedThreadPool(mThreadCount);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return null;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() mServiceName = " + mServiceName);
        super.onDestroy();
        mServiceDestroyed = true;
        mExecutor.shutdown();
        if (mConnection != null) {
            mConnection.unbindService();
            mConnection = null;
        }

        if (vrOverlay != null) {
            vrOverlay.onDestroy();
            vrOverlay.delOverlay();
        }

        vrOverlay = null;
    }

    /**
     * Order matters here: read controller modes, collect garbage, resume the overlay, clear stale
     * VR errors, mark ON_RESUME, and only then call the subclass hook.
     */
    private void _onVROverlayResume() {
        Log.d(TAG, "onVROverlayResume() mServiceName = "+ mServiceName);
        getControllerMode();
        forceGCBitmaps();
        if (vrOverlay != null) {
            vrOverlay.onVROverlayResume();
        }
        //Clear error since we already resumed.
        mErrorVRActQueue.clear();
        //Need to update status
        vrActivityStatus = VRActivityStatus.ON_RESUME;
        onVROverlayResume();
    }
    protected void onVROverlayResume() {}

    /**
     * A subclass override that does not call super skips pausing the overlay and leaves
     * vrActivityStatus unchanged.
     */
    protected void onVROverlayPause() {
        Log.d(TAG,"onVROverlayPause() mServiceName = " + mServiceName);
        if (vrOverlay != null) {
            vrOverlay.onVROverlayPause();
        }
        vrActivityStatus = VRActivityStatus.ON_PAUSE;
    }

    /**
     * As with pause, an override must call super for the overlay to get its destroy notice and for
     * the status to become ON_DESTROYED.
     */
    protected void onVROverlayDestroy() {
        Log.d(TAG, "onVROverlayDestroy() mServiceName = " + mServiceName);

        if (vrOverlay != null) {
            vrOverlay.onVROverlayDestroy();
        }
        vrActivityStatus = VRActivityStatus.ON_DESTROYED;
    }

    private void onVRActivityChanged() {
        Log.d(TAG, "onVRActivityChanged()");
    }

    /**
     * Events are dropped while no overlay exists, and exceptions from the overlay are logged
     * instead of propagated.
     */
    protected void onButton(VREventType evt, VRInputId id){
        if (vrOverlay == null)  return;
        try {
            vrOverlay.onButtonEvent(evt, id);
        }catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = "+e);
        }
    }

    protected void onButton(VREventType evt, VRInputId id,int deviceIndex){
        if (vrOverlay == null) return;
        try {
            vrOverlay.onButtonEvent(evt, id, deviceIndex);
        }catch (Exception e) {
            Log.d(TAG, "onButtonEvent e = "+e);
        }
    }

    protected void onRayEvent(int id, float x, float y, int deviceIndex){
        if (vrOverlay == null) return;
        try {
            vrOverlay.onRayEvent(id, x, y, deviceIndex);
        }catch (Exception e) {
            Log.d(TAG, "onRayEvent e = "+e);
        }
    }

    /**
     * Stored only; the next resume overwrites it with the value read by getControllerMode.
     */
    protected void onInteractionModeChange(int mode) {
        Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
        mInteractionMode = mode;
    }

    protected void onGazeTriggerChange(int mode) {
        Log.d(TAG, "onGazeTriggerChange(), mode = " + mode);
        mGazeTriggerType = mode;
    }

    protected void onServerShow() {
        Log.d(TAG, "onServerShow()");
    }

    protected void onServerHide() {
        Log.d(TAG, "onServerHide()");
    }

    /**
     * Resets the status to ON_UNKNOWN, then refreshes it from the manager. It stays ON_UNKNOWN
     * when there is no manager or the query fails, and no lifecycle hook is called either way.
     */
    protected void onPreDrawError(VROverlayError error) {
        Log.d(TAG, "onPreDrawError() mServiceName = "+ mServiceName + ",  onPreDrawError() error =" + error );
        vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
        if (mServiceManager != null) {
            try {
                vrActivityStatus = mServiceManager.getVRActivityStatus();
            } catch (Exception e) {
                Log.d(TAG, "onPreDrawError() e = "+e);
            }
        }
        Log.d(TAG, "onPreDrawError() mServiceName = "+ mServiceName + ", vrActivityStatus ="+ vrActivityStatus);
    }

    /**
     * Both values are reset to their defaults before the remote reads. If getInteractionMode
     * throws, both stay default; if only getGazeTriggerType throws, the new interaction mode is
     * kept and the trigger type stays TRIGGER_TYPE_TIMEOUT. When no callback is available the
     * current values are left untouched.
     */
    private void getControllerMode() {
        IVROverlayActivityCallback activityCallback = getActivityCallback(mServiceManager);
        if (activityCallback == null) {
            return;
        }
        mSingleton.mInteractionMode = VROverlay.MODE_TYPE_SYSTEMDEFAULT;
        mSingleton.mGazeTriggerType = VROverlay.TRIGGER_TYPE_TIMEOUT;
        try{
            mSingleton.mInteractionMode = activityCallback.getInteractionMode();
            mSingleton.mGazeTriggerType = activityCallback.getGazeTriggerType();
        }catch (RemoteException e){
            Log.d(TAG,"getControllerMode, e = "+ e);
        }
    }

    /**
     * Returns null without touching the existing overlay when params or their type is null. It
     * reuses the overlay when the type number matches and deletes and rebuilds it when the type
     * differs. genOverlay runs on every successful call, including reuse, and the factory result
     * is null-checked before use.
     */
    protected VROverlay getVROverlay(VROverlayParams params){
        Log.d(TAG, "getVROverlay() mServiceName =  "+ mServiceName);
        if ((params == null) || (params.getVROverlayType() == null)) {
            return null;
        }

        int newType = params.getVROverlayType().getType();
        if (vrOverlay == null) {
            Log.d(TAG, "getVROverlay() new type");
            vrOverlay = VROverlayFactory.getOverlay(params, mServiceManager,this);
        } else if ( vrOverlay.getParams().getVROverlayType().getType() != newType) {
            Log.d(TAG, "getVROverlay() type changed");
            vrOverlay.delOverlay();
            vrOverlay = VROverlayFactory.getOverlay(params,mServiceManager,this);
        }

        if (vrOverlay != null) {
            vrOverlay.genOverlay();
            Log.d(TAG, "getVROverlay() genOverlay =  " + vrOverlay.getOverlayId());
        }

        Log.d(TAG, "getVROverlay() vrOverlay =  " + vrOverlay);
        return vrOverlay;
    }

    protected VROverlay getVROverlay() {
        return vrOverlay;
    }


    /**
     * Returns RequestFailed when no activity callback is available or the remote call throws;
     * otherwise it returns whatever the activity reports.
     */
    protected VROverlayError triggerRecenter(){
        VROverlayError err = VROverlayError.RequestFailed;
        IVROverlayActivityCallback activityCallback = getActivityCallback(mServiceManager);
        if (activityCallback == null) {
            return err;
        }
        try{
            err = activityCallback.triggerRecenter();
        } catch (RemoteException e) {
            Log.d(TAG,"triggerRecenter() e = " + e);
        }
        return err;
    }

    /**
     * Needs both an overlay, whose overlayId field is sent, and an activity callback; if either is
     * missing it returns RequestFailed without a remote call.
     */
    protected VROverlayError setShowShadow(boolean bshow){
        Log.d(TAG,"setShowShadow");
        VROverlayError err = VROverlayError.RequestFailed;
        if (vrOverlay == null) {
            return err;
        }
        IVROverlayActivityCallback activityCallback = getActivityCallback(mServiceManager);
        if (activityCallback == null) {
            return err;
        }
        try{
            err = activityCallback.setShowShadow(vrOverlay.overlayId, bshow);
        } catch (Exception e) {
            Log.d(TAG,"setShowShadow() e = " + e);
        }
        return err;
    }
    /**
     * Runs the runnable on the calling thread; subclasses can override this
     * to run it on another thread.
     */
    protected void runOnUiThreadAsync(Runnable runnable) {
        runnable.run();
    }

    /**
     * Unlike the one-argument form, this always posts to the main looper after the delay, even
     * when called from the main thread.
     */
    protected void runOnUiThreadAsync(Runnable runnable, long delayMillis){
        Log.d(TAG,"runOnUiThreadAsync() runnable = "+ runnable + " delayMillis = "+ delayMillis);
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * On the main thread it runs inline, because waiting for a post to the thread that is waiting
     * would never finish. Elsewhere the caller takes the lock before posting. The posted task
     * cannot start until await releases that lock, so its signal cannot fire before the caller is
     * waiting. The signal sits in finally, so a throwing runnable still wakes the caller. await
     * has no timeout, so the caller blocks until the main thread runs the task.
     */
    protected void runOnUiThreadSync(Runnable runnable){
        if (isInUiThread()) {
            runnable.run();
        }else {
            final ReentrantLock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            lock.lock();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        runnable.run();
                    } finally {
                        condition.signalAll();
                        lock.unlock();
                    }
                }
            });

            // The caller took the lock just above, so this test holds and the caller goes into
            // await.
            if (lock.isLocked()) {
                try {
                    condition.await();
                } catch (Exception e){
                    Log.d(TAG,"runOnUiThreadSync() e = "+ e);
                }
            }

            lock.unlock();
        }
    }

    private boolean isInUiThread(){
        // True only when the current thread is the main looper's thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void connectOverlayServiceManager(){
        Log.d(TAG,"initService()");
        mConnection = new VROverlayService.VROverlayServiceManagerConnection();
        // The death listener is attached before binding, so a manager death at any point after the
        // bind is seen.
        mConnection.setOnBinderDiedListener(mServiceManagerOnBinderDiedListener);
        boolean bound = mConnection.bindService();
        Log.d(TAG, "initService() bound =  " + bound);
    }

    /**
     * The first gc queues unreachable objects for finalization, runFinalization runs their
     * finalizers, and the second gc can then reclaim what those finalizers released; all three are
     * requests the VM may limit.
     */
    void forceGCBitmaps() {
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * UNSPECIFIED specs measure the view at its own desired size, not constrained by any parent.
     * A view that is empty in either dimension returns null.
     */
    Bitmap getViewBitmap(View view) {
        //Check to measure if need.
        int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int hSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(wSpec, hSpec);
        if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            // Allocation goes through mBmpUsage. On OutOfMemoryError it requests a collection and
            // returns null, which callers report as InvalidView.
            bitmap = createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "getViewBitmap() createBitmap() e =  "+ e);
            forceGCBitmaps();
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        try {
            // Reflection reaches the view's attach info and sets its ignore-dirty flag before
            // drawing. A detached view has no attach info and is skipped, and any reflection
            // failure is only logged before drawing continues.
            Field f = View.class.getDeclaredField("mAttachInfo");
            f.setAccessible(true);
            Object attachInfo = f.get(view);
            if (attachInfo != null) {
                f = attachInfo.getClass().getDeclaredField("mIgnoreDirtyState");
                f.setAccessible(true);
                f.setBoolean(attachInfo, true);
            }
        } catch( Exception e) {
            Log.d(TAG, "getViewBitmap() e = "+e);
        }

        // This visibility change stays on the caller's view after the bitmap is made.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }

        // Lays the view out at the origin with its measured size, so the drawing exactly fills the
        // bitmap.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when there is no manager or the remote call throws, so every caller must
     * null-check the result.
     */
    IVROverlayActivityCallback getActivityCallback(IVROverlayServiceManager serviceManager){
        IVROverlayActivityCallback activityCallback = null;
        if (serviceManager == null) {
            Log.d(TAG, "getActivityCallback() serviceManager = null.");
        }else {
            try {
                activityCallback = serviceManager.getActivityCallback();
            } catch (RemoteException e) {
                Log.d(TAG, "getActivityCallback() e = " + e);
            }
        }
        return activityCallback;
    }

    void notifyVRActivityDied(RemoteException e) {
        VROverlayError err = handleRemoteException(e);
        notifyVRActivityDied(err);
    }
    /**
     * Only a DeadObjectException is reported to the manager; RemoteException and every other error
     * return without a call.
     */
    void notifyVRActivityDied(VROverlayError error) {
        if (mServiceManager == null) {
            Log.d(TAG, "notifyVRActivityDied() serviceManager is null.");
            return;
        }
        if (error != VROverlayError.DeadObjectException) {
            return;
        }
        try {
            mServiceManager.notifyActivityCallbackDied();
        }catch (RemoteException e1) {
            Log.d(TAG, "notifyVRActivityDied() e = "+ e1);
        }
    }

    /**
     * DeadObjectException is a subclass of RemoteException, so the more specific error is picked
     * first; any other remote failure maps to RemoteException.
     */
    VROverlayError handleRemoteException(RemoteException e) {
        VROverlayError err = VROverlayError.RemoteException;
        if (e instanceof DeadObjectException) {
            err = VROverlayError.DeadObjectException;
        }
        return err;
    }

    /**
     * If the activity is not resumed it sleeps once for mWaitTime milliseconds (15 by default) and
     * returns without checking again; callers learn nothing about the outcome here.
     */
    void checkAndWaitActivityResumed(IVROverlayActivityCallback activityCallback) {
        if (!checkActivityResumed(activityCallback)) {
            try {
                Thread.currentThread().sleep(mWaitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reports not resumed when the activity is already dead or the query throws; a dead binder is
     * also reported to the manager.
     */
    private boolean checkActivityResumed(IVROverlayActivityCallback activityCallback) {
        boolean isActivityResumed = false;
        if (!isCurrentVRActivityDied()) {
            try {
                isActivityResumed =  activityCallback.isActivityResumed();
            } catch (RemoteException e) {
                Log.d(TAG, "isActivityResumed() e = "+ e);
                notifyVRActivityDied(handleRemoteException(e));
            }
        }
        return isActivityResumed;
    }

    private Bitmap createBitmap(int width, int height, Bitmap.Config config){
        return mBmpUsage.createBitmap( width, height, config);

    }

    private void recycleBitmap(Bitmap bmp){
        mBmpUsage.recycleBitmap(bmp);
    }

    /**
     * Returns UI_Thread for any callback, null included, so that branch is taken unless this
     * method is overridden.
     */
    MethodType getMethodType(IVROverlayActivityCallback activityCallback) {
        return MethodType.UI_Thread;
    }

    /**
     * Defaults to true, so a missing manager or a failed query both count as a died activity.
     */
    private boolean isCurrentVRActivityDied() {
        if (mServiceManager == null) {
            Log.d(TAG, "isCurrentVRActivityDied() serviceManager is null.");
            return true;
        }
        boolean died = true;
        try {
            died = mServiceManager.isCurrentVRActivityDied();
        }catch (RemoteException e) {
            Log.d(TAG,"isCurrentVRActivityDied() e = "+e);
        }
        return died;
    }

    /**
     * Returns DeadObjectException when the activity already died, the mapped error when the query
     * throws, OverlayUnavailable when the activity reports it is destroyed (and then empties
     * errorQ), and None otherwise.
     */
    VROverlayError checkActivityDestroyed(IVROverlayActivityCallback activityCallback, Queue<VROverlayError> errorQ) {
        boolean isDestroyed = false;
        VROverlayError err = VROverlayError.None;
        if (!isCurrentVRActivityDied()) {
            try {
                isDestroyed =  activityCallback.isActivityDestroyed();
            } catch (RemoteException e) {
                Log.d(TAG, "isActivityDestroyed() e = " + e);
                err = handleRemoteException(e);
                notifyVRActivityDied(err);
                return err;
            }
        }else {
            err = VROverlayError.DeadObjectException;
            return err;
        }

        if (isDestroyed) {
            err = VROverlayError.OverlayUnavailable;
            errorQ.clear();
            Log.d(TAG,"it is ActivityDestroyed.");
        }
        return err;
    }

    /**
     * Polls the activity's queue length up to mWaitTime times with 1 ms sleeps. Example with
     * mWaitTime 15: if the count stays at 32, the 15th poll (i = 14) returns true after 14 sleeps;
     * a count of 5 on the 3rd poll breaks out and returns false. A remote failure also returns
     * true.
     */
    boolean checkAndWaitVRActivityIsBusy(IVROverlayActivityCallback activityCallback) {
        for (int i = 0; i < mWaitTime; i++) {
            int taskCount = VRActivityMaxTaskCount;
            try {
                taskCount = activityCallback.getTaskCountInQueueVRActivity();
            } catch (RemoteException e) {
                Log.d(TAG,"getTaskCountInQueueVRActivity() e = "+ e);
                notifyVRActivityDied(e);
                return true;
            }
            Log.d(TAG, "getTaskCountInQueueVRActivity() taskCount = " + taskCount);
            if (taskCount < VRActivityMaxTaskCount) {
                break;
            } else if (i == mWaitTime - 1) {
                return true;
            } else {
                try {
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException e) {
                    Log.d(TAG,"checkAndWaitVRActivityIsBusy() e = "+ e);
                }
            }
        }

        return false;
    }

    /**
     * Same polling as the VR activity check, but a remote failure returns busy without reporting
     * the dead binder to the manager.
     */
    private boolean checkAndWaitIVRDashboardServiceIsBusy(IVRDashboardService dashboardService) {
        for (int i = 0; i < mWaitTime; i++) {
            int taskCount = VRActivityMaxTaskCount;
            try {
                taskCount = dashboardService.getTaskCountInQueueIVRDashboard();
            } catch (RemoteException e) {
                Log.d(TAG, "getTaskCountInQueueIVRDashboard() e = " + e);
                return true;
            }
            Log.d(TAG, "checkAndWaitIVRDashboardServiceIsBusy() taskCount = " + taskCount);
            if (taskCount < VRActivityMaxTaskCount) {
                break;
            } else if (i == mWaitTime - 1) {
                return true;
            } else {
                try {
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException e) {
                    Log.d(TAG, "checkAndWaitIVRDashboardServiceIsBusy() e = " + e);
                }
            }
        }

        return false;
    }

    /**
     * Checks in a fixed order and stops at the first error: null callback, one resume wait, death,
     * bitmap budget, queue depth, then destroyed state against the VR activity error queue.
     */
    VROverlayError isClientReady(IVROverlayActivityCallback activityCallback) {
        VROverlayError err = VROverlayError.None;
        if (activityCallback == null) {
            err = VROverlayError.OverlayUnavailable;
            return err;
        }

        checkAndWaitActivityResumed(activityCallback);
        if (isCurrentVRActivityDied()) {
            err = VROverlayError.DeadObjectException;
            return err;
        }
        err = checkAndWaitBitmapUsage();
        if (err.hasErrors()) {
            return err;
        }

        if (checkAndWaitVRActivityIsBusy(activityCallback)) {
            err = VROverlayError.ServerBusy;
        }else {
            //Also check whether the activity is low on memory before sending a bitmap.
            if (VROverlayError.OnLowMemory ==  checkLowMemory(activityCallback)) {
                Log.d(TAG, "VROverlayError.OnLowMemory. " +
                        "It is low memory on VRActivity.");
                err = VROverlayError.OnLowMemory;
            }
        }
        if (err.hasErrors()) {
            return err;
        }

        // Both outcomes of this check are returned as they are, so an error here reaches the
        // caller.
        err = checkActivityDestroyed(activityCallback, mErrorVRActQueue);
        if (err.hasErrors()) {
            //Do nothing
        }

        return err;
    }

    /**
     * Clamps to the range 1 to mThreadCount_Limit: 0 becomes 1, 3 stays 3, 9 becomes 5.
     */
    private void setThreadCount( int count) {
        if(count>=mThreadCount_Limit) {
            mThreadCount=mThreadCount_Limit;
        } else {
            if (count<=1) {
                mThreadCount=1;
            } else {
                mThreadCount=count;
            }
        }
    }

    private void setWaitTime(int waitTime){

        if(waitTime>MaxWaitTime) {
            new RuntimeException("The max value(>"+MaxWaitTime+") of WaitTime is invalid.");
        }

        // Values at or below 15 become 15 and larger ones are kept: 10 gives 15, 40 gives 40. The
        // bitmap helper still receives the raw argument, so 10 is passed to it unchanged.
        if (waitTime>DefaultWaitTime) {
            mWaitTime=waitTime;
        } else {
            mWaitTime=DefaultWaitTime;
        }
        mBmpUsage.setWaitTimeWhenLowMemory(waitTime);
    }

    /**
     * In the Multi_Thread path it first returns one queued error if any, then renders, reserves a
     * serial number and queues the remote draw, returning None at once. The UI_Thread path
     * renders, checks destroyed state and draws synchronously, returning the draw result.
     */
    VROverlayError sendViewBitmap(View view,  int overlayId) {
        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        VROverlayError err = VROverlayError.None;
        MethodType type =  getMethodType(callback);
        switch (type) {
            case Multi_Thread:
            if (!mErrorVRActQueue.isEmpty()) {
                return mErrorVRActQueue.poll();
            }

            // Rendering happens before the serial number is reserved, so a view that cannot be
            // drawn consumes no serial number.
            final Bitmap bitmap = getViewBitmap(view);

            if (bitmap == null) {
                return VROverlayError.InvalidView;
            }

            final int id = overlayId;
            final int serialNumber;
            try{
                serialNumber = callback.getNextSerialNumber(overlayId);
            } catch (RemoteException e) {
                Log.d(TAG, "getNextSerialNumber(id="+id+") e = "+ e);
                err = handleRemoteException(e);
                // Every early return after rendering recycles the bitmap first, so the bitmap
                // helper's count stays balanced.
                recycleBitmap(bitmap);
                notifyVRActivityDied(err);
                return err;
            }

            // A serial number of -1 means the activity will not accept this overlay, so nothing is
            // queued.
            if (serialNumber == -1) {
                recycleBitmap(bitmap);
                return VROverlayError.OverlayUnavailable;
            }

            final IVROverlayActivityCallback activityCallback = callback;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    VROverlayError err = VROverlayError.None;
                    err = checkActivityDestroyed(activityCallback, mErrorVRActQueue);
                    if (!err.hasErrors()) {
                        try {
                            err = activityCallback.asyncDrawBitmapToVRActivity(id, bitmap, serialNumber);
                        } catch (RemoteException e) {
                            Log.d(TAG, "asyncDrawBitmapToVRActivity() e = " + e);
                            err = handleRemoteException(e);
                            notifyVRActivityDied(err);
                        }
                    }

                    // Recycled after the remote call returns, whatever the outcome, and before any
                    // error is queued.
                    recycleBitmap(bitmap);
                    if (err.hasErrors()) {
                        mErrorVRActQueue.add(err);
                    }
                }
            };

            mExecutor.execute(task);
            // None here means only that the task was queued; a later failure is returned by the
            // next Multi_Thread call.
            err = VROverlayError.None;
            break;

            case UI_Thread:
            default:
            Bitmap bitmap1 = getViewBitmap(view);
            if (bitmap1 == null) {
                return VROverlayError.InvalidView;
            }
            err = checkActivityDestroyed(callback, mErrorVRActQueue);
            if (!err.hasErrors()) {
                try {
                    err = callback.drawBitmapToVRActivity(overlayId, bitmap1);
                } catch (RemoteException e) {
                    Log.d(TAG, "sendViewBitmap() e = " + e);
                    err = handleRemoteException(e);
                    notifyVRActivityDied(err);
                }
            }
            // The bitmap is recycled whether the synchronous draw succeeded or failed.
            recycleBitmap(bitmap1);
        }

        return err;

    }

    /**
     * Returns null when there is no manager or the remote call fails, which callers must tolerate.
     */
    IVRDashboardService getDashboardServiceCallback() {
        IVRDashboardService dashboardServiceCallback = null;
        if (mServiceManager == null) {
            return null;
        }
        try {
            dashboardServiceCallback = mServiceManager.getDashboardServiceCallback();
        } catch (RemoteException e) {
        }
        return dashboardServiceCallback;
    }

    VROverlayError checkAndWaitBitmapUsage() {
        return mBmpUsage.checkAndWaitBitmapUsage();
    }

    /**
     * Polls up to mWaitTime times with 1 ms sleeps. With mWaitTime 15, low memory on every poll
     * returns OnLowMemory at i = 14, while a false on the 3rd poll returns None after 2 sleeps.
     * The flag starts true, but with zero polls the loop never runs and the result is None.
     */
    VROverlayError checkLowMemory(IVROverlayActivityCallback serviceCallback) {
        VROverlayError err = VROverlayError.None;
        boolean isLowMemory = true;
        for (int i = 0; i < mWaitTime; i++) {
            try {
                 isLowMemory = serviceCallback.isLowMemory();
            }  catch (RemoteException e) {
                Log.d(TAG, "IVROverlayActivityCallback isLowMemory() e = "+ e);
                err = handleRemoteException(e);
                notifyVRActivityDied(err);
                return err;
            }

            if (isLowMemory == false) {
                break;
            } else if (i == mWaitTime - 1){
                //The server still hold a low memory state.
                return VROverlayError.OnLowMemory;
            } else {
                try {
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException e) {
                    Log.d(TAG, "IVROverlayActivityCallback checkLowMemory() e = "+ e);
                }
            }
        }
        return err;
    }

    /**
     * Same loop for the dashboard service, except that a remote failure is returned without being
     * reported to the manager.
     */
    VROverlayError checkLowMemory(IVRDashboardService dsCallback) {
        VROverlayError err = VROverlayError.None;
        boolean isLowMemory = true;
        for (int i = 0; i < mWaitTime; i++) {
            try {
                isLowMemory = dsCallback.isLowMemory();
            }  catch (RemoteException e) {
                Log.d(TAG, "IVRDashboardService isLowMemory() e = "+ e);
                err = handleRemoteException(e);
                return err;
            }

            if (isLowMemory == false) {
                break;
            } else if (i == mWaitTime - 1){
                //The server still hold a low memory state.
                return VROverlayError.OnLowMemory;
            } else {
                try {
                    Thread.currentThread().sleep(1);
                } catch (InterruptedException e) {
                    Log.d(TAG, "IVRDashboardService checkLowMemory() e = "+ e);
                }
            }
        }
        return err;
    }

    boolean isDestroyed(){
        return mServiceDestroyed;
    }

    // True if any entry of the array equals the given value.
    private static boolean containsValue(int[] values, int value) {
        // An empty array yields false, so empty bounds are not treated as a failure.
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a dashboard service and a ready VR activity, rechecks destroyed state against the
     * dashboard queue, and checks dashboard queue depth and memory before sending. After a
     * successful add it also refreshes the stored dashboard geometry.
     */
    VROverlayError addDashboardTab(View view, final int overlayId) {
        IVRDashboardService dashboardService = getDashboardServiceCallback();
        if (dashboardService == null) {
            return VROverlayError.OverlayUnavailable;
        }
        IVROverlayActivityCallback callback = getActivityCallback(mServiceManager);
        VROverlayError err = isClientReady(callback);
        if (err.hasErrors()) {
            return err;
        }

        // The activity callback is used without a null check after this point, so isClientReady
        // must have passed first.
        err = checkActivityDestroyed(callback, mErrorDashboardQueue);
        if (err.hasErrors()) {
            return err;
        }

        if (checkAndWaitIVRDashboardServiceIsBusy(dashboardService)) {
            err = VROverlayError.ServerBusy;
        }else {
            //Also check whether the dashboard service is low on memory before sending a bitmap.
            if (VROverlayError.OnLowMemory ==  checkLowMemory(dashboardService)) {
                Log.d(TAG, "VROverlayError.OnLowMemory. " +
                        "It is low memory on DashboardService.");
                err = VROverlayError.OnLowMemory;
            }
        }
        if (err.hasErrors()) {
            return err;
        }

        MethodType type =  getMethodType(callback);
        switch (type) {
            case Multi_Thread:
            // One pending dashboard error is returned per call, before any new work starts.
            if (!mErrorDashboardQueue.isEmpty()) {
                return mErrorDashboardQueue.poll();
            }

            // Queue depth is polled again right before reserving a serial number, so this path may
            // wait twice as long as the UI_Thread path.
            if (checkAndWaitIVRDashboardServiceIsBusy(dashboardService)) {
                return VROverlayError.ServerBusy;
            }

            final int serialNumber;
            try {
                // In this path the serial number is reserved before rendering, so an InvalidView
                // return after it leaves that number unused.
                serialNumber = dashboardService.getNextSerialNumber(overlayId);
            } catch (RemoteException e) {
                Log.d(TAG, "dashboardService.getNextSerialNumber() e = " + e);
                err = handleRemoteException(e);
                return err;
            }

            if (serialNumber == -1) {
                return VROverlayError.OverlayUnavailable;
            }

            final Bitmap bitmap = getViewBitmap(view);
            if (bitmap == null) {
                return VROverlayError.InvalidView;
            }

            final IVROverlayActivityCallback activityCallback = callback;
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    VROverlayError err = VROverlayError.None;
                    try {
                        // The destroyed check runs again on the executor thread, because the
                        // activity may have gone away after the task was queued.
                        err = checkActivityDestroyed(activityCallback, mErrorDashboardQueue);
                        if (!err.hasErrors()) {
                            err = dashboardService.asyncAddDashboardOverlayMap(overlayId, bitmap, serialNumber);
                        }
                    } catch (RemoteException e) {
                        Log.d(TAG, "asyncAddDashboardOverlayMap() e = " + e);
                        err = handleRemoteException(e);
                        Log.d(TAG, "asyncAddDashboardOverlayMap() err.getValue() = " + err.getValue());
                        // On a remote failure the error is queued and the bitmap recycled before
                        // returning, so the geometry is not fetched.
                        mErrorDashboardQueue.add(err);
                        recycleBitmap(bitmap);
                        return;
                    }

                    recycleBitmap(bitmap);
                    if (err.hasErrors()) {
                        mErrorDashboardQueue.add(err);
                        return;
                    }


                    int bounds[] = null;
                    try {
                        // Bounds hold width, height, left and bottom at indices 0 to 3. Example:
                        // {1024, 768, 10, 20} sets dashboardWidth 1024 and overlayBottom 20; any
                        // -1 entry gives RequestFailed and the fields keep their old values.
                        bounds = dashboardService.getDashboardImageViewInfo();
                        if (containsValue(bounds, -1)) {
                            err = VROverlayError.RequestFailed;
                        } else {
                            dashboardWidth = bounds[0];
                            dashboardHeight = bounds[1];
                            overlayLeft = bounds[2];
                            overlayBottom = bounds[3];
                        }
                    } catch (RemoteException e) {
                        Log.d(TAG, "getDashboardImageViewInfo() e = " + e);
                        err = handleRemoteException(e);
                    }

                    if (err.hasErrors()) {
                        mErrorDashboardQueue.add(err);
                    }

                }
                };
            mExecutor.execute(task);
            err =  VROverlayError.None;
            break;
            case UI_Thread:
            default:

                Bitmap dashboardBitmap = getViewBitmap(view);
                if (dashboardBitmap == null) {
                    return VROverlayError.InvalidView;
                }

                try {
                    err =  checkActivityDestroyed(callback, mErrorDashboardQueue);
                    if (!err.hasErrors()) {
                        // Sends the current overlay's id rather than the overlayId argument, so
                        // vrOverlay must already exist when this path runs.
                        err = dashboardService.addDashboardOverlayMap(vrOverlay.getOverlayId(), dashboardBitmap);
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "addDashboardOverlayMap() e = " + e);
                    err = handleRemoteException(e);
                    recycleBitmap(dashboardBitmap);
                    return err;
                }

                // Recycled after the synchronous add, whether it succeeded or not.
                recycleBitmap(dashboardBitmap);

                if (err.hasErrors()) {
                    return err;
                }

                try {
                    int[] bounds = dashboardService.getDashboardImageViewInfo();
                    if (containsValue(bounds, -1)) {
                        err = VROverlayError.RequestFailed;
                        // Leaves the switch with RequestFailed and the old geometry intact.
                        break;
                    }
                    dashboardWidth = bounds[0];
                    dashboardHeight = bounds[1];
                    overlayLeft = bounds[2];
                    overlayBottom = bounds[3];
                } catch (RemoteException e) {
                    Log.d(TAG,"getDashboardImageViewInfo() e = "+ e);
                    // A failed geometry query after a successful add still reports an error to the
                    // caller.
                    err = handleRemoteException(e);
                }
        }
        return err;
    }
}
