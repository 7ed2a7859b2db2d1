/*
 * Carries a record of three strings, two ints and a long across Binder as a Parcelable. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them, so adding or
 * reordering a field means changing both in step.
 */
package com.multi.appspace.runtime.remote.vloc;

import android.os.Parcel;
import android.os.Parcelable;

public class VirtualLocationInfo implements Parcelable {

    public String label;
    public String provider;
    public String token;
    public int flags;
    public int level;
    public long updatedAt;

    public VirtualLocationInfo() {
    }

    /**
     * Reads in writeToParcel's order: three strings, then two ints, then one long. Any mismatch
     * would shift every later field into the wrong slot.
     */
    public VirtualLocationInfo(Parcel source) {
        label = source.readString();
        provider = source.readString();
        token = source.readString();
        flags = source.readInt();
        level = source.readInt();
        updatedAt = source.readLong();
    }

    /**
     * Parcel looks up this static CREATOR to rebuild instances. It hands the Parcel to the reading
     * constructor.
     */
    public static final Creator<VirtualLocationInfo> CREATOR = new Creator<VirtualLocationInfo>() {
        @Override
        public VirtualLocationInfo createFromParcel(Parcel source) {
            return new VirtualLocationInfo(source);
        }

        @Override
        public VirtualLocationInfo[] newArray(int size) {
            return new VirtualLocationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(provider);
        dest.writeString(token);
        // Uses this.flags because the flags parameter shadows the field, and the parameter itself
        // is not used.
        dest.writeInt(this.flags);
        dest.writeInt(level);
        dest.writeLong(updatedAt);
    }
}
