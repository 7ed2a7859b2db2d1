/*
 * Records every uncaught exception through the crash store first, then ends the process only when
 * the failing thread is the main looper's thread.
 */
package com.multi.appspace.app.delegate;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.util.Log;

import com.multi.appspace.runtime.client.core.CrashHandler;
import com.multi.appspace.runtime.client.crash.CrashStore;

public class BaseCrashHandler implements CrashHandler {
    
    protected static final String TAG = "XApp";

    @SuppressLint("ApplySharedPref")
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CrashStore.persistCrash(thread, throwable, "BASE_CRASH_HANDLER");
        // This check decides the outcome: a sub-thread failure is logged and the method returns,
        // so the process keeps running.
        if(thread == Looper.getMainLooper().getThread()){
            Log.e(TAG, "uncaught exception of main thread: " + thread, throwable);
            System.exit(0);
        } else {
            Log.e(TAG, "ignore uncaught exception of sub thread: " + thread, throwable);
        }
    }
}
