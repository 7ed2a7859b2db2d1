package com.multi.appspace.runtime.remote;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import app.runtime.protocol.RuntimeProtocol;

/**
 * A guest activity launch carried in the extras of the stub activity's intent: the guest intent,
 * its activity, the component of the activity that started it (stubComponent; null when none)
 * and the user. A stub intent without these extras gives a record whose intent is null.
 */
public class StubActivityRecord {
    public Intent intent;
    public ActivityInfo info;
    public ComponentName stubComponent;
    public int userId;

    public StubActivityRecord(Intent intent, ActivityInfo info, ComponentName caller, int userId) {
        this.intent = intent;
        this.info = info;
        this.stubComponent = caller;
        this.userId = userId;
    }

    public StubActivityRecord(Intent stubIntent) {
        stubIntent.setExtrasClassLoader(StubActivityRecord.class.getClassLoader());
        intent = stubIntent.getParcelableExtra(RuntimeProtocol.EXTRA_INTENT);
        info = stubIntent.getParcelableExtra(RuntimeProtocol.EXTRA_INFO);
        stubComponent = stubIntent.getParcelableExtra(RuntimeProtocol.EXTRA_CALLER);
        userId = stubIntent.getIntExtra(RuntimeProtocol.EXTRA_USER_ID, 0);
    }

    public void saveToIntent(Intent stubIntent) {
        stubIntent.putExtra(RuntimeProtocol.EXTRA_INTENT, intent);
        stubIntent.putExtra(RuntimeProtocol.EXTRA_INFO, info);
        stubIntent.putExtra(RuntimeProtocol.EXTRA_CALLER, stubComponent);
        stubIntent.putExtra(RuntimeProtocol.EXTRA_USER_ID, userId);
    }
}
