package com.htc.vr.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * The CREATOR of an enum that crosses the binder as its name (written with
 * {@code dest.writeString(name())}).
 */
public class EnumCreator<E extends Enum<E>> implements Parcelable.Creator<E> {
    private final Class<E> mType;

    public EnumCreator(Class<E> type) {
        mType = type;
    }

    @Override
    public E createFromParcel(Parcel source) {
        return Enum.valueOf(mType, source.readString());
    }

    @SuppressWarnings("unchecked")
    @Override
    public E[] newArray(int size) {
        return (E[]) Array.newInstance(mType, size);
    }
}
