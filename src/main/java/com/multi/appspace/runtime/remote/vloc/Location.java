package com.multi.appspace.runtime.remote.vloc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A virtual position. Parcel layout: latitude, longitude, altitude as doubles, then accuracy,
 * bearing, speed as floats.
 */
public class Location implements Parcelable {
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    public float bearing;
    public float speed;

    public Location() {
    }

    public Location(Parcel source) {
        latitude = source.readDouble();
        longitude = source.readDouble();
        altitude = source.readDouble();
        accuracy = source.readFloat();
        bearing = source.readFloat();
        speed = source.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(accuracy);
        dest.writeFloat(bearing);
        dest.writeFloat(speed);
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
