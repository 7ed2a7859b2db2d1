package core;

import android.content.pm.ApplicationInfo;
import android.widget.RemoteViews;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@link RemoteViews} 反射封装: the ApplicationInfo whose package and APK inflate the views.
 */
public class RuntimeCore {
    public static Class<?> TYPE = Reflector.load(RuntimeCore.class, RemoteViews.class);

    public static ReflectedInstanceField<ApplicationInfo> mApplication;
}
