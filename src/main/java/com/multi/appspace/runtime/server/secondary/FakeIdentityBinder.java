package com.multi.appspace.runtime.server.secondary;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

/**
 * Binder handed out in place of a service's binder: each call is passed on to the service with
 * the calling uid and pid set to the fake identity, so the service sees that caller instead of
 * the real one. The fake identity is this process's own, as after clearCallingIdentity.
 */
public class FakeIdentityBinder extends Binder
{
    private final IBinder base;

    public FakeIdentityBinder(IBinder base)
    {
        this.base = base;
    }

    protected int getFakePid()
    {
        return Process.myPid();
    }

    protected int getFakeUid()
    {
        return Process.myUid();
    }

    @Override
    public String getInterfaceDescriptor()
    {
        try
        {
            return base.getInterfaceDescriptor();
        }
        catch (RemoteException e)
        {
            return null;
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        // A calling identity token holds the uid in its high half and the pid in its low half.
        long callingIdentity = Binder.clearCallingIdentity();
        Binder.restoreCallingIdentity(((long) getFakeUid() << 32) | (getFakePid() & 0xffffffffL));
        try
        {
            return base.transact(code, data, reply, flags);
        }
        finally
        {
            Binder.restoreCallingIdentity(callingIdentity);
        }
    }
}
