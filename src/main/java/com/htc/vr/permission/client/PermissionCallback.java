package com.htc.vr.permission.client;

/**
 * Receives the result of PermissionManager.requestPermissions. It may be called on a binder
 * thread, on the caller's thread or on a worker thread.
 */
public interface PermissionCallback {
    void onRequestCompletedwithObject(GrantedResult result);
}
