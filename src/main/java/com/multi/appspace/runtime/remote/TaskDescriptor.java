package com.multi.appspace.runtime.remote;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A runtime task as the server describes it to a guest: the user it runs for, the intent that
 * started it, its base (root) activity and its top activity. Parcel layout: userId, baseIntent,
 * baseActivity, topActivity.
 */
public class TaskDescriptor implements Parcelable {
    public int userId;
    public Intent baseIntent;
    public ComponentName baseActivity;
    public ComponentName topActivity;

    public TaskDescriptor(int userId, Intent baseIntent, ComponentName baseActivity, ComponentName topActivity) {
        this.userId = userId;
        this.baseIntent = baseIntent;
        this.baseActivity = baseActivity;
        this.topActivity = topActivity;
    }

    protected TaskDescriptor(Parcel source) {
        userId = source.readInt();
        baseIntent = source.readTypedObject(Intent.CREATOR);
        baseActivity = source.readTypedObject(ComponentName.CREATOR);
        topActivity = source.readTypedObject(ComponentName.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeTypedObject(baseIntent, flags);
        dest.writeTypedObject(baseActivity, flags);
        dest.writeTypedObject(topActivity, flags);
    }

    public static final Creator<TaskDescriptor> CREATOR = new Creator<TaskDescriptor>() {
        @Override
        public TaskDescriptor createFromParcel(Parcel source) {
            return new TaskDescriptor(source);
        }

        @Override
        public TaskDescriptor[] newArray(int size) {
            return new TaskDescriptor[size];
        }
    };
}
