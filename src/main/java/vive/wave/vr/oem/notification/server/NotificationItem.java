/*
 * Immutable notification record passed across the binder. Either constructor fills six final
 * fields. writeToParcel writes them as string, string, string, int, string, int, and the private
 * Parcel constructor reads them back in exactly that order. The two int values have no getters, so
 * they only travel with the parcel.
 */
package vive.wave.vr.oem.notification.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notification posted to the notification service: key, title, content, the package that posts
 * it and two ints whose meaning is not known (PermissionManager passes 1 and 0).
 */
public class NotificationItem implements Parcelable {
    private final String mKey;
    private final String mTitle;
    private final String mContent;
    private final int mFirstValue;
    private final String mPackageName;
    private final int mSecondValue;

    public NotificationItem(String key, String title, String content, int firstValue,
            String packageName, int secondValue) {
        mKey = key;
        mTitle = title;
        mContent = content;
        mFirstValue = firstValue;
        mPackageName = packageName;
        mSecondValue = secondValue;
    }

    /**
     * Reads must follow writeToParcel's order; a mismatch would put strings into the wrong fields
     * and misread the ints.
     */
    private NotificationItem(Parcel source) {
        mKey = source.readString();
        mTitle = source.readString();
        mContent = source.readString();
        mFirstValue = source.readInt();
        mPackageName = source.readString();
        mSecondValue = source.readInt();
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mTitle);
        dest.writeString(mContent);
        dest.writeInt(mFirstValue);
        dest.writeString(mPackageName);
        // Any field added here must also be read at the same position in the Parcel constructor.
        dest.writeInt(mSecondValue);
    }

    public static final Creator<NotificationItem> CREATOR = new Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel source) {
            return new NotificationItem(source);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            // Returns an array of nulls for the parcel framework to fill.
            return new NotificationItem[size];
        }
    };
}
