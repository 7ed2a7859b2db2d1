package appmirror;

import android.app.ActivityManager;

import mirror.Reflector;
import mirror.ServiceFetcher;

/**
 * {@link ActivityManager} 反射封装
 */
public class ActivityManagerRef {
    public static Class<?> TYPE = Reflector.load(ActivityManagerRef.class, ActivityManager.class);

    public static ServiceFetcher<Object> IActivityManagerSingleton;
}
