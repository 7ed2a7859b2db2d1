package com.multi.appspace.runtime.client.stub;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

import app.runtime.protocol.RuntimeProtocol;
import compat.BundleExtras;

/**
 * The stub service of a guest process slot, in process ":pN": the runtime's activity manager
 * runs the guest services of that process here. Each start command carries one callback of a
 * guest service (its action), the service's info and token, and the intent the callback gets.
 * The stub binds the guest app in its process, creates the guest service once under its token,
 * calls the callback and reports back as Android's ActivityThread does to its activity manager.
 */
public abstract class StubService extends Service {
    public static final String ACTION_START = "start";
    public static final String ACTION_BIND = "bind";
    public static final String ACTION_REBIND = "rebind";
    public static final String ACTION_UNBIND = "unbind";
    public static final String ACTION_STOP = "stop";
    public static final String EXTRA_START_ID = RuntimeProtocol.PACKAGE_NAME + ".extra.START_ID";
    /** ActivityThread's kinds of serviceDoneExecuting. */
    private static final int DONE_EXECUTING_ANON = 0;
    private static final int DONE_EXECUTING_START = 1;
    private static final int DONE_EXECUTING_STOP = 2;
    private static final String TAG = "StubService";

    /** The guest services that run here, by token. */
    private final Map<IBinder, Service> services = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent command, int flags, int stubStartId) {
        if (command == null || command.getAction() == null) {
            return START_NOT_STICKY;
        }
        command.setExtrasClassLoader(StubService.class.getClassLoader());
        IBinder token = BundleExtras.getBinder(command.getExtras(), RuntimeProtocol.EXTRA_BINDER);
        Intent intent = command.getParcelableExtra(RuntimeProtocol.EXTRA_INTENT);
        ServiceInfo info = command.getParcelableExtra(RuntimeProtocol.EXTRA_INFO);
        Service service = services.get(token);
        if (service == null && !ACTION_STOP.equals(command.getAction())) {
            service = create(info, token);
        }
        if (service == null) {
            return START_NOT_STICKY;
        }
        ActivityManagerClient activityManager = ActivityManagerClient.getInstance();
        switch (command.getAction()) {
            case ACTION_START:
                int startId = command.getIntExtra(EXTRA_START_ID, 0);
                int result = service.onStartCommand(intent, 0, startId);
                activityManager.serviceDoneExecuting2(token, DONE_EXECUTING_START, startId, result);
                break;
            case ACTION_BIND:
                activityManager.publishService2(token, intent, service.onBind(intent));
                break;
            case ACTION_REBIND:
                service.onRebind(intent);
                activityManager.serviceDoneExecuting2(token, DONE_EXECUTING_ANON, 0, 0);
                break;
            case ACTION_UNBIND:
                activityManager.unbindFinished2(token, intent, service.onUnbind(intent));
                break;
            case ACTION_STOP:
                service.onDestroy();
                services.remove(token);
                activityManager.serviceDoneExecuting2(token, DONE_EXECUTING_STOP, 0, 0);
                if (services.isEmpty()) {
                    stopSelf();
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /** Binds the guest app here and creates its service; null when the slot runs another app. */
    private Service create(ServiceInfo info, IBinder token) {
        HClientImpl client = HClientImpl.get();
        client.bindApplication(info.packageName, info.processName);
        if (!info.packageName.equals(client.getCurrentPackage())) {
            LogHelper.w(TAG, "process runs " + client.getCurrentPackage() + ", not " + info.packageName);
            return null;
        }
        try {
            Service service = (Service) client.getClassLoader(client.getCurrentApplicationInfo())
                    .loadClass(info.name).getDeclaredConstructor().newInstance();
            Application application = client.getCurrentApplication();
            service.attach(application, ActivityThread.currentActivityThread(), info.name, token,
                    application, null);
            service.onCreate();
            services.put(token, service);
            return service;
        } catch (ReflectiveOperationException e) {
            LogHelper.w(TAG, "cannot create " + info.name + ": " + e);
            return null;
        }
    }

    public static class C0 extends StubService {
    }

    public static class C1 extends StubService {
    }

    public static class C2 extends StubService {
    }

    public static class C3 extends StubService {
    }

    public static class C4 extends StubService {
    }

    public static class C5 extends StubService {
    }

    public static class C6 extends StubService {
    }

    public static class C7 extends StubService {
    }

    public static class C8 extends StubService {
    }

    public static class C9 extends StubService {
    }

    public static class C10 extends StubService {
    }

    public static class C11 extends StubService {
    }

    public static class C12 extends StubService {
    }

    public static class C13 extends StubService {
    }

    public static class C14 extends StubService {
    }

    public static class C15 extends StubService {
    }

    public static class C16 extends StubService {
    }

    public static class C17 extends StubService {
    }

    public static class C18 extends StubService {
    }

    public static class C19 extends StubService {
    }

    public static class C20 extends StubService {
    }

    public static class C21 extends StubService {
    }

    public static class C22 extends StubService {
    }

    public static class C23 extends StubService {
    }

    public static class C24 extends StubService {
    }

    public static class C25 extends StubService {
    }

    public static class C26 extends StubService {
    }

    public static class C27 extends StubService {
    }

    public static class C28 extends StubService {
    }

    public static class C29 extends StubService {
    }

    public static class C30 extends StubService {
    }

    public static class C31 extends StubService {
    }

    public static class C32 extends StubService {
    }

    public static class C33 extends StubService {
    }

    public static class C34 extends StubService {
    }

    public static class C35 extends StubService {
    }

    public static class C36 extends StubService {
    }

    public static class C37 extends StubService {
    }

    public static class C38 extends StubService {
    }

    public static class C39 extends StubService {
    }

    public static class C40 extends StubService {
    }

    public static class C41 extends StubService {
    }

    public static class C42 extends StubService {
    }

    public static class C43 extends StubService {
    }

    public static class C44 extends StubService {
    }

    public static class C45 extends StubService {
    }

    public static class C46 extends StubService {
    }

    public static class C47 extends StubService {
    }

    public static class C48 extends StubService {
    }

    public static class C49 extends StubService {
    }
}
