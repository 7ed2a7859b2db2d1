/*
 * Holds a component name and the binder bound for it, handing both back through the
 * IBinderDelegateService stub, and may swap the binder for a wrapper at construction. The
 * constructor asks the binder for its interface descriptor. If shouldUseClientIdentity accepts the
 * case, the binder is wrapped in a FixedIdentityBinder carrying the client's vuid and pid 0.
 * Otherwise a factory registered for that descriptor in mFactories may wrap it. At most one
 * wrapper is applied.
 */
package com.multi.appspace.runtime.server.secondary;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.server.IBinderDelegateService;

import java.util.HashMap;
import java.util.Map;

import profile.BuildFlavor;

public class BinderDelegateService
        extends IBinderDelegateService.Stub
{
    private static final String TAG = "BinderDelegateService";

    /**
     * Static table mapping an interface descriptor to a wrapper factory. It is filled once during
     * class initialization and is only read afterwards by every instance.
     */
    private static final Map<String, BinderFactory> mFactories = new HashMap<>();

    static
    {
        // Binders whose descriptor equals the literal "android.accounts.a" are wrapped in
        // FakeIdentityBinder.
        mFactories.put(
                "android.accounts.a",
                new BinderFactory()
                {
                    @Override
                    public IBinder wrap(IBinder binder)
                    {
                        return new FakeIdentityBinder(binder);
                    }
                }
        );
    }

    private ComponentName name;

    private IBinder service;

    public BinderDelegateService(ComponentName name, IBinder service)
    {
        // Passing a null client package and vuid -1 makes shouldUseClientIdentity return false, so
        // only the factory table can wrap the binder.
        this(name, service, null, -1);
    }

    public BinderDelegateService(ComponentName name, IBinder service, String clientPackage, int clientVuid)
    {
        this.name = name;
        String descriptor = getDescriptor(service);
        boolean clientIdentity = shouldUseClientIdentity(name, descriptor, clientPackage, clientVuid);
        if (clientIdentity)
        {
            // The client's vuid becomes the fixed uid, and the pid is fixed at 0.
            service = new FixedIdentityBinder(service, clientVuid, 0);
            LogHelper.i(TAG,
                    "wrapClientIdentity component=%s descriptor=%s clientPkg=%s clientVuid=%d fakePid=0",
                    name, descriptor, clientPackage, clientVuid);
        }
        else if (descriptor != null)
        {
            // The descriptor is null when the binder was null or the descriptor query failed. No
            // lookup happens then, and the binder is kept as given.
            BinderFactory factory = mFactories.get(descriptor);
            if (factory != null)
            {
                service = factory.wrap(service);
            }
        }
        this.service = service;
    }

    /**
     * Returns null for a null binder or for any Throwable from the query, such as a dead remote,
     * after logging it. The constructor then falls back to the unwrapped binder.
     */
    private static String getDescriptor(IBinder service)
    {
        if (service == null)
        {
            return null;
        }
        try
        {
            return service.getInterfaceDescriptor();
        }
        catch (Throwable e)
        {
            LogHelper.i(TAG, "getDescriptor failed error=%s", e);
            return null;
        }
    }

    /**
     * Matches five exact package names plus three prefixes. For example,
     * "com.google.android.gms.foo" matches by prefix, while "com.google.android.gmsx" does not.
     * The startsWith calls need a non-null name, which the caller guarantees by checking
     * clientPackage first.
     */
    private static boolean isGmsFamilyPackage(String packageName)
    {
        return "com.google.android.gms".equals(packageName)
                || "com.google.android.gsf".equals(packageName)
                || "com.google.android.gsf.login".equals(packageName)
                || "com.android.vending".equals(packageName)
                || "com.google.android.play.games".equals(packageName)
                || packageName.startsWith("com.google.android.gms.")
                || packageName.startsWith("com.google.android.gsf.")
                || packageName.startsWith("com.android.vending.");
    }

    /**
     * Returns true only when every condition holds: the build flavor is "internal_microg", all
     * four inputs are present with a vuid above 0, the client is not in the Google family, the
     * bound component belongs to com.android.vending, and the descriptor falls under
     * com.google.android.play.core. For example, client "com.example.game" with vuid 10, bound to
     * a vending component whose descriptor is
     * "com.google.android.play.core.assetpacks.protocol.IAssetModuleService", yields true.
     */
    private static boolean shouldUseClientIdentity(
            ComponentName name, String descriptor, String clientPackage, int clientVuid)
    {
        if (!"internal_microg".equals(BuildFlavor.get()))
        {
            return false;
        }
        if (name == null || descriptor == null || clientPackage == null || clientVuid <= 0)
        {
            return false;
        }
        if (isGmsFamilyPackage(clientPackage))
        {
            return false;
        }
        if (!"com.android.vending".equals(name.getPackageName()))
        {
            return false;
        }
        return descriptor.startsWith("com.google.android.play.core.")
                || "com.google.android.play.core.assetpacks.protocol.IAssetModuleService".equals(descriptor)
                || "com.google.android.play.core.splitinstall.protocol.ISplitInstallService".equals(descriptor);
    }

    @Override
    public ComponentName getComponent()
            throws RemoteException
    {
        return name;
    }

    @Override
    public IBinder getService()
            throws RemoteException
    {
        return service;
    }

    /**
     * Maps a raw binder to a wrapping binder; implementations are registered by descriptor in
     * mFactories.
     */
    private interface BinderFactory
    {
        public IBinder wrap(IBinder binder);
    }
}
