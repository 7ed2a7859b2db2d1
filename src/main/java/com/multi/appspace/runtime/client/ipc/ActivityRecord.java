/*
 * Plain holder pairing an Activity with its ActivityInfo, calling component and a probeId.
 */
package com.multi.appspace.runtime.client.ipc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;

public class ActivityRecord {
    public String probeId;
    public ActivityInfo activityInfo;
    public ComponentName caller;
    public Activity activity;
}
