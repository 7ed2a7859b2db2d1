/*
 * Supplies a uid and pid fixed at construction to FakeIdentityBinder's getFakeUid and getFakePid
 * hooks, passing the base binder to that superclass.
 */
package com.multi.appspace.runtime.server.secondary;

import android.os.IBinder;

public class FixedIdentityBinder extends FakeIdentityBinder
{
    private final int uid;
    private final int pid;

    public FixedIdentityBinder(IBinder base, int uid, int pid)
    {
        super(base);
        this.uid = uid;
        this.pid = pid;
    }

    @Override
    protected int getFakePid()
    {
        return pid;
    }

    @Override
    protected int getFakeUid()
    {
        return uid;
    }
}
