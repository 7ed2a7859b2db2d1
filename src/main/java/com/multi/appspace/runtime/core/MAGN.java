/*
 * Declares static native methods implemented through JNI. None has a Java body, so all of the work
 * happens in native code. The Java side only passes primitives, strings and byte arrays in, and
 * gets back strings, string arrays, a long, a boolean, bytes or nothing.
 */
package com.multi.appspace.runtime.core;

public final class MAGN {
    /**
     * The private constructor stops instantiation, because the class only groups static native
     * declarations.
     */
    private MAGN() {
    }

    /**
     * Calling any of these methods before the native library that provides them has been loaded
     * throws UnsatisfiedLinkError.
     */
    public static native String[] sei(int versionCode, int uid);

    public static native String[] lml(int pid);

    public static native long sdi(int pid);

    public static native String[] trp(int pid, long searchCookie, int overlayedUid, int uid);

    public static native void trr();

    public static native boolean wdi(long searchCookie, int uid);

    public static native String stx(String native_lib_dir, int versionCode, int uid);

    public static native String[] usn(String pkgName);

    public static native String unl(String native_lib_dir, int versionCode, float tag);

    public static native String hfe(String native_lib_dir, boolean check_SortJsonChars, boolean Enable_KeySort);

    public static native String hnd(String native_lib_dir, boolean convert, boolean sorain);

    public static native String gthp(String nld, String apk_path, int vc);

    public static native String hfg(String native_lib_dir);

    public static native String uls(String native_lib_dir, double x, double y, double z, boolean report_uls);

    public static native String ulp(String native_lib_dir, int uid);

    public static native String uqs(String native_lib_dir);

    public static native String uqd(String native_lib_dir, int uid);

    public static native String uqh(String native_lib_dir, int uid);

    public static native String hlf2(String native_lib_dir, double seed, double salt1, double salt2, boolean brand_new);

    public static native String hlf3(String native_lib_dir, double seed, double salt1, double salt2,  boolean brand_new);

    public static native String uqf2(String native_lib_dir, boolean brand_new, double seed);

    public static native String uqf3(String native_lib_dir, boolean brand_new, double seed);

    public static native String uqt(String native_lib_dir, boolean brand_new, double seed);

    public static native String uqr(String native_lib_dir, int uid);

    public static native byte[] pdl(byte[] data);

    public static native String ucr(String packageName, String objectName, String functionName,
                                    String targetName, int paramOffset, int paramSize,
                                    String hexValue, boolean allowCall);
}
