package appmirror;

import mirror.RefClass;
import mirror.RefStaticMethod;
import mirror.RefStaticObject;

/**
 * {@code android.app.ActivityManagerNative} 反射封装. {@code gDefault} is gone since Android O, so
 * that handle is null there.
 */
public class ActivityManagerNativeRef {
    public static Class<?> TYPE = RefClass.load(ActivityManagerNativeRef.class, "android.app.ActivityManagerNative");

    public static RefStaticMethod<Object> getDefault;

    public static RefStaticObject<Object> gDefault;
}
