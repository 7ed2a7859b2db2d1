package appmirror;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.app.IAlarmManager} 反射封装
 */
public class IAlarmManagerRef {

    /**
     * {@code android.app.IAlarmManager.Stub}
     */
    public static class StubRef {
        public static Class<?> TYPE = Reflector.load(StubRef.class, "android.app.IAlarmManager$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
