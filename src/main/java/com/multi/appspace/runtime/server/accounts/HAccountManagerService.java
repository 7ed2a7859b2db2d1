package com.multi.appspace.runtime.server.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.LogHelper;
import com.multi.appspace.runtime.server.IAccountManager;
import com.multi.appspace.runtime.server.IBinderDelegateService;
import com.multi.appspace.runtime.server.am.HActivityManagerService;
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
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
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
     * type is asked, and the token it answers is kept unless it makes its own (customTokens).
     */
    @Override
    public void getAuthToken(int userId, IAccountManagerResponse response, Account account,
                             String authTokenType, boolean notifyAuthFailure,
                             boolean expectActivityLaunch, Bundle loginOptions) {
        String token = peekAuthToken(userId, account, authTokenType);
        if (token == null) {
            new Session(userId, response, session -> session.authenticator.getAuthToken(
                    session.answer, account, authTokenType, loginOptions)) {
                @Override
                void onResult(Bundle result) {
                    String answered = result != null ? result.getString(AccountManager.KEY_AUTHTOKEN) : null;
                    if (answered != null && !description.customTokens) {
                        setAuthToken(userId, account, authTokenType, answered);
                    }
                    super.onResult(result);
                }
            }.bind(account.type);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
        onResult(response, bundle);
    }

    /**
     * Without features the accounts of the type; with features the authenticator is asked about
     * each account in turn, and the answer lists those that have them.
     */
    @Override
    public void getAccountsByFeatures(int userId, IAccountManagerResponse response,
                                      String accountType, String[] features) {
        Account[] candidates = getAccounts(userId, accountType);
        if (features != null && features.length > 0) {
            new Session(userId, response, null) {
                private final List<Account> found = new ArrayList<>();
                private int next;

                @Override
                void run() throws RemoteException {
                    if (next < candidates.length) {
                        authenticator.hasFeatures(answer, candidates[next], features);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray(AccountManager.KEY_ACCOUNTS, found.toArray(new Account[0]));
                    super.onResult(bundle);
                }

                @Override
                void onResult(Bundle result) {
                    if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                        found.add(candidates[next]);
                    }
                    next++;
                    call();
                }
            }.bind(accountType);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(AccountManager.KEY_ACCOUNTS, candidates);
        onResult(response, bundle);
    }

    @Override
    public void addAccount(int userId, IAccountManagerResponse response, String accountType,
                           String authTokenType, String[] requiredFeatures,
                           boolean expectActivityLaunch, Bundle optionBundle) {
        new Session(userId, response, session -> session.authenticator.addAccount(session.answer,
                accountType, authTokenType, requiredFeatures, optionBundle)).bind(accountType);
    }

    @Override
    public void confirmCredentials(int userId, IAccountManagerResponse response, Account account,
                                   Bundle options, boolean expectActivityLaunch) {
        new Session(userId, response, session -> session.authenticator.confirmCredentials(
                session.answer, account, options)).bind(account.type);
    }

    /** The account is removed when its authenticator allows it. */
    @Override
    public void removeAccount(int userId, IAccountManagerResponse response, Account account,
                              boolean expectActivityLaunch) {
        new Session(userId, response, session -> session.authenticator.getAccountRemovalAllowed(
                session.answer, account)) {
            @Override
            void onResult(Bundle result) {
                if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    removeAccountExplicitly(userId, account);
                }
                super.onResult(result);
            }
        }.bind(account.type);
    }

    @Override
    public void editProperties(int userId, IAccountManagerResponse response, String accountType,
                               boolean expectActivityLaunch) {
        new Session(userId, response, session -> session.authenticator.editProperties(
                session.answer, accountType)).bind(accountType);
    }

    @Override
    public void hasFeatures(int userId, IAccountManagerResponse response, Account account,
                            String[] features) {
        new Session(userId, response, session -> session.authenticator.hasFeatures(
                session.answer, account, features)).bind(account.type);
    }

    @Override
    public void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType,
                                  String authTokenType) {
        new Session(userId, response, session -> session.authenticator.getAuthTokenLabel(
                session.answer, authTokenType)).bind(accountType);
    }

    @Override
    public void updateCredentials(int userId, IAccountManagerResponse response, Account account,
                                  String authTokenType, boolean expectActivityLaunch,
                                  Bundle loginOptions) {
        new Session(userId, response, session -> session.authenticator.updateCredentials(
                session.answer, account, authTokenType, loginOptions)).bind(account.type);
    }

    /** A call to an account type's authenticator, made once its service is connected. */
    private interface AuthenticatorCall {
        void call(Session session) throws RemoteException;
    }

    /**
     * A call handed to the authenticator of an account type, as Android's account service makes
     * it: the guest's authenticator service is bound through the space's activity service, the
     * call is made once it is connected (on the main thread, as Android delivers the connection),
     * its answer goes on to the client's response and the service is unbound. A bind that fails
     * ends as on Android: ERROR_CODE_REMOTE_EXCEPTION, "bind failure".
     */
    private class Session extends IServiceConnection.Stub {
        final int userId;
        final IAccountManagerResponse response;
        final AuthenticatorCall authenticatorCall;
        AuthenticatorDescription description;
        IAccountAuthenticator authenticator;
        final IAccountAuthenticatorResponse answer = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                Session.this.onResult(result);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Session.this.onError(errorCode, errorMessage);
            }
        };

        Session(int userId, IAccountManagerResponse response, AuthenticatorCall authenticatorCall) {
            this.userId = userId;
            this.response = response;
            this.authenticatorCall = authenticatorCall;
        }

        void bind(String accountType) {
            ServiceInfo service = null;
            for (Map.Entry<AuthenticatorDescription, ServiceInfo> entry : findAuthenticators(userId).entrySet()) {
                if (entry.getKey().type.equals(accountType)) {
                    description = entry.getKey();
                    service = entry.getValue();
                    break;
                }
            }
            if (service == null || HActivityManagerService.get().bindService(null, null,
                    new Intent(AUTHENTICATOR_ACTION).setClassName(service.packageName, service.name),
                    null, this, Context.BIND_AUTO_CREATE, userId) == 0) {
                LogHelper.info(TAG, "authenticator of %s not bound", accountType);
                HAccountManagerService.onError(response, AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure");
            }
        }

        /** The activity service hands the authenticator's binder in a binder delegate. */
        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            IBinder binder = service != null ? IBinderDelegateService.Stub.asInterface(service).getService() : null;
            mainHandler.post(() -> {
                if (dead) {
                    onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "disconnected");
                    return;
                }
                authenticator = IAccountAuthenticator.Stub.asInterface(binder);
                call();
            });
        }

        /** A failed call answers "remote exception". */
        void call() {
            try {
                run();
            } catch (RemoteException e) {
                LogHelper.warn(TAG, "authenticator of " + description.type + " failed", e);
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }

        void run() throws RemoteException {
            authenticatorCall.call(this);
        }

        void onResult(Bundle result) {
            finish();
            HAccountManagerService.onResult(response, result);
        }

        void onError(int errorCode, String errorMessage) {
            finish();
            HAccountManagerService.onError(response, errorCode, errorMessage);
        }

        void finish() {
            HActivityManagerService.get().unbindService(this, Process.myUid());
        }
    }

    private static void onError(IAccountManagerResponse response, int errorCode, String message) {
        try {
            response.onError(errorCode, message);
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
        return findAuthenticators(userId).keySet().toArray(new AuthenticatorDescription[0]);
    }

    /** The installed guests' authenticators, each with the service that serves it. */
    private Map<AuthenticatorDescription, ServiceInfo> findAuthenticators(int userId) {
        Map<AuthenticatorDescription, ServiceInfo> types = new LinkedHashMap<>();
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
                    types.put(new AuthenticatorDescription(accountType, info.serviceInfo.packageName,
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_label.get(), 0),
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_icon.get(), 0),
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_smallIcon.get(), 0),
                            attributes.getResourceId(StyleableIds.AccountAuthenticator_accountPreferences.get(), 0),
                            attributes.getBoolean(StyleableIds.AccountAuthenticator_customTokens.get(), false)), info.serviceInfo);
                }
                attributes.recycle();
            } catch (Exception e) {
                LogHelper.warn(TAG, "authenticator of " + info.serviceInfo.packageName + " unreadable", e);
            }
        }
        return types;
    }
}
