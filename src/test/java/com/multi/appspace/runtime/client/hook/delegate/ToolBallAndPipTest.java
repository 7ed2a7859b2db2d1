package com.multi.appspace.runtime.client.hook.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.view.WindowManager;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The guest delegates over a guest activity the space launches: the tool ball and picture-in-picture. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ToolBallAndPipTest {

    private static Host install(String apk) {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target", apk).getAbsolutePath(), 0);
        return host;
    }

    private static Host launch(Host host, String pkg) {
        host.broadcast(new Intent("com.multi.appspace.CMD").putExtra("cmd", "launch").putExtra("pkg", pkg));
        return host.runUntil(() -> host.top() instanceof MainActivity);
    }

    /** The sub-windows over the activity, with their texts. */
    private static List<String> panels(Host host) {
        List<String> panels = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) shadowOf(host.app.getSystemService(WindowManager.class))).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                panels.add(params.getTitle() + " " + Host.texts(window));
            }
        }
        return panels;
    }

    @Test
    public void theToolBallShowsOverTheGameOnlyWhenEnabled() {
        Host host = install("guest-nte.apk");
        host.broadcast(new Intent("com.multi.appspace.runtime.action.V2C_INPUT").putExtra("cmd", "tool_ball_disable"));
        launch(host, "com.hottagames.nte").run(300);
        assertEquals(List.of(), panels(host));

        host.broadcast(new Intent("com.multi.appspace.runtime.action.V2C_INPUT").putExtra("cmd", "tool_ball_enable")).run(300);
        assertEquals(List.of("SpaceBall [M]"), panels(host));
    }

    @Test
    public void theTargetActivityEntersPictureInPictureAfterItsResume() {
        SystemProperties.set("debug.hyper.auto_enter_pip", "1");
        SystemProperties.set("debug.hyper.target_package", "com.example.guest");
        Host host = launch(install("guest.apk"), "com.example.guest");
        host.runUntil(() -> host.top().isInPictureInPictureMode());
        assertTrue(host.top().isInPictureInPictureMode());
    }
}
