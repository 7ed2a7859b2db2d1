package com.multi.appspace.app.product;

import static org.junit.Assert.assertTrue;

import android.app.ApplicationExitInfo;
import android.os.Process;

import com.multi.appspace.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivityManager;

/** Its own sandbox: the collection runs once per process, at the main process's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(instrumentedPackages = "com.multi.appspace.app.product")
public class ExitLedgerCollectorTest {

    @Test
    public void startCollectsTheExitHistoryIntoTheLedger() {
        // A guest process of the space that the system ended before this start.
        new ShadowActivityManager().addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4242).setRealUid(Process.myUid()).setProcessName(Host.PACKAGE + ":p0")
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis() - 60_000L)
                .build());
        Host host = Host.boot("main", System.out);
        host.runUntil(() -> ExitLedgerCollector.describe(host.app).contains("inserted=1"));
        String status = ExitLedgerCollector.describe(host.app);
        assertTrue(status, status.contains("exitLedger=OK") && status.contains(" records=1 "));
    }
}
