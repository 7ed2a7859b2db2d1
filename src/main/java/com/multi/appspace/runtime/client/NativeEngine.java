package com.multi.appspace.runtime.client;

/**
 * Java side of the runtime's native library, the I/O redirect layer of guest processes. Without
 * the library nothing is redirected: paths stay as they are and there is nothing to exempt.
 */
public final class NativeEngine {
    private static final boolean LOADED = load();

    private NativeEngine() {
    }

    private static boolean load() {
        try {
            System.loadLibrary("space_engine");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean isLibraryLoaded() {
        return LOADED;
    }

    /** Exempts a path (a directory when the flag is set) from redirection. */
    public static void whitelist(String path, boolean directory) {
        if (LOADED) {
            nativeWhitelist(path, directory);
        }
    }

    /** Returns the path a guest's path is redirected to. */
    public static String redirectPath(String path) {
        return LOADED ? nativeRedirectPath(path) : path;
    }

    /** Returns the guest's path that a redirected path stands for. */
    public static String restorePath(String path) {
        return LOADED ? nativeRestorePath(path) : path;
    }

    private static native void nativeWhitelist(String path, boolean directory);

    private static native String nativeRedirectPath(String path);

    private static native String nativeRestorePath(String path);
}
