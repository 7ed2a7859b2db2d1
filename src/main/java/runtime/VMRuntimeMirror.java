/*
 * Reflective handle on VMRuntime, loaded by name. It declares two reflected fields and two
 * reflected methods; setTargetSdkVersion is annotated with an int target class.
 */
package runtime;

import mirror.Reflector;
import mirror.ReflectedMethod;
import mirror.ReflectedField;
import mirror.TargetClass;

/**
 * {@code dalvik.system.VMRuntime} 反射封装
 */
public class VMRuntimeMirror {
    public static Class<?> TYPE = Reflector.loadByName(VMRuntimeMirror.class, "dalvik.system.VMRuntime");

    public static ReflectedField<Object> getRuntime;

    public static ReflectedField<String> getCurrentInstructionSet;

    public static ReflectedMethod<Boolean> is64Bit;

    @TargetClass(int.class)
    public static ReflectedMethod<Void> setTargetSdkVersion;
}
