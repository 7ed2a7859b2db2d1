/*
 * Holds one account's stored state for a user: name, type, owning package, display name, last sync
 * time, and two string maps for user data and per-package visibility. It writes that state to a
 * Parcel and rebuilds it from one, so a record can be stored or sent across processes.
 */
package com.multi.appspace.runtime.server.accounts;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AccountRecord implements Parcelable {
    public static final Parcelable.Creator<AccountRecord> CREATOR = new Parcelable.Creator<AccountRecord>() {
        @Override
        public AccountRecord createFromParcel(Parcel source) {
            return new AccountRecord(source);
        }

        @Override
        public AccountRecord[] newArray(int size) {
            return new AccountRecord[size];
        }
    };
    public String name;
    public String type;
    public String packageName;
    public String displayName;
    public int userId;
    public long lastSyncTime;
    public Map<String, String> userData;
    public Map<String, String> visibility;

    /**
     * Leaves packageName and displayName null and lastSyncTime 0; both maps start empty so later
     * puts and writeToParcel can use them.
     */
    public AccountRecord(int userId, Account account) {
        this.userId = userId;
        this.name = account.name;
        this.type = account.type;
        this.userData = new HashMap<>();
        this.visibility = new HashMap<>();
    }

    public AccountRecord(Parcel source) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other shifts every later value.
        userId = source.readInt();
        name = source.readString();
        packageName = source.readString();
        type = source.readString();
        displayName = source.readString();
        lastSyncTime = source.readLong();
        // Each map is stored as a count followed by that many key/value string pairs; a count of 0
        // yields an empty map.
        int count = source.readInt();
        userData = new HashMap<>(count);
        for (int j = 0; j < count; j++) {
            String key = source.readString();
            String value = source.readString();
            userData.put(key, value);
        }
        count = source.readInt();
        visibility = new HashMap<>(count);
        for (int j = 0; j < count; j++) {
            String key = source.readString();
            String value = source.readString();
            visibility.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // userData and visibility are dereferenced below, so both must be non-null when a record
        // is written.
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(type);
        dest.writeString(displayName);
        dest.writeLong(lastSyncTime);
        dest.writeInt(userData.size());
        for (Map.Entry<String, String> userDataEntry : userData.entrySet()) {
            dest.writeString(userDataEntry.getKey());
            dest.writeString(userDataEntry.getValue());
        }
        dest.writeInt(visibility.size());
        for (Map.Entry<String, String> visibilityEntry : visibility.entrySet()) {
            dest.writeString(visibilityEntry.getKey());
            dest.writeString(visibilityEntry.getValue());
        }
    }
}
