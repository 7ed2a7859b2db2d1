package com.multi.appspace.runtime.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of installing an APK into the space: whether it succeeded, whether it replaced an
 * installed version, the error text of a failure and the installed package's name. Parcel layout:
 * success, update (ints), error, packageName (strings).
 */
public class InstallResult implements Parcelable {
    public boolean success;
    public boolean update;
    public String error;
    public String packageName;

    public InstallResult() {
    }

    public InstallResult(Parcel source) {
        success = source.readInt() != 0;
        update = source.readInt() != 0;
        error = source.readString();
        packageName = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(update ? 1 : 0);
        dest.writeString(error);
        dest.writeString(packageName);
    }

    public static final Creator<InstallResult> CREATOR = new Creator<InstallResult>() {
        @Override
        public InstallResult createFromParcel(Parcel source) {
            return new InstallResult(source);
        }

        @Override
        public InstallResult[] newArray(int size) {
            return new InstallResult[size];
        }
    };
}
