/*
 * Intercepts calls to the system alarm service for a guest app and rewrites their arguments before
 * they go on. The constructor binds to the "alarm" service through IAlarmManagerRef.
 * installDeclaredHooks registers the per-method handlers and ties several of them to contracts
 * from app.hook.AlarmManagerHooks. The set handler uses AlarmSignatureResolver to find argument
 * positions, may turn an exact alarm into an inexact one on Android S and later, then replaces the
 * package argument with the host package and clears any WorkSource. setTime and setTimeZone are
 * answered with fixed values, and their call overrides never invoke the real method.
 */
package com.multi.appspace.runtime.client.hook.proxies.alarm;

import appmirror.IAlarmManagerRef;

import android.os.Build;
import android.os.WorkSource;

import com.multi.appspace.runtime.client.hook.base.ArgsMethodHook;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.proxies.alarm.AlarmSignatureResolver.AlarmSetSignature;
import com.multi.appspace.runtime.client.hook.proxies.alarm.AlarmSignatureResolver.DowngradeResult;
import com.multi.appspace.runtime.helper.utils.ArrayHelper;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.lang.reflect.Method;

public class AlarmManagerHook extends ServiceHook {

    private static final String TAG = "SpaceRuntimeAlarm";

    public AlarmManagerHook() {
        super(IAlarmManagerRef.StubRef.asInterface, "alarm");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();

        SetMethodHook setMethodHook = new SetMethodHook();
        ArgsMethodHook removeAllMethodHook = new ArgsMethodHook("removeAll", null);
        // The second index, when non-negative, receives a user id derived from the app uid.
        // canScheduleExactAlarms passes -1, so only the package at position 0 is rewritten.
        // hasScheduleExactAlarm also rewrites position 1.
        AlarmPackageHook canScheduleMethodHook = new AlarmPackageHook("canScheduleExactAlarms", 0, -1);
        AlarmPackageHook hasScheduleMethodHook = new AlarmPackageHook("hasScheduleExactAlarm", 0, 1);
        registerHandler(setMethodHook);
        registerHandler(removeAllMethodHook);
        registerHandler(canScheduleMethodHook);
        registerHandler(hasScheduleMethodHook);
        registerHandler(new SetTimeHook());
        registerHandler(new SetTimeZoneHook());

        // The handler instances registered above are the ones passed to the contracts, so each
        // contract is bound to the object that actually runs. removeHook gets a contract with no
        // handler here.
        addContractWithHandler(app.hook.AlarmManagerHooks.setHook, setMethodHook);
        addContract(app.hook.AlarmManagerHooks.removeHook);
        addContractWithHandler(app.hook.AlarmManagerHooks.removeAllHook, removeAllMethodHook);
        addContractWithHandler(
                app.hook.AlarmManagerHooks.canScheduleExactAlarmsHook,
                canScheduleMethodHook
        );
        addContractWithHandler(
                app.hook.AlarmManagerHooks.hasScheduleExactAlarmHook,
                hasScheduleMethodHook
        );
    }


    private static class SetMethodHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "set";
        }
        @Override
        public boolean beforeCall(Object who, Method method, Object... args) {
            // Positions are read from the reflected parameter types because the layout of set
            // varies; signature is null when no matching int,long,long,long,int run is found.
            AlarmSetSignature signature = AlarmSignatureResolver.findSignature(method);
            String guestPackage = getAppPkg();
            // Captures the caller's package before it is overwritten further down; it is used only
            // in the log lines.
            String requestedPackage = signature != null && signature.packageIndex >= 0
                    && signature.packageIndex < args.length
                    && args[signature.packageIndex] instanceof String
                    ? (String) args[signature.packageIndex] : null;

            // The downgrade is only tried on API 31 and later. resolveDowngrade edits args in
            // place: a window of 0 becomes -1. The log prints ZERO_INTERVAL and MINUS_ONE as the
            // original and mapped window values, which are the values downgradeExact checked and
            // wrote.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                DowngradeResult result = AlarmSignatureResolver.resolveDowngrade(signature, args);
                if (result == DowngradeResult.DOWNGRADED) {
                    LogHelper.e(TAG,
                            "downgrade exact alarm guest=%s requestedPkg=%s type=%s trigger=%s interval=%s flags=%s tag=%s originalWindow=%d mappedWindow=%d reason=host_no_exact",
                            guestPackage,
                            requestedPackage,
                            signature.argAt(args, signature.typeIndex),
                            signature.argAt(args, signature.triggerIndex),
                            signature.argAt(args, signature.intervalIndex),
                            signature.argAt(args, signature.flagsIndex),
                            signature.argAt(args, signature.tagIndex),
                            AlarmSignatureResolver.ZERO_INTERVAL,
                            AlarmSignatureResolver.MINUS_ONE);
                } else if (result == DowngradeResult.ALARM_CLOCK_NOT_DOWNGRADED) {
                    LogHelper.i(TAG, "leave AlarmClock exact guest=%s requestedPkg=%s; system permission policy will apply",
                            guestPackage,
                            requestedPackage);
                } else if (result == DowngradeResult.UNSUPPORTED_SIGNATURE) {
                    LogHelper.i(TAG, "unable to resolve IAlarmManager.set signature method=%s guest=%s", method, guestPackage);
                }
            }

            // With no resolved signature, position 0 is tried. A resolved signature with no String
            // before the type field gives -1, and then no package is replaced.
            int packageIndex = signature != null ? signature.packageIndex : 0;
            if (packageIndex >= 0 && packageIndex < args.length
                    && args[packageIndex] instanceof String) {
                args[packageIndex] = getHostPackageName();
            }
            // The WorkSource argument found by ArrayHelper.indexOfType, if any, is set to null.
            int workSourceIndex = ArrayHelper.indexOfType(args, WorkSource.class);
            if (workSourceIndex >= 0) {
                args[workSourceIndex] = null;
            }
            // This handler returns true on every path, whatever the downgrade outcome was.
            return true;
        }
    }

    private static class SetTimeHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "setTime";
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Returns false to the caller without invoking method.
            return false;
        }
    }


    private static class SetTimeZoneHook extends MethodHook {

        @Override
        public String getMethodName() {
            return "setTimeZone";
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            // Returns null to the caller without invoking method.
            return null;
        }
    }
}
