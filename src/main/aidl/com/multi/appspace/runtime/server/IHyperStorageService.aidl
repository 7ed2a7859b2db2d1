package com.multi.appspace.runtime.server;

/**
 * Binder "vs" of the runtime server: the virtual storage of a guest package of a virtual user,
 * its path and whether it is on.
 */
interface IHyperStorageService {
    String getVirtualStorage(String packageName, int userId);

    boolean isVirtualStorageEnable(String packageName, int userId);

    void setVirtualStorage(String packageName, int userId, String path);

    void setVirtualStorageState(String packageName, int userId, boolean enable);
}
