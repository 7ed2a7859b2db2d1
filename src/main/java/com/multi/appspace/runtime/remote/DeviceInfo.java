package com.multi.appspace.runtime.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device identity a guest user sees. Parcel layout: deviceId, androidId, wifiMac, bluetoothMac,
 * iccId, serial, gmsAdId, all strings.
 */
public class DeviceInfo implements Parcelable {
    public String deviceId;
    public String androidId;
    public String wifiMac;
    public String bluetoothMac;
    public String iccId;
    public String serial;
    public String gmsAdId;

    public DeviceInfo() {
    }

    public DeviceInfo(Parcel source) {
        deviceId = source.readString();
        androidId = source.readString();
        wifiMac = source.readString();
        bluetoothMac = source.readString();
        iccId = source.readString();
        serial = source.readString();
        gmsAdId = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(androidId);
        dest.writeString(wifiMac);
        dest.writeString(bluetoothMac);
        dest.writeString(iccId);
        dest.writeString(serial);
        dest.writeString(gmsAdId);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
