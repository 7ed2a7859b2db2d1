/*
 * Reports a memory scan's outcome together with the MemorySnapshot records it collected, and
 * carries both through an Android Parcel. writeToParcel writes the scalar fields first and the
 * snapshot list last via writeTypedList, which hands each element to MemorySnapshot.writeToParcel.
 * The Parcel constructor reads in the same order and rebuilds the list through
 * MemorySnapshot.CREATOR.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MemoryScanResult implements Parcelable {
    public int code;
    public int count;
    public long duration;
    public int retries;
    public boolean complete;
    public long startTime;
    public long endTime;
    public String status;
    public String message;
    /**
     * Starts as an empty list, so a new or failed result has no snapshots rather than a null list.
     */
    public List<MemorySnapshot> snapshots = new ArrayList<>();

    /**
     * Error results carry the caller's code and message with status "error", while count, duration
     * and retries stay 0.
     */
    public static MemoryScanResult failure(int code, String message) {
        MemoryScanResult r = new MemoryScanResult();
        r.code = code;
        r.status = "error";
        r.message = message;
        r.complete = false;
        return r;
    }

    public MemoryScanResult() {}

    protected MemoryScanResult(Parcel in) {
        code = in.readInt();
        count = in.readInt();
        duration = in.readLong();
        retries = in.readInt();
        complete = in.readByte() != 0;
        startTime = in.readLong();
        endTime = in.readLong();
        status = in.readString();
        message = in.readString();
        // A fresh list replaces the default one before readTypedList fills it from the Parcel.
        in.readTypedList(snapshots = new ArrayList<>(), MemorySnapshot.CREATOR);
    }

    public static final Creator<MemoryScanResult> CREATOR = new Creator<MemoryScanResult>() {
        @Override
        public MemoryScanResult createFromParcel(Parcel in) {
            return new MemoryScanResult(in);
        }

        @Override
        public MemoryScanResult[] newArray(int size) {
            return new MemoryScanResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(count);
        dest.writeLong(duration);
        dest.writeInt(retries);
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(status);
        dest.writeString(message);
        dest.writeTypedList(snapshots);
    }
}
