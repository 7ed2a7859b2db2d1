package contentmirror;

import android.content.SyncAdapterType;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefConstructor;

/**
 * {@link SyncAdapterType}: the constructor taking authority, account type, the four flags,
 * settings activity and package name.
 */
public class SyncAdapterTypeReflector {
    public static Class<?> TYPE = RefClass.load(SyncAdapterTypeReflector.class, SyncAdapterType.class);

    @MethodParams({String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class, String.class})
    public static RefConstructor<SyncAdapterType> ctor;
}
