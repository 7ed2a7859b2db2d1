package com.multi.appspace.runtime.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a broadcast a guest receiver finished, sent back to the runtime activity
 * manager. Nothing in the tree builds one yet, so it carries no fields.
 */
public class BroadcastResult implements Parcelable {

    public BroadcastResult() {
    }

    protected BroadcastResult(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<BroadcastResult> CREATOR = new Creator<BroadcastResult>() {
        @Override
        public BroadcastResult createFromParcel(Parcel source) {
            return new BroadcastResult(source);
        }

        @Override
        public BroadcastResult[] newArray(int size) {
            return new BroadcastResult[size];
        }
    };
}
