/*
 * Forwards a wrapped service start. On each start command it reads the target intent and user id
 * from extras, asks ActivityManagerClient to start that service, and then stops itself. It never
 * allows binding.
 */
package com.multi.appspace.runtime.client.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

public class StubPendingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent targetIntent = intent.getParcelableExtra("com.multi.appspace.runtime.extra.INTENT");
            // Defaults to user 0 when the extra is absent, unlike StubPendingReceiver, which
            // defaults to -1.
            int userId = intent.getIntExtra("com.multi.appspace.runtime.extra.USER_ID", 0);
            if (targetIntent != null) {
                ActivityManagerClient.getInstance().startService2(null, targetIntent, null, userId);
            }
        }
        stopSelf();
        // The service is stopped in every case, even for a null intent, so nothing stays running
        // after forwarding.
        return Service.START_NOT_STICKY;
    }
}
