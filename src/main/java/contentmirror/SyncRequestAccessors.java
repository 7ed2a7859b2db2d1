package contentmirror;

import android.accounts.Account;
import android.content.SyncRequest;
import android.os.Bundle;

import mirror.ReflectedInstanceField;
import mirror.Reflector;

/**
 * {@link SyncRequest} 反射封装: its private fields.
 */
public class SyncRequestAccessors {
    public static Class<?> TYPE = Reflector.load(SyncRequestAccessors.class, SyncRequest.class);

    public static ReflectedInstanceField<Account> mAccountToSync;

    public static ReflectedInstanceField<String> mAuthority;

    public static ReflectedInstanceField<Bundle> mExtras;

    public static ReflectedInstanceField<Boolean> mIsPeriodic;

    public static ReflectedInstanceField<Long> mSyncRunTimeSecs;
}
