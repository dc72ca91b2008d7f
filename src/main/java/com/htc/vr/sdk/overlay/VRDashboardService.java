/*
 * Base service that pushes a rendered View to the VR dashboard. setDashboardView runs a chain of
 * checks against the service manager and the activity callback. drawBitmapToDashboard then turns
 * the view into a bitmap and sends it either synchronously or, in multi-thread mode, on mExecutor
 * with a serial number. Failures from those asynchronous draws are queued and returned by later
 * calls. Each overlay resume fetches the dashboard handle into a static field. The remaining
 * helpers wrap service-manager remote calls, log any RemoteException and return a fallback value.
 */
package com.htc.vr.sdk.overlay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class VRDashboardService extends VROverlayService {
    private final String TAG = "VRDashboardService";
    /**
     * Holds failures from asynchronous draws. It is a concurrent queue because the executor thread
     * adds to it while the caller thread polls it. Each setDashboardView call in multi-thread mode
     * returns at most one queued error, oldest first, in place of dispatching a new draw.
     */
    private Queue<VROverlayError> mErrorDashQueue = new ConcurrentLinkedQueue<>();

    /**
     * Static, so every instance's getDashboard returns the value set by whichever instance resumed
     * last; it is null until the first onVROverlayResume.
     */
    private static VRDashboard dashboard = null;

    public VRDashboardService() {

    }

    /**
     * [Ignore]
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
    }


    /**
     * [Ignore]
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * [Ignore]
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**
     * [Override]
     */
    @Override
    protected void onVROverlayResume() {
        super.onVROverlayResume();
        Log.d(TAG, "onVROverlayResume()");
        // The cast relies on VROverlayFactory mapping TYPE_DASHBOARD_DEFAULT_TAB to VRDashboard.
        dashboard = (VRDashboard) getVROverlay(new VROverlayParams(new VROverlayType(VROverlayType.TYPE_DASHBOARD_DEFAULT_TAB)));
    }

    /**
     * [Override]
     */
    @Override
    protected void onVROverlayPause() {
        super.onVROverlayPause();
        Log.d(TAG, "onVROverlayPause() ");
    }

    /**
     * [Option]
     */
    @Override
    protected void onButton(VREventType eventType, VRInputId inputId) {
        super.onButton(eventType, inputId);
    }

    /**
     * Gets the instance of VRDashboard obtained when the overlay resumes.
     * @return the VRDashboard instance
     */
    protected VRDashboard getDashboard(){
        return dashboard;
    }

    /**
     * Sends the bitmap of input view to activity and lets dashboard shows it.
     * If error message includes ServerBusy, please try again.
     * If the message including DeadObjectException, the original VR activity might be killed
     * by the system.
     *
     * @param view View can be exported to bitmap.
     * @return The error message
     * @see VROverlayError
     */
    protected VROverlayError setDashboardView(View view) {
        // Reads the field once, so the null check and every later use see the same reference even
        // if the field changes meanwhile.
        IVROverlayServiceManager serviceManager = mServiceManager;
        // Returned as is when the service manager or view is null. No activity callback gives the
        // same error.
        VROverlayError errorType = VROverlayError.OverlayUnavailable;

        if (serviceManager == null || view == null) {
            return errorType;
        }

        // Bitmap usage is checked before the activity callback is looked up, so an over-budget
        // caller gets that error without touching the callback.
        errorType = checkAndWaitBitmapUsage();
        if(errorType.hasErrors()){
            return errorType;
        }

        IVROverlayActivityCallback callback = getActivityCallback(serviceManager);
        if (callback == null) {
            return VROverlayError.OverlayUnavailable;
        }
        // The result is not used; this only waits, and the death, enabled, busy and memory checks
        // that follow decide the outcome.
        checkAndWaitActivityResumed(callback);

        // Check VR activity is died or not
        if (isCurrentVRActivityDied()) {
            // isCurrentVRActivityDied treats a null manager or a failed remote query as died, so
            // those cases also end here.
            return VROverlayError.DeadObjectException;
        }

        // A RemoteException in the no-show query counts as enabled here, because
        // isNoShowDashboardInVRActivity then returns false.
        if (!isDashboardServiceEnabled()) {
            return VROverlayError.RequestFailed;
        }

        // Check VR activity is busy to process set dashboard request or not.
        if (checkAndWaitVRActivityIsBusy(callback)) {
            return VROverlayError.ServerBusy;
        }

        // Check low memory
        if (VROverlayError.OnLowMemory == (checkLowMemory(callback))) {
            Log.d(TAG, "[setDashboardView] VROverlayError.OnLowMemory. It is low memory on VRActivity.");
            return VROverlayError.OnLowMemory;
        }

        if (callback != null) {
            errorType = drawBitmapToDashboard(callback,view);
        }
        return errorType;
    }

    /**
     * Picks the delivery path from getMethodType. Multi_Thread hands the bitmap to mExecutor and
     * returns None at once; any other type draws on the calling thread and returns the callback's
     * result. Once a bitmap is obtained, every path recycles it, whether drawing succeeds or not.
     */
    private VROverlayError drawBitmapToDashboard(final IVROverlayActivityCallback callback, final View view){
        VROverlayError errorType = VROverlayError.None;
        errorType = checkActivityDestroyed(callback, mErrorDashQueue);
        if(errorType.hasErrors()){
            return errorType;
        }

        MethodType type = getMethodType(callback);
        switch (type){
            case Multi_Thread:
                // A pending async failure is reported in place of drawing, and the view passed to
                // this call is not sent. Example: if an earlier async draw queued
                // DeadObjectException, this call returns it and the next call draws again.
                if (!mErrorDashQueue.isEmpty()) {
                    return mErrorDashQueue.poll();
                } else{
                    //get bitmap
                    final Bitmap bitmap = getViewBitmap(view);
                    if (bitmap == null) {
                        return VROverlayError.InvalidView;
                    }

                    final int serialNumber;
                    try {
                        // The serial number is taken on the caller thread before dispatch, so
                        // numbers follow call order.
                        serialNumber = callback.getNextDashboardSerialNumber();
                    } catch (RemoteException e) {
                        Log.d(TAG, "[setDashboardView] getNextDashboardSerialNumber() e = " + e);
                        errorType = handleRemoteException(e);
                        notifyVRActivityDied(errorType);
                        recycleBitmap(bitmap);
                        return errorType;
                    }
                    // A serial number of -1 is reported as OverlayUnavailable, and the bitmap is
                    // released since nothing will draw it.
                    if(serialNumber == -1){
                        recycleBitmap(bitmap);
                        return VROverlayError.OverlayUnavailable;
                    }
                    //Asynchronous dispatch bitmap drawing
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            VROverlayError errorType = VROverlayError.None;
                            try {
                                // Destruction is checked again on the executor thread because time
                                // passes between dispatch and execution.
                                errorType = checkActivityDestroyed(callback, mErrorDashQueue);
                                if(!errorType.hasErrors()) {
                                    errorType = callback.asyncDrawBitmapToDashboard(bitmap, serialNumber);
                                }
                            } catch (RemoteException e) {
                                Log.d(TAG, "asyncDrawBitmapToDashboard() e = " + e);
                                errorType = handleRemoteException(e);
                                notifyVRActivityDied(errorType);
                            }
                            // The bitmap is recycled after the remote call in every case,
                            // including failure.
                            recycleBitmap(bitmap);
                            if(errorType.hasErrors()){
                                // Only failures are queued. The caller already received None, so
                                // this is how the error reaches it, on the next setDashboardView
                                // call.
                                mErrorDashQueue.add(errorType);
                            }
                        }
                    };
                    mExecutor.execute(runnable);
                    return VROverlayError.None;
                }
            default:
                //get bitmap
                final Bitmap bitmap = getViewBitmap(view);
                if (bitmap == null) {
                    return VROverlayError.InvalidView;
                }
                try {
                    errorType = checkActivityDestroyed(callback, mErrorDashQueue);
                    if(!errorType.hasErrors()){
                        errorType = callback.drawBitmapToDashboard(bitmap);
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "drawBitmapToDashboard() e = " + e);
                    errorType = handleRemoteException(e);
                    notifyVRActivityDied(errorType);
                }
                recycleBitmap(bitmap);
                break;
        }
        return errorType;

    }


    @Override
    protected boolean isDestroyed(){
        return mServiceDestroyed;
    }

    /**
     * Any uncertainty reads as died: a null manager returns true, and a RemoteException leaves the
     * default of true.
     */
    protected boolean isCurrentVRActivityDied() {
        IVROverlayServiceManager serviceManager = mServiceManager;
        if (serviceManager == null) {
            Log.d(TAG, "isCurrentVRActivityDied() serviceManager is null.");
            return true;
        }
        boolean died = true;
        try {
            died = serviceManager.isCurrentVRActivityDied();
        } catch (RemoteException e) {
            Log.d(TAG, "isCurrentVRActivityDied() e = " + e);
        }
        return died;
    }

    protected void plusBitmapSize(Bitmap bitmap) {
        mBmpUsage.plusSize(bitmap);
    }

    protected boolean isOverBitmapUsage() {
        return mBmpUsage.isOverUsage();
    }

    /**
     * Delegates to mBmpUsage, the same object that plusBitmapSize and isOverBitmapUsage use.
     */
    protected void recycleBitmap(Bitmap bitmap) {
        mBmpUsage.recycleBitmap(bitmap);
    }

    protected boolean startVROverlayService(String requestPkgName, String serviceName) {
        try {
            // Returns false when the remote call throws.
            return mServiceManager.startVROverlayService(requestPkgName, serviceName);
        } catch (RemoteException e) {
            Log.d(TAG, "startVROverlayService() e = " + e);
        }
        return false;
    }

    protected boolean stopVROverlayService(String requestPkgName, String serviceName) {
        try {
            return mServiceManager.stopVROverlayService(requestPkgName, serviceName);
        } catch (RemoteException e) {
            Log.d(TAG, "stopVROverlayService() e = " + e);
        }
        return false;
    }

    /**
     * Null both when the manager is missing and when the remote call fails, so callers cannot tell
     * those cases apart from the result.
     */
    protected VROverlayServiceStatus[] getVROverlayServices() {
        if (mServiceManager == null) {
            return null;
        }

        VROverlayServiceStatus[] availableOvlSvcs = null;
        try {
            availableOvlSvcs = mServiceManager.getVROverlayServices();
        } catch (RemoteException e) {
            Log.d(TAG, "getAvaiableVROverlayServices() e = " + e);
        }
        return availableOvlSvcs;
    }

    /**
     * Enabled unless the current VR activity asks for no dashboard; a null manager also counts as
     * enabled.
     */
    private boolean isDashboardServiceEnabled() {
        return !isNoShowDashboardInVRActivity(mServiceManager);
    }

    private boolean isNoShowDashboardInVRActivity(IVROverlayServiceManager serviceManager) {
        if (serviceManager == null) {
            return false;
        }

        boolean noDashboard = false;
        try {
            noDashboard = serviceManager.isNoShowDashboardInCurrentVRActivity();
        } catch (RemoteException e) {
            Log.d(TAG, "isNoShowDashboardInCurrentVRActivity() e = " + e);
            VROverlayError errorType = handleRemoteException(e);
            notifyVRActivityDied(errorType); // When calling 'isNoShowDashboardInCurrentVRActivity', if DeadObjectException occurs, notify VRActivity died.
        }
        return noDashboard;
    }
}
