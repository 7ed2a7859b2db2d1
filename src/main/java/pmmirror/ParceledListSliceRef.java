package pmmirror;

import java.util.List;

import mirror.ReflectedMethod;
import mirror.Reflector;

/**
 * {@code android.content.pm.ParceledListSlice} 反射封装
 */
public class ParceledListSliceRef {
    public static Class<?> TYPE = Reflector.load(ParceledListSliceRef.class, "android.content.pm.ParceledListSlice");

    public static ReflectedMethod<List<?>> getList;
}
