package appmirror;

import android.content.pm.PackageManager;

import mirror.ReflectedInstanceField;
import mirror.ReflectedMethod;
import mirror.Reflector;

/**
 * {@code android.app.ContextImpl} 反射封装
 */
public class ContextImplMirror {
    public static Class<?> TYPE = Reflector.load(ContextImplMirror.class, "android.app.ContextImpl");

    public static ReflectedInstanceField<PackageManager> mPackageManager;

    public static ReflectedInstanceField<String> mBasePackageName;

    public static ReflectedMethod<Object> getAttributionSource;
}
