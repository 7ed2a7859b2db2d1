package contentmirror;

import android.content.SyncAdapterType;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefConstructor;

/**
 * {@link SyncAdapterType}: the older constructor without the package name (absent on newer
 * platforms, where the handle is null).
 */
public class SyncAdapterTypeFactory {
    public static Class<?> TYPE = RefClass.load(SyncAdapterTypeFactory.class, SyncAdapterType.class);

    @MethodParams({String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class})
    public static RefConstructor<SyncAdapterType> ctor;
}
