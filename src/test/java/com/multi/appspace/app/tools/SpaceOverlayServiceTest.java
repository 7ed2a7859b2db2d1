package com.multi.appspace.app.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.multi.appspace.Host;
import com.multi.appspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpaceOverlayServiceTest {

    @Test
    public void overlayCommandsShowBallPanelHideAndStop() {
        ShadowSettings.setCanDrawOverlays(true);
        Host host = Host.boot("main", System.out);
        assertEquals("SpaceBall", windowsAfter(host, "space-tools-overlay"));
        assertEquals("SpaceOverlay", windowsAfter(host, "space-tools-overlay-panel"));
        assertEquals("SpaceBall", windowsAfter(host, "space-tools-overlay-hide"));
        assertEquals("", windowsAfter(host, "space-tools-overlay-stop"));
    }

    @Test
    public void panelWithoutOverlayPermissionIsRefused() {
        // Robolectric's ShadowSettings grants no overlay permission unless told to.
        Host host = Host.boot("main", System.out);
        SpaceOverlayService.startPanel(host.app, null);
        host.run(100);
        assertEquals(host.app.getString(R.string.overlay_permission_not_granted),
                ShadowToast.getTextOfLatestToast());
    }

    /** Sends the adb command and answers the titles of the overlay windows then on screen. */
    private static String windowsAfter(Host host, String cmd) {
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", cmd)).run(500);
        StringBuilder titles = new StringBuilder();
        for (View window : ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews()) {
            titles.append(((WindowManager.LayoutParams) window.getLayoutParams()).getTitle());
        }
        return titles.toString();
    }
}
