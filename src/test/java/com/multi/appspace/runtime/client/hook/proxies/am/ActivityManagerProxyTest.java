package com.multi.appspace.runtime.client.hook.proxies.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Singleton;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/** The guest's IActivityManager calls in its process :p0, hooked as ActivityManager hands the service out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivityManagerProxyTest {
    private static final String GUEST = "com.example.guest";

    private static IActivityManager hookedGuest(Host host) throws Throwable {
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, GUEST, 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        new ActivityManagerProxy().run();
        Singleton<IActivityManager> service = ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
        return service.get();
    }

    @Test
    public void theGuestsActivityStartGoesToTheSpace() throws Throwable {
        Host host = Host.boot(":p0", System.out);
        IActivityManager service = hookedGuest(host);
        Activity first = host.top();

        Intent intent = new Intent().setComponent(new ComponentName(GUEST, MainActivity.class.getName()));
        assertEquals(0, service.startActivity(null, GUEST, intent, null, null, null, 0, 0, null, null));
        host.runUntil(() -> host.top() != first);
        assertNotSame(first, host.top());
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void gservicesAnswersTheSpacesAndroidIdInSandboxedMode() throws Throwable {
        Host host = Host.boot(":p0", System.out);
        IActivityManager service = hookedGuest(host);

        Cursor cursor = service.getContentProvider(null, GUEST, "com.google.android.gsf.gservices", 0, true).provider
                .query(null, Uri.parse("content://com.google.android.gsf.gservices"), null,
                        ContentResolver.createSqlQueryBundle(null, new String[]{"android_id"}, null), null);
        cursor.moveToFirst();
        assertEquals(new BigInteger(HClientImpl.get().getDeviceInfo().androidId, 16).clearBit(63).toString(), cursor.getString(1));
    }
}
