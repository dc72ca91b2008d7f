package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVRDashboardService;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VROverlayServiceStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's overlay service manager,
 * com.htc.vr.core.server/.VROverlayServiceManager: the broker between the VR activity's
 * IVROverlayActivityCallback and the overlay services' IVROverlayEventCallback. It keeps the
 * activity's callback and status and each service's callback by name; it makes, shows, hides and
 * deletes overlays and passes their settings on through the activity's callback, and hands the
 * activity's lifecycle and input events on to every registered service. Overlay id 0 is the
 * runtime's dashboard, which dashboards and their tabs show and hide. It hands out the device's
 * dashboard host, and keeps the list of overlay services it knows (each that registered or that it
 * started) with whether each runs; it starts and stops the app's overlay services, built with
 * Robolectric so they really run. On a device the activity and the dashboard host are other
 * processes, so the manager holds them (and hands them to services) through a binder that copies
 * each call through Parcels, bitmaps included, and that fails with DeadObjectException once that
 * process has died.
 */
public class OverlayManagerStandIn extends IVROverlayServiceManager.Stub {
    private static final VROverlayError UNAVAILABLE = VROverlayError.OverlayUnavailable;
    private static final int DASHBOARD = 0;

    public String activityVersion;
    public VRActivityStatus activityStatus = VRActivityStatus.ON_UNKNOWN;
    /** Set when a service reports the activity's callback dead; a new registration clears it. */
    public boolean activityDied;
    public final Map<String, IVROverlayEventCallback> services = new LinkedHashMap<>();

    private final IVRDashboardService mDashboardHost;
    /** The overlay services it knows: package by class name. */
    private final Map<String, String> mOverlayServices = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> mStarted = new HashMap<>();

    private ProcessBinder mActivityBinder;
    private IVROverlayActivityCallback mActivity;

    /** A binder of another process: calls cross it as Parcels, and fail once it has died. */
    static final class ProcessBinder extends Binder {
        private final IBinder mTarget;
        boolean dead;

        ProcessBinder(IBinder target) {
            mTarget = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (dead) {
                throw new DeadObjectException();
            }
            return mTarget.transact(code, data, reply, flags);
        }
    }

    public OverlayManagerStandIn(DashboardHostStandIn dashboardHost) {
        mDashboardHost = IVRDashboardService.Stub.asInterface(new ProcessBinder(dashboardHost));
    }

    /** The VR activity's process dies: its callback answers no more. */
    public void activityProcessDied() {
        mActivityBinder.dead = true;
    }

    private interface ActivityCall<T> {
        T call(IVROverlayActivityCallback activity) throws RemoteException;
    }

    /** Calls the activity; without one, or when the call fails, the answer is {@code failed}. */
    private <T> T toActivity(T failed, ActivityCall<T> call) {
        IVROverlayActivityCallback activity = mActivity;
        if (activity == null) {
            return failed;
        }
        try {
            return call.call(activity);
        } catch (RemoteException e) {
            return failed;
        }
    }

    private interface ServiceCall {
        void call(IVROverlayEventCallback service) throws RemoteException;
    }

    private void toServices(ServiceCall call) throws RemoteException {
        for (IVROverlayEventCallback service : new ArrayList<>(services.values())) {
            call.call(service);
        }
    }

    // ---- overlay services ----

    @Override
    public int genOverlayWithName(String serviceName, int overlayType) {
        return toActivity(-1, a -> a.genOverlay(overlayType));
    }

    @Override
    public int regenOverlay(int oldOverlayId, int overlayType) {
        return toActivity(-1, a -> a.regenOverlay(oldOverlayId, overlayType));
    }

    @Override
    public VROverlayError delOverlay(int overlayId) {
        return toActivity(UNAVAILABLE, a -> a.delOverlay(overlayId));
    }

    @Override
    public void registerEventCallback(String serviceName, IVROverlayEventCallback callback) {
        services.put(serviceName, callback);
        mOverlayServices.putIfAbsent(serviceName,
                RuntimeEnvironment.getApplication().getPackageName());
    }

    @Override
    public void unRegisterEventCallback(String serviceName) {
        services.remove(serviceName);
    }

    @Override
    public boolean isOverlayShow(int overlayId) {
        return toActivity(false,
                a -> overlayId == DASHBOARD ? a.isDashboardShown() : a.isOverlayShow(overlayId));
    }

    @Override
    public VROverlayError showOverlay(int overlayId) {
        return toActivity(UNAVAILABLE,
                a -> overlayId == DASHBOARD ? a.showDashboard() : a.showOverlay(overlayId));
    }

    @Override
    public VROverlayError hideOverlay(int overlayId) {
        return toActivity(UNAVAILABLE,
                a -> overlayId == DASHBOARD ? a.hideDashboard() : a.hideOverlay(overlayId));
    }

    @Override
    public VROverlayError setOverlaySize(int overlayId, float size) {
        return toActivity(UNAVAILABLE, a -> a.setOverlaySize(overlayId, size));
    }

    @Override
    public VROverlayError setOverlayWidth(int overlayId, float widthRatio) {
        return toActivity(UNAVAILABLE, a -> a.setOverlayWidth(overlayId, widthRatio));
    }

    @Override
    public VROverlayError setOverlayHeight(int overlayId, float heightRatio) {
        return toActivity(UNAVAILABLE, a -> a.setOverlayHeight(overlayId, heightRatio));
    }

    @Override
    public VROverlayError setBlendOverlayColor(int overlayId, float r, float g, float b) {
        return toActivity(UNAVAILABLE, a -> a.setBlendOverlayColor(overlayId, r, g, b));
    }

    @Override
    public float[] getBlendOverlayColor(int overlayId) {
        return toActivity(null, a -> a.getBlendOverlayColor(overlayId));
    }

    @Override
    public VROverlayError setBlendOverlayAlpha(int overlayId, float alpha) {
        return toActivity(UNAVAILABLE, a -> a.setBlendOverlayAlpha(overlayId, alpha));
    }

    @Override
    public float getBlendOverlayAlpha(int overlayId) {
        return toActivity(-1f, a -> a.getBlendOverlayAlpha(overlayId));
    }

    @Override
    public VROverlayError setOverlayPose(int overlayId, double[] pose) {
        return toActivity(UNAVAILABLE, a -> a.setOverlayPose(overlayId, pose));
    }

    @Override
    public VROverlayError setOverlayAbsolutePosition(int overlayId, double[] pose) {
        return toActivity(UNAVAILABLE, a -> a.setOverlayAbsolutePosition(overlayId, pose));
    }

    @Override
    public VROverlayError setOverlayFixedPosition(int overlayId, double[] position) {
        return toActivity(UNAVAILABLE, a -> a.setOverlayFixedPosition(overlayId, position));
    }

    @Override
    public float[] getOverlayFixedPosition(int overlayId) {
        return toActivity(null, a -> a.getOverlayFixedPosition(overlayId));
    }

    @Override
    public int getOverlayTransformType(int overlayId) {
        return toActivity(-1, a -> a.getOverlayTransformType(overlayId));
    }

    @Override
    public VROverlayError setOverlayFocus(boolean focus) {
        return toActivity(UNAVAILABLE, a -> a.setOverlayFocus(focus));
    }

    @Override
    public VROverlayError setShadowAlpha(float alpha) {
        return toActivity(UNAVAILABLE, a -> a.setShadowAlpha(alpha));
    }

    @Override
    public IVROverlayActivityCallback getActivityCallback() {
        return mActivity;
    }

    @Override
    public IVRDashboardService getDashboardServiceCallback() {
        return mDashboardHost;
    }

    @Override
    public VRActivityStatus getVRActivityStatus() {
        return activityStatus;
    }

    @Override
    public boolean isCurrentVRActivityDied() {
        return activityDied;
    }

    @Override
    public void notifyActivityCallbackDied() {
        activityDied = true;
    }

    /** An activity whose runtime made no dashboard shows none. */
    @Override
    public boolean isNoShowDashboardInCurrentVRActivity() {
        return toActivity(true, a -> !a.isNativeDashboardCreated());
    }

    /** Starts an overlay service of the app as the system does: created, then started. */
    @Override
    public boolean startVROverlayService(String requestPkgName, String serviceName) {
        if (!mStarted.containsKey(serviceName)) {
            Class<? extends Service> type;
            try {
                type = Class.forName(serviceName).asSubclass(Service.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                return false;
            }
            Intent intent = new Intent().setClassName(requestPkgName, serviceName);
            mStarted.put(serviceName,
                    Robolectric.buildService(type, intent).create().startCommand(0, 1));
            mOverlayServices.put(serviceName, requestPkgName);
        }
        return true;
    }

    /** Stops (destroys) a service it started; others are not its to stop. */
    @Override
    public boolean stopVROverlayService(String requestPkgName, String serviceName) {
        ServiceController<? extends Service> service = mStarted.remove(serviceName);
        if (service == null) {
            return false;
        }
        service.destroy();
        return true;
    }

    /** Each service it knows, running while its event callback is registered. */
    @Override
    public VROverlayServiceStatus[] getVROverlayServices() {
        List<VROverlayServiceStatus> list = new ArrayList<>();
        mOverlayServices.forEach((name, pkg) ->
                list.add(new VROverlayServiceStatus(pkg, name, services.containsKey(name))));
        return list.toArray(new VROverlayServiceStatus[0]);
    }

    // ---- the VR activity ----

    @Override
    public void registerCallbackVersion(String version, IVROverlayActivityCallback callback) {
        activityVersion = version;
        mActivityBinder = callback == null ? null : new ProcessBinder(callback.asBinder());
        mActivity = callback == null ? null
                : IVROverlayActivityCallback.Stub.asInterface(mActivityBinder);
        activityDied = false;
    }

    /** The activity resumed; its services hear of it once it renders (triggerClientReady). */
    @Override
    public void onVROverlayResume() {
        activityStatus = VRActivityStatus.ON_RESUME;
    }

    @Override
    public void triggerClientReady() throws RemoteException {
        toServices(IVROverlayEventCallback::onVROverlayResume);
    }

    @Override
    public void onVROverlayPause() throws RemoteException {
        activityStatus = VRActivityStatus.ON_PAUSE;
        toServices(IVROverlayEventCallback::onVROverlayPause);
    }

    @Override
    public void onVROverlayDestroy() throws RemoteException {
        activityStatus = VRActivityStatus.ON_DESTROYED;
        toServices(IVROverlayEventCallback::onVROverlayDestroy);
    }

    @Override
    public void onButtonEvent(VREventType type, VRInputId id) throws RemoteException {
        toServices(s -> s.onButtonEvent(type, id));
    }

    @Override
    public void onButtonDeviceEvent(VREventType type, VRInputId id, int deviceIndex)
            throws RemoteException {
        toServices(s -> s.onButtonDeviceEvent(type, id, deviceIndex));
    }

    @Override
    public void onRayEvent(int overlayId, float x, float y, int deviceIndex)
            throws RemoteException {
        toServices(s -> s.onRayEvent(overlayId, x, y, deviceIndex));
    }

    @Override
    public void onInteractionModeChange(int mode) throws RemoteException {
        toServices(s -> s.onInteractionModeChange(mode));
    }

    @Override
    public void onGazeTriggerTypeChange(int type) throws RemoteException {
        toServices(s -> s.onGazeTriggerChange(type));
    }

    @Override
    public void onOverlayShow(int overlayId) throws RemoteException {
        toServices(s -> s.onOverlayShow(overlayId));
    }

    @Override
    public void onOverlayDismiss(int overlayId) throws RemoteException {
        toServices(s -> s.onOverlayDismiss(overlayId));
    }

    @Override
    public void onDefaultTriggerIdChanged(VRInputId id) throws RemoteException {
        toServices(s -> s.onDefaultTriggerIdChanged(id));
    }
}
