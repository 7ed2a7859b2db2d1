package com.multi.appspace.runtime.remote;

import android.os.Parcel;
import android.os.Parcelable;

import app.runtime.protocol.RuntimeProtocol;

/**
 * A change of a guest app's launcher badge that a guest reports to the runtime activity manager:
 * the user, the package and the new count. The server passes it on in the host's badger-change
 * broadcast, the count under {@link #EXTRA_BADGE_COUNT}. Parcel layout: userId, packageName,
 * badgeCount.
 */
public class BadgeChangeInfo implements Parcelable {
    public static final String EXTRA_BADGE_COUNT = RuntimeProtocol.PACKAGE_NAME + ".extra.BADGE_COUNT";

    public int userId;
    public String packageName;
    public int badgeCount;

    public BadgeChangeInfo(int userId, String packageName, int badgeCount) {
        this.userId = userId;
        this.packageName = packageName;
        this.badgeCount = badgeCount;
    }

    protected BadgeChangeInfo(Parcel source) {
        userId = source.readInt();
        packageName = source.readString();
        badgeCount = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(packageName);
        dest.writeInt(badgeCount);
    }

    public static final Creator<BadgeChangeInfo> CREATOR = new Creator<BadgeChangeInfo>() {
        @Override
        public BadgeChangeInfo createFromParcel(Parcel source) {
            return new BadgeChangeInfo(source);
        }

        @Override
        public BadgeChangeInfo[] newArray(int size) {
            return new BadgeChangeInfo[size];
        }
    };
}
