package apprefs;

import android.content.Intent;
import android.os.IBinder;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefMethod;

/**
 * {@code android.app.ActivityThread} 反射封装: delivering an activity result.
 */
public class ActivityMethods {
    public static Class<?> TYPE = RefClass.load(ActivityMethods.class, "android.app.ActivityThread");

    @MethodParams({IBinder.class, String.class, int.class, int.class, Intent.class})
    public static RefMethod<Void> sendActivityResult;
}
