/*
 * Builds root/virtual/data/user/<userId>/<name> as the per-user data file path.
 */
package com.multi.appspace.app.product;

import java.io.File;

final class UserDataPaths {

    private UserDataPaths() {}

    static File userDataFile(File root, int userId, String name) {
        return new File(new File(new File(root, "virtual/data/user"), String.valueOf(userId)), name);
    }
}
