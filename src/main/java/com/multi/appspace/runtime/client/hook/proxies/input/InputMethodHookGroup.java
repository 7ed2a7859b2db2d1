package com.multi.appspace.runtime.client.hook.proxies.input;

import android.view.inputmethod.EditorInfo;

import com.multi.appspace.runtime.client.hook.base.NamedMethodHook;

import java.lang.reflect.Method;

/**
 * The IInputMethodManager hooks that InputMethodProxy installs: the system checks the editor's
 * package against the caller's uid, the host's, so the guest's package goes out as the host's.
 */
public class InputMethodHookGroup {

    abstract static class EditorPackageHook extends NamedMethodHook {
        EditorPackageHook(String methodName) {
            super(methodName);
        }

        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof EditorInfo && ((EditorInfo) arg).packageName != null
                        && ((EditorInfo) arg).packageName.equals(getAppPkg())) {
                    ((EditorInfo) arg).packageName = getHostPackageName();
                }
            }
            return true;
        }
    }

    static class StartInputOrWindowGainedFocus extends EditorPackageHook {
        StartInputOrWindowGainedFocus() {
            super("startInputOrWindowGainedFocus");
        }
    }

    static class StartInputOrWindowGainedFocusAsync extends EditorPackageHook {
        StartInputOrWindowGainedFocusAsync() {
            super("startInputOrWindowGainedFocusAsync");
        }
    }
}
