/*
 * Unwraps a broadcast carried inside this receiver's intent and sends it again. It reads the
 * wrapped intent and user id from extras, converts them with ActivityUtils.toBroadcastIntent, and
 * broadcasts the result from the given context.
 */
package com.multi.appspace.runtime.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.multi.appspace.runtime.helper.utils.ActivityUtils;

public class StubPendingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent targetIntent = intent.getParcelableExtra("com.multi.appspace.runtime.extra.INTENT");
        // Uses -1 when the extra is absent and passes it on as is. A null conversion result sends
        // nothing.
        int userId = intent.getIntExtra("com.multi.appspace.runtime.extra.USER_ID", -1);
        if (targetIntent == null) return;
        Intent targetI = ActivityUtils.toBroadcastIntent(targetIntent, userId);
        if (targetI != null) {
            context.sendBroadcast(targetI);
        }
    }
}
