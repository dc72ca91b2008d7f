package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.util.EnumCreator;

/**
 * A button event as the overlay services see it. The ordinal is this enum's numbering; the
 * device's own codes go through getNewEventType first. It crosses the binder as its name.
 */
public enum VREventType implements Parcelable {
    ButtonPressed,
    ButtonUnpressed;

    /**
     * The device reports 1 for pressed and 2 for unpressed, so the ordinal is the device code
     * minus one. Any other code gives a value that contains rejects.
     */
    public static int getNewEventType(int nativeEventType) {
        return nativeEventType - 1;
    }

    /**
     * True when the value is the ordinal of a constant.
     */
    public static boolean contains(int eventType) {
        return eventType >= 0 && eventType < values().length;
    }

    /**
     * Returns the constant with this ordinal. Check the value with contains first.
     */
    public static VREventType intToEnum(int eventType) {
        return values()[eventType];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<VREventType> CREATOR = new EnumCreator<>(VREventType.class);
}
