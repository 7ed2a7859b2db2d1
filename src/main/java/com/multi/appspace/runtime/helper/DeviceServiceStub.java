package com.multi.appspace.runtime.helper;

import android.os.Parcel;
import android.util.AtomicFile;

import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of a state file kept as a marshalled Parcel: the subclass's magic, an int version, then the
 * subclass's data. load() reads it back, save() replaces it atomically.
 */
public abstract class DeviceServiceStub {

    private static final String TAG = "DeviceServiceStub";

    private final File file;

    public DeviceServiceStub(File file) {
        this.file = file;
    }

    /**
     * Called when the file holds another version than {@link #getCurrentVersion()}. Returning
     * true reads the data anyway; false treats the file as corrupted.
     */
    public abstract boolean onUpgrade(int oldVersion, int newVersion);

    public abstract int getCurrentVersion();

    /**
     * Called when the file cannot be read back: wrong magic, refused version or unreadable data.
     */
    public abstract void onCorrupted();

    public abstract void readData(Parcel source);

    public abstract void writeData(Parcel dest);

    public abstract boolean verifyMagic(Parcel source);

    public abstract void writeMagic(Parcel dest);

    /**
     * Reads the file into the subclass. A missing file leaves the state as it is.
     */
    public void load() {
        byte[] bytes;
        try {
            bytes = new AtomicFile(file).readFully();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            LogHelper.warn(TAG, "read failed file=" + file, e);
            onCorrupted();
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            if (!verifyMagic(parcel)) {
                onCorrupted();
                return;
            }
            int version = parcel.readInt();
            if (version != getCurrentVersion() && !onUpgrade(version, getCurrentVersion())) {
                onCorrupted();
                return;
            }
            readData(parcel);
        } catch (Exception e) {
            LogHelper.warn(TAG, "load failed file=" + file, e);
            onCorrupted();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Writes magic, current version and data, replacing the file only once the write is complete.
     */
    public void save() {
        Parcel parcel = Parcel.obtain();
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            writeMagic(parcel);
            parcel.writeInt(getCurrentVersion());
            writeData(parcel);
            out = atomicFile.startWrite();
            out.write(parcel.marshall());
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            if (out != null) {
                atomicFile.failWrite(out);
            }
            LogHelper.warn(TAG, "save failed file=" + file, e);
        } finally {
            parcel.recycle();
        }
    }
}
