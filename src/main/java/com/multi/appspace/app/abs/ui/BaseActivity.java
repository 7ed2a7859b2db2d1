package com.multi.appspace.app.abs.ui;

import android.app.Activity;
import android.content.Context;

import com.multi.appspace.app.product.LocaleSettings;

import org.jdeferred.android.AndroidDeferredManager;

/**
 * Base of the app's own screens: a plain Activity that can run work in the background and get its
 * done/fail callbacks on the main thread.
 */
public class BaseActivity extends Activity {

    /** Like SettingsActivity, each screen runs in the language chosen in Settings. */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleSettings.wrapBaseContext(newBase));
    }

    /** The deferred manager: {@code defer().when(work).done(...)} runs work off the main thread. */
    protected AndroidDeferredManager defer() {
        return AsyncTaskRunner.manager();
    }

    protected Context getContext() {
        return this;
    }
}
