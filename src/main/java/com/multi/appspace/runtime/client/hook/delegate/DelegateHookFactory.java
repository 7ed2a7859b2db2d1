package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Application;

import com.multi.appspace.runtime.client.HClientImpl;

import task.Task;

/** Makes the task that installs the delegate hook (DelegateStateAdapter) on the guest's application. */
public final class DelegateHookFactory {

    private DelegateHookFactory() {
    }

    public static Task create() {
        return new DelegateHookTask();
    }

    /** The task's class, under which InvocationStubManager keeps it; the bind starts it. */
    public static final class DelegateHookTask implements Task {
        @Override
        public boolean needsInstall() {
            Application guest = HClientImpl.get().getCurrentApplication();
            return guest != null && !DelegateStateAdapter.isInstalled(guest);
        }

        @Override
        public void run() {
            Application guest = HClientImpl.get().getCurrentApplication();
            if (guest != null) {
                DelegateStateAdapter.install(guest);
            }
        }
    }
}
