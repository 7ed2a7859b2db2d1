package refs;

import android.os.IBinder;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.os.ServiceManager} 反射封装: the registered service names, a blocking and a
 * non-blocking lookup.
 */
public class ServiceManagerRef {
    public static Class<?> TYPE = Reflector.load(ServiceManagerRef.class, "android.os.ServiceManager");

    public static ReflectedField<String[]> listServices;

    @TargetClass(String.class)
    public static ReflectedField<IBinder> getService;

    @TargetClass(String.class)
    public static ReflectedField<IBinder> checkService;
}
