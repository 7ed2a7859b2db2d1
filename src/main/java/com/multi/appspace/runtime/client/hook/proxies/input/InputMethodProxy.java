/*
 * Points input method calls at a proxied binder so that they pass through the registered hooks.
 * Both run() and the static injectIntoActivity go through injectAll. It replaces the
 * "input_method" service, then, from Android 13, the binder cached in the global invoker, then the
 * mService field of the context's InputMethodManager. Each step writes only when the value differs
 * and re-reads it, throwing if the write did not take. Failures are reported as anomalies and
 * logged instead of thrown. needsInstall checks the same two fields against the proxy.
 */
package com.multi.appspace.runtime.client.hook.proxies.input;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.util.Log;

import com.multi.appspace.runtime.client.core.InvocationStubManager;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.diagnostics.DiagnosticEvent;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;
import com.multi.appspace.runtime.client.hook.base.HookBinder;
import com.multi.appspace.runtime.client.hook.base.HookGroup;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;

import app.hook.InputMethodHooks;

import inputmethod.InputMethodManagerMirror;

import inputmethodglobal.InputMethodManagerGlobalMirror;

import mirror.ServiceFetcher;

@HookGroup(InputMethodHookGroup.class)
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class InputMethodProxy extends ServiceHook {

    private static final String LOG_TAG = "VAInputMethod";

    /**
     * The wrapped binder is the current mService of the runtime context's InputMethodManager, read
     * once at construction.
     */
    public InputMethodProxy() {
        super(InputMethodManagerMirror.mService.get(SpaceRuntime.get().getContext().getSystemService("input_method")), "input_method");
    }

    public static void injectIntoActivity(Context context) {
        // Returns silently when the stub manager holds no InputMethodProxy or no context is given.
        // Any failure is reported and logged rather than rethrown, so the calling activity
        // continues.
        InputMethodProxy proxy = InvocationStubManager.getInstance().getProxy(InputMethodProxy.class);
        if (proxy == null || context == null) {
            return;
        }
        try {
            proxy.injectAll(context);
        } catch (Throwable t) {
            reportFailure("activity_inject", t);
            Log.w(LOG_TAG, "activity IMM injection failed", t);
        }
    }

    // From Android 13 the IMM binder is also cached in IInputMethodManagerGlobalInvoker
    private void injectServiceCache() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // A missing mirror field is an error here, whereas needsInstall only treats it as needing
        // install.
        if (InputMethodManagerGlobalMirror.sServiceCache == null) {
            throw new IllegalStateException("IInputMethodManagerGlobalInvoker.sServiceCache mirror unavailable");
        }
        IInterface target = (IInterface) getHook().getProxyInterface();
        IInterface old = (IInterface) InputMethodManagerGlobalMirror.sServiceCache.get();
        if (old != target) {
            InputMethodManagerGlobalMirror.sServiceCache.set(target);
        }
        // Re-reading after the set confirms that the write took effect; the log line fires only
        // when a change was actually made.
        if (InputMethodManagerGlobalMirror.sServiceCache.get() != target) {
            throw new IllegalStateException("IInputMethodManagerGlobalInvoker.sServiceCache injection did not stick");
        }
        if (old != target) {
            Log.i(LOG_TAG, "injected IInputMethodManagerGlobalInvoker.sServiceCache");
        }
    }

    private void injectMethodService(Context context) throws Throwable {
        Object imm = context.getSystemService("input_method");
        // A context with no InputMethodManager leaves nothing to patch, and this is not treated as
        // an error.
        if (imm == null) {
            return;
        }
        Object oldService = InputMethodManagerMirror.mService.get(imm);
        IInterface target = (IInterface) getHook().getProxyInterface();
        if (oldService != target) {
            InputMethodManagerMirror.mService.set(imm, target);
        }
        if (InputMethodManagerMirror.mService.get(imm) != target) {
            throw new IllegalStateException("InputMethodManager.mService injection did not stick");
        }
        if (oldService != target) {
            Log.i(LOG_TAG, "injected IMM instance=" + imm.getClass().getName() + " context=" + context.getClass().getName());
        }
    }

    /**
     * Reporting is wrapped so that a failure in diagnostics cannot escape from run() or
     * injectIntoActivity. The stage string separates process-wide injection from activity-level
     * injection.
     */
    private static void reportFailure(String stage, Throwable t) {
        try {
            RuntimeAnomaly.report(
                    "input_method.injection_failed",
                    RuntimeAnomaly.Severity.ERROR,
                    t,
                    DiagnosticEvent.builder()
                            .stage(stage)
                            .route("inject_input_method_service")
                            .errorCode("failed")
                            .component("guest_ime")
                            .build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * The service is replaced first, then the global cache, then the per-context field. An
     * exception at any step skips the later ones.
     */
    private void injectAll(Context context) throws Throwable {
        getHook().replaceService("input_method");
        injectServiceCache();
        injectMethodService(context);
    }

    @Override
    public void run() {
        try {
            injectAll(getContext());
        } catch (Throwable t) {
            reportFailure("process_inject", t);
            Log.w(LOG_TAG, "process IMM injection failed", t);
        }
    }

    @Override
    public boolean needsInstall() {
        // Returns true as soon as either cached reference differs from the proxy. From Android 13,
        // a missing sServiceCache mirror also counts as needing install.
        Object imm = getContext().getSystemService("input_method");
        IInterface target = (IInterface) getHook().getProxyInterface();
        if (InputMethodManagerMirror.mService.get(imm) != target) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ServiceFetcher serviceCache = InputMethodManagerGlobalMirror.sServiceCache;
            if (serviceCache == null || serviceCache.get() != target) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        // Looks up existing handlers for both start-input method names, then attaches
        // InputMethodHooks contracts: two go to the legacy handler and one to the async handler.
        // The four show and hide soft-input contracts are added without a named handler.
        MethodHook legacyStart = getHook().findHook("startInputOrWindowGainedFocus");
        MethodHook asyncStart = getHook().findHook("startInputOrWindowGainedFocusAsync");
        addContractsWithHandler(legacyStart,
                InputMethodHooks.startInputOrWindowGainedFocusHook,
                InputMethodHooks.startInputOrWindowGainedFocusApi36Hook);
        addContractWithHandler(InputMethodHooks.startInputOrWindowGainedFocusAsyncHook, asyncStart);
        addContracts(InputMethodHooks.showSoftInputAospHook, InputMethodHooks.showSoftInputHook, InputMethodHooks.hideSoftInputAospHook, InputMethodHooks.hideSoftInputHook);
    }
}
