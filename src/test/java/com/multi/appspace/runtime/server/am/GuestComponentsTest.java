package com.multi.appspace.runtime.server.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.guest.GuestProvider;
import com.example.guest.GuestReceiver;
import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.stub.StubPendingActivity;
import com.multi.appspace.runtime.helper.utils.ActivityUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import app.runtime.protocol.RuntimeProtocol;

/** Guest receivers, providers and pending intents, reached as the hooks reach them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GuestComponentsTest {
    private static final String GUEST = "com.example.guest";

    private static Host bootWithGuest() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        return host;
    }

    @Test
    public void theGuestReceiverRunsInItsProcessAndAnswersAnOrderedBroadcast() {
        Host host = bootWithGuest();
        ActivityManagerClient.getInstance().sendBroadcast2(new Intent(GUEST + ".PING").putExtra("note", "hi"), 0);
        host.run(300);
        assertEquals(GUEST + ".PING note=hi package=" + GUEST, GuestReceiver.got);
        assertTrue(host.app.getSystemService(ActivityManager.class).getRunningAppProcesses().stream()
                .anyMatch(process -> process.processName.equals(Host.PACKAGE + ":p0")));

        host.broadcast(ActivityUtils.toBroadcastIntent(new Intent(GUEST + ".PING").putExtra("note", "again"), 0)).run(300);
        assertEquals(Activity.RESULT_OK, (int) host.resultCode);
        assertEquals("pong again", host.resultData);
    }

    @Test
    public void aPendingIntentOfTheGuestOpensItsActivityThroughTheStub() throws Exception {
        Host host = bootWithGuest();
        // The pending-intent hook makes the guest's pending intent for the stub and registers its
        // sender (Robolectric's pending intents have no sender binder: one stands for it).
        Intent stub = new Intent(host.app, StubPendingActivity.class)
                .putExtra(RuntimeProtocol.EXTRA_INTENT, new Intent().setClassName(GUEST, MainActivity.class.getName()));
        PendingIntent pending = PendingIntent.getActivity(host.app, 0, stub, PendingIntent.FLAG_IMMUTABLE);
        IBinder sender = new Binder();
        ActivityManagerClient.getInstance().addPendingIntent2(sender, GUEST);
        assertEquals(GUEST, ActivityManagerClient.getInstance().getPackageForIntentSender2(sender));

        pending.send();
        host.runUntil(() -> host.top() instanceof MainActivity);
        assertTrue(host.started.contains("activity " + StubPendingActivity.class.getName()));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void theLaunchedGuestReadsItsProviderThroughTheActivityManager() {
        Host host = bootWithGuest();
        GuestProvider.row = null;
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", "launch").putExtra("pkg", GUEST));
        host.runUntil(() -> GuestProvider.row != null);
        assertEquals("1 the guest's row", GuestProvider.row);
    }
}
