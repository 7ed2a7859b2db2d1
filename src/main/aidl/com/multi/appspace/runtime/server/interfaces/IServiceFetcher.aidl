package com.multi.appspace.runtime.server.interfaces;

/**
 * Name-to-binder table of the runtime server, handed out by BinderProvider.call("@").
 */
interface IServiceFetcher {
    void addService(String name, IBinder service);

    IBinder getService(String name);

    void removeService(String name);
}
