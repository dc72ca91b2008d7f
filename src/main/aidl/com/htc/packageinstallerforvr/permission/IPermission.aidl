package com.htc.packageinstallerforvr.permission;

import com.htc.packageinstallerforvr.permission.IPermissionCallback;

interface IPermission {
    void requestPermissionsWithPackage(String packageName, in String[] permissions, IPermissionCallback callback);
}
