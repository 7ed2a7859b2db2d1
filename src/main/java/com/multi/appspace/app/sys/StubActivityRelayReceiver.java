/*
 * Relays a stub activity launch through this app's own context. onReceive accepts only the action
 * RuntimeProtocol builds from this package's name. It unwraps the nested Intent from the stub
 * extra and starts it in a new task, logging success or failure.
 */
package com.multi.appspace.app.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.runtime.protocol.RuntimeProtocol;

public final class StubActivityRelayReceiver extends BroadcastReceiver {

    private static final String TAG = "StubActivityRelay";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // The expected action depends on this package's name, so broadcasts built for another
        // package are ignored.
        String action = RuntimeProtocol.buildStartStubActivityAction(context.getPackageName());
        if (!action.equals(intent.getAction())) {
            return;
        }
        // The class loader is set before the nested Intent is read, so parcelled classes from this
        // app can be unpacked.
        intent.setExtrasClassLoader(context.getClassLoader());
        Intent nestedIntent = intent.getParcelableExtra("com.multi.appspace.runtime.extra.STUB_INTENT");
        if (nestedIntent == null) {
            Log.w(TAG, "missing stub intent");
            return;
        }
        nestedIntent.setExtrasClassLoader(context.getClassLoader());
        // NEW_TASK is required because a receiver's context is not an Activity.
        nestedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(nestedIntent);
            Log.i(TAG, "start stub component=" + nestedIntent.getComponent());
        } catch (Throwable e) {
            Log.e(TAG, "start stub failed component=" + nestedIntent.getComponent(), e);
        }
    }
}
