package com.multi.appspace.runtime.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of an app's launcher badge that a guest reports to the runtime activity manager.
 * Nothing in the tree builds one yet, so it carries no fields.
 */
public class BadgeChangeInfo implements Parcelable {

    public BadgeChangeInfo() {
    }

    protected BadgeChangeInfo(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
