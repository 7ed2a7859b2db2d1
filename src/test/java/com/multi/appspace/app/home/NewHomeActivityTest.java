package com.multi.appspace.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.product.GuestPackageNames;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewHomeActivityTest {

    @Test
    public void homeListsTheGuestsPutsOneInAndLaunchesIt() {
        Host host = Host.boot("main", System.out);
        // The first game is on the device, the second is not.
        PackageInfo game = new PackageInfo();
        game.packageName = GuestPackageNames.PACKAGES.get(0);
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = new File("target/guest-nte.apk").getAbsolutePath();
        shadowOf(host.app.getPackageManager()).installPackage(game);
        host.start(new Intent(host.app, NewHomeActivity.class)).run(300);

        assertEquals(NewHomeActivity.class, host.top().getClass());
        View home = host.top().getWindow().getDecorView();
        List<String> texts = Host.texts(home);
        for (int id : new int[] {R.string.guest_label_nte, R.string.guest_label_nte_laohu,
                R.string.nte_status_can_put_tools_pending, R.string.nte_status_missing,
                R.string.nte_action_rescan}) {
            assertTrue(texts.toString(), texts.contains(host.app.getString(id)));
        }
        Host.find(home, host.app.getString(R.string.nte_action_put_in)).performClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);

        // The device's APK is installed into the space; the row then reads as installed.
        assertEquals(host.app.getString(R.string.home_put_in_done,
                host.app.getString(R.string.guest_label_nte)), ShadowToast.getTextOfLatestToast());
        assertTrue(SpaceRuntime.get().isInstalled(game.packageName));
        String ready = host.app.getString(R.string.nte_status_playable_tools_unknown);
        host.runUntil(() -> Host.texts(home).contains(ready));
        assertTrue(Host.texts(home).contains(host.app.getString(R.string.nte_action_launch)));

        // Launch starts the game inside the space; the start is recorded.
        Host.find(home, host.app.getString(R.string.nte_action_launch)).performClick();
        host.runUntil(() -> host.top() instanceof MainActivity);
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("Hello from the guest app"));
        assertTrue(ShadowLog.getLogsForTag("GuestLaunchCrash").get(0).msg
                .contains("package=" + game.packageName + " user=0 failure=false stage=start_activity_accepted"));
    }

    @Test
    public void updateCheckAnswers() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, NewHomeActivity.class)).run(300);
        host.top().findViewById(R.id.home_check_update).performClick();
        host.run(500);

        // Firebase policy control's fetcher asks Remote Config, which has no backend here.
        assertEquals(host.app.getString(R.string.host_update_check_failed),
                ShadowToast.getTextOfLatestToast());
    }
}
