/*
 * Holds one process's memory breakdown with identifying data (process and package names, pid, uid,
 * user id) and text fields, and moves it through an Android Parcel. writeToParcel and the Parcel
 * constructor walk the same 30 fields in the same order: longs, ints, strings and two byte-encoded
 * booleans, ending with two string arrays. The Parcel stores no field names, so an insertion or
 * reordering on one side only shifts every following read. Both methods must therefore be edited
 * together, and CREATOR is the entry point Android uses to rebuild instances.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugMemoryInfo implements Parcelable {
    public static final String EMPTY = "";
    public static final String DEBUG_SELF_KEY = "debug_memory_info_self";
    public static final String SNAPSHOT_FAILED = "PROCESS_SNAPSHOT_FAILED";

    public long timestamp;
    public boolean debuggable;
    public String processName;
    public String packageName;
    public String versionName;
    public int pid;
    public int uid;
    public int userId;
    public int flags;
    public String summary;
    public String detail;
    public String source;
    public long pss;
    public long privateDirty;
    public boolean trimmed;
    public long dalvikHeap;
    public long nativeHeap;
    public long graphics;
    public long javaHeap;
    public long codeSize;
    public long stackSize;
    public long otherSize;
    public long sharedDirty;
    public long freeSize;
    public long usedSize;
    public long maxSize;
    public long cachedSize;
    public long swapSize;
    /**
     * Both arrays may be null: Parcel encodes a null array as a negative length, and
     * createStringArray then returns null, so readers must check before iterating.
     */
    public String[] loadedLibraries;
    public String[] threadNames;

    public DebugMemoryInfo() {}

    /**
     * Reads must follow writeToParcel exactly; for example, swapping pid and uid on one side would
     * silently exchange their values, since both are ints.
     */
    protected DebugMemoryInfo(Parcel in) {
        timestamp = in.readLong();
        debuggable = in.readByte() != 0;
        processName = in.readString();
        packageName = in.readString();
        versionName = in.readString();
        pid = in.readInt();
        uid = in.readInt();
        userId = in.readInt();
        flags = in.readInt();
        summary = in.readString();
        detail = in.readString();
        source = in.readString();
        pss = in.readLong();
        privateDirty = in.readLong();
        trimmed = in.readByte() != 0;
        dalvikHeap = in.readLong();
        nativeHeap = in.readLong();
        graphics = in.readLong();
        javaHeap = in.readLong();
        codeSize = in.readLong();
        stackSize = in.readLong();
        otherSize = in.readLong();
        sharedDirty = in.readLong();
        freeSize = in.readLong();
        usedSize = in.readLong();
        maxSize = in.readLong();
        cachedSize = in.readLong();
        swapSize = in.readLong();
        // The arrays come last, after all fixed-size values, and createStringArray allocates a new
        // array sized from the length that writeStringArray recorded.
        loadedLibraries = in.createStringArray();
        threadNames = in.createStringArray();
    }

    public static final Creator<DebugMemoryInfo> CREATOR = new Creator<DebugMemoryInfo>() {
        @Override
        public DebugMemoryInfo createFromParcel(Parcel in) {
            return new DebugMemoryInfo(in);
        }

        @Override
        public DebugMemoryInfo[] newArray(int size) {
            return new DebugMemoryInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeByte((byte) (debuggable ? 1 : 0));
        dest.writeString(processName);
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeInt(pid);
        dest.writeInt(uid);
        dest.writeInt(userId);
        // this.flags, not the shadowing parameter, so the field's value is what gets sent.
        dest.writeInt(this.flags);
        dest.writeString(summary);
        dest.writeString(detail);
        dest.writeString(source);
        dest.writeLong(pss);
        dest.writeLong(privateDirty);
        dest.writeByte((byte) (trimmed ? 1 : 0));
        dest.writeLong(dalvikHeap);
        dest.writeLong(nativeHeap);
        dest.writeLong(graphics);
        dest.writeLong(javaHeap);
        dest.writeLong(codeSize);
        dest.writeLong(stackSize);
        dest.writeLong(otherSize);
        dest.writeLong(sharedDirty);
        dest.writeLong(freeSize);
        dest.writeLong(usedSize);
        dest.writeLong(maxSize);
        dest.writeLong(cachedSize);
        dest.writeLong(swapSize);
        dest.writeStringArray(loadedLibraries);
        dest.writeStringArray(threadNames);
    }
}
