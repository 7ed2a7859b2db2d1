package com.multi.appspace;

import android.app.Application;
import android.content.Context;

import com.multi.appspace.app.delegate.AppDelegate;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import jonathanfinerty.once.Once;

/**
 * The application: starts the runtime in every process, and sets up the main process through
 * {@link AppDelegate}. The product's set-up ({@code new ProductAppDelegate(app, runtime).init()})
 * takes its place once ProductAppDelegate compiles: it waits on FirebasePolicyControl.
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
            new AppDelegate(this, SpaceRuntime.get()).init();
        }
    }
}
