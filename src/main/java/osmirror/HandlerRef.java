package osmirror;

import android.os.Handler;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@link Handler} 反射封装
 */
public class HandlerRef {
    public static Class<?> TYPE = Reflector.load(HandlerRef.class, Handler.class);

    public static ReflectedInstanceField<Handler.Callback> mCallback;
}
