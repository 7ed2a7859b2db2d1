package com.multi.appspace.app.delegate;

import android.annotation.TargetApi;
import android.app.ActivityManager;

import com.multi.appspace.runtime.client.hook.delegate.TaskDescriptionFilter;
import com.multi.appspace.runtime.os.GuestInfo;

@TargetApi(21)
public class TaskDescriptionDecorator implements TaskDescriptionFilter {

    @Override
    public ActivityManager.TaskDescription transformTaskDescription(ActivityManager.TaskDescription td) {
        if (td == null) {
            return null;
        }
        String label = td.getLabel();
        // Prefix the label once with the guest name in brackets
        String prefix = "[" + GuestInfo.get().getName() + "] ";
        // A null label counts as empty, so it becomes just the prefix. A label that already starts
        // with the prefix is returned unchanged. Example: guest "Work" with label "Mail" gives
        // "[Work] Mail", and passing that result in again returns it as is.
        if (!(label != null ? label : "").startsWith(prefix)) {
            return new ActivityManager.TaskDescription(prefix + (label != null ? label : ""), td.getIcon(), td.getPrimaryColor());
        }
        return td;
    }
}
