package com.multi.appspace.runtime.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A binder the server registered for a guest process, with the name of that process; for a
 * guest's pending intent, the sender's binder with the package that made it. Parcel layout:
 * processName, then the binder.
 */
public class ClientRecord implements Parcelable {
    public String processName;
    public IBinder binder;

    public ClientRecord(String processName, IBinder binder) {
        this.processName = processName;
        this.binder = binder;
    }

    protected ClientRecord(Parcel source) {
        processName = source.readString();
        binder = source.readStrongBinder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(processName);
        dest.writeStrongBinder(binder);
    }

    public static final Creator<ClientRecord> CREATOR = new Creator<ClientRecord>() {
        @Override
        public ClientRecord createFromParcel(Parcel source) {
            return new ClientRecord(source);
        }

        @Override
        public ClientRecord[] newArray(int size) {
            return new ClientRecord[size];
        }
    };
}
