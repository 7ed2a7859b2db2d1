/*
 * Collects a package's memory and runtime figures and carries them through an Android Parcel. The
 * figures cover pss, rss and vss totals, heap and native sizes, and thread, descriptor, class and
 * GC counts. They also include the oom adjustment and CPU and memory percentages, alongside a
 * status, error detail and report text. writeToParcel writes 31 fields as a fixed sequence of
 * bytes, strings, longs, ints and doubles, and the Parcel constructor reads them back through
 * CREATOR in exactly that sequence. The Parcel holds no field names, so a mismatch between the two
 * methods shifts every later value instead of failing.
 */
package com.multi.appspace.runtime.remote.memory;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessMemoryReport implements Parcelable {
    public boolean success;
    public String status;
    public String errorDetail;
    public String packageName;
    public long pssTotal;
    public long pssPrivate;
    public long pssShared;
    public long rssTotal;
    public long vssTotal;
    public int pidCount;
    public long heapSize;
    public long heapAlloc;
    public long heapFree;
    public long nativeSize;
    public long nativeAlloc;
    public int threadCount;
    public int fdCount;
    public long gcCount;
    public int classCount;
    public boolean debuggable;
    public long uptime;
    public int oomAdj;
    public long swapSize;
    public long codeSize;
    public long otherSize;
    public boolean compressed;
    public boolean trimmed;
    /**
     * The percentages are plain doubles; this class does not limit them to the range 0 to 100.
     */
    public double cpuPercent;
    public double memPercent;
    public double loadAverage;
    public String reportText;

    /**
     * Builds an error report tied to a package, with success false, status "error" and the
     * caller's detail in errorDetail. Every figure is left at 0 and reportText stays null, so
     * receivers should test success before using the numbers.
     */
    public static ProcessMemoryReport failure(String packageName, String detail) {
        ProcessMemoryReport report = new ProcessMemoryReport();
        report.success = false;
        report.packageName = packageName;
        report.status = "error";
        report.errorDetail = detail;
        return report;
    }

    public ProcessMemoryReport() {}

    /**
     * Mixed widths make the order critical: gcCount is a long between ints, so reading it as an
     * int would misalign every field after it.
     */
    protected ProcessMemoryReport(Parcel in) {
        success = in.readByte() != 0;
        status = in.readString();
        errorDetail = in.readString();
        packageName = in.readString();
        pssTotal = in.readLong();
        pssPrivate = in.readLong();
        pssShared = in.readLong();
        rssTotal = in.readLong();
        vssTotal = in.readLong();
        pidCount = in.readInt();
        heapSize = in.readLong();
        heapAlloc = in.readLong();
        heapFree = in.readLong();
        nativeSize = in.readLong();
        nativeAlloc = in.readLong();
        threadCount = in.readInt();
        fdCount = in.readInt();
        gcCount = in.readLong();
        classCount = in.readInt();
        debuggable = in.readByte() != 0;
        uptime = in.readLong();
        oomAdj = in.readInt();
        swapSize = in.readLong();
        codeSize = in.readLong();
        otherSize = in.readLong();
        compressed = in.readByte() != 0;
        trimmed = in.readByte() != 0;
        // The three doubles are read back exactly as written; nothing here rounds or range-checks
        // them.
        cpuPercent = in.readDouble();
        memPercent = in.readDouble();
        loadAverage = in.readDouble();
        reportText = in.readString();
    }

    public static final Creator<ProcessMemoryReport> CREATOR = new Creator<ProcessMemoryReport>() {
        @Override
        public ProcessMemoryReport createFromParcel(Parcel in) {
            return new ProcessMemoryReport(in);
        }

        @Override
        public ProcessMemoryReport[] newArray(int size) {
            return new ProcessMemoryReport[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(status);
        dest.writeString(errorDetail);
        dest.writeString(packageName);
        dest.writeLong(pssTotal);
        dest.writeLong(pssPrivate);
        dest.writeLong(pssShared);
        dest.writeLong(rssTotal);
        dest.writeLong(vssTotal);
        dest.writeInt(pidCount);
        dest.writeLong(heapSize);
        dest.writeLong(heapAlloc);
        dest.writeLong(heapFree);
        dest.writeLong(nativeSize);
        dest.writeLong(nativeAlloc);
        dest.writeInt(threadCount);
        dest.writeInt(fdCount);
        dest.writeLong(gcCount);
        dest.writeInt(classCount);
        dest.writeByte((byte) (debuggable ? 1 : 0));
        dest.writeLong(uptime);
        dest.writeInt(oomAdj);
        dest.writeLong(swapSize);
        dest.writeLong(codeSize);
        dest.writeLong(otherSize);
        dest.writeByte((byte) (compressed ? 1 : 0));
        dest.writeByte((byte) (trimmed ? 1 : 0));
        dest.writeDouble(cpuPercent);
        dest.writeDouble(memPercent);
        dest.writeDouble(loadAverage);
        dest.writeString(reportText);
    }
}
