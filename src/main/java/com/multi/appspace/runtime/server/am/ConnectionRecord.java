package com.multi.appspace.runtime.server.am;

import android.app.IServiceConnection;

/**
 * Pairs one client connection with the service it targets; only bound changes after construction.
 */
final class ConnectionRecord {
    final ServiceRecord service;
    final IServiceConnection connection;
    final int flags;
    /** The package and virtual uid of the client's guest process; null and -1 for another client. */
    final String clientPackage;
    final int clientVuid;
    boolean bound;

    ConnectionRecord(ServiceRecord service, IServiceConnection connection, int flags,
                     String clientPackage, int clientVuid) {
        this.service = service;
        this.connection = connection;
        this.flags = flags;
        this.clientPackage = clientPackage;
        this.clientVuid = clientVuid;
    }
}
