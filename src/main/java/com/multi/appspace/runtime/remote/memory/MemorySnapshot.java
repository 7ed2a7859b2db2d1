/*
 * Records one memory sample for a process (timestamp, pss and rss values, process and package
 * names, uid) and serialises it through an Android Parcel. MemoryScanResult carries lists of these
 * and relies on CREATOR here when it reads them. The constructor must keep the write order of
 * three longs, two strings, then the int uid.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class MemorySnapshot implements Parcelable {
    public long timestamp;
    public long pss;
    public long rss;
    public String processName;
    public String packageName;
    public int uid;

    public MemorySnapshot() {}

    protected MemorySnapshot(Parcel in) {
        timestamp = in.readLong();
        pss = in.readLong();
        rss = in.readLong();
        processName = in.readString();
        packageName = in.readString();
        uid = in.readInt();
    }

    public static final Creator<MemorySnapshot> CREATOR = new Creator<MemorySnapshot>() {
        @Override
        public MemorySnapshot createFromParcel(Parcel in) {
            return new MemorySnapshot(in);
        }

        @Override
        public MemorySnapshot[] newArray(int size) {
            return new MemorySnapshot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeLong(pss);
        dest.writeLong(rss);
        dest.writeString(processName);
        dest.writeString(packageName);
        dest.writeInt(uid);
    }
}
