package com.multi.appspace.app.product;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.example.guest.CrashActivity;
import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.crash.CrashStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportDrainTest {

    @Test
    public void guestLaunchFailureDrainsTheGuestCrashSpoolToCrashlytics() {
        Host host = Host.boot("main", System.out);
        // What a guest process's crash store writes when the guest throws.
        CrashStore.prepareGuestStore(host.app, 0, "com.example.guest", "com.example.guest", 10010, 1);
        File spooled = CrashStore.persistCrash(Thread.currentThread(),
                new IllegalStateException("guest activity threw"), CrashStore.PRE_HANDLER_NAME);
        assertNotNull(spooled);

        // The launch monitor that the product delegate installed scans the spools at once.
        LaunchTracker.reportFailure(host.app, "com.example.guest", 0, "activity_create",
                new IllegalStateException("launch failed"));
        host.runUntil(() -> !spooled.exists());

        assertFalse(spooled.exists());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log ->
                log.throwable != null && log.throwable.getMessage().contains("guest activity threw")));
    }

    @Test
    public void aGuestActivityThatThrowsIsPersistedAndTheNextStartDrainsIt() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        ActivityManagerClient.getInstance().startActivityFor(new Intent().setComponent(
                new ComponentName("com.example.guest", CrashActivity.class.getName())), 0);
        host.runUntil(() -> !ShadowLog.getLogsForTag("XApp").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("VaJavaCrashLifecycle").get(0).msg.contains("package=com.example.guest"));

        // The main process starts again; the product delegate drains the guest's spool.
        Host.boot("main", System.out).runUntil(() -> ShadowLog.getLogsForTag("VaJavaCrashDrain").stream()
                .anyMatch(log -> log.msg.contains("uploaded crash")));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log ->
                log.throwable != null && log.throwable.getMessage().contains("guest activity threw")));
    }
}

