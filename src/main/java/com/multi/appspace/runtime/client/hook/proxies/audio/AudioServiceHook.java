package com.multi.appspace.runtime.client.hook.proxies.audio;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;

import app.hook.AudioHooks;
import app.mirror.system.AudioServiceMirror.AudioStubMirror;

/**
 * Hooks the "audio" service with the contracts of AudioHooks; their calls go out with the host's
 * package.
 */
public class AudioServiceHook extends ServiceHook {

    public AudioServiceHook() {
        super(AudioStubMirror.asInterface, "audio");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        SimpleMethodHook.bindContracts(this, AudioHooks.requestAudioFocusHook, AudioHooks.abandonAudioFocusHook,
                AudioHooks.setMicrophoneMuteHook, AudioHooks.setCommunicationDeviceAospHook,
                AudioHooks.setCommunicationDeviceHook, AudioHooks.setSpeakerphoneOnAospHook,
                AudioHooks.setSpeakerphoneOnHook, AudioHooks.startBluetoothScoAospHook,
                AudioHooks.startBluetoothScoHook, AudioHooks.startBluetoothScoVirtualCallAospHook,
                AudioHooks.startBluetoothScoVirtualCallHook, AudioHooks.stopBluetoothScoAospHook,
                AudioHooks.stopBluetoothScoHook);
    }
}
