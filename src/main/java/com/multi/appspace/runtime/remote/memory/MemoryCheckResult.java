/*
 * Reports the outcome of a memory check and carries it through an Android Parcel. It holds byte
 * totals, thresholds, counters, timing and a status string. The Parcel constructor reads the 16
 * fields in exactly the order writeToParcel writes them, from the success byte through to status
 * and message. Changing one method without the other corrupts every later field.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class MemoryCheckResult implements Parcelable {
    public boolean success;
    public int resultCode;
    public boolean cached;
    public long totalBytes;
    public long freeBytes;
    public long usedBytes;
    public long cacheBytes;
    public long swapBytes;
    public int minFree;
    public int lowMemoryCount;
    public int level;
    public int pressure;
    public long startTime;
    public long endTime;
    public String status;
    public String message;

    /**
     * Builds an error result with success false, status set to the string "error" and the caller's
     * message. Every numeric field stays 0 and cached stays false, so a receiver should check
     * success before reading byte counts.
     */
    public static MemoryCheckResult failure(String message) {
        MemoryCheckResult r = new MemoryCheckResult();
        r.success = false;
        r.status = "error";
        r.message = message;
        return r;
    }

    public MemoryCheckResult() {}

    protected MemoryCheckResult(Parcel in) {
        success = in.readByte() != 0;
        resultCode = in.readInt();
        cached = in.readByte() != 0;
        totalBytes = in.readLong();
        freeBytes = in.readLong();
        usedBytes = in.readLong();
        cacheBytes = in.readLong();
        swapBytes = in.readLong();
        minFree = in.readInt();
        lowMemoryCount = in.readInt();
        level = in.readInt();
        pressure = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        // Both strings may be null; writeString and readString carry a null through unchanged.
        status = in.readString();
        message = in.readString();
    }

    public static final Creator<MemoryCheckResult> CREATOR = new Creator<MemoryCheckResult>() {
        @Override
        public MemoryCheckResult createFromParcel(Parcel in) {
            return new MemoryCheckResult(in);
        }

        @Override
        public MemoryCheckResult[] newArray(int size) {
            return new MemoryCheckResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(resultCode);
        dest.writeByte((byte) (cached ? 1 : 0));
        dest.writeLong(totalBytes);
        dest.writeLong(freeBytes);
        dest.writeLong(usedBytes);
        dest.writeLong(cacheBytes);
        dest.writeLong(swapBytes);
        dest.writeInt(minFree);
        dest.writeInt(lowMemoryCount);
        dest.writeInt(level);
        dest.writeInt(pressure);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(status);
        dest.writeString(message);
    }
}
