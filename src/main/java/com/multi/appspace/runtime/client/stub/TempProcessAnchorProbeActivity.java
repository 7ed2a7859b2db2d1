/*
 * Holds the state of a service bind probe that it shares with AnchorConnection and ReportReceiver:
 * the current connection, the attempt number, and the bound, connected and destroyed flags.
 * releaseConnection is the single place that clears this state, cancels the wait timeout and
 * unbinds. The connection callbacks, manual release, the timeout and onDestroy all go through it.
 */
package com.multi.appspace.runtime.client.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class TempProcessAnchorProbeActivity extends Activity {
    private static final String TAG = "TempAnchorProbe";

    /**
     * Bound to the main looper, so timeout tasks run on the same thread that updates the log view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Package-private so AnchorConnection and ReportReceiver can read and set these directly. Each
     * callback compares connection to itself, or attempt to its own number, to tell a stale
     * callback from the current one.
     */
    ServiceConnection connection;
    int attempt;
    boolean bound;
    boolean connected;
    boolean destroyed;
    private Runnable timeoutTask;
    private TextView logView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onDestroy() {
        // Set before releasing, so callbacks arriving during or after teardown skip their work or
        // skip writing to the view.
        destroyed = true;
        releaseConnection("activity_destroy");
        super.onDestroy();
    }

    private void startAttempt() {
    }

    private void handleIntent() {
    }

    private void onStartClick(View view) {
        startAttempt();
    }

    private void onReleaseClick(View view) {
        releaseConnection("manual");
    }

    // Releases only if the same attempt is still bound but never connected.
    private void onWaitTimeout(int expectedAttempt) {
        if (connection != null && !connected && attempt == expectedAttempt) {
            releaseConnection("wait_timeout_not_process_death");
        }
    }

    final void appendLog(String line) {
        Log.i(TAG, line);
        // Every line always goes to Logcat; the view is updated only while it exists and the
        // activity is alive.
        if (logView == null || destroyed) return;
        // Once the text passes 12,000 characters it is cleared, so the view holds at most about
        // that much plus the newest line.
        if (logView.length() > 12_000) {
            logView.setText("");
        }
        logView.append(line + "\n");
    }

    final void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = null;
    }

    final void releaseConnection(String reason) {
        cancelTimeout();
        // The old values are captured and the fields cleared before unbinding, so any callback
        // triggered by the unbind sees connection as null and returns early.
        ServiceConnection oldConnection = connection;
        boolean oldBound = bound;
        connection = null;
        bound = false;
        connected = false;
        // Unbinds only if the old connection was marked bound. A RuntimeException from
        // unbindService is logged instead of being thrown.
        if (oldConnection != null && oldBound) {
            try {
                unbindService(oldConnection);
            } catch (RuntimeException e) {
                appendLog("UNBIND_ERROR " + e.getClass().getSimpleName());
            }
        }
        appendLog("RELEASE reason=" + reason);
    }

}
