package com.multi.appspace.runtime.server.v3;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.runtime.client.IV3ControlEndpoint;
import com.multi.appspace.runtime.server.IV3ControlBroker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class V3ControlBrokerService extends IV3ControlBroker.Stub {
    private static final String TAG = "V3ControlBroker";
    private static final AtomicReference<V3ControlBrokerService> sService = new AtomicReference<>();

    private final Object mLock = new Object();
    private final Map<Integer, OwnerRecord> mRecordsByPid = new HashMap<>();
    private OwnerRecord mLastOwner;

    private V3ControlBrokerService() {
    }

    /**
     * This is a lazy singleton. compareAndSet keeps exactly one instance, and a thread that loses
     * the race discards its own.
     */
    public static V3ControlBrokerService get() {
        V3ControlBrokerService service = sService.get();
        if (service == null) {
            V3ControlBrokerService created = new V3ControlBrokerService();
            service = sService.compareAndSet(null, created) ? created : sService.get();
        }
        return service;
    }

    @Override
    public void registerEndpoint(int userId, int vpid, int pid, String packageName, String processName,
                                 IV3ControlEndpoint endpoint) {
        // Registrations with no endpoint or a non-positive pid are dropped silently, with nothing
        // logged and no error returned.
        if (endpoint == null || pid <= 0) {
            return;
        }
        OwnerRecord record = new OwnerRecord(userId, vpid, pid, safe(packageName), safe(processName), endpoint);
        try {
            // The death link is made before taking the lock. An endpoint that is already dead
            // throws here, so it is never added to the map.
            endpoint.asBinder().linkToDeath(record, 0);
        } catch (RemoteException e) {
            Log.i(TAG, "register endpoint died before link pid=" + pid + " package=" + packageName);
            return;
        }
        synchronized (mLock) {
            // A second registration for the same pid replaces the first. The old record's death
            // link is released so only the new binder is watched.
            OwnerRecord old = mRecordsByPid.remove(pid);
            if (old != null) {
                old.unlinkDeath();
            }
            mRecordsByPid.put(pid, record);
            // The newest registration becomes the default target for getStatus and the fallback in
            // findOwner.
            mLastOwner = record;
        }
        Log.i(TAG, "registered endpoint userId=" + userId + " vpid=" + vpid + " pid=" + pid
                + " package=" + packageName + " process=" + processName);
    }

    @Override
    public void unregisterEndpoint(int userId, int vpid, int pid) {
        synchronized (mLock) {
            OwnerRecord old = mRecordsByPid.remove(pid);
            if (old != null) {
                old.unlinkDeath();
                if (mLastOwner == old) {
                    // If the removed record was the default owner, another remaining owner takes
                    // its place, or null when none are left.
                    mLastOwner = chooseAnyLocked();
                }
            }
        }
    }

    @Override
    public Bundle execute(Bundle request) {
        if (request == null) {
            return error(null, "missing command", null);
        }
        // The Intent class loader must be set before getParcelable so the Intent can be
        // unparceled.
        request.setClassLoader(Intent.class.getClassLoader());
        // Fields in the request bundle win. Intent extras fill in only what is still empty, and
        // "package" is a fallback for "ownerPackage".
        Intent intent = request.getParcelable("com.multi.appspace.runtime.extra.V3_CONTROL_INTENT");
        String cmd = request.getString("cmd");
        String packageName = request.getString("ownerPackage");
        String processName = request.getString("ownerProcess");
        if (TextUtils.isEmpty(packageName)) {
            packageName = request.getString("package");
        }
        if (intent != null) {
            if (TextUtils.isEmpty(cmd)) {
                cmd = intent.getStringExtra("cmd");
            }
            if (TextUtils.isEmpty(packageName)) {
                packageName = intent.getStringExtra("package");
            }
            if (TextUtils.isEmpty(processName)) {
                processName = intent.getStringExtra("ownerProcess");
            }
        }
        // A value of -1, or any non-positive pid, means there is no pid preference.
        int preferredPid = request.getInt("ownerPid", -1);
        OwnerRecord owner = findOwner(packageName, processName, preferredPid);
        if (owner == null) {
            return noOwner(cmd, packageName, processName);
        }
        try {
            Bundle result = owner.endpoint.execute(request);
            if (result == null) {
                result = new Bundle();
            }
            fillOwner(result, owner);
            // These defaults, handled=true and resultCode=0, apply only when the endpoint left the
            // keys unset. Values the endpoint set are kept.
            result.putBoolean("handled", result.getBoolean("handled", true));
            result.putInt("resultCode", result.getInt("resultCode", 0));
            if (TextUtils.isEmpty(result.getString("message"))) {
                result.putString("message", "v3_control dispatch cmd=" + safe(cmd)
                        + " ownerPid=" + owner.pid + " ok");
            }
            synchronized (mLock) {
                // A successful dispatch makes this owner, if still registered, the default for
                // later status calls and unmatched lookups.
                if (mRecordsByPid.get(owner.pid) == owner) {
                    mLastOwner = owner;
                }
            }
            return result;
        } catch (RemoteException e) {
            // A RemoteException alone does not drop the owner. The record is removed only if its
            // binder is actually dead.
            removeDeadIfBinderDied(owner);
            return error(owner, "remote endpoint failed cmd=" + safe(cmd), e);
        }
    }

    @Override
    public Bundle getStatus() {
        OwnerRecord owner;
        synchronized (mLock) {
            owner = mLastOwner;
        }
        if (owner == null) {
            return noOwner("status", "", "");
        }
        try {
            Bundle status = owner.endpoint.getStatus();
            if (status == null) {
                status = new Bundle();
            }
            fillOwner(status, owner);
            if (TextUtils.isEmpty(status.getString("message"))) {
                status.putString("message", describe(owner));
            }
            // Unlike execute, status always reports success and overwrites any handled or
            // resultCode the endpoint returned.
            status.putBoolean("handled", true);
            status.putInt("resultCode", 0);
            return status;
        } catch (RemoteException e) {
            removeDeadIfBinderDied(owner);
            return error(owner, "status remote endpoint failed", e);
        }
    }

    @Override
    public SharedMemory openFrameMemory(Bundle request) throws RemoteException {
        if (request != null) {
            request.setClassLoader(Intent.class.getClassLoader());
        }
        // A null request becomes an empty package and no pid, so lookup falls through to the last
        // owner.
        String packageName = request != null ? request.getString("ownerPackage") : "";
        int pid = request != null ? request.getInt("ownerPid", -1) : -1;
        // Returns null both when no owner exists and when the remote call fails.
        OwnerRecord owner = findOwner(packageName, pid);
        if (owner == null) {
            return null;
        }
        try {
            return owner.endpoint.openFrameMemory();
        } catch (RemoteException e) {
            removeDeadIfBinderDied(owner);
            return null;
        }
    }

    private OwnerRecord findOwner(String packageName, int preferredPid) {
        return findOwner(packageName, "", preferredPid);
    }

    // Exact pid first, then a package (and optional process) match preferring the last owner, else the last owner.
    private OwnerRecord findOwner(String packageName, String processName, int preferredPid) {
        synchronized (mLock) {
            if (preferredPid > 0) {
                OwnerRecord exact = mRecordsByPid.get(preferredPid);
                if (exact != null) {
                    return exact;
                }
            }
            if (!TextUtils.isEmpty(packageName)) {
                OwnerRecord packageMatch = null;
                // Among package matches, the last owner wins. Otherwise the result is whichever
                // match HashMap iteration reaches last.
                for (OwnerRecord record : mRecordsByPid.values()) {
                    if (packageName.equals(record.packageName)) {
                        if (!TextUtils.isEmpty(processName) && !processName.equals(record.processName)) {
                            continue;
                        }
                        if (mLastOwner == record) {
                            return record;
                        }
                        packageMatch = record;
                    }
                }
                if (packageMatch != null) {
                    return packageMatch;
                }
            }
            // When nothing matches, the last owner is returned even if its package differs from
            // the one requested.
            return mLastOwner;
        }
    }

    /**
     * The caller must hold mLock. This returns the first record in HashMap iteration order, which
     * is effectively arbitrary, or null when the map is empty.
     */
    private OwnerRecord chooseAnyLocked() {
        for (OwnerRecord record : mRecordsByPid.values()) {
            return record;
        }
        return null;
    }

    private void removeDead(OwnerRecord record) {
        if (record == null) {
            return;
        }
        synchronized (mLock) {
            // This is an identity check, not a pid check. A stale record's death must not remove a
            // newer registration that reuses the same pid.
            if (mRecordsByPid.get(record.pid) == record) {
                mRecordsByPid.remove(record.pid);
            }
            if (mLastOwner == record) {
                mLastOwner = chooseAnyLocked();
            }
        }
    }

    private void removeDeadIfBinderDied(OwnerRecord record) {
        if (record == null) {
            return;
        }
        IBinder binder = record.endpoint != null ? record.endpoint.asBinder() : null;
        if (binder == null || !binder.isBinderAlive()) {
            removeDead(record);
            return;
        }
        Log.i(TAG, "endpoint remote error but binder alive pid=" + record.pid
                + " package=" + record.packageName);
    }

    private Bundle noOwner(String cmd, String packageName, String processName) {
        Bundle result = new Bundle();
        result.putBoolean("handled", false);
        // -1 means there is no owner. error() uses -2 for a failed remote call.
        result.putInt("resultCode", -1);
        result.putString("message", "v3_control no active owner cmd=" + safe(cmd)
                + " package=" + safe(packageName) + " process=" + safe(processName));
        return result;
    }

    private Bundle error(OwnerRecord owner, String message, Throwable throwable) {
        Bundle result = new Bundle();
        result.putBoolean("handled", false);
        result.putInt("resultCode", -2);
        result.putString("message", message);
        if (owner != null) {
            fillOwner(result, owner);
        }
        if (throwable != null) {
            result.putString("errorClass", throwable.getClass().getName());
            result.putString("errorMessage", throwable.getMessage());
        }
        return result;
    }

    private static void fillOwner(Bundle result, OwnerRecord owner) {
        result.putInt("ownerUserId", owner.userId);
        result.putInt("ownerVpid", owner.vpid);
        result.putInt("ownerPid", owner.pid);
        result.putString("ownerPackage", owner.packageName);
        result.putString("ownerProcess", owner.processName);
    }

    private static String describe(OwnerRecord owner) {
        return "v3_control owner userId=" + owner.userId + " vpid=" + owner.vpid + " pid=" + owner.pid
                + " package=" + owner.packageName + " process=" + owner.processName
                + " ownerUptimeMs=" + owner.uptimeMs + " brokerPid=" + Process.myPid();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private final class OwnerRecord implements IBinder.DeathRecipient {
        final int userId;
        final int vpid;
        final int pid;
        final String packageName;
        final String processName;
        final IV3ControlEndpoint endpoint;
        final long uptimeMs;

        OwnerRecord(int userId, int vpid, int pid, String packageName, String processName,
                    IV3ControlEndpoint endpoint) {
            this.userId = userId;
            this.vpid = vpid;
            this.pid = pid;
            this.packageName = packageName;
            this.processName = processName;
            this.endpoint = endpoint;
            // Registration time in uptime milliseconds, reported by describe().
            this.uptimeMs = SystemClock.uptimeMillis();
        }

        /**
         * Failures such as unlinking a binder that is not linked are ignored, because the record
         * is being dropped anyway.
         */
        void unlinkDeath() {
            try {
                endpoint.asBinder().unlinkToDeath(this, 0);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void binderDied() {
            Log.i(TAG, "endpoint died pid=" + pid + " package=" + packageName);
            // This runs on a binder thread. removeDead takes mLock itself.
            removeDead(this);
        }
    }
}
