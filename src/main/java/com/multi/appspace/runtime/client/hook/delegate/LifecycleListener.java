package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/** Told of a guest process's start-up and of its activities' lifecycle. */
public interface LifecycleListener {

    /** The guest's application is made, before its onCreate runs. */
    void onAppCreated(Application app);

    /** The guest's application has run its onCreate. */
    void onAppAttached(Application app);

    void onIntentReceived(Intent intent);

    void onActivityPreCreate(Activity activity);

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivitySaveState(Activity activity);
}
