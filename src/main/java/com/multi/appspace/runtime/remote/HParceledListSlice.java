package com.multi.appspace.runtime.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of parcelables returned in one binder reply (e.g. the running services). Parcel
 * layout: the list written with {@link Parcel#writeParcelableList}.
 */
public class HParceledListSlice implements Parcelable {
    private final List<Parcelable> list;

    public HParceledListSlice(List<Parcelable> list) {
        this.list = list;
    }

    protected HParceledListSlice(Parcel source) {
        list = source.readParcelableList(new ArrayList<>(), HParceledListSlice.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableList(list, flags);
    }

    public static final Creator<HParceledListSlice> CREATOR = new Creator<HParceledListSlice>() {
        @Override
        public HParceledListSlice createFromParcel(Parcel source) {
            return new HParceledListSlice(source);
        }

        @Override
        public HParceledListSlice[] newArray(int size) {
            return new HParceledListSlice[size];
        }
    };
}
