/*
 * Carries out a pending activity start on behalf of an intent packed into its own launch intent.
 * It unpacks an ExitInfoRecord, resolves the target activity for the record's user, and checks it
 * against GmsCompat blocking. It then starts the target through ActivityManagerClient, using its
 * own token and a request code so that the target's result comes back here. That result is passed
 * on unchanged as this activity's own result. Any failed step logs a warning and finishes with
 * RESULT_CANCELED.
 */
package com.multi.appspace.runtime.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.remote.ExitInfoRecord;
import apprefs.ActivityFields;

public class StubPendingActivity extends Activity {

    private static final String TAG = "StubPendingActivity";
    private static final int REQUEST_CODE = 1;

    private void finishWithError(String msg) {
        Log.w(TAG, msg);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes go only to the superclass and do not finish this
        // activity.
        if (requestCode != REQUEST_CODE) return;
        Log.i(TAG, "pending target result resultCode=" + resultCode + " hasData=" + (data != null));
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the target start is not repeated; it only waits for
        // onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        ExitInfoRecord record = new ExitInfoRecord(getIntent());
        if (record.intent == null) {
            finishWithError("missing target intent");
            return;
        }
        ActivityInfo targetInfo = SpaceRuntime.get()
                .resolveActivityInfo(record.intent, record.userId);
        if (targetInfo == null) {
            finishWithError("target activity unresolved");
            return;
        }
        if (GmsCompat.isActivityBlocked(record.intent, targetInfo, HClientImpl.get().getCurrentPackage())) {
            finishWithError("target activity blocked");
            return;
        }
        // This token names this activity as the caller, so the started target reports its result
        // back here under REQUEST_CODE.
        IBinder token = ActivityFields.mToken.get(this);
        if (token == null) {
            finishWithError("missing activity token");
            return;
        }
        int error = ActivityManagerClient.getInstance()
                        .startActivity2(record.intent, targetInfo, token, null, null, REQUEST_CODE, record.userId);
        // Zero means success; any other code is included in the warning.
        if (error != 0) {
            finishWithError("target start failed code=" + error);
            return;
        }
        // Success does not finish the activity; it stays open until the target's result arrives.
        Log.i(TAG, "pending target started component=" + targetInfo.packageName + "/" + targetInfo.name
                + " userId=" + record.userId);
    }
}
