package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.util.EnumCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * The inputs of a controller or headset. The device's id of each input is its ordinal, and its
 * flag is the bit 1 << ordinal, so the seven flags fill the values 1 to 127. The default trigger
 * flags 112 are Touchpad, Trigger and Thumbstick. It crosses the binder as its name.
 *
 * The constant System hides java.lang.System inside this file.
 */
public enum VRInputId implements Parcelable {
    System,
    Menu,
    Grip,
    Volume,
    Touchpad,
    Trigger,
    Thumbstick;

    /**
     * True when the device's id names an input of this enum.
     */
    public static boolean contains(int nativeId) {
        return nativeId >= 0 && nativeId < values().length;
    }

    /**
     * Returns the input with this device id. Check the id with contains first.
     */
    public static VRInputId intToEnum(int nativeId) {
        return values()[nativeId];
    }

    /**
     * Returns the single flag bit of the input.
     */
    public static int getInputIdFlag(VRInputId inputId) {
        return 1 << inputId.ordinal();
    }

    /**
     * True when the flag bit of the input is set in flags.
     */
    public static boolean containInputIdFlag(int flags, VRInputId inputId) {
        return (flags & getInputIdFlag(inputId)) != 0;
    }

    /**
     * Returns the inputs whose flag bit is set, lowest bit first. Bits above the seven inputs are
     * ignored.
     */
    public static List<VRInputId> getInputIdsFromFlags(int flags) {
        List<VRInputId> inputIds = new ArrayList<VRInputId>();
        for (VRInputId inputId : values()) {
            if (containInputIdFlag(flags, inputId)) {
                inputIds.add(inputId);
            }
        }
        return inputIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<VRInputId> CREATOR = new EnumCreator<>(VRInputId.class);
}
