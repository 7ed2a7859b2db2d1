/*
 * Carries one app's status record through an Android Parcel: writeToParcel flattens the fields in
 * a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Nothing tags the values, so adding, removing or reordering a field must change both
 * methods the same way.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class AppStatus implements Parcelable {
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;

    public int type;
    public int priority;
    public int flags;
    public String name;
    public String path;
    public int count;
    public String label;
    public long timestamp;
    public boolean enabled;

    public AppStatus() {}

    protected AppStatus(Parcel in) {
        type = in.readInt();
        priority = in.readInt();
        flags = in.readInt();
        name = in.readString();
        path = in.readString();
        count = in.readInt();
        label = in.readString();
        timestamp = in.readLong();
        // Booleans travel as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        enabled = in.readByte() != 0;
    }

    public static final Creator<AppStatus> CREATOR = new Creator<AppStatus>() {
        @Override
        public AppStatus createFromParcel(Parcel in) {
            return new AppStatus(in);
        }

        @Override
        public AppStatus[] newArray(int size) {
            return new AppStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(priority);
        // this.flags is required because the parameter flags shadows the field; without it the
        // Parcel write flags would be sent instead of the stored value.
        dest.writeInt(this.flags);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(count);
        dest.writeString(label);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
