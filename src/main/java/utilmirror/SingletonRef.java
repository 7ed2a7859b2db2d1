package utilmirror;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@code android.util.Singleton} 反射封装
 */
public class SingletonRef {
    public static Class<?> TYPE = Reflector.load(SingletonRef.class, "android.util.Singleton");

    public static ReflectedInstanceField<Object> mInstance;
}
