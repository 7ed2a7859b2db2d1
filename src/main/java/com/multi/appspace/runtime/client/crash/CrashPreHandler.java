/*
 * Hooks Thread's hidden uncaught-exception pre-handler slot so each uncaught throwable is saved
 * through CrashStore before the other handlers run. The slot is reached by plain reflection or, if
 * that fails, through HiddenApiBypass. Installation runs under one lock: it picks an accessor,
 * snapshots the existing pre-handler and default handler once per process, installs a new
 * instance, reads the slot back and records an InstallState. At crash time a non-terminal instance
 * only forwards to the snapshotted pre-handler. A terminal instance also puts TerminalHandler on
 * the crashing thread and restores the snapshotted default, and TerminalHandler ends the process
 * after delegating to that default.
 */
package com.multi.appspace.runtime.client.crash;

import android.content.Context;

import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.lang.reflect.Method;

import me.weishu.reflection.Reflection;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public final class CrashPreHandler implements Thread.UncaughtExceptionHandler {
    private static final String PRE_HANDLER_TAG = "VaJavaCrashPreHandler";
    private static final String TERMINAL_TAG = "VaJavaCrashTerminal";
    private static final Object LOCK = new Object();
    /**
     * One shared instance, so identity checks in forwardToPreHandler, installTerminal and
     * buildResult can recognise it.
     */
    private static final TerminalHandler TERMINAL_HANDLER = new TerminalHandler();

    /**
     * Last instance confirmed by readback to hold the slot; it also lets a later install detect
     * that the slot was overwritten, and TerminalHandler refuses to delegate to it.
     */
    private static volatile CrashPreHandler activeHandler;
    /**
     * Written once by freezeHandlers and then reused for the life of the process, so every later
     * install keeps the first snapshot even if the handlers have changed since.
     */
    private static volatile FrozenHandlers frozenHandlers;

    /**
     * Null when nothing was set or terminal mode dropped a handler not loaded by the boot loader;
     * forwarding then does nothing.
     */
    private final Thread.UncaughtExceptionHandler trustedPreHandler;
    private final Thread.UncaughtExceptionHandler trustedDefaultHandler;
    private final String preHandlerName;
    private final String defaultHandlerName;
    /**
     * Chooses the crash-time path: installAndLog passes true, probe passes false.
     */
    private final boolean terminal;

    /**
     * installPreHandler always passes the snapshot from freezeHandlers, which is never null, so
     * the "null" fallbacks apply only to other callers.
     */
    private CrashPreHandler(FrozenHandlers frozen, boolean terminal) {
        this.trustedPreHandler = frozen != null ? frozen.preHandler : null;
        this.trustedDefaultHandler = frozen != null ? frozen.defaultHandler : null;
        this.preHandlerName = frozen != null ? frozen.preName : "null";
        this.defaultHandlerName = frozen != null ? frozen.defaultName : "null";
        this.terminal = terminal;
    }

    /**
     * Installs in terminal mode and then saves the outcome, the restorability flag and the
     * snapshotted handler names under the given process name.
     */
    public static InstallState installAndLog(Context context, String processName) {
        HandlerResult result = installPreHandler(context, true);
        CoverageStore.persist(
                processName,
                result.state.name(),
                result.installed,
                result.defaultRestorable,
                result.preName,
                result.defaultName
        );
        return result.state;
    }

    /**
     * This does install a non-terminal instance; a terminal instance already in the slot is
     * replaced, because only a same-mode agent is kept.
     */
    public static InstallState probe(Context context) {
        return installPreHandler(context, false).state;
    }

    public static boolean isInstalled() {
        return activeHandler != null;
    }

    private static HandlerResult installPreHandler(Context context, boolean terminal) {
        // Checked before taking the lock; an unusable store does not stop installation but
        // overrides the reported state with STORAGE_UNAVAILABLE.
        boolean persistentStore = CrashStore.isStoreUsable();
        synchronized (LOCK) {
            PreHandlerAccessor accessor = PreHandlerAccessor.create(context);
            if (accessor == null) {
                // Both access routes failed, so nothing is installed; buildResult still reports
                // names from any snapshot taken by an earlier call.
                return buildResult(recordState(InstallState.DEGRADED), false, terminal);
            }
            try {
                Thread.UncaughtExceptionHandler current = accessor.getPreHandler();
                CrashPreHandler currentAgent = current instanceof CrashPreHandler
                        ? (CrashPreHandler) current : null;
                // The snapshot is taken before the same-mode check, so even a call that keeps an
                // existing agent makes sure one exists.
                FrozenHandlers frozen = freezeHandlers(current, currentAgent, terminal);
                if (currentAgent != null && currentAgent.terminal == terminal) {
                    // Reading the slot a second time confirms that the agent still holds it before
                    // it is adopted as activeHandler.
                    if (accessor.getPreHandler() != currentAgent) {
                        return buildResult(recordState(InstallState.DEGRADED), false, terminal);
                    }
                    activeHandler = currentAgent;
                    // A kept agent reports the accessor's route (ACTIVE_REFLECTION or
                    // ACTIVE_BYPASS), never REPLACED_RECOVERED.
                    return buildResult(recordState(persistentStore
                            ? accessor.state : InstallState.STORAGE_UNAVAILABLE), true, terminal);
                }

                // True when an instance was installed earlier but the slot now holds something
                // else, for example activeHandler A while the slot holds X; the new install then
                // reports REPLACED_RECOVERED.
                boolean replaced = activeHandler != null && current != activeHandler;
                CrashPreHandler handler = new CrashPreHandler(frozen, terminal);
                accessor.setPreHandler(handler);
                // If the write did not take effect, activeHandler is left unchanged and DEGRADED
                // is reported.
                if (accessor.getPreHandler() != handler) {
                    return buildResult(recordState(InstallState.DEGRADED), false, terminal);
                }
                activeHandler = handler;
                InstallState state = replaced
                        ? InstallState.REPLACED_RECOVERED : accessor.state;
                // Storage failure also overrides REPLACED_RECOVERED.
                if (!persistentStore) {
                    state = InstallState.STORAGE_UNAVAILABLE;
                }
                LogHelper.info(PRE_HANDLER_TAG,
                        "installed result=%s trustedPre=%s trustedDefault=%s terminal=%s",
                        state, frozen.preName, frozen.defaultName, terminal);
                return buildResult(recordState(state), true, terminal);
            } catch (Throwable e) {
                LogHelper.error(PRE_HANDLER_TAG, "pre-handler installation failed error=%s\n%s",
                        e.getClass().getName(), LogHelper.stackTrace(e));
                return buildResult(recordState(InstallState.DEGRADED), false, terminal);
            }
        }
    }

    private static FrozenHandlers freezeHandlers(Thread.UncaughtExceptionHandler current,
                                                 CrashPreHandler currentAgent,
                                                 boolean terminal) {
        // First snapshot wins; the lock held by the only caller keeps two installs from both
        // writing one.
        FrozenHandlers existing = frozenHandlers;
        if (existing != null) {
            return existing;
        }
        FrozenHandlers frozen;
        // Copying the agent's stored handlers points the snapshot at what that agent forwards to,
        // rather than at the agent itself.
        if (currentAgent != null) {
            frozen = new FrozenHandlers(currentAgent.trustedPreHandler,
                    currentAgent.trustedDefaultHandler,
                    currentAgent.preHandlerName,
                    currentAgent.defaultHandlerName);
        } else {
            Thread.UncaughtExceptionHandler defaultHandler =
                    Thread.getDefaultUncaughtExceptionHandler();
            // Non-terminal mode keeps whatever is present. Terminal mode keeps a handler only if
            // it is null or boot-loaded; for example, an app-loaded pre-handler becomes null with
            // the name "UNTRUSTED:" plus its class.
            boolean trustedPre = !terminal || isBootHandler(current);
            boolean trustedDefault = !terminal || isBootHandler(defaultHandler);
            frozen = new FrozenHandlers(
                    trustedPre ? current : null,
                    trustedDefault ? defaultHandler : null,
                    describeHandler(current, trustedPre),
                    describeHandler(defaultHandler, trustedDefault)
            );
        }
        frozenHandlers = frozen;
        LogHelper.info(PRE_HANDLER_TAG, "trusted handlers frozen pre=%s default=%s",
                frozen.preName, frozen.defaultName);
        return frozen;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Capture comes first. If it throws, the same dispatch still runs in the finally block, so
        // a failure while logging cannot skip forwarding.
        try {
            CrashStore.persistCrash(thread, throwable, "PRE_HANDLER");
        } catch (Throwable e) {
            try {
                LogHelper.error(PRE_HANDLER_TAG, "pre-handler capture failed error=%s",
                        e.getClass().getName());
            } finally {
                if (!terminal) {
                    forwardToPreHandler(thread, throwable);
                    return;
                } else {
                    // Once set, TerminalHandler is the crashing thread's own handler, which takes
                    // precedence over the default for the dispatch that follows the pre-handler.
                    boolean terminalInstalled = installTerminal(thread);
                    // Undoes any default set after the snapshot; in terminal mode this may set the
                    // default to null.
                    restoreDefaultHandler();
                    forwardToPreHandler(thread, throwable);
                    // The thread handler could not be set, so TerminalHandler runs here directly
                    // and ends the process.
                    if (!terminalInstalled) {
                        TERMINAL_HANDLER.uncaughtException(thread, throwable);
                    }
                }
            }
            // Skips the normal dispatch below, which would otherwise run a second time.
            return;
        }
        if (!terminal) {
            forwardToPreHandler(thread, throwable);
        } else {
            boolean terminalInstalled = installTerminal(thread);
            restoreDefaultHandler();
            forwardToPreHandler(thread, throwable);
            if (!terminalInstalled) {
                TERMINAL_HANDLER.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Returns true only when the readback shows the thread holding TERMINAL_HANDLER; a null thread
     * or any throwable gives false.
     */
    private boolean installTerminal(Thread thread) {
        if (thread == null) {
            LogHelper.error(PRE_HANDLER_TAG, "terminal ownership failed: crashing thread is null");
            return false;
        }
        try {
            thread.setUncaughtExceptionHandler(TERMINAL_HANDLER);
            boolean owned = thread.getUncaughtExceptionHandler() == TERMINAL_HANDLER;
            if (!owned) {
                LogHelper.error(PRE_HANDLER_TAG, "terminal handler readback mismatch thread=%s",
                        thread.getName());
            }
            return owned;
        } catch (Throwable e) {
            LogHelper.error(PRE_HANDLER_TAG, "terminal handler installation failed thread=%s error=%s",
                    thread.getName(), e.getClass().getName());
            return false;
        }
    }

    private void restoreDefaultHandler() {
        try {
            // May pass null, which clears the default handler.
            Thread.setDefaultUncaughtExceptionHandler(trustedDefaultHandler);
        } catch (Throwable e) {
            LogHelper.error(PRE_HANDLER_TAG, "trusted default restore failed error=%s", e.getClass().getName());
        }
    }

    private void forwardToPreHandler(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler next = trustedPreHandler;
        // Forwarding to itself would recurse. TERMINAL_HANDLER would kill the process before the
        // thread's own dispatch.
        if (next == null || next == this || next == TERMINAL_HANDLER) {
            return;
        }
        try {
            next.uncaughtException(thread, throwable);
        } catch (Throwable e) {
            LogHelper.error(PRE_HANDLER_TAG, "trusted pre-handler failed error=%s",
                    e.getClass().getName());
        }
    }

    // A handler counts as trusted when it is absent or loaded by the boot class loader.
    private static boolean isBootHandler(Thread.UncaughtExceptionHandler handler) {
        if (handler == null) {
            return true;
        }
        try {
            // Classes from the boot class loader report null here, as Object does, so this
            // compares the handler's loader with null.
            return handler.getClass().getClassLoader() == Object.class.getClassLoader();
        } catch (Throwable e) {
            LogHelper.error(PRE_HANDLER_TAG, "handler class-loader verification failed class=%s error=%s",
                    describeClass(handler), e.getClass().getName());
            return false;
        }
    }

    private static String describeHandler(Thread.UncaughtExceptionHandler handler,
                                          boolean trusted) {
        String name = describeClass(handler);
        // An untrusted handler of class a.B is named "UNTRUSTED:a.B".
        return trusted ? name : "UNTRUSTED:" + name;
    }

    private static String describeClass(Object object) {
        return object != null ? object.getClass().getName() : "null";
    }

    private static InstallState recordState(InstallState state) {
        // Every install attempt overwrites the stored state, so the last call wins.
        CrashStore.setHandlerState(state.name());
        return state;
    }

    private static HandlerResult buildResult(InstallState state, boolean installed, boolean terminal) {
        FrozenHandlers frozen = frozenHandlers;
        // Only a successful terminal install with a non-null default other than TERMINAL_HANDLER
        // counts; probe therefore always gives false.
        boolean restorable = terminal && installed && frozen != null
                && frozen.defaultHandler != null && frozen.defaultHandler != TERMINAL_HANDLER;
        return new HandlerResult(state, installed, restorable,
                frozen != null ? frozen.preName : "", frozen != null ? frozen.defaultName : "");
    }

    public enum InstallState {
        ACTIVE_REFLECTION,
        ACTIVE_BYPASS,
        REPLACED_RECOVERED,
        DEGRADED,
        STORAGE_UNAVAILABLE,
        UNSUPPORTED
    }

    /**
     * Carries an install outcome from installPreHandler to installAndLog and probe.
     */
    private static final class HandlerResult {
        final InstallState state;
        final boolean installed;
        final boolean defaultRestorable;
        final String preName;
        final String defaultName;

        HandlerResult(InstallState state, boolean installed, boolean defaultRestorable,
                      String preName, String defaultName) {
            this.state = state;
            this.installed = installed;
            this.defaultRestorable = defaultRestorable;
            this.preName = preName;
            this.defaultName = defaultName;
        }
    }

    /**
     * Immutable snapshot shared through frozenHandlers; the names keep the "UNTRUSTED:" prefix
     * even when a handler was dropped.
     */
    private static final class FrozenHandlers {
        final Thread.UncaughtExceptionHandler preHandler;
        final Thread.UncaughtExceptionHandler defaultHandler;
        final String preName;
        final String defaultName;

        FrozenHandlers(Thread.UncaughtExceptionHandler preHandler,
                       Thread.UncaughtExceptionHandler defaultHandler,
                       String preName,
                       String defaultName) {
            this.preHandler = preHandler;
            this.defaultHandler = defaultHandler;
            this.preName = preName;
            this.defaultName = defaultName;
        }
    }

    private static abstract class PreHandlerAccessor {
        /**
         * Reported state when this accessor is used, unless a replacement or storage failure
         * overrides it.
         */
        final InstallState state;

        PreHandlerAccessor(InstallState state) {
            this.state = state;
        }

        /**
         * Plain reflection is tried first, after unsealing with the context. The trial
         * getPreHandler call makes a blocked hidden-API call fail here and fall through to the
         * second route instead of failing later during installation.
         */
        static PreHandlerAccessor create(Context context) {
            try {
                if (context != null) {
                    Reflection.unseal(context);
                }
                Method getHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                Method setHandler = Thread.class.getDeclaredMethod("setUncaughtExceptionPreHandler",
                        Thread.UncaughtExceptionHandler.class);
                getHandler.setAccessible(true);
                setHandler.setAccessible(true);
                ReflectionAccessor accessor = new ReflectionAccessor(getHandler, setHandler);
                accessor.getPreHandler();
                return accessor;
            } catch (Throwable e) {
                LogHelper.warn(PRE_HANDLER_TAG,
                        "normal pre-handler reflection unavailable error=%s", e.getClass().getName());
            }
            try {
                // Exempts Thread's members from the hidden-API check, then the trial read confirms
                // the bypass route works.
                HiddenApiBypass.addHiddenApiExemptions("Ljava/lang/Thread;");
                HiddenApiAccessor accessor = new HiddenApiAccessor();
                accessor.getPreHandler();
                return accessor;
            } catch (Throwable e) {
                LogHelper.error(PRE_HANDLER_TAG,
                        "HiddenApiBypass pre-handler access unavailable error=%s",
                        e.getClass().getName());
                // Null means both routes failed; installPreHandler turns it into DEGRADED.
                return null;
            }
        }

        abstract Thread.UncaughtExceptionHandler getPreHandler() throws Throwable;

        abstract void setPreHandler(Thread.UncaughtExceptionHandler handler) throws Throwable;
    }

    private static final class ReflectionAccessor extends PreHandlerAccessor {
        private final Method getMethod;
        private final Method setMethod;

        ReflectionAccessor(Method getMethod, Method setMethod) {
            super(InstallState.ACTIVE_REFLECTION);
            this.getMethod = getMethod;
            this.setMethod = setMethod;
        }

        @Override
        Thread.UncaughtExceptionHandler getPreHandler() throws Throwable {
            // Both methods are static, so the receiver passed to invoke is null.
            return (Thread.UncaughtExceptionHandler) getMethod.invoke(null);
        }

        @Override
        void setPreHandler(Thread.UncaughtExceptionHandler handler) throws Throwable {
            setMethod.invoke(null, handler);
        }
    }

    private static final class HiddenApiAccessor extends PreHandlerAccessor {
        HiddenApiAccessor() {
            super(InstallState.ACTIVE_BYPASS);
        }

        @Override
        Thread.UncaughtExceptionHandler getPreHandler() throws Throwable {
            return (Thread.UncaughtExceptionHandler) HiddenApiBypass.invoke(
                    Thread.class, null, "getUncaughtExceptionPreHandler");
        }

        @Override
        void setPreHandler(Thread.UncaughtExceptionHandler handler) throws Throwable {
            // Casting to Object hands the handler over as one variadic argument.
            HiddenApiBypass.invoke(Thread.class, null, "setUncaughtExceptionPreHandler", (Object) handler);
        }
    }

    private static final class TerminalHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                // A different source tag separates this capture from the pre-handler's, so one
                // crash may be saved twice under two tags.
                CrashStore.persistCrash(thread, throwable, "HYPER_TERMINAL_HANDLER");
            } catch (Throwable e) {
                LogHelper.error(TERMINAL_TAG, "terminal capture failed error=%s", e.getClass().getName());
            }

            FrozenHandlers frozen = frozenHandlers;
            Thread.UncaughtExceptionHandler handler = frozen != null
                    ? frozen.defaultHandler : null;
            // Delegating to itself or to the active agent would loop back into this crash path.
            if (handler != null && handler != this && handler != activeHandler) {
                try {
                    LogHelper.error(TERMINAL_TAG,
                            "delegating fatal thread=%s throwable=%s default=%s",
                            thread != null ? thread.getName() : "null",
                            throwable != null ? throwable.getClass().getName() : "null",
                            describeClass(handler));
                    handler.uncaughtException(thread, throwable);
                } catch (Throwable e) {
                    LogHelper.error(TERMINAL_TAG, "trusted default failed error=%s",
                            e.getClass().getName());
                }
            }
            // Reached whether or not the default handler returned or threw, so the process always
            // ends here.
            LogHelper.error(TERMINAL_TAG,
                    "trusted default returned; forcing fatal termination pid=%d",
                    android.os.Process.myPid());
            // System.exit runs only if killProcess returns, as a second way to end the process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
