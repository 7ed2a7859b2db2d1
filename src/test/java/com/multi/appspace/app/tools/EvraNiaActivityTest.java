package com.multi.appspace.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.multi.appspace.Host;
import com.multi.appspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EvraNiaActivityTest {

    @Test
    public void toolsCommandShowsPanelWithNoAgentWhileNoGameRuns() {
        Host host = Host.boot("main", System.out);
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", "space-tools-ui"));
        // The agents are read off the main thread from the runtime's memory service.
        String noAgent = host.app.getString(R.string.tools_no_agent);
        View shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shown = Host.find(host.run(100).top().getWindow().getDecorView(), noAgent);
        }
        assertEquals(EvraNiaActivity.class, host.top().getClass());
        assertNotNull(shown);
    }

    @Test
    public void mapWithoutOverlayPermissionAsksForIt() {
        // Robolectric's ShadowSettings grants no overlay permission unless told to.
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, EvraNiaActivity.class));
        Host.find(host.top().getWindow().getDecorView(), host.app.getString(R.string.tools_map)).performClick();
        assertEquals(host.app.getString(R.string.overlay_permission_required), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.app).getNextStartedActivity().getAction());
    }
}
