package com.multi.appspace.runtime.remote;

import android.content.Intent;

import app.runtime.protocol.RuntimeProtocol;

/**
 * The target of a guest's pending intent, carried in the extras of the stub pending component's
 * intent (as StubPendingReceiver and StubPendingService read them): the guest intent and the
 * user (0 when absent). A stub intent without them gives a record whose intent is null.
 */
public class ExitInfoRecord {
    public Intent intent;
    public int userId;

    public ExitInfoRecord(Intent stubIntent) {
        stubIntent.setExtrasClassLoader(ExitInfoRecord.class.getClassLoader());
        intent = stubIntent.getParcelableExtra(RuntimeProtocol.EXTRA_INTENT);
        userId = stubIntent.getIntExtra(RuntimeProtocol.EXTRA_USER_ID, 0);
    }
}
