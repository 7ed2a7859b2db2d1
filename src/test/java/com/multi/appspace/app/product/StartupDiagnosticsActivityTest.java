package com.multi.appspace.app.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;

import com.multi.appspace.Host;
import com.multi.appspace.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartupDiagnosticsActivityTest {

    @Test
    public void exportWritesTheIncidentZipWithThirdPartyNamesAliased() throws Exception {
        Host host = Host.boot("main", System.out);
        // An app of the device was in front a minute ago; then the game, not in the space, fails
        // to launch, and its launch event makes the incident.
        shadowOf(host.app.getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.messenger")
                .setClass("com.example.messenger.ChatActivity").setEventType(UsageEvents.Event.ACTIVITY_RESUMED)
                .setTimeStamp(System.currentTimeMillis() - 60_000L).build());
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", "launch")
                .putExtra("pkg", GuestPackageNames.PACKAGES.get(0))).run(200);
        host.start(new Intent(host.app, StartupDiagnosticsActivity.class));
        String export = host.app.getString(R.string.startup_diagnostics_export);
        host.runUntil(() -> Host.find(host.top().getWindow().getDecorView(), export).isEnabled());
        int toasts = ShadowToast.shownToastCount();
        Host.find(host.top().getWindow().getDecorView(), export).performClick();
        host.runUntil(() -> ShadowToast.shownToastCount() > toasts);

        File[] zips = new File(host.app.getFilesDir(), "diagnostics_v2/exports").listFiles();
        assertEquals(1, zips.length);
        assertEquals(host.app.getString(R.string.startup_diagnostics_exported, zips[0].getName()),
                ShadowToast.getTextOfLatestToast());
        // The entries that name the app, and those that show it under its export alias.
        List<String> leaks = new ArrayList<>();
        List<String> aliased = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                if (text.contains("com.example.messenger")) leaks.add(entry.getName());
                if (text.contains("external_app_1")) aliased.add(entry.getName());
            }
        }
        assertTrue(leaks.toString(), leaks.isEmpty());
        assertTrue(aliased.toString(), aliased.contains("usage_events.json") && aliased.contains("report.txt"));
    }
}
