package com.multi.appspace.app.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.home.NewHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TaskManageActivityTest {

    @Test
    public void homeOpensTheRunningAppsWithNoGuestRunning() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, NewHomeActivity.class)).run(300);
        host.top().findViewById(R.id.home_task_manage).performClick();
        host.run(300);

        assertEquals(TaskManageActivity.class, host.top().getClass());
        // The only running process is the host's own, which is no guest's.
        ListView list = host.top().findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
    }
}
