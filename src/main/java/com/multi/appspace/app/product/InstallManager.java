package com.multi.appspace.app.product;

import android.content.Context;

import com.multi.appspace.R;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

/**
 * Clears or removes a guest package in the space for the settings screen, and words the outcome
 * for the user.
 */
public final class InstallManager {

    private InstallManager() {
    }

    /** Clears the package's data in the space. */
    public static Result clearData(Context context, String packageName) {
        boolean success = SpaceRuntime.get().clearPackageData(packageName);
        return new Result(context.getString(
                success ? R.string.nte_clear_done : R.string.nte_clear_failed,
                GuestPackageNames.getLabel(context, packageName)));
    }

    /** Uninstalls the package from the space, together with its data there. */
    public static Result remove(Context context, String packageName) {
        boolean success = SpaceRuntime.get().uninstallPackage(packageName);
        return new Result(context.getString(
                success ? R.string.nte_remove_done : R.string.nte_remove_failed,
                GuestPackageNames.getLabel(context, packageName)));
    }

    /** The outcome of a clear or remove, as the message shown to the user. */
    public static final class Result {
        public final String message;

        Result(String message) {
            this.message = message;
        }
    }
}
