package com.multi.appspace.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.multi.appspace.Host;
import com.multi.appspace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EvraNiaActivityTest {

    @Test
    public void toolsScreenSaysNoAgentWhileNoGameRuns() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, EvraNiaActivity.class));
        // The agents are read off the main thread from the runtime's memory service.
        String noAgent = host.app.getString(R.string.tools_no_agent);
        View shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shown = Host.find(host.run(100).top().getWindow().getDecorView(), noAgent);
        }
        assertEquals(EvraNiaActivity.class, host.top().getClass());
        assertNotNull(shown);
    }
}
