package com.multi.appspace.runtime.client.hook.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.Map;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.ServiceFetcher;

/**
 * A {@link HookHost} that is also the binder of a system service: every binder call goes to the
 * real binder, but {@link #queryLocalInterface} hands out the proxy, so a Stub.asInterface on this
 * binder yields the hooked interface. {@link #replaceService} puts it into ServiceManager's cache.
 */
public class HookBinder extends HookHost<IInterface> implements IBinder {

    private static final String LOG_TAG = "HookBinder";

    private final IBinder baseBinder;

    /** Wraps the interface that the stub's asInterface makes of the real binder. */
    public HookBinder(ReflectedField<IInterface> asInterface, IBinder binder) {
        this(asInterface.call(binder), binder);
    }

    /** Wraps the interface that {@code stubClass.asInterface(binder)} makes of the real binder. */
    public HookBinder(Class<?> stubClass, IBinder binder) {
        this(asInterface(stubClass, binder), binder);
    }

    public HookBinder(IInterface base) {
        this(base, base == null ? null : base.asBinder());
    }

    private HookBinder(IInterface base, IBinder binder) {
        super(base);
        this.baseBinder = binder;
    }

    private static IInterface asInterface(Class<?> stubClass, IBinder binder) {
        try {
            return (IInterface) stubClass.getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no asInterface on " + stubClass.getName(), e);
        }
    }

    /**
     * Registers this binder as the service under {@code name} in ServiceManager's cache. A service
     * the device doesn't have (none on this API level or host) is skipped: there is nothing to hook.
     */
    public void replaceService(String name) {
        if (baseBinder == null) {
            Log.w(LOG_TAG, "no service " + name + ": skipped");
            return;
        }
        Log.d(LOG_TAG, "hooked service " + name);
        Map<String, IBinder> cache = ServiceManagerCache.sCache.get();
        cache.put(name, this);
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return baseBinder.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return baseBinder.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return baseBinder.isBinderAlive();
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return (IInterface) getProxyInterface();
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        baseBinder.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        baseBinder.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                             String[] args, ShellCallback shellCallback,
                             ResultReceiver resultReceiver) throws RemoteException {
        baseBinder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return baseBinder.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        baseBinder.linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return baseBinder.unlinkToDeath(recipient, flags);
    }

    /** {@code android.os.ServiceManager}'s static binder cache. */
    private static final class ServiceManagerCache {
        static Class<?> TYPE = Reflector.load(ServiceManagerCache.class, "android.os.ServiceManager");
        static ServiceFetcher<Map<String, IBinder>> sCache;
    }
}
