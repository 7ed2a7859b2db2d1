/*
 * Asks the runtime's content provider for its state through two named call methods and reduces the
 * returned bundles to a RuntimeState or a retry flag. callRuntime catches every failure and
 * returns null, which readState turns into a state with all flags false and all strings null, and
 * isRetryReady turns into false.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.os.Bundle;

import com.multi.appspace.runtime.client.ipc.ContentCallHelper;
import com.multi.appspace.runtime.client.ipc.RuntimeProviderUris;

public final class RuntimeStateReader {

    /**
     * blocked and ready are derived only from the exact decision strings "BLOCKED" and "READY";
     * any other decision leaves both false, while the raw decision is kept.
     */
    public static final class RuntimeState {
        public final boolean blocked;
        public final boolean ready;
        public final String decision;
        public final String failure;
        public final String failureMessage;

        RuntimeState(boolean blocked,
                     boolean ready,
                     String decision,
                     String failure,
                     String failureMessage) {
            this.blocked = blocked;
            this.ready = ready;
            this.decision = decision;
            this.failure = failure;
            this.failureMessage = failureMessage;
        }
    }

    private RuntimeStateReader() {
    }

    public static RuntimeState readState(Context context) {
        Bundle result = callRuntime(context, "com.multi.appspace.runtime.method.RUNTIME_STATE_STATUS");
        if (result == null) {
            // With no answer from the runtime, the state is neither blocked nor ready, so callers
            // see no decision instead of an error.
            return new RuntimeState(false, false, null, null, null);
        }
        String decision = result.getString("com.multi.appspace.runtime.state.DECISION");
        return new RuntimeState(
                "BLOCKED".equals(decision),
                "READY".equals(decision),
                decision,
                result.getString("com.multi.appspace.runtime.state.FAILURE"),
                result.getString("com.multi.appspace.runtime.state.FAILURE_MESSAGE"));
    }

    public static boolean isRetryReady(Context context) {
        Bundle result = callRuntime(context, "com.multi.appspace.runtime.method.RUNTIME_STATE_RETRY");
        // Both a failed call and a missing key read as not ready.
        return result != null
                && result.getBoolean("com.multi.appspace.runtime.state.RETRY_READY", false);
    }

    /**
     * Any throwable from building or making the call, such as an unreachable provider, becomes
     * null here rather than reaching the callers.
     */
    private static Bundle callRuntime(Context context, String method) {
        try {
            return new ContentCallHelper.CallBuilder(context.getApplicationContext(),
                    RuntimeProviderUris.RUNTIME_PROVIDER)
                    .setMethod(method)
                    .call();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
