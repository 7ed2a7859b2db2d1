package com.multi.appspace.runtime.server.accounts;

import android.accounts.Account;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The sync state of one account and authority for a user: whether it syncs, the one-shot
 * requests waiting to run and the periodic syncs keyed by their extras.
 */
public class SyncStorage {
    public final int userId;
    public final Account account;
    public final String authority;
    /** A state is made for a request of an installed adapter, so it starts syncable. */
    public int syncable = 1;
    public final List<SyncExtras> pendingRequests = new ArrayList<>();
    public final Map<SyncExtras, PeriodicSync> periodicSyncs = new HashMap<>();

    public SyncStorage(int userId, Account account, String authority) {
        this.userId = userId;
        this.account = account;
        this.authority = authority;
    }

    /** An account and authority, equal when both are. */
    public static class SyncKey {
        final Account account;
        final String authority;

        public SyncKey(Account account, String authority) {
            this.account = account;
            this.authority = authority;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof SyncKey && Objects.equals(account, ((SyncKey) other).account)
                    && Objects.equals(authority, ((SyncKey) other).authority);
        }

        @Override
        public int hashCode() {
            return Objects.hash(account, authority);
        }
    }

    /** A request's extras, equal when they hold the same keys with equal values. */
    public static class SyncExtras {
        final Bundle extras;

        public SyncExtras(Bundle extras) {
            this.extras = extras != null ? extras : new Bundle();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof SyncExtras)) return false;
            Bundle that = ((SyncExtras) other).extras;
            if (!extras.keySet().equals(that.keySet())) return false;
            for (String key : extras.keySet()) {
                if (!Objects.deepEquals(extras.get(key), that.get(key))) return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return extras.keySet().hashCode();
        }
    }

    /** A periodic sync's poll period, in seconds. */
    public static class PeriodicSync {
        final long pollFrequency;

        public PeriodicSync(long pollFrequency) {
            this.pollFrequency = pollFrequency;
        }
    }
}
