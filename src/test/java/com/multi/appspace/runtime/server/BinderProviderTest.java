package com.multi.appspace.runtime.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.server.interfaces.IServiceFetcher;

import compat.BundleExtras;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/** The runtime server's start, as the host runs it: the provider comes up in the process it runs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BinderProviderTest {
    private static final Uri PROVIDER = Uri.parse("content://com.multi.appspace.runtime.service.BinderProvider");
    private static final String STATE = "com.multi.appspace.runtime.state.";
    private static final String[] SERVICES = {"package", "activity", "user", "app", "job",
            "notification", "account", "vs", "device", "virtual-loc", "v3-control", "memory",
            "process-memory-diagnostics"};

    private static Bundle call(Application app, String method) {
        return app.getContentResolver().call(PROVIDER, method, null, null);
    }

    @Test
    public void startCreatesTheRuntimeAndBootsTheServer() throws Exception {
        Host host = Host.boot(":x", System.out).run(500);

        assertSame(host.app, SpaceRuntime.get().getContext());
        assertTrue(SpaceRuntime.get().isServerProcess());
        IServiceFetcher fetcher = IServiceFetcher.Stub.asInterface(BundleExtras.getBinder(
                call(host.app, "@"), "com.multi.appspace.runtime.extra.BINDER"));
        for (String name : SERVICES) {
            IBinder binder = fetcher.getService(name);
            assertNotNull(name, binder);
            assertTrue(name, binder.pingBinder());
        }
        assertEquals("READY", call(host.app, "com.multi.appspace.runtime.method.RUNTIME_STATE_STATUS")
                .getString(STATE + "DECISION"));
    }

    @Test
    public void daemonStartPostsItsNotification() {
        Host host = Host.boot("main", System.out).run(500);

        assertTrue(host.started.contains("service com.multi.appspace.runtime.client.stub.DaemonService"));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void legacyPackagesMigrate() throws IOException {
        writeLegacy(RuntimeEnvironment.getApplication(), packages('v'));
        Host host = Host.boot("main", System.out);

        Bundle status = call(host.app, "com.multi.appspace.runtime.method.RUNTIME_STATE_STATUS");
        assertEquals("READY", status.getString(STATE + "DECISION"));
        assertEquals("READY_LEGACY", status.getString(STATE + "BOOTSTRAP"));
    }

    @Test
    public void corruptLegacyPackagesStopTheStartWithTheirReason() throws IOException {
        writeLegacy(RuntimeEnvironment.getApplication(), packages('x'));
        Host host = Host.boot("main", System.out);

        Bundle status = call(host.app, "com.multi.appspace.runtime.method.RUNTIME_STATE_STATUS");
        assertEquals("BLOCKED", status.getString(STATE + "DECISION"));
        assertEquals("java.io.IOException", status.getString(STATE + "FAILURE"));
        assertEquals("packages.ini magic mismatch", status.getString(STATE + "FAILURE_MESSAGE"));
    }

    @Test
    public void legacyFilesAfterAFreshStartBlockItAndRetryQuarantinesAndMigrates() throws IOException {
        Host host = Host.boot("main", System.out);
        writeLegacy(host.app, packages('v'));

        Bundle status = call(host.app, "com.multi.appspace.runtime.method.RUNTIME_STATE_STATUS");
        assertEquals("BLOCKED", status.getString(STATE + "DECISION"));
        assertEquals("legacy_files_after_ready_fresh", status.getString(STATE + "FAILURE"));

        Bundle retry = call(host.app, "com.multi.appspace.runtime.method.RUNTIME_STATE_RETRY");
        assertTrue(retry.getBoolean(STATE + "RETRY_READY"));
        assertEquals("READY_LEGACY", retry.getString(STATE + "BOOTSTRAP"));
        String[] quarantined = new File(host.app.getDatabasePath("runtime_state.db").getParentFile(),
                "state-quarantine").list();
        assertEquals(1, quarantined.length);
        assertTrue(quarantined[0].startsWith("failed-migration-retry-"));
    }

    /** A packages.ini with no package, under the given first letter of its magic ('v' is right). */
    public static byte[] packages(char magic) {
        Parcel parcel = Parcel.obtain();
        parcel.writeCharArray(new char[]{magic, 'p', 'k', 'g'});
        parcel.writeInt(3);
        parcel.writeInt(0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    public static void writeLegacy(Application app, byte[] data) throws IOException {
        File file = new File(app.getDataDir(), "virtual/data/app/system/packages.ini");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
