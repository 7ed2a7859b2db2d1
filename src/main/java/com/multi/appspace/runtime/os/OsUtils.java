package com.multi.appspace.runtime.os;

import com.multi.appspace.runtime.client.HClientImpl;

/**
 * Splits virtual uids into user id and app id the way Android splits uids, and gives the virtual
 * user of this process.
 */
public final class OsUtils {
    /** Uids per user, as in android.os.UserHandle. */
    private static final int PER_USER_RANGE = 100000;

    private OsUtils() {
    }

    public static int getUserId(int uid) {
        return uid / PER_USER_RANGE;
    }

    public static int getAppId(int uid) {
        return uid % PER_USER_RANGE;
    }

    /** The user of the guest app bound here; user 0 while none is bound (vuid -1). */
    public static int myUserId() {
        return getUserId(HClientImpl.get().getVUid());
    }

    /** The base uid of a virtual uid: its app id, which is the uid it has as user 0. */
    public static int resolveUid(int vuid) {
        return getAppId(vuid);
    }
}
