package com.multi.appspace.runtime.client.hook.base;

import static org.junit.Assert.assertEquals;

import android.hardware.location.IContextHubService;
import android.os.IInterface;
import android.view.IGraphicsStats;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.proxies.context_hub.ContextHubProxy;
import com.multi.appspace.runtime.client.hook.proxies.graphics.GraphicsStatsProxy;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServiceHookTest {
    private static final String GUEST = "com.example.guest";
    private final List<String> calls = new ArrayList<>();

    /** A service that records the calls it gets; it answers 7 to an int method. */
    private <T extends IInterface> void serve(String name, Class<T> type) {
        Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() != Object.class) {
                calls.add(method.getName() + Arrays.toString(args));
            }
            return method.getReturnType() == int.class ? 7 : method.getReturnType() == boolean.class ? false : null;
        });
        ShadowServiceManager.addBinderService(name, type, type.cast(service));
    }

    @Test
    public void theGuestsPackageGoesOutAsTheHostsAndAFixedAnswerSkipsTheService() throws Exception {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, GUEST, 0);
        host.runUntil(() -> host.top() instanceof MainActivity);
        serve("graphicsstats", IGraphicsStats.class);
        serve("contexthub", IContextHubService.class);

        IGraphicsStats graphics = IGraphicsStats.Stub.asInterface(new GraphicsStatsProxy().getHook());
        graphics.requestBufferForProcess(GUEST, null);
        IContextHubService contextHub = IContextHubService.Stub.asInterface(new ContextHubProxy().getHook());

        assertEquals(0, contextHub.registerCallback(null));
        assertEquals(List.of("requestBufferForProcess[" + Host.PACKAGE + ", null]"), calls);
    }
}
