/*
 * STAND-IN for FreeReflection's Reflection (me.weishu.reflection.Reflection), which is not served
 * to this build. Only the member the app calls. Like the library, it lifts the hidden-API
 * restriction for the whole process by exempting every signature ("L") through the runtime's
 * VMRuntime.setHiddenApiExemptions, reached by reflection.
 */
package me.weishu.reflection;

import android.content.Context;

import java.lang.reflect.Method;

/** Stand-in for FreeReflection: unseals hidden APIs for this process. */
public class Reflection {

    private Reflection() {
    }

    /** Returns 0 when the exemption was set, -1 when the runtime refused it. */
    public static int unseal(Context context) {
        try {
            Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
            Object runtime = runtimeClass.getDeclaredMethod("getRuntime").invoke(null);
            Method exemptions = runtimeClass.getDeclaredMethod("setHiddenApiExemptions", String[].class);
            exemptions.invoke(runtime, (Object) new String[] {"L"});
            return 0;
        } catch (Throwable error) {
            return -1;
        }
    }
}
