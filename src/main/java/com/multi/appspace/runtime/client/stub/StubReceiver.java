package com.multi.appspace.runtime.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.remote.BroadcastResult;

import app.runtime.protocol.RuntimeProtocol;

/**
 * The stub receiver of a guest process slot: the activity manager hands it a broadcast for a
 * guest receiver of the process ":pN" that runs in the slot, with the guest intent and the
 * receiver's info. It binds the guest app in the process, creates the guest's receiver and gives
 * it the broadcast under this delivery's pending result, so the guest sets its result as on
 * Android. An ordered broadcast's result goes back to the activity manager (broadcastFinish)
 * under the delivery's token, which the original sender then gets.
 */
public abstract class StubReceiver extends BroadcastReceiver {
    private static final String TAG = "StubReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setExtrasClassLoader(StubReceiver.class.getClassLoader());
        Intent guestIntent = intent.getParcelableExtra(RuntimeProtocol.EXTRA_INTENT);
        ActivityInfo info = intent.getParcelableExtra(RuntimeProtocol.EXTRA_INFO);
        HClientImpl client = HClientImpl.get();
        client.bindApplication(info.packageName, info.processName);
        if (!info.packageName.equals(client.getCurrentPackage())) {
            Log.w(TAG, "process runs " + client.getCurrentPackage() + ", not " + info.packageName);
        } else {
            try {
                ClassLoader loader = client.getClassLoader(client.getCurrentApplicationInfo());
                BroadcastReceiver receiver = (BroadcastReceiver) loader.loadClass(info.name)
                        .getDeclaredConstructor().newInstance();
                guestIntent.setExtrasClassLoader(loader);
                receiver.setPendingResult(getPendingResult());
                receiver.onReceive(client.getCurrentApplication(), guestIntent);
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "cannot create receiver " + info.name, e);
            }
        }
        int token = intent.getIntExtra(BroadcastResult.EXTRA_TOKEN, 0);
        if (token != 0) {
            ActivityManagerClient.getInstance().broadcastFinish2(new BroadcastResult(token,
                    getResultCode(), getResultData(), getResultExtras(false), getAbortBroadcast()));
        }
    }

    public static class C0 extends StubReceiver {
    }

    public static class C1 extends StubReceiver {
    }

    public static class C2 extends StubReceiver {
    }

    public static class C3 extends StubReceiver {
    }

    public static class C4 extends StubReceiver {
    }

    public static class C5 extends StubReceiver {
    }

    public static class C6 extends StubReceiver {
    }

    public static class C7 extends StubReceiver {
    }

    public static class C8 extends StubReceiver {
    }

    public static class C9 extends StubReceiver {
    }

    public static class C10 extends StubReceiver {
    }

    public static class C11 extends StubReceiver {
    }

    public static class C12 extends StubReceiver {
    }

    public static class C13 extends StubReceiver {
    }

    public static class C14 extends StubReceiver {
    }

    public static class C15 extends StubReceiver {
    }

    public static class C16 extends StubReceiver {
    }

    public static class C17 extends StubReceiver {
    }

    public static class C18 extends StubReceiver {
    }

    public static class C19 extends StubReceiver {
    }

    public static class C20 extends StubReceiver {
    }

    public static class C21 extends StubReceiver {
    }

    public static class C22 extends StubReceiver {
    }

    public static class C23 extends StubReceiver {
    }

    public static class C24 extends StubReceiver {
    }

    public static class C25 extends StubReceiver {
    }

    public static class C26 extends StubReceiver {
    }

    public static class C27 extends StubReceiver {
    }

    public static class C28 extends StubReceiver {
    }

    public static class C29 extends StubReceiver {
    }

    public static class C30 extends StubReceiver {
    }

    public static class C31 extends StubReceiver {
    }

    public static class C32 extends StubReceiver {
    }

    public static class C33 extends StubReceiver {
    }

    public static class C34 extends StubReceiver {
    }

    public static class C35 extends StubReceiver {
    }

    public static class C36 extends StubReceiver {
    }

    public static class C37 extends StubReceiver {
    }

    public static class C38 extends StubReceiver {
    }

    public static class C39 extends StubReceiver {
    }

    public static class C40 extends StubReceiver {
    }

    public static class C41 extends StubReceiver {
    }

    public static class C42 extends StubReceiver {
    }

    public static class C43 extends StubReceiver {
    }

    public static class C44 extends StubReceiver {
    }

    public static class C45 extends StubReceiver {
    }

    public static class C46 extends StubReceiver {
    }

    public static class C47 extends StubReceiver {
    }

    public static class C48 extends StubReceiver {
    }

    public static class C49 extends StubReceiver {
    }
}
