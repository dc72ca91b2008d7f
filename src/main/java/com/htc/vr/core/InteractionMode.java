package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.util.EnumCreator;

/**
 * How the user interacts with the VR scene. The numbers are those of VROverlay's MODE_TYPE_*
 * constants: 1 system default, 2 gaze, 3 controller. It crosses the binder as its name.
 */
public enum InteractionMode implements Parcelable {
    SystemDefault(1),
    Gaze(2),
    Controller(3);

    private final int mValue;

    InteractionMode(int value) {
        mValue = value;
    }

    /**
     * Returns the mode with this number. An unknown number gives SystemDefault.
     */
    public static InteractionMode intToEnum(int value) {
        for (InteractionMode mode : values()) {
            if (mode.mValue == value) {
                return mode;
            }
        }
        return SystemDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<InteractionMode> CREATOR = new EnumCreator<>(InteractionMode.class);
}
