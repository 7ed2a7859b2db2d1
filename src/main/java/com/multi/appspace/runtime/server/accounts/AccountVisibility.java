/*
 * Decides whether a stored account is shown to a given package. The host package and GMS packages
 * see every account, and non-Google account types are visible to all packages. For Google types
 * the record's visibility map is read under the key "va.account_visibility." plus the package
 * name, and a missing or unparseable entry means hidden. Codes 1 and 2 count as visible, 3 and 4
 * as hidden.
 */
package com.multi.appspace.runtime.server.accounts;

import android.accounts.Account;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.hook.gms.GmsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AccountVisibility {
    public static final int VISIBILITY_UNKNOWN = 0;
    public static final int VISIBILITY_VISIBLE = 1;
    public static final int VISIBILITY_HIDDEN = 3;
    public static final int VISIBILITY_VISIBLE_FOR_APP = 2;
    public static final int VISIBILITY_HIDDEN_FOR_APP = 4;
    private static final String VISIBILITY_KEY_PREFIX = "va.account_visibility.";

    private AccountVisibility() {
    }

    public static boolean isAccountVisible(AccountRecord record, String packageName) {
        return isVisibleVisibility(getVisibility(record, packageName));
    }

    public static boolean isVisibleVisibility(int visibility) {
        return (visibility == VISIBILITY_VISIBLE || visibility == VISIBILITY_VISIBLE_FOR_APP);
    }

    public static boolean isHiddenVisibility(int visibility) {
        return (visibility == VISIBILITY_HIDDEN || visibility == VISIBILITY_HIDDEN_FOR_APP);
    }

    public static Account[] getVisibleAccounts(List<AccountRecord> accounts, String accountType, String packageName) {
        if ((accounts == null || accounts.isEmpty())) return new Account[0];

        List<Account> result = new ArrayList<>();
        for (AccountRecord record : accounts) {
            // A null accountType matches every type; records of other types, or records not
            // visible to the package, are skipped.
            if ((accountType != null && !accountType.equals(record.type)) || !isAccountVisible(record, packageName))
                continue;
            result.add(new Account(record.name, record.type));
        }
        return result.toArray(new Account[result.size()]);
    }

    public static Account[] filterVisibleAccounts(Account[] accounts, Map<String, AccountRecord> records, String packageName) {
        if ((accounts == null || accounts.length == 0)) return new Account[0];

        List<Account> result = new ArrayList<Account>();
        for (Account account : accounts) {
            if (account == null) continue;

            AccountRecord record = (records != null ? records.get(accountKey(account)) : null);
            // Without a stored record the same default applies: non-Google accounts are shown, and
            // Google accounts only to the host or a GMS package.
            boolean visible = (record != null
                    ? isAccountVisible(record, packageName)
                    : (!isGoogleAccountType(account.type) || isHostOrGmsPackage(packageName)));
            if (visible) result.add(account);
        }
        return result.toArray(new Account[result.size()]);
    }

    public static int getVisibility(AccountRecord record, String packageName) {
        if (record == null) return VISIBILITY_UNKNOWN;
        // The checks run in this order, so the host and GMS packages bypass stored settings and an
        // empty package name hides Google accounts. Example: type "com.google", package
        // "com.example.app" and entry "true" parse to 1, which is visible; with no entry the
        // result is 3, hidden.
        if (isHostOrGmsPackage(packageName)) return VISIBILITY_VISIBLE;
        if (!isGoogleAccountType(record.type)) return VISIBILITY_VISIBLE;
        if (TextUtils.isEmpty(packageName)) return VISIBILITY_HIDDEN;

        Map<String, String> visibilityMap = record.visibility;
        int visibility = parseVisibility(visibilityMap != null ? visibilityMap.get(visibilityKey(packageName)) : null);
        return visibility != VISIBILITY_UNKNOWN ? visibility : VISIBILITY_HIDDEN;
    }

    public static boolean isGoogleAccountType(String accountType) {
        if (TextUtils.isEmpty(accountType)) return false;
        // Matches "com.google" itself or any type under the "com.google." prefix, but not a type
        // such as "com.googlex".
        return "com.google".equals(accountType) || accountType.startsWith("com.google.");
    }

    public static boolean isHostOrGmsPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        if (packageName.equals(SpaceRuntime.get().getHostPackageName())) return true;
        return GmsCompat.isGmsPackage(packageName);
    }

    public static String accountKey(Account account) {
        // The NUL separator keeps type "a" with name "bc" distinct from type "ab" with name "c".
        return (account == null ? "" : account.type + '\0' + account.name);
    }

    public static int parseVisibility(String raw) {
        if (TextUtils.isEmpty(raw)) return VISIBILITY_UNKNOWN;
        try {
            // Any integer is returned as is, so "7" yields 7, which neither isVisibleVisibility
            // nor isHiddenVisibility accepts.
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
        }

        if ("visible".equalsIgnoreCase(raw) || "true".equalsIgnoreCase(raw)) {
            return VISIBILITY_VISIBLE;
        }
        if ("not_visible".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw)) {
            return VISIBILITY_HIDDEN;
        }
        return VISIBILITY_UNKNOWN;
    }

    public static boolean setVisibility(AccountRecord record, String packageName, int visibility) {
        if ((record == null || TextUtils.isEmpty(packageName) || record.visibility == null)) return false;

        String key = visibilityKey(packageName);
        // Storing UNKNOWN removes the entry, which getVisibility then reads as hidden for Google
        // accounts. The method returns false without changing anything when the record, package
        // name or map is missing.
        if (visibility == VISIBILITY_UNKNOWN) {
            record.visibility.remove(key);
        } else {
            record.visibility.put(key, String.valueOf(visibility));
        }
        return true;
    }

    public static String visibilityKey(String packageName) {
        return VISIBILITY_KEY_PREFIX + packageName;
    }
}
