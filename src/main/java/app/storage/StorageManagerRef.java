/*
 * Holds reflection handles for the platform IStorageManager interface and its nested Stub,
 * obtained through Reflector.loadByName by binary class name, where $ separates the nested class,
 * plus a ReflectedField for asInterface.
 */
package app.storage;

import android.os.IBinder;
import android.os.IInterface;

import mirror.Reflector;
import mirror.ReflectedField;
import mirror.TargetClass;

public class StorageManagerRef {
    public static Class<?> Class = Reflector.loadByName(StorageManagerRef.class, "android.os.storage.IStorageManager");

    public static class StorageStubRef {
        public static Class<?> Class = Reflector.loadByName(StorageStubRef.class, "android.os.storage.IStorageManager$Stub");

        @TargetClass(IBinder.class)
        public static ReflectedField<IInterface> asInterface;
    }

}
