package apprefs;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@link Activity} 反射封装: its token, parent and pending result fields.
 */
public class ActivityFields {
    public static Class<?> TYPE = Reflector.load(ActivityFields.class, Activity.class);

    public static ReflectedInstanceField<IBinder> mToken;

    public static ReflectedInstanceField<Activity> mParent;

    public static ReflectedInstanceField<Boolean> mFinished;

    public static ReflectedInstanceField<Integer> mResultCode;

    public static ReflectedInstanceField<Intent> mResultData;
}
