package com.multi.appspace.runtime.remote.vloc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A virtual cell tower. Parcel layout: type, mcc, mnc, psc, lac, cid, baseStationId, systemId,
 * networkId, all ints.
 */
public class Cell implements Parcelable {
    public int type;
    public int mcc;
    public int mnc;
    public int psc;
    public int lac;
    public int cid;
    public int baseStationId;
    public int systemId;
    public int networkId;

    public Cell() {
    }

    public Cell(Parcel source) {
        type = source.readInt();
        mcc = source.readInt();
        mnc = source.readInt();
        psc = source.readInt();
        lac = source.readInt();
        cid = source.readInt();
        baseStationId = source.readInt();
        systemId = source.readInt();
        networkId = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(mcc);
        dest.writeInt(mnc);
        dest.writeInt(psc);
        dest.writeInt(lac);
        dest.writeInt(cid);
        dest.writeInt(baseStationId);
        dest.writeInt(systemId);
        dest.writeInt(networkId);
    }

    public static final Creator<Cell> CREATOR = new Creator<Cell>() {
        @Override
        public Cell createFromParcel(Parcel source) {
            return new Cell(source);
        }

        @Override
        public Cell[] newArray(int size) {
            return new Cell[size];
        }
    };
}
