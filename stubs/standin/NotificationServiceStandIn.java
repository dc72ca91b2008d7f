package standin;

import android.os.IBinder;

import vive.wave.vr.oem.notification.server.IVRNServiceAgent;
import vive.wave.vr.oem.notification.server.IVRNServiceApi1;
import vive.wave.vr.oem.notification.server.NotificationItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's VR notification service (action
 * com.htc.vr.singleton.notification.service): hands its API version 1 to the activities that ask
 * for it, and keeps the white list of packages and the notifications posted to it.
 */
public class NotificationServiceStandIn extends IVRNServiceAgent.Stub {
    /** "package/activity class" of each caller given the API. */
    public final List<String> callers = new ArrayList<>();
    public final Set<String> whiteList = new HashSet<>();
    public final List<NotificationItem> posted = new ArrayList<>();

    private final IVRNServiceApi1.Stub api1 = new IVRNServiceApi1.Stub() {
        @Override
        public void setWhiteName(String packageName, boolean enable) {
            if (enable) {
                whiteList.add(packageName);
            } else {
                whiteList.remove(packageName);
            }
        }

        @Override
        public void postNotification(NotificationItem item) {
            posted.add(item);
        }
    };

    @Override
    public IBinder getApi(String callingActivity, int apiVersion) {
        if (apiVersion != 1) {
            return null;
        }
        callers.add(callingActivity);
        return api1;
    }
}
