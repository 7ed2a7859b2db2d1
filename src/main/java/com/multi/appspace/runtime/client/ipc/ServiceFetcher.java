package com.multi.appspace.runtime.client.ipc;

import android.os.IBinder;

/**
 * Client-side lookup of runtime server services by name.
 */
public final class ServiceFetcher {

    private ServiceFetcher() {
    }

    /** Returns the server binder registered under the name, or null when there is none. */
    public static IBinder get(String name) {
        return RuntimeProviderUris.getService(name);
    }
}
