package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.util.EnumCreator;

/**
 * The result of an overlay request. The values are the result codes of the device's native
 * overlay functions, and None (0) is success. It crosses the binder as its name.
 */
public enum VROverlayError implements Parcelable {
    None(0),
    OverlayUnavailable(1),
    InvalidParameter(2),
    InvalidView(3),
    RequestFailed(4),
    ServerBusy(5),
    OnLowMemory(6),
    RemoteException(7),
    DeadObjectException(8);

    private final int mValue;

    VROverlayError(int value) {
        mValue = value;
    }

    /**
     * Returns the native result code of this error.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * True for every error except None.
     */
    public boolean hasErrors() {
        return this != None;
    }

    /**
     * Converts a native result code. An unknown code gives RequestFailed.
     */
    public static VROverlayError intToEnumType(int value) {
        for (VROverlayError error : values()) {
            if (error.mValue == value) {
                return error;
            }
        }
        return RequestFailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<VROverlayError> CREATOR = new EnumCreator<>(VROverlayError.class);
}
