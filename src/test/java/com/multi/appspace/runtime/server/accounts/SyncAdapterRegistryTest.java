package com.multi.appspace.runtime.server.accounts;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.SyncRequest;
import android.os.Bundle;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** A guest's sync adapter found in its manifest, and a sync request for it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncAdapterRegistryTest {
    @Test
    public void aRequestForTheGuestsAdapterIsQueued() {
        Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        SyncAdapterRegistry registry = HAccountManagerService.get().getSyncAdapters();
        registry.discoverSyncAdapters("com.example.guest");
        Account account = new Account("bob", "com.example.guest.account");
        String authority = "com.example.guest.provider";

        assertEquals(-1, registry.getSyncStatus(account, authority, 0));
        registry.queueSyncRequest(new SyncRequest.Builder().setSyncAdapter(account, authority)
                .syncOnce().setExtras(new Bundle()).build(), 0);
        assertEquals(1, registry.getSyncStatus(account, authority, 0));
        // No adapter serves another authority, so its request is dropped.
        registry.queueSyncRequest(new SyncRequest.Builder().setSyncAdapter(account, "other.provider")
                .syncOnce().setExtras(new Bundle()).build(), 0);
        assertEquals(-1, registry.getSyncStatus(account, "other.provider", 0));
    }
}
