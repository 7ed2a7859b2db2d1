package providerrefs;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

/**
 * {@code android.content.ContentProviderNative} 反射封装: turns a provider binder into its
 * interface.
 */
public class ProviderInterfaceFactory {
    public static Class<?> TYPE = RefClass.load(ProviderInterfaceFactory.class, "android.content.ContentProviderNative");

    @MethodParams(IBinder.class)
    public static RefStaticMethod<IInterface> asInterface;
}
