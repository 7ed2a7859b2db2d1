package com.multi.appspace.runtime.helper.utils;

/**
 * The code hides some of its own string literals behind {@link #decode}. Their encoding is not
 * written here: a literal comes back as it is given.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
