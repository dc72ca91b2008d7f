/*
 * Pairs each requested permission name with a same-index grant flag, the object handed to
 * PermissionCallback when a request completes.
 */
package com.htc.vr.permission.client;

public class GrantedResult {
    public String[] requestPermissions;
    public boolean[] result;

    public GrantedResult(String[] requestPermissions, boolean[] result) {
        this.requestPermissions = requestPermissions;
        this.result = result;
    }

}
