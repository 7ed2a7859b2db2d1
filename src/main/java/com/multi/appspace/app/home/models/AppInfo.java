package com.multi.appspace.app.home.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An APK to install into the space, as the installer screen gets it in its
 * {@code va.extra.APP_INFO_LIST} extra: the file, its package, and whether it replaces the copy
 * already installed. Parcel layout: path, packageName (strings), overwrite (int).
 */
public class AppInfo implements Parcelable {
    public String path;
    public String packageName;
    public boolean overwrite;

    public AppInfo() {
    }

    public AppInfo(Parcel source) {
        path = source.readString();
        packageName = source.readString();
        overwrite = source.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(packageName);
        dest.writeInt(overwrite ? 1 : 0);
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
