package com.multi.appspace.runtime.client.hook.proxies.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;

import app.evrania.EvraNiaReceiverTest;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The guest's IPackageManager calls in its process :p0, hooked as ActivityThread hands the service out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PackageManagerProxyTest {
    private static final String DEVICE_APP = "com.android.chrome";

    @Test
    public void aDevicePackageIsSeenOnlyWhileVisibleOutside() throws Exception {
        Host host = Host.boot(":p0", System.out);
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = DEVICE_APP;
        chrome.versionName = "120.0";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = DEVICE_APP;
        shadowOf(host.app.getPackageManager()).installPackage(chrome);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, "com.example.guest", 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        IPackageManager service = ActivityThread.getPackageManager();

        assertNull(service.getPackageInfo(DEVICE_APP, 0L, 0));
        EvraNiaReceiverTest.send(host, "visible-outside", "pkg", DEVICE_APP);
        assertEquals("120.0", service.getPackageInfo(DEVICE_APP, 0L, 0).versionName);
        EvraNiaReceiverTest.send(host, "hide-outside", "pkg", DEVICE_APP);
        assertNull(service.getPackageInfo(DEVICE_APP, 0L, 0));
    }
}
