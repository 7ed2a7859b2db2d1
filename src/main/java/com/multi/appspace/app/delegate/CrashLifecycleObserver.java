/*
 * Checks that crash capture is in place at two points of a guest app's startup. It makes sure a
 * crash store exists for the current guest package and process. It then installs the crash
 * pre-handler and logs both resulting states under a stage label. Every other lifecycle callback
 * is empty. Any failure during the check is caught and logged, so it cannot escape into the
 * lifecycle callback that triggered it.
 */
package com.multi.appspace.app.delegate;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.crash.CrashPreHandler;
import com.multi.appspace.runtime.client.crash.CrashStore;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.delegate.LifecycleListener;
import com.multi.appspace.runtime.os.OsUtils;

public class CrashLifecycleObserver implements LifecycleListener {
    private static final String TAG = "VaJavaCrashLifecycle";

    @Override
    public void onAppCreated(Application app) {
        // This callback uses the BEFORE_APPLICATION_CREATE label, and onAppAttached uses
        // AFTER_APPLICATION_CREATE. The label only tags the log lines and the pre-handler install.
        reportCaptureVerification(app, "BEFORE_APPLICATION_CREATE");
    }

    @Override
    public void onAppAttached(Application app) {
        reportCaptureVerification(app, "AFTER_APPLICATION_CREATE");
    }

    @Override
    public void onIntentReceived(Intent intent) {
    }

    @Override
    public void onActivityPreCreate(android.app.Activity activity) {
    }

    @Override
    public void onActivityCreated(android.app.Activity activity) {
    }

    @Override
    public void onActivityStarted(android.app.Activity activity) {
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
    }

    @Override
    public void onActivityStopped(android.app.Activity activity) {
    }

    @Override
    public void onActivityDestroyed(android.app.Activity activity) {
    }

    @Override
    public void onActivitySaveState(android.app.Activity activity) {
    }

    /**
     * Both app callbacks share this method. The client supplies the package, process and ids,
     * which are passed to the store and then echoed in one info log line.
     */
    private void reportCaptureVerification(Application app, String stage) {
        try {
            HClientImpl mClient = HClientImpl.get();
            String packageName = mClient.getCurrentPackage();
            String processName = ClientErrorHandler.getProcessName();
            // When the process name is empty or null, it falls back to the current application
            // info's process name. If that info is null too, the package name is used.
            if (TextUtils.isEmpty(processName)) {
                processName = mClient.getCurrentApplicationInfo() != null
                        ? mClient.getCurrentApplicationInfo().processName : packageName;
            }
            // The same virtual uid is passed twice: once converted through OsUtils.getUserId for
            // the user argument, and once raw next to the virtual pid.
            int userId = mClient.getVUid();
            CrashStore.StoreState storeState = CrashStore.ensureGuestStore(
                    app, OsUtils.getUserId(userId), packageName, processName, userId, mClient.getVpid());
            // The pre-handler is installed with the runtime's own context, not the guest
            // Application given to this method.
            CrashPreHandler.InstallState handlerState = CrashPreHandler.installAndLog(
                    SpaceRuntime.get().getContext(), stage);
            Log.i(TAG, "verified stage=" + stage
                    + " package=" + packageName
                    + " store=" + storeState
                    + " handler=" + handlerState);
        } catch (Throwable throwable) {
            // Catching Throwable, not just Exception, keeps errors raised during the check out of
            // the caller's lifecycle flow.
            Log.e(TAG, "guest crash capture verification failed stage=" + stage, throwable);
        }
    }
}
