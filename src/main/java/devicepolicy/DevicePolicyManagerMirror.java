package devicepolicy;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.app.admin.IDevicePolicyManager} 反射封装
 */
public class DevicePolicyManagerMirror {

    /**
     * {@code android.app.admin.IDevicePolicyManager.Stub}
     */
    public static class DevicePolicyStubMirror {
        public static Class<?> TYPE = Reflector.load(DevicePolicyStubMirror.class, "android.app.admin.IDevicePolicyManager$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
