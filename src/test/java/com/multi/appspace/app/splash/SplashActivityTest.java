package com.multi.appspace.app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.multi.appspace.Host;
import com.multi.appspace.app.home.NewHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashActivityTest {

    @Test
    public void launcherShowsSplashThenHome() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent()).run(2000);

        assertEquals(SplashActivity.class, host.activities.get(0).getClass());
        assertTrue(host.activities.get(0).isFinishing());
        assertEquals(NewHomeActivity.class, host.top().getClass());
    }
}
