package com.multi.appspace.runtime.server.memory;

import android.os.Binder;

/**
 * Broker between the tools client and the in-guest memory agents, registered as "memory".
 */
public class MemoryBroker extends Binder {
    private static final MemoryBroker INSTANCE = new MemoryBroker();

    private MemoryBroker() {
    }

    public static MemoryBroker getInstance() {
        return INSTANCE;
    }
}
