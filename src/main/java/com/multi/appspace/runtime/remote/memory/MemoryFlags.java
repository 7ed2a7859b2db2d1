/*
 * Groups a byte range, two text fields and six on/off switches for memory handling, and copies
 * them through an Android Parcel. writeToParcel and the Parcel constructor use one fixed order:
 * the two longs, the two strings, then the six booleans as single bytes. Reordering the boolean
 * writes without the reads would swap switches without raising any error.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoryFlags implements Parcelable {
    public long maxBytes;
    public long minBytes;
    public String title;
    public String summary;
    public boolean trimEnabled;
    public boolean killEnabled;
    public boolean reclaimEnabled;
    public boolean compressEnabled;
    public boolean swapEnabled;
    public boolean debugEnabled;

    public MemoryFlags() {}

    protected MemoryFlags(Parcel in) {
        maxBytes = in.readLong();
        minBytes = in.readLong();
        title = in.readString();
        summary = in.readString();
        // Each switch is decoded as byte != 0, so the six reads must stay in the order trim, kill,
        // reclaim, compress, swap, debug to match the writes.
        trimEnabled = in.readByte() != 0;
        killEnabled = in.readByte() != 0;
        reclaimEnabled = in.readByte() != 0;
        compressEnabled = in.readByte() != 0;
        swapEnabled = in.readByte() != 0;
        debugEnabled = in.readByte() != 0;
    }

    public static final Creator<MemoryFlags> CREATOR = new Creator<MemoryFlags>() {
        @Override
        public MemoryFlags createFromParcel(Parcel in) {
            return new MemoryFlags(in);
        }

        @Override
        public MemoryFlags[] newArray(int size) {
            return new MemoryFlags[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(maxBytes);
        dest.writeLong(minBytes);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeByte((byte) (trimEnabled ? 1 : 0));
        dest.writeByte((byte) (killEnabled ? 1 : 0));
        dest.writeByte((byte) (reclaimEnabled ? 1 : 0));
        dest.writeByte((byte) (compressEnabled ? 1 : 0));
        dest.writeByte((byte) (swapEnabled ? 1 : 0));
        dest.writeByte((byte) (debugEnabled ? 1 : 0));
    }
}
