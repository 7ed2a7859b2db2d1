package dropbox;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code com.android.internal.os.IDropBoxManagerService} 反射封装
 */
public class DropBoxManagerMirror {

    /**
     * {@code com.android.internal.os.IDropBoxManagerService.Stub}
     */
    public static class DropBoxStubMirror {
        public static Class<?> TYPE = Reflector.load(DropBoxStubMirror.class, "com.android.internal.os.IDropBoxManagerService$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
