package resultdispatch;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Hands an activity's result to the system the way {@code Activity.finish()} does: the activity
 * under the token is finished with the result code and data, and its task is left alone.
 */
public class ActivityResultDispatcher {

    /**
     * Uses ActivityClient from Android 12, before that the system activity manager's
     * finishActivity found by reflection. Failures are only printed.
     */
    public static void dispatch(IBinder token, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityClient.getInstance().finishActivity(token, resultCode, data,
                    Activity.DONT_FINISH_TASK_WITH_ACTIVITY);
            return;
        }
        try {
            Object am = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? ActivityManager.getService()
                    : Class.forName("android.app.ActivityManagerNative").getMethod("getDefault").invoke(null);
            Class.forName("android.app.IActivityManager")
                    .getMethod("finishActivity", IBinder.class, int.class, Intent.class, int.class)
                    .invoke(am, token, resultCode, data, Activity.DONT_FINISH_TASK_WITH_ACTIVITY);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }
}
