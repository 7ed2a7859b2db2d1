package com.multi.appspace.runtime.client.fixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.guest.MainActivity;
import com.multi.appspace.Host;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.StorageIpcClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The guest's external dirs, as its process's bind fixes its context, lie in its virtual storage. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExternalStorageFixerTest {
    @Test
    public void theGuestsExternalFilesDirLiesInItsVirtualStorage() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        File storage = new File(host.app.getCacheDir(), "guest-storage");
        StorageIpcClient.getInstance().setVirtualStorage2("com.example.guest", 0, storage.getPath());
        StorageIpcClient.getInstance().setVirtualStorageState2("com.example.guest", 0, true);
        LoadingActivity.launch(host.app, "com.example.guest", 0);
        host.runUntil(() -> host.top() instanceof MainActivity);

        File files = new File(storage, "Android/data/com.example.guest/files");
        assertEquals(files, HClientImpl.get().getCurrentApplication().getExternalFilesDir(null));
        assertTrue(files.isDirectory());
    }
}
