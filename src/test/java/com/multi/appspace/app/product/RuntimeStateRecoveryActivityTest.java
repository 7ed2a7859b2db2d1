package com.multi.appspace.app.product;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.runtime.server.BinderProviderTest;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RuntimeStateRecoveryActivityTest {

    /**
     * The update manager and the callbacks set up once per process, and Robolectric keeps statics
     * from test to test:
     * a fresh process has none yet.
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        Field callbacks = RecoveryLifecycleCallbacks.class.getDeclaredField("instance");
        callbacks.setAccessible(true);
        callbacks.set(null, null);
        Field application = HostUpdateManager.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, null);
    }

    @Test
    public void blockedStateShowsThePromptAndItsRetryRecovers() throws IOException, InterruptedException {
        Host host = Host.boot("main", System.out);
        // Legacy files that turn up after a fresh start block the runtime state.
        BinderProviderTest.writeLegacy(host.app, BinderProviderTest.packages('v'));
        host.start(new Intent()).run(1000);
        assertEquals(RuntimeStateRecoveryActivity.class, host.top().getClass());

        Host.find(host.top().getWindow().getDecorView(),
                host.app.getString(R.string.runtime_state_recovery_retry)).performClick();
        // The retry runs on its own thread; the main looper then runs less than the 1200 ms after
        // which a recovered app ends its process.
        Thread.sleep(2000);
        host.run(300);

        assertEquals(host.app.getString(R.string.runtime_state_recovery_recovered),
                ShadowToast.getTextOfLatestToast());
    }
}
