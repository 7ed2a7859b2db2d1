/*
 * Builds HookContract constants for methods of the "input_method" service's IInputMethodManager
 * interface, at two API levels each. The api34 entries use one variant string and the api36
 * entries use "api36_google_runtime". The api36 form of each method generally adds trailing
 * parameters. Focus and input-binding methods go through createControlledHook, soft-keyboard show
 * and hide go through createSafeHook, and both wrappers feed createHook, which fixes the role mask
 * and cache mode.
 */
package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

public final class InputMethodHooks {
    private InputMethodHooks() {
    }

    /**
     * Both names go into every MethodSignature built here. Like the other hook classes, they are
     * declared above the contract fields that read them.
     */
    private static final String serviceName = "input_method";
    private static final String interfaceName = "com.android.internal.view.IInputMethodManager";
    /**
     * Passed to roleMask for every contract.
     */
    private static final int limit = 6;

    // --- 输入法绑定 ---
    public static final HookContract startInputOrWindowGainedFocusHook = createControlledHook("startInputOrWindowGainedFocus",
            "com.android.internal.inputmethod.InputBindResult", "api34_lenovo_runtime",
            "int", "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "int", "int", "int",
            "android.view.inputmethod.EditorInfo", "com.android.internal.inputmethod.IRemoteInputConnection",
            "com.android.internal.inputmethod.IRemoteAccessibilityInputConnection", "int", "int",
            "android.window.ImeOnBackInvokedDispatcher");

    /**
     * Same twelve parameters as the api34 entry plus a trailing boolean, for thirteen. It shares
     * the method name, so the variant and parameter count distinguish the two.
     */
    public static final HookContract startInputOrWindowGainedFocusApi36Hook = createControlledHook("startInputOrWindowGainedFocus",
            "com.android.internal.inputmethod.InputBindResult", "api36_google_runtime",
            "int", "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "int", "int", "int",
            "android.view.inputmethod.EditorInfo", "com.android.internal.inputmethod.IRemoteInputConnection",
            "com.android.internal.inputmethod.IRemoteAccessibilityInputConnection", "int", "int",
            "android.window.ImeOnBackInvokedDispatcher", "boolean");

    // --- 异步输入法绑定 ---
    public static final HookContract startInputOrWindowGainedFocusAsyncHook = createControlledHook("startInputOrWindowGainedFocusAsync", "void", "api36_google_runtime",
            "int", "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "int", "int", "int",
            "android.view.inputmethod.EditorInfo", "com.android.internal.inputmethod.IRemoteInputConnection",
            "com.android.internal.inputmethod.IRemoteAccessibilityInputConnection", "int", "int",
            "android.window.ImeOnBackInvokedDispatcher", "boolean", "int", "boolean");

    // --- 软键盘显示/隐藏 (安全直通) ---
    public static final HookContract showSoftInputAospHook = createSafeHook("showSoftInput", "boolean", "api34_lenovo_runtime",
            "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "android.view.inputmethod.ImeTracker$Token", "int", "int", "android.os.ResultReceiver", "int");

    /**
     * The api34 entry takes seven parameters, and this api36 entry appends a boolean, for eight.
     */
    public static final HookContract showSoftInputHook = createSafeHook("showSoftInput", "boolean", "api36_google_runtime",
            "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "android.view.inputmethod.ImeTracker$Token", "int", "int", "android.os.ResultReceiver", "int", "boolean");

    /**
     * hideSoftInput has one int fewer than showSoftInput before the ResultReceiver, so the api34
     * form has six parameters.
     */
    public static final HookContract hideSoftInputAospHook = createSafeHook("hideSoftInput", "boolean", "api34_lenovo_runtime",
            "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "android.view.inputmethod.ImeTracker$Token", "int", "android.os.ResultReceiver", "int");

    /**
     * Appends a boolean to the six-parameter api34 form.
     */
    public static final HookContract hideSoftInputHook = createSafeHook("hideSoftInput", "boolean", "api36_google_runtime",
            "com.android.internal.inputmethod.IInputMethodClient", "android.os.IBinder", "android.view.inputmethod.ImeTracker$Token", "int", "android.os.ResultReceiver", "int", "boolean");

    // --- 工厂方法 ---
    private static HookContract createHook(String methodName, String returnType, String apiRange, HookDisposition disposition, SignaturePolicy policy, String... paramTypes) {
        // Never calls evidenceMask(), like ClipboardHooks.
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), disposition)
                .variant(apiRange)
                .roleMask(limit)
                .unknownSignaturePolicy(policy)
                .cacheRequirement(CacheMode.MULTIPLE)
                .build();
    }

    /**
     * Passes HOST_NORMALIZE with ALLOW_LEGACY_WITH_REPORT, the same pair as
     * AudioHooks.createControlledHook.
     */
    private static HookContract createControlledHook(String methodName, String returnType, String apiRange, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, HookDisposition.HOST_NORMALIZE, SignaturePolicy.ALLOW_LEGACY_WITH_REPORT, paramTypes);
    }

    /**
     * Used only by the showSoftInput and hideSoftInput entries.
     */
    private static HookContract createSafeHook(String methodName, String returnType, String apiRange, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, HookDisposition.SAFE_PASSTHROUGH, SignaturePolicy.SAFE_PASSTHROUGH_WITH_REPORT, paramTypes);
    }
}
