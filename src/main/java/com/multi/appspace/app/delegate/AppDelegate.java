package com.multi.appspace.app.delegate;

import android.app.Application;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

/**
 * Setup of the main process once the application is created. The base connects the runtime to
 * the host's screens; products add their own setup in init().
 */
public class AppDelegate {
    protected final Application application;
    private final SpaceRuntime runtime;

    public AppDelegate(Application application, SpaceRuntime runtime) {
        this.application = application;
        this.runtime = runtime;
    }

    /** Guest install requests open the installer screen; uninstall requests show a toast. */
    public void init() {
        runtime.setPackageRequestCallback(new InstallRequestHandler(application));
    }
}
