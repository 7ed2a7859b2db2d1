package com.multi.appspace.runtime.client.hook.delegate;

import android.app.Instrumentation;

import com.multi.appspace.runtime.client.core.SpaceRuntime;

/** The Instrumentation this process's ActivityThread runs activities through. */
final class InstrumentationHolder {
    private InstrumentationHolder() {
    }

    static Instrumentation getInstrumentation() {
        return SpaceRuntime.mainThread().getInstrumentation();
    }
}
