package com.multi.appspace.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static app.evrania.EvraNiaReceiverTest.send;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.File;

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
    public void toolsCommandListsTheGuestsAgentOnlyOnceItRuns() {
        Host host = Host.boot("main", System.out);
        assertNotNull(panelShows(host, host.app.getString(R.string.tools_no_agent)));
        assertEquals(EvraNiaActivity.class, host.top().getClass());
        send(host, "install-apk", "path", new File("target/guest.apk").getAbsolutePath());
        send(host, "launch", "pkg", "com.example.guest");
        assertNotNull(panelShows(host, "com.example.guest · com.example.guest · pid 1001"));
    }

    /** Sends space-tools-ui and answers the view with the text once the panel has read the agents. */
    private static View panelShows(Host host, String text) {
        send(host, "space-tools-ui");
        // The agents are read off the main thread from the runtime's memory service.
        View shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shown = Host.find(host.run(100).top().getWindow().getDecorView(), text);
        }
        return shown;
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
