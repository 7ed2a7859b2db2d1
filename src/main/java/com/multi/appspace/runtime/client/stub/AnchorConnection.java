/*
 * Tracks one bind attempt of TempProcessAnchorProbeActivity to a service and feeds the outcome
 * back into that activity's shared fields. Every callback first checks that the activity's current
 * connection is still this object, so callbacks from an attempt that was already released are
 * ignored. A successful connect marks the activity connected, stops its wait timeout and logs the
 * result. A disconnect, a dead binding or a null binding each hand off to releaseConnection with a
 * distinct reason.
 */
package com.multi.appspace.runtime.client.stub;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;

final class AnchorConnection implements ServiceConnection {
        private final TempProcessAnchorProbeActivity activity;
        private final int attempt;

        AnchorConnection(TempProcessAnchorProbeActivity activity, int attempt) {
            this.activity = activity;
            this.attempt = attempt;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connect also needs the activity alive and still marked bound; once
            // releaseConnection has cleared those, a late connect changes nothing.
            if (activity.destroyed || activity.connection != this || !activity.bound) return;
            activity.connected = true;
            activity.cancelTimeout();
            activity.appendLog("CONNECTED attempt=" + attempt
                    + " callerPid=" + Process.myPid()
                    + " component=" + name
                    + " binderPresent=" + (service != null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // No destroyed check is needed here, because releaseConnection is safe to repeat and
            // the activity's logging skips the view once destroyed.
            if (activity.connection != this) return;
            activity.releaseConnection("disconnected");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            if (activity.connection != this) return;
            activity.releaseConnection("binding_died");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            if (activity.connection != this) return;
            activity.releaseConnection("null_binding");
        }
    }
