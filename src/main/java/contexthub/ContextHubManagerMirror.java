package contexthub;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.hardware.location.IContextHubService} 反射封装
 */
public class ContextHubManagerMirror {

    /**
     * {@code android.hardware.location.IContextHubService.Stub}
     */
    public static class ContextHubStubMirror {
        public static Class<?> TYPE = Reflector.load(ContextHubStubMirror.class, "android.hardware.location.IContextHubService$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
