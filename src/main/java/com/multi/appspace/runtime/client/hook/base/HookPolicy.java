package com.multi.appspace.runtime.client.hook.base;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HookPolicy {

    PolicyMode value() default PolicyMode.ALWAYS;

    /**
     * Each mode maps hook state to an int code. -1 is returned by NEVER always, by ON_ERROR unless
     * isBadEnv, and by NOT_HOOKED when hasHook.
     */
    enum PolicyMode {
        NEVER {
            @Override
            public int decide(boolean hasHook, boolean isBadEnv) {
                return -1;
            }
        },
        ALWAYS {
            @Override
            public int decide(boolean hasHook, boolean isBadEnv) {
                return isBadEnv ? 5 : 4;
            }
        },
        ON_ERROR {
            @Override
            public int decide(boolean hasHook, boolean isBadEnv) {
                return isBadEnv ? 5 : -1;
            }
        },
        NOT_HOOKED {
            @Override
            public int decide(boolean hasHook, boolean isBadEnv) {
                return hasHook ? -1 : isBadEnv ? 5 : 4;
            }
        };

        public abstract int decide(boolean hasHook, boolean isBadEnv);
    }
}
