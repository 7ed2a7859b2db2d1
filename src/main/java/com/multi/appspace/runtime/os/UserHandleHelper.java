package com.multi.appspace.runtime.os;

/**
 * User id of a uid, for hooks that rewrite user arguments.
 */
public final class UserHandleHelper {

    private UserHandleHelper() {
    }

    public static int getUserId(int uid) {
        return OsUtils.getUserId(uid);
    }
}
