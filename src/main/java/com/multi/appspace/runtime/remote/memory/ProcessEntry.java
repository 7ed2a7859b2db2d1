/*
 * Describes one process entry with an id, pid, names, a mode value and a reason, and transfers it
 * through an Android Parcel. The Parcel constructor reads the six fields in the order
 * writeToParcel writes them.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessEntry implements Parcelable {
    public static final int MODE_UNKNOWN = -1;
    public static final int MODE_IDLE = 0;
    public static final int MODE_ACTIVE = 1;

    public long id;
    public int pid;
    public String processName;
    public String packageName;
    /**
     * forReason stores MODE_UNKNOWN here; nothing in this class restricts the value to the three
     * MODE_ constants.
     */
    public int state;
    public String reason;

    /**
     * Builds a placeholder entry that carries only a reason: id and pid are set to -1, state is
     * set to MODE_UNKNOWN, and both names remain null.
     */
    public static ProcessEntry forReason(String reason) {
        ProcessEntry entry = new ProcessEntry();
        entry.id = -1;
        entry.pid = -1;
        entry.state = MODE_UNKNOWN;
        entry.reason = reason;
        return entry;
    }

    public ProcessEntry() {}

    protected ProcessEntry(Parcel in) {
        id = in.readLong();
        pid = in.readInt();
        processName = in.readString();
        packageName = in.readString();
        state = in.readInt();
        reason = in.readString();
    }

    public static final Creator<ProcessEntry> CREATOR = new Creator<ProcessEntry>() {
        @Override
        public ProcessEntry createFromParcel(Parcel in) {
            return new ProcessEntry(in);
        }

        @Override
        public ProcessEntry[] newArray(int size) {
            return new ProcessEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(pid);
        dest.writeString(processName);
        dest.writeString(packageName);
        dest.writeInt(state);
        dest.writeString(reason);
    }
}
