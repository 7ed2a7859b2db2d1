package com.example.guest;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The guest app's service (guest.apk's manifest names it): its binder answers each call with the
 * text it got, after "echo: ". It logs its callbacks, which {@link #events} keeps.
 */
public class GuestService extends Service {
    public static final List<String> events = new ArrayList<>();

    private final Binder echo = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeString("echo: " + data.readString());
            return true;
        }
    };

    /** As the store (guest-vending.apk), it serves a Play Core interface, which answers with its caller. */
    private final Binder assetModule = new Binder("com.google.android.play.core.assetpacks.protocol.IAssetModuleService") {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeString("caller uid " + Binder.getCallingUid() + " pid " + Binder.getCallingPid());
            return true;
        }
    };

    static void log(String event) {
        events.add(event);
        Log.i("GuestService", event);
    }

    /** The answer of a service's binder to a call with the text. */
    public static String call(IBinder service, String text) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeString(text);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            return reply.readString();
        } catch (RemoteException e) {
            return e.toString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Starts this service and binds to it, calls it once, then unbinds and stops it, through the
     * space's activity client as the activity hook routes Context.startService/bindService.
     */
    static void startAndBind(Context context) {
        Intent intent = new Intent().setClassName("com.example.guest", GuestService.class.getName());
        ActivityManagerClient client = ActivityManagerClient.getInstance();
        client.startService2(null, intent, null, 0);
        client.bindServiceDelegate(context, intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                log("answered " + call(service, "ping"));
                client.unbindServiceDelegate(context, this);
                client.stopService2(null, intent, null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        log("onCreate in " + Application.getProcessName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand " + startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        return "com.android.vending".equals(intent.getComponent().getPackageName()) ? assetModule : echo;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind");
        return false;
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
    }
}
