package com.htc.packageinstallerforvr.permission;

interface IPermissionCallback {
    void onRequestPermissionsResult(int request_code, in String[] permissions, in int[] grantResults);
    void updatePermissionResult(in String[] permissions, in int[] grantResults);
}
