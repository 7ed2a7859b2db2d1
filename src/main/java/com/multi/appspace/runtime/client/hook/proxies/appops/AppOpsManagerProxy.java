package com.multi.appspace.runtime.client.hook.proxies.appops;

import com.multi.appspace.runtime.client.hook.base.HookContract;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;
import com.multi.appspace.runtime.client.hook.proxies.appops.AppOpsCallHandler.OpPhase;

import app.hook.AppOpsHooks;
import app.internal.AppOpsServiceMirror.AppOpsServiceStub;

/**
 * Hooks the "appops" service with the contracts of AppOpsHooks: the checks and operations go out
 * with the host's package, the proxy operations become the host's own operations
 * (AppOpsCallHandler), and the queries and mode changes are answered here (AppOpsStubHandler).
 */
public class AppOpsManagerProxy extends ServiceHook {

    public AppOpsManagerProxy() {
        super(AppOpsServiceStub.TYPE, "appops");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        SimpleMethodHook.bindContracts(this, AppOpsHooks.checkPackageHook, AppOpsHooks.checkOperationHook,
                AppOpsHooks.checkOperationRawAospHook, AppOpsHooks.checkOperationRawHook,
                AppOpsHooks.checkOperationForDeviceAospHook, AppOpsHooks.checkOperationForDeviceHook,
                AppOpsHooks.checkOperationRawForDeviceHook, AppOpsHooks.noteOperationAospHook,
                AppOpsHooks.noteOperationHook, AppOpsHooks.noteOperationForDeviceHook,
                AppOpsHooks.startOperationAospHook, AppOpsHooks.startOperationHook,
                AppOpsHooks.startOperationForDeviceHook, AppOpsHooks.finishOperationHook,
                AppOpsHooks.finishOperationForDeviceHook);
        bind(new AppOpsCallHandler("noteProxyOperation", OpPhase.NOTE),
                AppOpsHooks.noteProxyOperationAospHook, AppOpsHooks.noteProxyOperationHook);
        bind(new AppOpsCallHandler("noteProxyOperationWithState", OpPhase.NOTE),
                AppOpsHooks.noteProxyOperationWithStateHook);
        bind(new AppOpsCallHandler("startProxyOperation", OpPhase.START),
                AppOpsHooks.startProxyOperationAospHook, AppOpsHooks.startProxyOperationHook);
        bind(new AppOpsCallHandler("startProxyOperationWithState", OpPhase.START),
                AppOpsHooks.startProxyOperationWithStateHook);
        bind(new AppOpsCallHandler("finishProxyOperation", OpPhase.FINISH),
                AppOpsHooks.finishProxyOperationAospHook, AppOpsHooks.finishProxyOperationHook);
        bind(new AppOpsCallHandler("finishProxyOperationWithState", OpPhase.FINISH),
                AppOpsHooks.finishProxyOperationWithStateHook);
        bind(new AppOpsStubHandler("getOpsForPackage"), AppOpsHooks.getOpsForPackageHook);
        bind(new AppOpsStubHandler("setMode"), AppOpsHooks.setModeHook);
        bind(new AppOpsStubHandler("resetAllModes"), AppOpsHooks.resetAllModesHook);
        bind(new AppOpsStubHandler("setAudioRestriction"),
                AppOpsHooks.setAudioRestrictionHook, AppOpsHooks.setAudioRestrictionAospHook);
    }

    private void bind(MethodHook handler, HookContract... contracts) {
        addContractsWithHandler(registerHandler(handler), contracts);
    }
}
