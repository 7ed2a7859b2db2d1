package com.multi.appspace.runtime.client.hook.proxies.view;

import com.android.internal.view.IInputMethodManager;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;

import app.hook.InputMethodHooks;

/**
 * Hooks the "input_method" service with the contracts of InputMethodHooks; their calls go out with
 * the host's package. Registered only when FeatureFlags.isViewProxyEnabled() (off: InputMethodProxy
 * hooks the service already).
 */
public class InputMethodManagerProxy extends ServiceHook {

    public InputMethodManagerProxy() {
        super(IInputMethodManager.Stub.class, "input_method");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        SimpleMethodHook.bindContracts(this, InputMethodHooks.startInputOrWindowGainedFocusHook,
                InputMethodHooks.startInputOrWindowGainedFocusApi36Hook,
                InputMethodHooks.startInputOrWindowGainedFocusAsyncHook, InputMethodHooks.showSoftInputAospHook,
                InputMethodHooks.showSoftInputHook, InputMethodHooks.hideSoftInputAospHook,
                InputMethodHooks.hideSoftInputHook);
    }
}
