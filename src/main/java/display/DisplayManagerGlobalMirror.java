package display;

import mirror.ReflectedField;
import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@code android.hardware.display.DisplayManagerGlobal} 反射封装
 */
public class DisplayManagerGlobalMirror {
    public static Class<?> TYPE = Reflector.load(DisplayManagerGlobalMirror.class, "android.hardware.display.DisplayManagerGlobal");

    public static ReflectedField<Object> getInstance;

    public static ReflectedInstanceField<Object> mDm;
}
