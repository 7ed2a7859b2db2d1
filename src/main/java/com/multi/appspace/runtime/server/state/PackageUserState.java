package com.multi.appspace.runtime.server.state;

import android.os.Parcel;

/**
 * Per-user state of a guest package as stored in a legacy packages.ini record.
 */
public final class PackageUserState {
    public boolean launched;
    public boolean hidden;
    public boolean installed;

    /** Reads the three flags in the order launched, hidden, installed, one int each. */
    public PackageUserState(Parcel source) {
        launched = source.readInt() != 0;
        hidden = source.readInt() != 0;
        installed = source.readInt() != 0;
    }
}
