/*
 * Receives progress reports for one bind attempt of TempProcessAnchorProbeActivity, on the given
 * Handler, and writes them to the activity's log. A report is dropped if the activity is
 * destroyed, if a newer attempt has started, or if it carries no Bundle.
 */
package com.multi.appspace.runtime.client.stub;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

final class ReportReceiver extends ResultReceiver {
        private final TempProcessAnchorProbeActivity activity;
        private final int attempt;

        ReportReceiver(TempProcessAnchorProbeActivity activity, Handler handler, int attempt) {
            super(handler);
            this.activity = activity;
            this.attempt = attempt;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (activity.destroyed || attempt != activity.attempt || resultData == null) {
                return;
            }
            // phase is null when the Bundle has no such key; the whole Bundle is logged after it
            // in any case.
            String phase = resultData.getString("phase");
            activity.appendLog("REPORT attempt=" + attempt + " phase=" + phase + " " + resultData);
        }
    }
