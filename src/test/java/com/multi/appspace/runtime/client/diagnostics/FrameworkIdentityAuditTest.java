package com.multi.appspace.runtime.client.diagnostics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The identity audit of a guest process writes its snapshot of the hooked services' interfaces. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FrameworkIdentityAuditTest {
    @Test
    public void theGuestsSnapshotListsItsHookedServices() throws Exception {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        LoadingActivity.launch(host.app, "com.example.guest", 0);
        host.runUntil(() -> host.top() instanceof MainActivity);

        File spool = new File(host.app.getFilesDir(), RuntimeAnomalyStore.GUEST_PRIMARY_SPOOL_DIR);
        // The audit writes on its own thread, 750 ms after the bind, or up to 30 s after a snapshot
        // that an earlier test's process left pending on that thread.
        JSONObject snapshot = null;
        for (int wait = 0; wait < 400 && snapshot == null; wait++) {
            Thread.sleep(100);
            snapshot = guestSnapshot(spool);
        }
        assertNotNull(snapshot);
        JSONArray methods = snapshot.getJSONArray("methods");
        Set<String> services = new HashSet<>();
        for (int i = 0; i < methods.length(); i++) {
            services.add(methods.getJSONObject(i).getString("service"));
        }
        // Beyond the main process's two (activity, package): the audit keeps the first 2048
        // methods in the order the proxies install, which a HashMap sets, so no one is named.
        services.removeAll(List.of("activity", "package"));
        assertFalse(services.isEmpty());
    }

    private static JSONObject guestSnapshot(File spool) throws Exception {
        File[] files = spool.listFiles((directory, name) -> name.startsWith(RuntimeAnomalyStore.IDENTITY_FILE_PREFIX));
        for (int i = 0; files != null && i < files.length; i++) {
            JSONObject snapshot = new JSONObject(new String(Files.readAllBytes(files[i].toPath())));
            if (snapshot.getString("guestPackage").equals("com.example.guest")) return snapshot;
        }
        return null;
    }
}
