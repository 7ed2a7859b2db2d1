package com.multi.appspace.runtime.server.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.os.RuntimePaths;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.server.pm.HAppManagerService;
import com.multi.appspace.runtime.server.state.StateStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HActivityManagerServiceTest {
    private static final String GUEST = "com.example.guest";

    @Test
    public void anActivityTheGuestStartsHasTheGuestAsItsCaller() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, GUEST, 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        Activity first = host.top();
        IBinder firstToken = apprefs.ActivityFields.mToken.get(first);

        // The guest starts another of its activities from the first, as its activity hook does.
        Intent next = new Intent().setComponent(new ComponentName(GUEST, MainActivity.class.getName()));
        assertEquals(0, ActivityManagerClient.getInstance().startActivity2(next, null, firstToken, null, null, 0, 0));
        host.runUntil(() -> host.top() != first);
        IBinder secondToken = apprefs.ActivityFields.mToken.get(host.top());

        ActivityManagerClient client = ActivityManagerClient.getInstance();
        assertEquals(GUEST, client.getCallingPackage2(secondToken));
        assertEquals(new ComponentName(GUEST, MainActivity.class.getName()), client.getActivityClassForToken2(secondToken));
        // The first was started from the host's loading screen, no guest activity.
        assertNull(client.getCallingPackage2(firstToken));
    }

    @Test
    public void aGuestLaunchedForAnotherUserRunsWithThatUsersData() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        // The package is installed for user 1 too, as a migrated state can hold it.
        InstalledPackage pkg = SpaceRuntime.get().getInstalledPackage(GUEST, 0);
        pkg.installedUsers = new int[]{0, 1};
        new StateStore(host.app).savePackage(pkg, System.currentTimeMillis());
        HAppManagerService.get().scanApps();
        LoadingActivity.launch(host.app, GUEST, 1);
        host.runUntil(() -> host.top() instanceof MainActivity);

        // The guest's application keeps its files in user 1's data folder.
        assertEquals(RuntimePaths.getPackageDataDir(1, GUEST).getPath(),
                host.top().getApplication().getApplicationInfo().dataDir);
    }

    @Test
    public void eachGuestTakesItsOwnSlotAndEndsAlone() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        SpaceRuntime.get().installPackage(new File("target/guest-nte.apk").getAbsolutePath(), 0);
        LoadingActivity.launchApp(host.app, GUEST, 0);
        host.runUntil(() -> SpaceRuntime.get().isAppRunning(GUEST, 0));
        LoadingActivity.launchApp(host.app, "com.hottagames.nte", 0);
        host.runUntil(() -> SpaceRuntime.get().isAppRunning("com.hottagames.nte", 0));

        // The second guest's stub runs in the next slot's process.
        assertTrue(host.app.getSystemService(ActivityManager.class).getRunningAppProcesses().stream()
                .anyMatch(process -> process.processName.equals(Host.PACKAGE + ":p1")));
        ActivityManagerClient client = ActivityManagerClient.getInstance();
        assertTrue(client.isAppProcess2(GUEST) && client.isAppProcess2("com.hottagames.nte"));
        client.killAppByPkg2(GUEST, 0);
        assertFalse(SpaceRuntime.get().isAppRunning(GUEST, 0));
        assertTrue(SpaceRuntime.get().isAppRunning("com.hottagames.nte", 0));
    }
}
