package com.multi.appspace.runtime.client.fixer;

import appmirror.ContextImplExtMirror;
import appmirror.ContextImplMirror;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.DropBoxManager;

import com.multi.appspace.runtime.client.HClientImpl;
import com.multi.appspace.runtime.client.core.InvocationStubManager;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.base.HookBinder;
import com.multi.appspace.runtime.client.hook.proxies.dropbox.DropBoxProxy;
import com.multi.appspace.runtime.client.hook.proxies.graphics.GraphicsStatsProxy;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.helper.utils.ReflectHelper;
import com.multi.appspace.runtime.helper.utils.ReflectException;

import contentmirror.ContentResolverMirror;

import java.io.File;

import mirror.ReflectedMethod;

import profile.BuildFlavor;

public class ExternalStorageFixer {

    private static final String logTag = "c";

    private static final int MAX_CONTEXT_DEPTH = 16;

    private static final String CREDENTIAL_SERVICE = "credential";

    private static final int HIDE_CREDENTIAL_MIN_SDK = 34;

    // Rewrites uid and package name along the whole attribution source chain.
    public static void applyAttributionSource(Object attributionSourceState, String packageName, int uid) {
        if (attributionSourceState == null) {
            return;
        }
        try {
            Object sourceState = ReflectHelper.on(attributionSourceState).getField("mAttributionSourceState");
            ReflectHelper.on(sourceState).setField("uid", uid);
            ReflectHelper.on(sourceState).setField("packageName", packageName);

            Object nextState = ReflectHelper.on(attributionSourceState).call("getNext").get();
            applyAttributionSource(nextState, packageName, uid);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the guest package is resolved and storage is wired before the identity fields
     * are switched to the host package.
     */
    public static void fixContext(Context context) {
        // A context whose getPackageName throws is not usable yet, so the whole fix is skipped.
        try {
            context.getPackageName();
        } catch (Throwable ignored) {
            return;
        }

        InvocationStubManager.getInstance().startProxy(GraphicsStatsProxy.class);

        Context contextImpl = unwrapContextImpl(context);
        if (contextImpl == null) {
            LogHelper.warn(logTag, "unable to resolve ContextImpl for context=%s", context.getClass().getName());
            return;
        }

        // Drops the cached package manager so the next getPackageManager call builds a new one.
        ContextImplMirror.mPackageManager.set(contextImpl, null);
        try {
            contextImpl.getPackageManager();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Everything below applies only in guest processes. Other processes stop after the package
        // manager refresh.
        if (!SpaceRuntime.get().isGuestAppProcess()) {
            return;
        }

        String packageName = resolvePackageName(context);
        fixExternalDirs(contextImpl, context, packageName);

        logActivityProfile(context, packageName);

        DropBoxManager dropBoxManager = (DropBoxManager) contextImpl.getSystemService(Context.DROPBOX_SERVICE);
        // If no DropBox stub is registered, the manager keeps its original service.
        HookBinder hookBinder = (HookBinder) InvocationStubManager.getInstance().getInvocationStub(DropBoxProxy.class);
        if (hookBinder != null) {
            try {
                ReflectHelper.on(dropBoxManager).setField("mService", hookBinder.getProxyInterface());
            } catch (ReflectException e) {
                e.printStackTrace();
            }
        }

        // Base, op and content resolver package names, plus every attribution source link, are all
        // set to the host package and uid so they agree with each other.
        String basePackageName = SpaceRuntime.get().getHostPackageName();
        ContextImplMirror.mBasePackageName.set(contextImpl, basePackageName);
        ContextImplExtMirror.mOpPackageName.set(contextImpl, basePackageName);
        ContentResolverMirror.mPackageName.set(contextImpl.getContentResolver(), basePackageName);
        ReflectedMethod<Object> getAttributionSource = ContextImplMirror.getAttributionSource;
        // A null mirror means the platform has no attribution source, so that step is skipped.
        if (getAttributionSource != null) {
            Object mAttributionSource = getAttributionSource.call(contextImpl);
            applyAttributionSource(mAttributionSource, basePackageName, SpaceRuntime.get().getUid());
        }
    }

    private static void fixExternalDirs(Context contextImpl, Context rawContext, String packageName) {
        // Only runs for a resolved guest package that BuildFlavor marks as needing redirected
        // external dirs.
        if (packageName == null || !BuildFlavor.needsExternalDirFix(packageName)) {
            return;
        }

        try {
            int userId = com.multi.appspace.runtime.os.OsUtils.myUserId();
            File externalFilesDir = externalFilesDir(userId, packageName, null);
            File externalCacheDir = externalCacheDir(userId, packageName);
            // Both directories must resolve, or nothing is wrapped or overwritten.
            if (externalFilesDir == null || externalCacheDir == null) {
                LogHelper.error(logTag, "external dir backing unavailable package=%s user=%d",
                    packageName, userId);
                return;
            }
            externalFilesDir.mkdirs();
            externalCacheDir.mkdirs();

            if (rawContext instanceof ContextWrapper) {
                wrapExternalStorage((ContextWrapper) rawContext, packageName, userId);
            }

            int sdkInt = Build.VERSION.SDK_INT;
            // ContextImpl's cached dir arrays are replaced only when both mirrored fields exist.
            // Otherwise only the wrapper redirects lookups.
            if (ContextImplExtMirror.mExternalFilesDirs != null && ContextImplExtMirror.mExternalCacheDirs != null) {
                ContextImplExtMirror.mExternalFilesDirs.set(contextImpl, new File[]{externalFilesDir});
                ContextImplExtMirror.mExternalCacheDirs.set(contextImpl, new File[]{externalCacheDir});
            } else {
                LogHelper.info(logTag, "external dir ContextImpl cache fields unavailable package=%s sdk=%d",
                    packageName, sdkInt);
            }

            LogHelper.info(logTag, "fixed external dirs package=%s files=%s cache=%s",
                packageName, externalFilesDir.getAbsolutePath(), externalCacheDir.getAbsolutePath());
        } catch (Throwable e) {
            LogHelper.error(logTag, "fix external dirs failed package=%s\n%s",
                packageName, LogHelper.getStackTraceString(e));
        }
    }

    /**
     * A null subPath returns the package root. Otherwise subPath becomes a child directory, as
     * getExternalFilesDir(type) does. Directories are created on every call.
     */
    private static File externalFilesDir(int userId, String packageName, String subPath) {
        File dir = com.multi.appspace.runtime.os.RuntimePaths.getExternalFilesDir(userId, packageName);
        if (dir == null) {
            return null;
        }
        if (subPath != null) {
            dir = new File(dir, subPath);
        }
        dir.mkdirs();
        return dir;
    }

    private static File externalCacheDir(int userId, String packageName) {
        File dir = com.multi.appspace.runtime.os.RuntimePaths.getExternalCacheDir(userId, packageName);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return dir;
    }

    private static File externalMediaDir(int userId, String packageName) {
        File dir = com.multi.appspace.runtime.os.RuntimePaths.getExternalMediaDir(userId, packageName);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return dir;
    }

    private static File obbDir(int userId, String packageName) {
        File dir = com.multi.appspace.runtime.os.RuntimePaths.getObbDir(userId, packageName);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return dir;
    }

    private static void logActivityProfile(Context context, String packageName) {
        if (packageName == null || !(context instanceof Activity)) {
            return;
        }
        Object profile = BuildFlavor.describe(packageName, ClientErrorHandler.getProcessName());
        LogHelper.info(logTag, "VARuntimeProfile activity=%s %s",
            context.getClass().getName(), profile);
    }

    // Picks the first known package name that differs from the host package.
    private static String resolvePackageName(Context context) {
        String runtimePackage = SpaceRuntime.get().getHostPackageName();

        String errorHandlerPackage = ClientErrorHandler.getInitialPackage();
        if (isDifferentPackage(errorHandlerPackage, runtimePackage)) {
            return errorHandlerPackage;
        }

        try {
            String currentPackage = HClientImpl.get().getCurrentPackage();
            if (isDifferentPackage(currentPackage, runtimePackage)) {
                return currentPackage;
            }
        } catch (Throwable ignored) {
        }

        try {
            String contextPackage = context.getPackageName();
            if (isDifferentPackage(contextPackage, runtimePackage)) {
                return contextPackage;
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static boolean isDifferentPackage(String packageName, String runtimePackage) {
        return packageName != null && packageName.length() > 0 && !packageName.equals(runtimePackage);
    }

    /**
     * All three must hold. For example, SDK 34 with a Play services package and route
     * "internal_microg" gives true, while SDK 33 gives false.
     */
    static boolean shouldHideCredential(int sdkInt, String packageName, String effectiveRoute) {
        return sdkInt >= HIDE_CREDENTIAL_MIN_SDK
            && BuildFlavor.isPlayServicesPackage(packageName)
            && "internal_microg".equals(effectiveRoute);
    }

    /**
     * Inserts the storage wrapper between the wrapper and its current base by rewriting mBase.
     */
    private static void wrapExternalStorage(ContextWrapper wrapper, String packageName, int userId) {
        try {
            Context baseContext = wrapper.getBaseContext();
            // An existing storage wrapper means an earlier call already ran, so wrappers never
            // stack.
            if (baseContext == null || baseContext instanceof ExternalStorageContextWrapper) {
                return;
            }
            ExternalStorageContextWrapper externalWrapper =
                new ExternalStorageContextWrapper(baseContext, packageName, userId);
            ReflectHelper.on(wrapper).setField("mBase", externalWrapper);
            LogHelper.info(logTag, "wrapped external storage context package=%s context=%s base=%s",
                packageName, wrapper.getClass().getName(), baseContext.getClass().getName());
        } catch (Throwable e) {
            LogHelper.error(logTag, "wrap external storage context failed package=%s\n%s",
                packageName, LogHelper.getStackTraceString(e));
        }
    }

    // Walks the ContextWrapper chain until a ContextImpl is found.
    public static Context unwrapContextImpl(Context context) {
        int depth = 0;
        while (context != null && depth++ < MAX_CONTEXT_DEPTH) {
            if (ContextImplMirror.TYPE != null && ContextImplMirror.TYPE.isInstance(context)) {
                return context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            try {
                Context baseContext = ((ContextWrapper) context).getBaseContext();
                if (baseContext == null || baseContext == context) {
                    break;
                }
                context = baseContext;
            } catch (Throwable ignored) {
                break;
            }
        }
        return null;
    }

    /**
     * Redirects every external storage lookup to per-user runtime paths for the guest package.
     * Array getters return one element or an empty array, never null.
     */
    private static class ExternalStorageContextWrapper extends ContextWrapper {
        private final String packageName;
        private final int userId;

        ExternalStorageContextWrapper(Context base, String packageName, int userId) {
            super(base);
            this.packageName = packageName;
            this.userId = userId;
        }

        @Override
        public File getExternalCacheDir() {
            return externalCacheDir(userId, packageName);
        }

        @Override
        public File[] getExternalCacheDirs() {
            File dir = getExternalCacheDir();
            return dir == null ? new File[0] : new File[]{dir};
        }

        @Override
        public File getExternalFilesDir(String type) {
            return externalFilesDir(userId, packageName, type);
        }

        @Override
        public File[] getExternalFilesDirs(String type) {
            File dir = getExternalFilesDir(type);
            return dir == null ? new File[0] : new File[]{dir};
        }

        @Override
        public File[] getExternalMediaDirs() {
            File dir = externalMediaDir(userId, packageName);
            return dir == null ? new File[0] : new File[]{dir};
        }

        @Override
        public File getObbDir() {
            return obbDir(userId, packageName);
        }

        @Override
        public File[] getObbDirs() {
            File dir = getObbDir();
            return dir == null ? new File[0] : new File[]{dir};
        }

        @Override
        public Object getSystemService(String name) {
            // Returning null makes the credential service look absent to the guest when
            // shouldHideCredential holds. Other names pass through.
            if (CREDENTIAL_SERVICE.equals(name)) {
                int sdkInt = Build.VERSION.SDK_INT;
                String route = BuildFlavor.getPlayServicesRoute();
                if (shouldHideCredential(sdkInt, packageName, route)) {
                    LogHelper.info(logTag, "hide host credential service package=%s sdk=%d route=guest-play-services",
                        packageName, sdkInt);
                    return null;
                }
            }
            return super.getSystemService(name);
        }
    }
}
