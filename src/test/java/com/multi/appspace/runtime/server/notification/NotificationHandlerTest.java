package com.multi.appspace.runtime.server.notification;

import static org.junit.Assert.assertEquals;

import android.app.INotificationManager;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.InvocationStubManager;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.proxies.notification.NotificationManagerProxy;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationHandlerTest {
    private static final String GUEST = "com.example.guest";

    @Test
    public void aGuestNotificationPostedUnderTheHostCarriesTheGuestsAppInfo() throws Exception {
        Host host = Host.boot("main", System.out);
        List<Object[]> posted = new ArrayList<>();
        ShadowServiceManager.addBinderService("notification", INotificationManager.class,
                (INotificationManager) Proxy.newProxyInstance(INotificationManager.class.getClassLoader(),
                        new Class<?>[]{INotificationManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("enqueueNotificationWithTag")) {
                                posted.add(args);
                            }
                            return null;
                        }));
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, GUEST, 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        Notification notification = new Notification.Builder(host.top(), "guest")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setCustomContentView(new RemoteViews(Host.PACKAGE, android.R.layout.simple_list_item_1))
                .setPublicVersion(new Notification.Builder(host.top(), "guest")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setCustomContentView(new RemoteViews(Host.PACKAGE, android.R.layout.simple_list_item_1)).build())
                .build();

        // The guest's post, through its process's notification proxy.
        ((INotificationManager) InvocationStubManager.getInstance().getInvocationStub(NotificationManagerProxy.class)
                .getProxyInterface()).enqueueNotificationWithTag(GUEST, GUEST, null, 1, notification, 0);

        assertEquals(1, posted.size());
        assertEquals(Host.PACKAGE, posted.get(0)[0]);
        String apk = SpaceRuntime.get().getInstalledPackage(GUEST, 0).apkPath;
        ApplicationInfo info = notification.extras.getParcelable("android.appInfo", ApplicationInfo.class);
        assertEquals(GUEST, info.packageName);
        assertEquals(apk, info.sourceDir);
        assertEquals(apk, core.RuntimeCore.mApplication.get(notification.contentView).sourceDir);
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        // The public version, shown on the lock screen, is fixed too.
        assertEquals(apk, core.RuntimeCore.mApplication.get(notification.publicVersion.contentView).sourceDir);
    }
}
