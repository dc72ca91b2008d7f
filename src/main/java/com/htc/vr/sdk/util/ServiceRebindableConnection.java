package com.htc.vr.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds a service and watches its binder. When the binder dies, the death listener is told first,
 * then the connection is unbound and bound again, so onServiceConnected runs again once the
 * service is back. Subclasses give the context and the intent and override the two connection
 * callbacks.
 */
public abstract class ServiceRebindableConnection {
    private final String TAG;

    /**
     * Told when the bound service's binder dies, before the rebind.
     */
    public interface OnBinderDiedListener {
        void binderDied();
    }

    private OnBinderDiedListener mOnBinderDiedListener = null;
    /**
     * The binder the death recipient is linked to, or null when there is none.
     */
    private volatile IBinder mBinder = null;

    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            onBinderDied();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                service.linkToDeath(mDeathRecipient, 0);
                mBinder = service;
            } catch (RemoteException e) {
                Log.d(TAG, "onServiceConnected() linkToDeath e = " + e);
            }
            ServiceRebindableConnection.this.onServiceConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceRebindableConnection.this.onServiceDisconnected(name);
        }
    };

    /**
     * The tag names this connection in the log.
     */
    public ServiceRebindableConnection(String tag) {
        TAG = tag;
    }

    /**
     * The context that binds and unbinds the service.
     */
    protected abstract Context getContext();

    /**
     * The intent of the service to bind.
     */
    protected abstract Intent getBindServiceIntent();

    /**
     * Called on every connection, after the first bind and after each rebind.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected() name = " + name);
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected() name = " + name);
    }

    /**
     * The connection this object binds with.
     */
    public ServiceConnection getConnection() {
        return mConnection;
    }

    public void setOnBinderDiedListener(OnBinderDiedListener listener) {
        mOnBinderDiedListener = listener;
    }

    /**
     * Binds the service with BIND_AUTO_CREATE and returns the result of Context.bindService.
     */
    public boolean bindService() {
        boolean bound = getContext().bindService(getBindServiceIntent(), mConnection,
                Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindService() bound = " + bound);
        return bound;
    }

    /**
     * Stops watching the binder, so a later death no longer rebinds, and unbinds the service.
     */
    public void unbindService() {
        Log.d(TAG, "unbindService()");
        IBinder binder = mBinder;
        mBinder = null;
        if (binder != null) {
            binder.unlinkToDeath(mDeathRecipient, 0);
        }
        getContext().unbindService(mConnection);
    }

    private void onBinderDied() {
        Log.d(TAG, "binderDied()");
        // The dead binder has no link left to remove.
        mBinder = null;
        if (mOnBinderDiedListener != null) {
            mOnBinderDiedListener.binderDied();
        }
        unbindService();
        bindService();
    }
}
