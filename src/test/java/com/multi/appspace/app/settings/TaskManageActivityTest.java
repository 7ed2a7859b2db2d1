package com.multi.appspace.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.example.guest.MainActivity;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.app.home.NewHomeActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;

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

    @Test
    public void aLaunchedGuestIsListedUntilItIsStopped() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, "com.example.guest", 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        Activity guest = host.top();
        host.start(new Intent(host.app, TaskManageActivity.class)).run(300);

        ListView list = host.top().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View screen = host.top().getWindow().getDecorView();
        assertTrue(Host.texts(screen).contains("com.example.guest"));
        Host.find(screen, host.app.getString(R.string.task_manage_uninstall)).performClick();
        host.runUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        // The list is changed on the main thread, where the list view hears of it at once.
        assertEquals(0, list.getCount());
        assertTrue(guest.isFinishing());
    }
}
