package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.htc.packageinstallerforvr.permission.IPermission;
import com.htc.packageinstallerforvr.permission.IPermissionCallback;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's permission service in the package com.htc.packageinstallerforvr
 * (action com.htc.packageinstallerforvr.permission.PermissionService), which asks the user in the
 * VR scene: it answers each request through its callback in request order, granting each
 * permission to the app for real unless the user is set to deny it, and keeps the package each
 * request was made for.
 */
public class PermissionServiceStandIn extends IPermission.Stub {
    /** Permissions the user denies; every other one is granted. */
    public final Set<String> denied = new HashSet<>();
    /** The package named by each request, in order. */
    public final List<String> packages = new ArrayList<>();

    @Override
    public void requestPermissionsWithPackage(String packageName, String[] permissions,
            IPermissionCallback callback) throws RemoteException {
        packages.add(packageName);
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (denied.contains(permissions[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        callback.updatePermissionResult(permissions, results);
    }
}
