package com.multi.appspace.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.example.guest.MainActivity;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.app.home.NewHomeActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.time.Duration;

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
    public void aLaunchedGuestIsListedUntilItIsStopped() throws Exception {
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
        host.run(100);
        // The reload comes 300 ms after the press. Its load runs in the background while the main
        // thread waits, and until the main thread takes the new list the list view's rows stand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < 40 && list.getAdapter().getCount() != 0; i++) Thread.sleep(25);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        host.runUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(guest.isFinishing());
    }
}
