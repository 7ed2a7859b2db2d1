package com.multi.appspace.runtime.remote;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.runtime.protocol.RuntimeProtocol;

/**
 * The outcome of an ordered broadcast that a guest receiver finished, sent back to the runtime
 * activity manager: the token the server gave the delivery (in the stub receiver's intent under
 * {@link #EXTRA_TOKEN}), the result code, data and extras, and whether the receiver aborted it.
 * Parcel layout: token, resultCode, resultData, resultExtras, abort.
 */
public class BroadcastResult implements Parcelable {
    public static final String EXTRA_TOKEN = RuntimeProtocol.PACKAGE_NAME + ".extra.BROADCAST_TOKEN";

    public int token;
    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public boolean abort;

    public BroadcastResult(int token, int resultCode, String resultData, Bundle resultExtras,
                           boolean abort) {
        this.token = token;
        this.resultCode = resultCode;
        this.resultData = resultData;
        this.resultExtras = resultExtras;
        this.abort = abort;
    }

    protected BroadcastResult(Parcel source) {
        token = source.readInt();
        resultCode = source.readInt();
        resultData = source.readString();
        resultExtras = source.readBundle(BroadcastResult.class.getClassLoader());
        abort = source.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(token);
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(abort ? 1 : 0);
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
