package com.multi.appspace.runtime.os;

import android.content.Context;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

/**
 * How guest apps name the space they run in: the host application's label.
 */
public final class GuestInfo {
    private final String name;

    private GuestInfo(String name) {
        this.name = name;
    }

    public static GuestInfo get() {
        Context context = SpaceRuntime.get().getContext();
        return new GuestInfo(context.getApplicationInfo()
                .loadLabel(context.getPackageManager()).toString());
    }

    public String getName() {
        return name;
    }
}
