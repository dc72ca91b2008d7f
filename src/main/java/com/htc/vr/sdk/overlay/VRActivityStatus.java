package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.util.EnumCreator;

/**
 * The lifecycle state of the VR activity that the overlay service manager reports to overlay
 * services. It crosses the binder as its name.
 */
public enum VRActivityStatus implements Parcelable {
    ON_UNKNOWN,
    ON_RESUME,
    ON_PAUSE,
    ON_DESTROYED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<VRActivityStatus> CREATOR = new EnumCreator<>(VRActivityStatus.class);
}
