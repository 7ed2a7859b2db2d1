package com.multi.appspace.app.delegate;

import android.app.Application;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

/**
 * Setup of a process once the application is created. The base connects the runtime to the
 * host's screens and to guests' crash capture, and runs in the main and guest processes; products
 * add their own setup in init(), which runs in the main process.
 */
public class AppDelegate {
    protected final Application application;
    private final SpaceRuntime runtime;

    public AppDelegate(Application application, SpaceRuntime runtime) {
        this.application = application;
        this.runtime = runtime;
    }

    /**
     * Guest install requests open the installer screen; uninstall requests show a toast. A guest's
     * crashes are persisted, and its crash capture is set up as its app starts.
     */
    public void init() {
        runtime.setPackageRequestCallback(new InstallRequestHandler(application));
        runtime.setCrashHandler(new BaseCrashHandler());
        runtime.setLifecycleListener(new CrashLifecycleObserver());
    }
}
