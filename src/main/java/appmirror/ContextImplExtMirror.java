package appmirror;

import java.io.File;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@code android.app.ContextImpl} 反射封装: the op package name and the cached external dir arrays
 * (the arrays are absent on newer platforms, so those handles may be null).
 */
public class ContextImplExtMirror {
    public static Class<?> TYPE = Reflector.load(ContextImplExtMirror.class, "android.app.ContextImpl");

    public static ReflectedInstanceField<String> mOpPackageName;

    public static ReflectedInstanceField<File[]> mExternalFilesDirs;

    public static ReflectedInstanceField<File[]> mExternalCacheDirs;
}
