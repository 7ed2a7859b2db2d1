package graphics;

import android.os.IBinder;
import android.os.IInterface;

import mirror.ReflectedField;
import mirror.Reflector;
import mirror.TargetClass;

/**
 * {@code android.view.IGraphicsStats} 反射封装
 */
public class GraphicsStatsMirror {

    /**
     * {@code android.view.IGraphicsStats.Stub}
     */
    public static class GraphicsStatsStubMirror {
        public static Class<?> TYPE = Reflector.load(GraphicsStatsStubMirror.class, "android.view.IGraphicsStats$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }
}
