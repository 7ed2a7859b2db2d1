package com.multi.appspace.runtime.client.hook.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Singleton;

import com.example.guest.ProbeActivity;
import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.proxies.am.ActivityManagerProxy;
import com.multi.appspace.runtime.client.ipc.ContentCallHelper;
import com.multi.appspace.runtime.client.ipc.V3ControlClient;
import com.multi.appspace.runtime.client.stub.StubAuthorityResolver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/** The fake activity runtime in the guest process :p0, driven by its control commands. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FakeActivityRuntimeTest {
    private static final String GUEST = "com.example.guest";
    private static final String ACTION = "com.multi.appspace.runtime.action.V2C_INPUT";
    private static final String FIRST_ONLY = "stack=[com.example.guest/.ProbeActivity{resumed}]";

    /** The runtime on (adb's setprop) for the guest, which runs .ProbeActivity in :p0. */
    private static Host launched() {
        SystemProperties.set("debug.hyper.fake_ams", "1");
        SystemProperties.set("debug.hyper.fake_ams_observe_only", "0");
        SystemProperties.set("debug.hyper.target_package", GUEST);
        Host host = Host.boot(":p0", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        assertEquals("fake_ams_launch handled=true resultCode=0 reason=local launch ok",
                send(host, "fake_ams_launch", "package", GUEST, "activity", ".ProbeActivity"));
        return host;
    }

    private static String send(Host host, String cmd, Object... extras) {
        host.broadcast(command(cmd, extras)).run(200);
        return host.resultData;
    }

    private static Intent command(String cmd, Object... extras) {
        Intent intent = new Intent(ACTION).putExtra("cmd", cmd);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (int) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return intent;
    }

    /** The guest's startActivity, through its process's hooked activity manager. */
    private static void startSecond() throws Throwable {
        new ActivityManagerProxy().run();
        Singleton<IActivityManager> service = ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
        Intent intent = new Intent().setClassName(GUEST, ProbeActivity.Second.class.getName());
        assertEquals(0, service.get().startActivity(null, GUEST, intent, null, null, null, 0, 0, null, null));
    }

    @Test
    public void aHandledLaunchRunsInThisProcessAndFinishAndBackReturnToThePrevious() throws Throwable {
        Host host = launched();
        FakeActivityRuntime runtime = FakeActivityRuntime.getInstance();
        Activity first = runtime.getTopActivity();
        startSecond();
        Activity second = runtime.getTopActivity();
        assertTrue(second instanceof ProbeActivity.Second);
        // Activity.finish asks the activity client, as on Android (Robolectric's finish doesn't).
        ActivityClient.getInstance().finishActivity(second.getActivityToken(), 0, null, 0);
        assertSame(first, runtime.getTopActivity());

        startSecond();
        assertTrue(send(host, "fake_ams_dump").contains(
                "stack=[com.example.guest/.ProbeActivity{paused} > com.example.guest/.ProbeActivity$Second{resumed}]"));
        send(host, "fake_ams_back");
        assertTrue(send(host, "fake_ams_dump").contains(FIRST_ONLY));
    }

    @Test
    public void aLaunchThatFailsResumesThePrevious() {
        Host host = launched();
        send(host, "fake_ams_launch", "package", GUEST, "activity", ".CrashActivity");
        assertTrue(send(host, "fake_ams_dump").contains(FIRST_ONLY));
    }

    @Test
    public void probeCommandsReachTheTopGuestActivity() {
        Host host = launched();
        assertTrue(send(host, "tap", "x", 100, "y", 200).contains("activity=com.example.guest.ProbeActivity"));
        assertEquals("[Tapped]", Host.texts(FakeActivityRuntime.getInstance().getTopDecor()).toString());
        assertTrue(send(host, "text", "text", "Hello").contains("method=commitProbeText result=shown"));
        assertTrue(send(host, "back").contains("inject back source=v2c_input activity=com.example.guest.ProbeActivity"));
    }

    @Test
    public void controlCommandsRunThroughTheRegisteredEndpoint() {
        Intent dump = command("fake_ams_dump");
        Host.boot(":p0", System.out);
        Bundle none = V3ControlClient.getInstance().executeIntent(dump);
        assertEquals("handled=false resultCode=-1 message=v3_control no active owner cmd=fake_ams_dump package= process=",
                V3ControlClient.describeResult(none));

        Host host = launched();
        Bundle result = V3ControlClient.getInstance().executeIntent(dump);
        assertEquals(GUEST, result.getString("ownerPackage"));
        assertTrue(V3ControlClient.describeResult(result).contains("handled=true resultCode=0 message=fake_ams enabled=true"));
        assertTrue(result.getString("message").contains(FIRST_ONLY));
        // The slot's stub provider runs a command in its process too.
        Bundle extras = new Bundle();
        extras.putParcelable("com.multi.appspace.runtime.extra.FAKE_AMS_INTENT", dump);
        Bundle reply = ContentCallHelper.call(StubAuthorityResolver.getAuthority(0), host.app, FakeAmsRouter.COMMAND_ACTION, null, extras);
        assertTrue(reply.getString("com.multi.appspace.runtime.extra.FAKE_AMS_RESULT").contains(FIRST_ONLY));
    }
}
