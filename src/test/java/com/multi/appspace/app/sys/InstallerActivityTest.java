package com.multi.appspace.app.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.home.models.AppInfo;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallerActivityTest {

    private static final File APK = new File("target/guest.apk").getAbsoluteFile();
    private static final String GUEST = "com.example.guest";

    private static Host open(Uri apk, ArrayList<AppInfo> apps) {
        Host host = Host.boot("main", System.out);
        return host.start(new Intent(Intent.ACTION_VIEW).setClass(host.app, InstallerActivity.class)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .putParcelableArrayListExtra("va.extra.APP_INFO_LIST", apps)).run(500);
    }

    /** Runs the looper until the screen shows the text, as a person waits for it. */
    private static View await(Host host, String text) {
        View screen = host.top().getWindow().getDecorView();
        host.runUntil(() -> Host.find(screen, text) != null);
        return Host.find(screen, text);
    }

    @Test
    public void apkFileShowsThePromptAndInstallsIt() {
        Host host = open(Uri.fromFile(APK), null);
        View screen = host.top().getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains(host.app.getString(R.string.install_package, GUEST)));

        Host.find(screen, host.app.getString(R.string.install)).performClick();
        assertNotNull(await(host, host.app.getString(R.string.install_complete)));
        assertTrue(SpaceRuntime.get().isInstalled(GUEST));
    }

    @Test
    public void apkFileGoneBeforeTheInstallShowsTheFailureAlone() throws Exception {
        File apk = new File("target/guest-gone.apk").getAbsoluteFile();
        Files.copy(APK.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Host host = open(Uri.fromFile(apk), null);
        View screen = host.top().getWindow().getDecorView();
        assertTrue(apk.delete());

        Host.find(screen, host.app.getString(R.string.install)).performClick();
        BooleanSupplier failureShown = () -> Host.texts(screen).stream().anyMatch(text -> text.startsWith("Install failed:"));
        host.runUntil(failureShown);
        assertTrue(failureShown.getAsBoolean());
        List<String> texts = Host.texts(screen);
        assertFalse(texts.contains(host.app.getString(R.string.install_complete_and_open)));
        assertFalse(texts.contains(host.app.getString(R.string.add_app_loading_complete, GUEST)));
    }

    @Test
    public void appListInstallsThroughTheInstaller() {
        AppInfo app = new AppInfo();
        app.path = APK.getPath();
        app.packageName = GUEST;
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(app);
        Host host = open(null, apps);

        assertNotNull(await(host, host.app.getString(R.string.install_complete_and_open)));
        assertTrue(SpaceRuntime.get().isInstalled(GUEST));
    }

    @Test
    public void unreadableUriShowsTheReadFailure() {
        Host host = open(Uri.parse("content://com.multi.appspace.missing/app.apk"), null);

        assertEquals(host.app.getString(R.string.apk_import_read_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activities.get(0).isFinishing());
    }

    @Test
    public void shareListsTheGuestsThatTakeIt() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(APK.getPath(), 4);
        host.start(new Intent(Intent.ACTION_SEND).setClass(host.app, ShareBridgeActivity.class)
                .setType("text/plain")).run(300);

        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("Guest"));
    }
}
