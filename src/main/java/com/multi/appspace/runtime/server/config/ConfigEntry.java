package com.multi.appspace.runtime.server.config;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfigEntry implements Parcelable {
    public boolean enabled;
    public String label;

    public ConfigEntry() {
    }

    public ConfigEntry(Parcel source) {
        // The read order must match writeToParcel: one byte for enabled, where any non-zero value
        // is true, then label.
        this.enabled = source.readByte() != 0;
        this.label = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must stay in step with the Parcel constructor.
        out.writeByte(enabled ? (byte) 1 : (byte) 0);
        out.writeString(label);
    }

    public static final Creator<ConfigEntry> CREATOR = new Creator<ConfigEntry>() {
        @Override
        public ConfigEntry createFromParcel(Parcel source) {
            return new ConfigEntry(source);
        }

        @Override
        public ConfigEntry[] newArray(int size) {
            return new ConfigEntry[size];
        }
    };
}
