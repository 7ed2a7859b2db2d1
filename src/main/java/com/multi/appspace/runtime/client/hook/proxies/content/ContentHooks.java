/*
 * Holds method hooks for the content service, picked up through the HookGroup annotation on
 * ContentProxy. NotifyChangeHook edits notifyChange arguments before handing them to the base
 * beforeCall, and is enabled only when isAppProcess() says so.
 */
package com.multi.appspace.runtime.client.hook.proxies.content;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.hook.base.MethodHook;

import java.lang.reflect.Method;

class ContentHooks {

    static class NotifyChangeHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "notifyChange";
        }

        @Override
        public boolean beforeCall(Object receiver, Method method, Object... args) {
            ApplicationInfo ai = HClientImpl.get().getCurrentApplicationInfo();
            // Without current application info there is no SDK level to match, so the arguments
            // pass through unchanged.
            if (ai == null) {
                return super.beforeCall(receiver, method, args);
            }
            // Replace the argument carrying the app's targetSdkVersion with SDK level 25
            int targetSdkVersion = ai.targetSdkVersion;
            // The scan does not stop at a match, so index ends at the last Integer argument equal
            // to targetSdkVersion; with targetSdkVersion 30 and args (uri, observer, 30, 0, 30),
            // index becomes 4 and only that slot becomes 25.
            int index = -1;
            int count = args.length;
            for (int i = 0; i < count; i++) {
                Object arg = args[i];
                if (arg != null) {
                    if (arg.getClass() == Integer.class && (Integer) arg == targetSdkVersion) {
                        index = i;
                    }
                }
            }
            if (index != -1) {
                args[index] = Build.VERSION_CODES.N_MR1;
            }
            return super.beforeCall(receiver, method, args);
        }

        @Override
        public boolean isEnabled() {
            return isAppProcess();
        }
    }
}
