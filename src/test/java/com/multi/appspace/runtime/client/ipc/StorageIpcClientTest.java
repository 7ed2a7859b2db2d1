package com.multi.appspace.runtime.client.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.multi.appspace.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** A guest's virtual storage set through the "vs" service and read back after a new start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorageIpcClientTest {
    @Test
    public void virtualStorageIsKeptAcrossARestart() {
        Host.boot(":x", System.out);
        StorageIpcClient.getInstance().setVirtualStorage2("com.example.guest", 0, "/sdcard/guest");
        StorageIpcClient.getInstance().setVirtualStorageState2("com.example.guest", 0, true);

        Host.boot(":x", System.out);
        StorageIpcClient client = StorageIpcClient.getInstance();
        assertEquals("/sdcard/guest", client.getVirtualStorage2("com.example.guest", 0));
        assertTrue(client.isVirtualStorageEnable2("com.example.guest", 0));
        assertNull(client.getVirtualStorage2("com.example.guest", 1));
        assertFalse(client.isVirtualStorageEnable2("com.example.guest", 1));
    }
}
