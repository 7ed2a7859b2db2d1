package com.multi.appspace.runtime.client.ipc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.IV3ControlEndpoint;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.delegate.ControlProtocol;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.server.IV3ControlBroker;

/**
 * Client of the "v3-control" broker: a controller sends a control intent to the process whose
 * endpoint owns its package, and a guest process registers its endpoint there.
 */
public final class V3ControlClient {
    private static final V3ControlClient INSTANCE = new V3ControlClient();

    private V3ControlClient() {
    }

    public static V3ControlClient getInstance() {
        return INSTANCE;
    }

    private static IV3ControlBroker getService() {
        return IV3ControlBroker.Stub.asInterface(ServiceFetcher.get("v3-control"));
    }

    /** The broker's answer for the intent (its command and package as the request's); never null. */
    public Bundle executeIntent(Intent intent) {
        Bundle request = new Bundle();
        request.putParcelable(ControlProtocol.ACTION_CONTROL_INTENT, intent);
        request.putString(ControlProtocol.EXTRA_COMMAND, intent.getStringExtra(ControlProtocol.EXTRA_COMMAND));
        request.putString(ControlProtocol.EXTRA_PACKAGE, intent.getStringExtra(ControlProtocol.EXTRA_PACKAGE));
        try {
            return getService().execute(request);
        } catch (RemoteException e) {
            return ClientErrorHandler.handle(e);
        }
    }

    /** Registers this process's endpoint under the guest it is bound to. */
    public void registerEndpoint(IV3ControlEndpoint endpoint) {
        HClientImpl client = HClientImpl.get();
        try {
            getService().registerEndpoint(OsUtils.myUserId(), client.getVpid(), Process.myPid(),
                    client.getCurrentPackage(), client.getProcessName(), endpoint);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public static int getResultCode(Bundle result) {
        return result.getInt(ControlProtocol.EXTRA_RESULT_CODE, ControlProtocol.RESULT_UNSUPPORTED);
    }

    public static boolean isHandled(Bundle result) {
        return result.getBoolean(ControlProtocol.EXTRA_HANDLED);
    }

    public static String describeResult(Bundle result) {
        return "handled=" + isHandled(result) + " resultCode=" + getResultCode(result)
                + " message=" + result.getString(ControlProtocol.EXTRA_MESSAGE);
    }
}
