package com.multi.appspace.runtime.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.IClipboard;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.hook.proxies.clipboard.ClipboardServiceHook;
import com.multi.appspace.runtime.client.hook.proxies.pm.PackageManagerProxy;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/** The hook layer of a guest process: installed as the guest's process starts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InvocationStubManagerTest {
    private static final String GUEST = "com.example.guest";
    private final InvocationStubManager manager = InvocationStubManager.getInstance();

    private static void launchGuest(Host host) {
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, GUEST, 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("HookBinder").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void theGuestsProcessInstallsItsProxiesOnce() {
        launchGuest(Host.boot("main", System.out));

        assertTrue(ShadowLog.getLogsForTag("SpaceRuntime").stream()
                .anyMatch(log -> log.msg.equals("hook proxies installed in " + Host.PACKAGE + ":p0")));
        assertTrue(logged("hooked service clipboard"));
        assertThrows(IllegalStateException.class, manager::initialize);
    }

    @Test
    public void theGuestsCallsAnswerFromTheSpaceOrGoOutAsTheHosts() throws Exception {
        Host host = Host.boot("main", System.out);
        List<String> calls = new ArrayList<>();
        ShadowServiceManager.addBinderService("clipboard", IClipboard.class, (IClipboard) Proxy.newProxyInstance(
                IClipboard.class.getClassLoader(), new Class<?>[]{IClipboard.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        launchGuest(host);

        ((IClipboard) manager.getInvocationStub(ClipboardServiceHook.class).getProxyInterface())
                .getPrimaryClip(GUEST, null, 0, 0);
        PackageInfo info = ((IPackageManager) manager.getInvocationStub(PackageManagerProxy.class)
                .getProxyInterface()).getPackageInfo(GUEST, 0L, 0);

        assertEquals(List.of("getPrimaryClip[" + Host.PACKAGE + ", null, 0, 0]"), calls);
        assertEquals("1.0", info.versionName);
        assertTrue(info.applicationInfo.sourceDir.contains("virtual/data/app/" + GUEST));
    }

    @Test
    public void aServiceTheDeviceLacksIsSkippedAndTheOthersInstall() {
        Host host = Host.boot("main", System.out);
        ShadowServiceManager.setServiceAvailability("clipboard", false);
        launchGuest(host);

        assertTrue(logged("no service clipboard: skipped"));
        assertTrue(logged("hooked service audio"));
    }
}
