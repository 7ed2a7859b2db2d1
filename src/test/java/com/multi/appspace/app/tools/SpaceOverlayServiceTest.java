package com.multi.appspace.app.tools;

import static org.junit.Assert.assertEquals;

import com.multi.appspace.Host;
import com.multi.appspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpaceOverlayServiceTest {

    @Test
    public void panelWithoutOverlayPermissionIsRefused() {
        // Robolectric's ShadowSettings grants no overlay permission unless told to.
        Host host = Host.boot("main", System.out);
        SpaceOverlayService.startPanel(host.app, null);
        host.run(100);
        assertEquals(host.app.getString(R.string.overlay_permission_not_granted),
                ShadowToast.getTextOfLatestToast());
    }
}
