package com.multi.appspace.runtime.client.ipc;

import static org.junit.Assert.assertEquals;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.example.guest.GuestService;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import app.runtime.protocol.AnchorProtocol;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnchorClientTest {
    private static final String GUEST = "com.example.guest";

    /**
     * The guest binds its service through slot 0's anchor; while the anchor holds the slot a
     * second prepare is refused, and once the slot's process ends the client releases it; an
     * anchor that no bind took up ends with the process.
     */
    @Test
    public void anchoredBindHoldsItsSlotUntilReleased() throws Exception {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        GuestService.events.clear();
        LoadingActivity.launchApp(host.app, GUEST, 0);
        host.runUntil(() -> GuestService.events.contains("onDestroy"));
        Intent service = new Intent().setClassName(GUEST, GuestService.class.getName());
        IBinder[] bound = new IBinder[1];
        IServiceConnection connection = new IServiceConnection.Stub() {
            @Override
            public void connected(ComponentName name, IBinder binder, boolean dead) {
                bound[0] = binder;
            }
        };

        // As the guest's bind hook would hand over a bind that goes through the anchor.
        assertEquals(1, AnchorClient.bindAnchored(null, HClientImpl.get().getToken(), service, null, connection, 0, 0));
        host.runUntil(() -> bound[0] != null);
        assertEquals("echo: anchored", GuestService.call(bound[0], "anchored"));

        ActivityManagerClient client = ActivityManagerClient.getInstance();
        assertEquals(AnchorProtocol.STATE_REJECTED, client.prepareTempProcessAnchor2(new Binder(), service, 0, null, 0)
                .getString(AnchorProtocol.EXTRA_ANCHOR_STATUS));
        client.killAppByPkg2(GUEST, 0);
        host.run(1000);
        assertEquals(AnchorProtocol.STATE_PREPARED, client.prepareTempProcessAnchor2(new Binder(), service, 0, null, 0)
                .getString(AnchorProtocol.EXTRA_ANCHOR_STATUS));
        // Ending the guest drops the anchor that no bind took up, so the slot can be prepared again.
        client.killAppByPkg2(GUEST, 0);
        assertEquals(AnchorProtocol.STATE_PREPARED, client.prepareTempProcessAnchor2(new Binder(), service, 0, null, 0)
                .getString(AnchorProtocol.EXTRA_ANCHOR_STATUS));
    }
}
