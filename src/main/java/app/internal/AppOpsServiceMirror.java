/*
 * Declares reflection mirrors of the internal IAppOpsService interface and its nested Stub class,
 * each loaded by name through RefClass.load; the Stub mirror holds a static asInterface handle
 * taking an IBinder and returning IInterface.
 */
package app.internal;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class AppOpsServiceMirror {
    public static Class<?> TYPE = RefClass.load(AppOpsServiceMirror.class, "com.android.internal.app.IAppOpsService");

    public static class AppOpsServiceStub {
        public static Class<?> TYPE = RefClass.load(AppOpsServiceStub.class, "com.android.internal.app.IAppOpsService$Stub");
        @MethodParams(IBinder.class)
        public static RefStaticMethod<IInterface> asInterface;
    }
}
