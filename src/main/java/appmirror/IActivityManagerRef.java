package appmirror;

import android.os.IBinder;

import mirror.ReflectedMethod;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.app.IActivityManager} 反射封装
 */
public class IActivityManagerRef {
    public static Class<?> TYPE = Reflector.load(IActivityManagerRef.class, "android.app.IActivityManager");

    @TargetClass({IBinder.class, boolean.class})
    public static ReflectedMethod<Integer> getTaskForActivity;
}
