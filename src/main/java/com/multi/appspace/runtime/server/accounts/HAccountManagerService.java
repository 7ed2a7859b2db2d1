package com.multi.appspace.runtime.server.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.server.IAccountManager;
import com.multi.appspace.runtime.server.pm.HPackageManagerService;
import com.multi.appspace.runtime.server.state.StateStore;

import internalres.ResourceIds.StyleableIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Account manager of the runtime server for guest accounts, registered as "account". Created by
 * {@link #systemReady()} when the server starts, which loads the accounts of each space user from
 * the state database and makes the sync adapter registry. Every change is written back at once.
 * An AccountRecord keeps the password in displayName, the previous name in packageName, the last
 * authentication in lastSyncTime, the auth tokens in userData and the user data (with the
 * visibility entries) in visibility, as the state database's reader maps them.
 */
public class HAccountManagerService extends IAccountManager.Stub {
    private static final String TAG = "HAccountManagerService";
    private static final String AUTHENTICATOR_ACTION = "android.accounts.AccountAuthenticator";
    private static HAccountManagerService instance;

    /** Per user, the accounts keyed by AccountVisibility.accountKey, in the order added. */
    private final SparseArray<Map<String, AccountRecord>> accounts = new SparseArray<>();
    private Context context;
    private StateStore store;
    private SyncAdapterRegistry syncAdapters;

    private HAccountManagerService() {
    }

    /**
     * Creates the service once; later calls keep the first instance. Each call is a start of the
     * server: the accounts are read again from the database and the guests' sync adapters found.
     */
    public static synchronized void systemReady() {
        if (instance == null) {
            instance = new HAccountManagerService();
        }
        instance.start(SpaceRuntime.get().getContext());
    }

    /** Returns the service, or null before {@link #systemReady()}. */
    public static synchronized HAccountManagerService get() {
        return instance;
    }

    private synchronized void start(Context context) {
        this.context = context;
        store = new StateStore(context);
        accounts.clear();
        for (AccountRecord record : store.loadAccounts()) {
            records(record.userId).put(key(record), record);
        }
        syncAdapters = new SyncAdapterRegistry(context);
        syncAdapters.discoverSyncAdapters(null);
    }

    /** The sync adapters of the installed guests and the sync state of their accounts. */
    public SyncAdapterRegistry getSyncAdapters() {
        return syncAdapters;
    }

    private Map<String, AccountRecord> records(int userId) {
        Map<String, AccountRecord> records = accounts.get(userId);
        if (records == null) {
            records = new LinkedHashMap<>();
            accounts.put(userId, records);
        }
        return records;
    }

    private static String key(AccountRecord record) {
        return AccountVisibility.accountKey(new Account(record.name, record.type));
    }

    private AccountRecord find(int userId, Account account) {
        return account != null ? records(userId).get(AccountVisibility.accountKey(account)) : null;
    }

    /** The accounts of the type (all with null) as the host sees them. */
    @Override
    public synchronized Account[] getAccounts(int userId, String accountType) {
        return getAccountsForPackage(userId, SpaceRuntime.get().getHostPackageName(), accountType);
    }

    /** The accounts of the type (all with null) that the package may see. */
    @Override
    public synchronized Account[] getAccountsForPackage(int userId, String packageName, String accountType) {
        return AccountVisibility.getVisibleAccounts(new ArrayList<>(records(userId).values()),
                accountType, packageName);
    }

    /** Adds an account with its password and, as user data, the extras' strings. */
    @Override
    public synchronized boolean addAccountExplicitly(int userId, Account account, String password,
                                                     Bundle extras) {
        if (account == null || find(userId, account) != null) {
            return false;
        }
        AccountRecord record = new AccountRecord(userId, account);
        record.displayName = password;
        if (extras != null) {
            for (String name : extras.keySet()) {
                record.visibility.put(name, extras.getString(name));
            }
        }
        records(userId).put(key(record), record);
        store.saveAccount(record);
        return true;
    }

    @Override
    public synchronized boolean removeAccountExplicitly(int userId, Account account) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return false;
        }
        records(userId).remove(key(record));
        store.removeAccount(userId, record.name, record.type);
        return true;
    }

    /**
     * Renames an account that exists when no account has the new name, keeping the old name as
     * its previous one; the response gets the account as it is afterwards.
     */
    @Override
    public void renameAccount(int userId, IAccountManagerResponse response, Account account,
                              String newName) {
        Account result = account;
        synchronized (this) {
            AccountRecord record = find(userId, account);
            Account renamed = new Account(newName, account.type);
            if (record != null && find(userId, renamed) == null) {
                records(userId).remove(key(record));
                store.removeAccount(userId, record.name, record.type);
                record.packageName = record.name;
                record.name = newName;
                records(userId).put(key(record), record);
                store.saveAccount(record);
                result = renamed;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, result.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, result.type);
        onResult(response, bundle);
    }

    @Override
    public synchronized String getPreviousName(int userId, Account account) {
        AccountRecord record = find(userId, account);
        return record != null ? record.packageName : null;
    }

    @Override
    public synchronized boolean accountAuthenticated(int userId, Account account) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return false;
        }
        record.lastSyncTime = System.currentTimeMillis();
        store.saveAccount(record);
        return true;
    }

    @Override
    public synchronized int getAccountVisibility(int userId, Account account, String packageName) {
        return AccountVisibility.getVisibility(find(userId, account), packageName);
    }

    @Override
    public synchronized boolean setAccountVisibility(int userId, Account account, String packageName,
                                                     int newVisibility) {
        AccountRecord record = find(userId, account);
        if (!AccountVisibility.setVisibility(record, packageName, newVisibility)) {
            return false;
        }
        store.saveAccount(record);
        return true;
    }

    @Override
    public synchronized String getPassword(int userId, Account account) {
        AccountRecord record = find(userId, account);
        return record != null ? record.displayName : null;
    }

    /** A new password makes the account's auth tokens invalid, as on Android. */
    @Override
    public synchronized void setPassword(int userId, Account account, String password) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return;
        }
        record.displayName = password;
        record.userData.clear();
        store.saveAccount(record);
    }

    @Override
    public void clearPassword(int userId, Account account) {
        setPassword(userId, account, null);
    }

    @Override
    public synchronized String getUserData(int userId, Account account, String key) {
        AccountRecord record = find(userId, account);
        return record != null ? record.visibility.get(key) : null;
    }

    /** A null value removes the entry. */
    @Override
    public synchronized void setUserData(int userId, Account account, String key, String value) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return;
        }
        putOrRemove(record.visibility, key, value);
        store.saveAccount(record);
    }

    @Override
    public synchronized String peekAuthToken(int userId, Account account, String authTokenType) {
        AccountRecord record = find(userId, account);
        return record != null ? record.userData.get(authTokenType) : null;
    }

    /** A null token removes the stored one. */
    @Override
    public synchronized void setAuthToken(int userId, Account account, String authTokenType,
                                          String authToken) {
        AccountRecord record = find(userId, account);
        if (record == null) {
            return;
        }
        putOrRemove(record.userData, authTokenType, authToken);
        store.saveAccount(record);
    }

    /** Removes the token from every account of the type that holds it. */
    @Override
    public synchronized void invalidateAuthToken(int userId, String accountType, String authToken) {
        for (AccountRecord record : records(userId).values()) {
            if (record.type.equals(accountType) && record.userData.values().remove(authToken)) {
                store.saveAccount(record);
            }
        }
    }

    private static void putOrRemove(Map<String, String> map, String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Answers a stored token with the account; without one the authenticator of the account's
     * type is asked.
     */
    @Override
    public void getAuthToken(int userId, IAccountManagerResponse response, Account account,
                             String authTokenType, boolean notifyAuthFailure,
                             boolean expectActivityLaunch, Bundle loginOptions) {
        String token = peekAuthToken(userId, account, authTokenType);
        if (token == null) {
            toAuthenticator(response, account.type);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        onResult(response, bundle);
    }

    /** Without features the accounts of the type; features are the authenticator's to check. */
    @Override
    public void getAccountsByFeatures(int userId, IAccountManagerResponse response,
                                      String accountType, String[] features) {
        if (features != null && features.length > 0) {
            toAuthenticator(response, accountType);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(AccountManager.KEY_ACCOUNTS, getAccounts(userId, accountType));
        onResult(response, bundle);
    }

    @Override
    public void addAccount(int userId, IAccountManagerResponse response, String accountType,
                           String authTokenType, String[] requiredFeatures,
                           boolean expectActivityLaunch, Bundle optionBundle) {
        toAuthenticator(response, accountType);
    }

    @Override
    public void confirmCredentials(int userId, IAccountManagerResponse response, Account account,
                                   Bundle options, boolean expectActivityLaunch) {
        toAuthenticator(response, account.type);
    }

    @Override
    public void removeAccount(int userId, IAccountManagerResponse response, Account account,
                              boolean expectActivityLaunch) {
        toAuthenticator(response, account.type);
    }

    @Override
    public void editProperties(int userId, IAccountManagerResponse response, String accountType,
                               boolean expectActivityLaunch) {
        toAuthenticator(response, accountType);
    }

    @Override
    public void hasFeatures(int userId, IAccountManagerResponse response, Account account,
                            String[] features) {
        toAuthenticator(response, account.type);
    }

    @Override
    public void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType,
                                  String authTokenType) {
        toAuthenticator(response, accountType);
    }

    @Override
    public void updateCredentials(int userId, IAccountManagerResponse response, Account account,
                                  String authTokenType, boolean expectActivityLaunch,
                                  Bundle loginOptions) {
        toAuthenticator(response, account.type);
    }

    /**
     * Hands a call to the authenticator of the account type, a service of a guest that is bound
     * for the call, as Android does. The activity service binds no guest services yet, so the call
     * ends as Android ends it when the bind fails: ERROR_CODE_REMOTE_EXCEPTION, "bind failure".
     */
    private void toAuthenticator(IAccountManagerResponse response, String accountType) {
        LogHelper.info(TAG, "authenticator of %s not bound", accountType);
        try {
            response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure");
        } catch (RemoteException e) {
            LogHelper.warn(TAG, "response gone", e);
        }
    }

    private static void onResult(IAccountManagerResponse response, Bundle bundle) {
        try {
            response.onResult(bundle);
        } catch (RemoteException e) {
            LogHelper.warn(TAG, "response gone", e);
        }
    }

    /**
     * The account types of the installed guests' authenticators: each service for
     * "android.accounts.AccountAuthenticator" with an account-authenticator xml in its meta-data.
     */
    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        List<AuthenticatorDescription> types = new ArrayList<>();
        ServiceMetadataReader reader = new ServiceMetadataReader();
        for (ResolveInfo info : HPackageManagerService.get().queryIntentServices(
                new Intent(AUTHENTICATOR_ACTION), null, PackageManager.GET_META_DATA, userId)) {
            try {
                XmlPullParser parser = reader.openXmlMetadata(context, info.serviceInfo, AUTHENTICATOR_ACTION);
                if (parser == null) {
                    continue;
                }
                AttributeSet attributeSet = Xml.asAttributeSet(parser);
                int type;
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                        && type != XmlPullParser.START_TAG) {
                    // Advances to the root element.
                }
                if (!"account-authenticator".equals(parser.getName())) {
                    continue;
                }
                TypedArray attributes = reader.getResources(context, info.serviceInfo.applicationInfo)
                        .obtainAttributes(attributeSet, StyleableIds.AccountAuthenticator.get());
                String accountType = attributes.getString(StyleableIds.AccountAuthenticator_accountType.get());
                if (accountType != null) {
                    types.add(new AuthenticatorDescription(accountType, info.serviceInfo.packageName,
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_label.get(), 0),
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_icon.get(), 0),
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_smallIcon.get(), 0),
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_accountPreferences.get(), 0),
                            attributes.getBoolean(StyleableIds.AccountAuthenticator_customTokens.get(), false)));
                }
                attributes.recycle();
            } catch (Exception e) {
                LogHelper.warn(TAG, "authenticator of " + info.serviceInfo.packageName + " unreadable", e);
            }
        }
        return types.toArray(new AuthenticatorDescription[0]);
    }
}
