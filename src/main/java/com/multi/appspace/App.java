package com.multi.appspace;

import android.app.Application;
import android.content.Context;

import com.multi.appspace.app.delegate.ProductAppDelegate;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

/**
 * The application: starts the runtime in every process, and runs the product's setup in the main
 * process.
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
        SpaceRuntime runtime = SpaceRuntime.get();
        if (runtime.isMainProcess()) {
            new ProductAppDelegate(this, runtime).init();
        }
    }
}
