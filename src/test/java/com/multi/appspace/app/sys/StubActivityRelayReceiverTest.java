package com.multi.appspace.app.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.stub.TempProcessAnchorProbeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StubActivityRelayReceiverTest {
    private static final String ACTION = "com.multi.appspace.runtime.action.START_STUB_ACTIVITY";

    @Test
    public void relayBroadcastStartsTheWrappedActivity() {
        Host host = Host.boot(":p0", System.out);
        Intent stub = new Intent().setComponent(
                new ComponentName(host.app, TempProcessAnchorProbeActivity.class));
        host.broadcast(new Intent(ACTION)
                .putExtra("com.multi.appspace.runtime.extra.STUB_INTENT", stub)).run(500);

        assertEquals(0, (int) host.resultCode);
        assertTrue(host.started.contains("activity " + TempProcessAnchorProbeActivity.class.getName()));
    }

    @Test
    public void relayWithoutStubIntentStartsNothing() {
        Host host = Host.boot("main", System.out);
        host.broadcast(new Intent(ACTION)).run(300);

        assertTrue(host.activities.isEmpty());
    }
}
