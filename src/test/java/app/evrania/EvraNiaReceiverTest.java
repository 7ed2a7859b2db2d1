package app.evrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.os.RuntimePaths;
import com.multi.appspace.runtime.server.state.StateStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The adb command receiver's package commands, sent as adb sends them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EvraNiaReceiverTest {
    private static final String GUEST = "com.example.guest";

    /** Sends the adb command with its string extras and answers the broadcast's result data. */
    public static String send(Host host, String cmd, String... extras) {
        Intent intent = new Intent("com.multi.appspace.CMD").putExtra("cmd", cmd);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        host.broadcast(intent).run(200);
        return host.resultData;
    }

    private static String apk(String name) {
        return new File("target", name).getAbsolutePath();
    }

    private static PackageInfo installed(Host host) {
        return SpaceRuntime.get().getInstalledPackage(GUEST, 0).getPackageInfo(0);
    }

    @Test
    public void installApkRecordsTheGuestAcrossARestart() {
        Host host = Host.boot("main", System.out);
        String answer = send(host, "install-apk", "path", apk("guest.apk"));

        assertTrue(answer, answer.contains("success=true") && answer.contains("package=" + GUEST));
        // A new start of the app reads the installed package from the database.
        host = Host.boot("main", System.out);
        assertEquals("Guest", installed(host).applicationInfo.loadLabel(host.app.getPackageManager()));
        assertEquals("1.0", installed(host).versionName);
    }

    @Test
    public void newerVersionUpdatesTheRecord() {
        Host host = Host.boot("main", System.out);
        send(host, "install-apk", "path", apk("guest.apk"));
        String answer = send(host, "install-apk", "path", apk("guest-2.apk"));

        assertTrue(answer, answer.contains("update=true"));
        assertEquals(2, installed(host).versionCode);
    }

    @Test
    public void aFileThatIsNoApkFailsWithItsReason() {
        Host host = Host.boot("main", System.out);
        String answer = send(host, "install-apk", "path", new File("pom.xml").getAbsolutePath());

        assertTrue(answer, answer.contains("success=false") && answer.contains("not an APK"));
        assertTrue(new StateStore(host.app).loadPackages().isEmpty());
    }

    @Test
    public void anEmptyPathIsAskedFor() {
        Host host = Host.boot("main", System.out);
        assertEquals("Please tell me the package path!!", send(host, "install-apk", "path", ""));
    }

    @Test
    public void clearDataThenUninstallRemoveTheGuestsFolders() throws Exception {
        Host host = Host.boot("main", System.out);
        send(host, "install-apk", "path", apk("guest.apk"));
        File data = new File(RuntimePaths.getPackageDataDir(0, GUEST), "prefs.xml");
        assertTrue(data.createNewFile());

        assertEquals("Clear data " + GUEST + " success=true", send(host, "clear-data", "pkg", GUEST));
        assertFalse(data.exists());
        assertEquals("Uninstall " + GUEST + " success=true", send(host, "uninstall", "pkg", GUEST));
        assertNull(SpaceRuntime.get().getInstalledPackage(GUEST, 0));
        assertFalse(RuntimePaths.getPackageFile(GUEST).exists());
        assertTrue(new StateStore(host.app).loadPackages().isEmpty());
    }

    @Test
    public void reinstallHostOfAPackageNotOnTheDeviceKeepsTheGuest() {
        Host host = Host.boot("main", System.out);
        send(host, "install-apk", "path", apk("guest.apk"));

        assertEquals("Can not found " + GUEST + " outside! uninstall=false", send(host, "reinstall-host", "pkg", GUEST));
        assertEquals("1.0", installed(host).versionName);
    }

    @Test
    public void outsideVisibilityFollowsTheCommands() {
        Host host = Host.boot("main", System.out);
        String pkg = "org.telegram.messenger";
        assertEquals("Outside package " + pkg + " visible=true", send(host, "visible-outside", "pkg", pkg));
        assertEquals("Outside package " + pkg + " visible=false", send(host, "hide-outside", "pkg", pkg));
        assertFalse(SpaceRuntime.get().isOutsidePackageVisible(pkg));
    }

    @Test
    public void launchStartsTheGuestInItsProcessAndRebootEndsIt() {
        Host host = Host.boot("main", System.out);
        send(host, "install-apk", "path", apk("guest.apk"));
        send(host, "launch", "pkg", GUEST);
        host.runUntil(() -> host.top() instanceof MainActivity);

        Activity guest = host.top();
        assertEquals("Hello from the guest app", Host.texts(guest.getWindow().getDecorView()).get(0));
        assertTrue(SpaceRuntime.get().isAppRunning(GUEST, 0));
        assertEquals(GUEST, HClientImpl.get().getCurrentPackage());
        send(host, "reboot");
        assertFalse(SpaceRuntime.get().isAppRunning(GUEST, 0));
        assertTrue(guest.isFinishing());
    }

    @Test
    public void launchOfAPackageNotInstalledFailsWithoutAProcess() {
        Host host = Host.boot("main", System.out);
        send(host, "launch", "pkg", GUEST);

        assertEquals("Launch " + GUEST + " failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("GuestLaunchCrash").get(0).msg.contains("stage=launch_intent_missing"));
        ActivityManager am = host.app.getSystemService(ActivityManager.class);
        assertEquals(1, am.getRunningAppProcesses().size());
    }
}
