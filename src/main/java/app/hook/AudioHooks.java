/*
 * Builds HookContract constants for methods of the "audio" service's IAudioService interface. Each
 * constant goes through createControlledHook or createSafeHook into createHook, which fills in the
 * role mask, cache mode and one shared evidence kind from the class constants.
 * Communication-device, speakerphone and Bluetooth SCO methods each have two entries. The
 * "api34_runtime" entry lacks the trailing AttributionSource, and the "api36_runtime" entry has
 * it. The api34 entries use createSafeHook and the api36 entries use createControlledHook.
 */
package app.hook;

import com.multi.appspace.runtime.client.hook.base.CacheMode;
import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.HookDisposition;
import com.multi.appspace.runtime.client.hook.base.MethodSignature;
import com.multi.appspace.runtime.client.hook.base.SignaturePolicy;

public final class AudioHooks {
    private AudioHooks() {
    }

    /**
     * Both names go into every MethodSignature here. Like the other hook classes, they are
     * declared above the contract fields that read them.
     */
    private static final String serviceName = "audio";
    private static final String interfaceName = "android.media.IAudioService";
    /**
     * limit goes to roleMask. rangeKind is the single evidenceMask value for every audio contract,
     * whereas AppOpsHooks picks between two kinds per entry.
     */
    private static final int limit = 6;
    private static final int rangeKind = 3;

    // --- 音频焦点管理 ---
    public static final HookContract requestAudioFocusHook = createControlledHook("requestAudioFocus", "int", "api34_api36_runtime",
            "android.media.AudioAttributes", "int", "android.os.IBinder", "android.media.IAudioFocusDispatcher", "java.lang.String", "java.lang.String", "java.lang.String", "int", "android.media.audiopolicy.IAudioPolicyCallback", "int");

    /**
     * Ends with AudioAttributes and a String after the dispatcher and client String, for four
     * parameters.
     */
    public static final HookContract abandonAudioFocusHook = createControlledHook("abandonAudioFocus", "int", "api34_api36_runtime",
            "android.media.IAudioFocusDispatcher", "java.lang.String", "android.media.AudioAttributes", "java.lang.String");

    /**
     * The audio focus and microphone entries share the "api34_api36_runtime" variant and have no
     * paired older entry.
     */
    public static final HookContract setMicrophoneMuteHook = createControlledHook("setMicrophoneMute", "void", "api34_api36_runtime", "boolean", "java.lang.String", "int", "java.lang.String");

    // --- 通信设备 ---
    public static final HookContract setCommunicationDeviceAospHook = createSafeHook("setCommunicationDevice", "boolean", "api34_runtime", "android.os.IBinder", "int");
    /**
     * Same as setCommunicationDeviceAospHook plus a trailing AttributionSource. Only the parameter
     * list and variant separate the two.
     */
    public static final HookContract setCommunicationDeviceHook = createControlledHook("setCommunicationDevice", "boolean", "api36_runtime", "android.os.IBinder", "int", "android.content.AttributionSource");
    public static final HookContract setSpeakerphoneOnAospHook = createSafeHook("setSpeakerphoneOn", "void", "api34_runtime", "android.os.IBinder", "boolean");
    /**
     * Pairs with setSpeakerphoneOnAospHook the same way: it appends an AttributionSource and
     * switches the variant to "api36_runtime".
     */
    public static final HookContract setSpeakerphoneOnHook = createControlledHook("setSpeakerphoneOn", "void", "api36_runtime", "android.os.IBinder", "boolean", "android.content.AttributionSource");

    // --- 蓝牙 SCO ---
    public static final HookContract startBluetoothScoAospHook = createSafeHook("startBluetoothSco", "void", "api34_runtime", "android.os.IBinder", "int");
    public static final HookContract startBluetoothScoHook = createControlledHook("startBluetoothSco", "void", "api36_runtime", "android.os.IBinder", "int", "android.content.AttributionSource");
    /**
     * Takes only the IBinder. Its api36 partner appends the AttributionSource.
     */
    public static final HookContract startBluetoothScoVirtualCallAospHook = createSafeHook("startBluetoothScoVirtualCall", "void", "api34_runtime", "android.os.IBinder");
    public static final HookContract startBluetoothScoVirtualCallHook = createControlledHook("startBluetoothScoVirtualCall", "void", "api36_runtime", "android.os.IBinder", "android.content.AttributionSource");
    /**
     * stopBluetoothSco has the same one- and two-parameter shapes as startBluetoothScoVirtualCall.
     */
    public static final HookContract stopBluetoothScoAospHook = createSafeHook("stopBluetoothSco", "void", "api34_runtime", "android.os.IBinder");
    public static final HookContract stopBluetoothScoHook = createControlledHook("stopBluetoothSco", "void", "api36_runtime", "android.os.IBinder", "android.content.AttributionSource");

    // --- 工厂方法 ---
    private static HookContract createHook(String methodName, String returnType, String apiRange, HookDisposition disposition, SignaturePolicy policy, String... paramTypes) {
        // Every audio contract passes through here, so rangeKind and limit apply to all of them.
        // Only disposition, policy and variant vary.
        return HookContract.builder(MethodSignature.create(serviceName, interfaceName, methodName, returnType, paramTypes), disposition)
                .variant(apiRange)
                .roleMask(limit)
                .unknownSignaturePolicy(policy)
                .cacheRequirement(CacheMode.MULTIPLE)
                .evidenceMask(rangeKind)
                .build();
    }

    /**
     * Passes HOST_NORMALIZE with ALLOW_LEGACY_WITH_REPORT. The wrapper of the same name in
     * AppOpsHooks passes CONTROLLED_UNSUPPORTED, so wrappers with matching names in different
     * classes do not share settings.
     */
    private static HookContract createControlledHook(String methodName, String returnType, String apiRange, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, HookDisposition.HOST_NORMALIZE, SignaturePolicy.ALLOW_LEGACY_WITH_REPORT, paramTypes);
    }

    /**
     * Used only by the api34 entries that lack the trailing AttributionSource.
     */
    private static HookContract createSafeHook(String methodName, String returnType, String apiRange, String... paramTypes) {
        return createHook(methodName, returnType, apiRange, HookDisposition.SAFE_PASSTHROUGH, SignaturePolicy.SAFE_PASSTHROUGH_WITH_REPORT, paramTypes);
    }
}
