/*
 * Carries one overlay service's status across the binder. writeToParcel writes the package name,
 * service name and running flag in that order, and CREATOR rebuilds the object through the private
 * Parcel constructor, which reads them in the same order.
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the overlay service list that the overlay service manager keeps: the package and
 * class name of an overlay service and whether it is running.
 */
public class VROverlayServiceStatus implements Parcelable {
    /**
     * All three fields are final and set once, by whichever constructor runs.
     */
    private final String mPackageName;
    private final String mServiceName;
    private final boolean mRunning;

    public VROverlayServiceStatus(String packageName, String serviceName, boolean running) {
        mPackageName = packageName;
        mServiceName = serviceName;
        mRunning = running;
    }

    private VROverlayServiceStatus(Parcel source) {
        mPackageName = source.readString();
        mServiceName = source.readString();
        // The flag travels as an int, so any nonzero value read back gives true.
        mRunning = source.readInt() != 0;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mServiceName);
        // true is written as 1 and false as 0; this order must match the Parcel constructor.
        dest.writeInt(mRunning ? 1 : 0);
    }

    public static final Creator<VROverlayServiceStatus> CREATOR =
            new Creator<VROverlayServiceStatus>() {
        @Override
        public VROverlayServiceStatus createFromParcel(Parcel source) {
            return new VROverlayServiceStatus(source);
        }

        @Override
        public VROverlayServiceStatus[] newArray(int size) {
            return new VROverlayServiceStatus[size];
        }
    };
}
