package com.multi.appspace.runtime.server.secondary;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.example.guest.GuestService;
import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The binder delegate hands a guest the store's Play Core service with the guest as its caller. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = Host.BinderShadow.class)
public class BinderDelegateServiceTest {
    @Test
    public void playCoreServiceSeesTheBindingGuestAsCaller() {
        Host host = Host.boot(":p0", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, "com.example.guest", 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        // Installed once the guest runs, so that the JVM plays the guest's process at the bind.
        SpaceRuntime.get().installPackage(new File("target/guest-vending.apk").getAbsolutePath(), 0);
        IBinder[] bound = new IBinder[1];

        ActivityManagerClient.getInstance().bindServiceDelegate(host.top(),
                new Intent().setClassName("com.android.vending", GuestService.class.getName()),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        bound[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.runUntil(() -> bound[0] != null);

        assertEquals("caller uid 10001 pid 0", GuestService.call(bound[0], "caller"));
    }
}
