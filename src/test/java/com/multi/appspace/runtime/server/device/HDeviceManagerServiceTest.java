package com.multi.appspace.runtime.server.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.server.state.StateStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HDeviceManagerServiceTest {
    private static final String GUEST = "com.example.guest";

    private static String launchedAndroidId() {
        Host host = Host.boot("main", System.out);
        LoadingActivity.launch(host.app, GUEST, 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        return HClientImpl.get().getDeviceInfo().androidId;
    }

    @Test
    public void theGuestsAndroidIdComesFromTheSpaceAndStaysAcrossStarts() {
        Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        String androidId = launchedAndroidId();

        assertTrue(androidId, androidId.matches("[0-9a-f]{16}"));
        assertEquals(androidId, new StateStore(SpaceRuntime.get().getContext()).loadDeviceInfo(0).androidId);
        assertEquals(androidId, launchedAndroidId());
    }
}
