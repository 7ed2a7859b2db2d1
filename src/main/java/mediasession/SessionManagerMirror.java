/*
 * Reflective handles on the ISessionManager interface and its nested Stub class, each loaded by
 * name through Reflector. The Stub mirror also declares an asInterface member with IBinder as its
 * target class.
 */
package mediasession;

import android.os.IBinder;
import android.os.IInterface;

import mirror.Reflector;
import mirror.ReflectedField;
import mirror.TargetClass;

/**
 * {@code ISessionManager} 反射封装
 */
public class SessionManagerMirror {
    public static Class<?> TYPE = Reflector.loadByName(SessionManagerMirror.class, "android.media.session.ISessionManager");

    public static class SessionManagerStubMirror {
        public static Class<?> TYPE = Reflector.loadByName(SessionManagerStubMirror.class, "android.media.session.ISessionManager$Stub");
        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
