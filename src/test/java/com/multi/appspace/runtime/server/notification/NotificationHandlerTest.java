package com.multi.appspace.runtime.server.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationHandlerTest {
    private static final String GUEST = "com.example.guest";

    @Test
    public void aGuestNotificationPostedUnderTheHostCarriesTheGuestsAppInfo() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        Notification notification = new Notification.Builder(host.app, "guest")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setCustomContentView(new RemoteViews(host.app.getPackageName(), android.R.layout.simple_list_item_1))
                .build();

        // What the notification proxy does with a guest's post: prepare it, then post it as the host.
        assertTrue(NotificationHandler.get().prepareNotification(0, notification, GUEST));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        manager.notify(1, notification);

        Notification posted = shadowOf(manager).getNotification(1);
        String apk = SpaceRuntime.get().getInstalledPackage(GUEST, 0).apkPath;
        ApplicationInfo info = posted.extras.getParcelable("android.appInfo", ApplicationInfo.class);
        assertEquals(GUEST, info.packageName);
        assertEquals(apk, info.sourceDir);
        assertEquals(apk, core.RuntimeCore.mApplication.get(posted.contentView).sourceDir);
        assertEquals(Icon.TYPE_BITMAP, posted.getSmallIcon().getType());
    }
}
