package com.multi.appspace;

import android.app.Application;
import android.content.Context;

import com.multi.appspace.app.delegate.AppDelegate;
import com.multi.appspace.app.delegate.ProductAppDelegate;
import com.multi.appspace.app.product.ExitLedgerCollector;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import jonathanfinerty.once.Once;

/**
 * The application: starts the runtime in every process, and sets up the main process through
 * {@link ProductAppDelegate}, then collects the process-exit history, after which the exit and
 * incident uploads that the delegate queued run. Guest processes take the base delegate.
 */
public class App extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android creates the process's providers before onCreate, and BinderProvider uses the
        // runtime.
        SpaceRuntime.get().startup(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (SpaceRuntime.get().isMainProcess()) {
            // The screens' run-once marks (Once) are kept by the main process.
            Once.initialise(this);
            new ProductAppDelegate(this, SpaceRuntime.get()).init();
            ExitLedgerCollector.schedule(this);
        } else if (SpaceRuntime.get().isGuestAppProcess()) {
            // A guest process takes the base setup: guests' requests and crash capture.
            new AppDelegate(this, SpaceRuntime.get()).init();
        }
    }
}
