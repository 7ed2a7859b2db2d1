/*
 * Holds three integer levels, a reason, a note, an update time and an active switch, and passes
 * them through an Android Parcel. The Parcel constructor must read in the order writeToParcel
 * writes: the three ints, the two strings, the long, then active as one byte.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoryLimit implements Parcelable {
    public int warnLevel;
    public int criticalLevel;
    public int killLevel;
    public String reason;
    public String note;
    public long lastUpdate;
    public boolean active;

    /**
     * A default instance has every level at 0, both strings null and active false until a caller
     * fills it.
     */
    public MemoryLimit() {}

    protected MemoryLimit(Parcel in) {
        warnLevel = in.readInt();
        criticalLevel = in.readInt();
        killLevel = in.readInt();
        reason = in.readString();
        note = in.readString();
        lastUpdate = in.readLong();
        active = in.readByte() != 0;
    }

    public static final Creator<MemoryLimit> CREATOR = new Creator<MemoryLimit>() {
        @Override
        public MemoryLimit createFromParcel(Parcel in) {
            return new MemoryLimit(in);
        }

        @Override
        public MemoryLimit[] newArray(int size) {
            return new MemoryLimit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(warnLevel);
        dest.writeInt(criticalLevel);
        dest.writeInt(killLevel);
        dest.writeString(reason);
        dest.writeString(note);
        dest.writeLong(lastUpdate);
        dest.writeByte((byte) (active ? 1 : 0));
    }
}
