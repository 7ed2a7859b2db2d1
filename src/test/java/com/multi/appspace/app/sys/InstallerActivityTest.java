package com.multi.appspace.app.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.home.models.AppInfo;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InstallerActivityTest {

    // The build's resource package is an APK of this app.
    private static final File APK = new File("target/resources.ap_").getAbsoluteFile();

    private static Host open(Uri apk, ArrayList<AppInfo> apps) {
        Host host = Host.boot("main", System.out);
        return host.start(new Intent(Intent.ACTION_VIEW).setClass(host.app, InstallerActivity.class)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .putParcelableArrayListExtra("va.extra.APP_INFO_LIST", apps)).run(500);
    }

    @Test
    public void apkFileShowsThePromptAndInstallShowsTheOutcome() {
        Host host = open(Uri.fromFile(APK), null);
        View screen = host.top().getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains(
                host.app.getString(R.string.install_package, Host.PACKAGE)));

        Host.find(screen, host.app.getString(R.string.install)).performClick();
        host.run(500);
        // The space's package service can't install yet, so the runtime answers with a failure.
        assertNotNull(Host.find(screen, host.app.getString(R.string.install_fail,
                "the space's package service cannot install packages yet")));
    }

    @Test
    public void appListInstallsThroughTheInstallerAndShowsTheFailure() {
        AppInfo app = new AppInfo();
        app.path = APK.getPath();
        app.packageName = Host.PACKAGE;
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(app);
        Host host = open(null, apps);

        assertNotNull(Host.find(host.top().getWindow().getDecorView(), host.app.getString(R.string.install_fail,
                "the space's package service cannot install packages yet")));
    }

    @Test
    public void unreadableUriShowsTheReadFailure() {
        Host host = open(Uri.parse("content://com.multi.appspace.missing/app.apk"), null);

        assertEquals(host.app.getString(R.string.apk_import_read_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(host.activities.get(0).isFinishing());
    }

    @Test
    public void shareWithNoTargetInTheSpaceFinishes() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(Intent.ACTION_SEND).setClass(host.app, ShareBridgeActivity.class)
                .setType("text/plain")).run(300);

        Activity share = host.activities.get(0);
        assertTrue(share.isFinishing());
    }
}
