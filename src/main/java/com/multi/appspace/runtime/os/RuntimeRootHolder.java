package com.multi.appspace.runtime.os;

import java.io.File;

/**
 * Root of the guests' per-user data directories, for readers of guest spools.
 */
public final class RuntimeRootHolder {

    private RuntimeRootHolder() {
    }

    public static File getUserDataRoot() {
        return RuntimePaths.getUsersRoot();
    }
}
