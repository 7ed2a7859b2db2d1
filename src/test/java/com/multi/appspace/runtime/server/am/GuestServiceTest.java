package com.multi.appspace.runtime.server.am;

import static org.junit.Assert.assertEquals;

import com.example.guest.GuestService;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GuestServiceTest {

    /** The launched guest starts and binds its service, which runs in the guest's process, answers, and ends. */
    @Test
    public void guestServiceRunsInItsProcessAnswersAndEnds() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        GuestService.events.clear();
        LoadingActivity.launchApp(host.app, "com.example.guest", 0);
        host.runUntil(() -> GuestService.events.contains("onDestroy"));

        assertEquals(Arrays.asList("onCreate in " + Host.PACKAGE + ":p0", "onStartCommand 1", "onBind",
                "answered echo: ping", "onUnbind", "onDestroy"), GuestService.events);
    }
}
