/*
 * Reflective handles on the IConnectivityManager interface and its nested Stub class, each loaded
 * by name through Reflector. The Stub mirror also declares an asInterface member with IBinder as
 * its target class.
 */
package connectivity;

import android.os.IBinder;
import android.os.IInterface;

import mirror.Reflector;
import mirror.ReflectedField;
import mirror.TargetClass;

/**
 * {@code IConnectivityManager} 反射封装
 */
public class ConnectivityManagerMirror {
    public static Class<?> TYPE = Reflector.loadByName(ConnectivityManagerMirror.class, "android.net.IConnectivityManager");

    public static class ConnectivityStubMirror {
        public static Class<?> TYPE = Reflector.loadByName(ConnectivityStubMirror.class, "android.net.IConnectivityManager$Stub");
        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
