/*
 * Declares reflection mirrors of the internal IBatteryStats interface and its nested Stub class,
 * each loaded by name through RefClass.load; the Stub mirror holds a static asInterface handle
 * taking an IBinder and returning IInterface.
 */
package app.internal;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class BatteryStatsMirror {
    public static Class<?> TYPE = RefClass.load(BatteryStatsMirror.class, "com.android.internal.app.IBatteryStats");

    public static class BatteryStatsStub {
        public static Class<?> TYPE = RefClass.load(BatteryStatsStub.class, "com.android.internal.app.IBatteryStats$Stub");
        @MethodParams(IBinder.class)
        public static RefStaticMethod<IInterface> asInterface;
    }
}
