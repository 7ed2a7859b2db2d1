package com.multi.appspace.runtime.server.am;

import android.app.IServiceConnection;

/**
 * Pairs one client connection with the service it targets; only bound changes after construction.
 */
final class ConnectionRecord {
    final ServiceRecord service;
    final IServiceConnection connection;
    final int flags;
    boolean bound;

    ConnectionRecord(ServiceRecord service, IServiceConnection connection, int flags) {
        this.service = service;
        this.connection = connection;
        this.flags = flags;
    }
}
