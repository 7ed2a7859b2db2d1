/*
 * Builds HookContract constants for methods of the "clipboard" service's IClipboard interface, all
 * through a single createHook. That method fixes the disposition, signature policy and variant
 * string for every entry, so each method has exactly one contract. Every parameter list ends in
 * two Strings followed by two ints. setPrimaryClip and the two listener methods place one more
 * argument in front of that tail.
 */
package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

public final class ClipboardHooks {
    private ClipboardHooks() {
    }

    /**
     * Both names go into every MethodSignature built here. Like the other hook classes, they are
     * declared above the contract fields that read them.
     */
    private static final String serviceName = "clipboard";
    private static final String interfaceName = "android.content.IClipboard";
    /**
     * Passed to roleMask for every contract.
     */
    private static final int limit = 6;

    // --- 剪贴板操作 ---
    public static final HookContract setPrimaryClipHook = createHook("setPrimaryClip", "void", "android.content.ClipData", "java.lang.String", "java.lang.String", "int", "int");
    public static final HookContract clearPrimaryClipHook = createHook("clearPrimaryClip", "void", "java.lang.String", "java.lang.String", "int", "int");
    /**
     * Same parameters as clearPrimaryClip. The two differ only in name and in return type, which
     * here is ClipData instead of void.
     */
    public static final HookContract getPrimaryClipHook = createHook("getPrimaryClip", "android.content.ClipData", "java.lang.String", "java.lang.String", "int", "int");

    // --- 剪贴板信息查询 ---
    public static final HookContract getPrimaryClipDescriptionHook = createHook("getPrimaryClipDescription", "android.content.ClipDescription", "java.lang.String", "java.lang.String", "int", "int");
    /**
     * The query entries all take only the shared String, String, int, int tail and differ in
     * return type.
     */
    public static final HookContract getPrimaryClipSourceHook = createHook("getPrimaryClipSource", "java.lang.String", "java.lang.String", "java.lang.String", "int", "int");
    public static final HookContract hasPrimaryClipHook = createHook("hasPrimaryClip", "boolean", "java.lang.String", "java.lang.String", "int", "int");
    public static final HookContract hasClipboardTextHook = createHook("hasClipboardText", "boolean", "java.lang.String", "java.lang.String", "int", "int");

    // --- 剪贴板监听器 ---
    public static final HookContract addPrimaryClipChangedListenerHook = createHook("addPrimaryClipChangedListener", "void", "android.content.IOnPrimaryClipChangedListener", "java.lang.String", "java.lang.String", "int", "int");
    /**
     * Identical in shape to addPrimaryClipChangedListenerHook, so the two differ only by method
     * name.
     */
    public static final HookContract removePrimaryClipChangedListenerHook = createHook("removePrimaryClipChangedListener", "void", "android.content.IOnPrimaryClipChangedListener", "java.lang.String", "java.lang.String", "int", "int");

    /**
     * Never calls evidenceMask(), unlike AppOpsHooks and AudioHooks.
     */
    private static HookContract createHook(String methodName, String returnType, String... paramTypes) {
        // The disposition, policy and variant are literals here, not parameters. Adding an entry
        // for a different API range would therefore need a new parameter, as the createHook
        // methods in AudioHooks and InputMethodHooks take.
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), HookDisposition.HOST_NORMALIZE)
                .variant("api34_api36_runtime")
                .roleMask(limit)
                .unknownSignaturePolicy(SignaturePolicy.BLOCK_AND_REPORT)
                .cacheRequirement(CacheMode.MULTIPLE)
                .build();
    }
}
