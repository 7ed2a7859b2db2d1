package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.util.function.Consumer;

/**
 * The delegate hook of a guest process: the guest application's activity callbacks, handed to the
 * runtime's LifecycleListener (the app delegate's), and a resume or destroy to the tool ball and
 * picture-in-picture delegates. One per process; resetHooks takes it off.
 */
public final class DelegateStateAdapter implements Application.ActivityLifecycleCallbacks {
    private static final DelegateStateAdapter INSTANCE = new DelegateStateAdapter();
    private static Application application;

    private DelegateStateAdapter() {
    }

    static synchronized boolean isInstalled(Application app) {
        return app != null && app == application;
    }

    static synchronized void install(Application app) {
        resetHooks();
        app.registerActivityLifecycleCallbacks(INSTANCE);
        application = app;
    }

    /** Takes the delegate hook off the application it was installed on. */
    public static synchronized void resetHooks() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(INSTANCE);
            application = null;
        }
    }

    private static void dispatch(Consumer<LifecycleListener> call) {
        LifecycleListener listener = SpaceRuntime.get().getLifecycleListener();
        if (listener != null) {
            call.accept(listener);
        }
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        dispatch(listener -> listener.onActivityPreCreate(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatch(listener -> listener.onActivityCreated(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(listener -> listener.onActivityStarted(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(listener -> listener.onActivityResumed(activity));
        GuestSpaceBall.onActivityResumed(activity);
        PipAnchor.scheduleEnterPip(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch(listener -> listener.onActivityPaused(activity));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(listener -> listener.onActivityStopped(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatch(listener -> listener.onActivitySaveState(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatch(listener -> listener.onActivityDestroyed(activity));
        GuestSpaceBall.onActivityDestroyed(activity);
    }
}
