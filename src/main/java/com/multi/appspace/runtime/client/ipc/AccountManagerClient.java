/*
 * Forwards Android account-manager operations from a client to an IAccountManager service, reached
 * through a binder registered under the name "account". Most methods pass the caller's user id
 * from OsUtils.myUserId(). addAccountForUser, addAccountAsync, getAccountsAsUser and
 * getAccountsForPackageAsUser take an explicit userId instead. Methods that deliver results
 * through an IAccountManagerResponse return void and only print a RemoteException. Methods that
 * return a value give back whatever ClientErrorHandler.onRemoteException yields for the exception.
 * Every call goes through getService, which lazily creates the shared proxy and replaces it when
 * its binder stops answering.
 */
package com.multi.appspace.runtime.client.ipc;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.stub.AmsTask;
import com.multi.appspace.runtime.os.OsUtils;
import com.multi.appspace.runtime.server.IAccountManager;

public class AccountManagerClient {
    /**
     * Created eagerly, so each caller of get() shares one instance and its cached service proxy.
     */
    private static AccountManagerClient sInstance = new AccountManagerClient();
    /**
     * Cached proxy shared by every method; getService fills it on first use and replaces it when a
     * ping fails outside the server process.
     */
    private IAccountManager service;

    public static AccountManagerClient get() {
        return sInstance;
    }

    /**
     * Wraps the binder looked up under "account" as an IAccountManager. It is returned as Object
     * so that getService can pass it through IpcCast.cast.
     */
    private Object fetchAccountService() {
        return IAccountManager.Stub.asInterface(RuntimeProviderUris.getServiceBinder("account"));
    }

    /**
     * Starts the add-account flow for the calling user, with the result delivered through
     * response. A RemoteException is printed and swallowed, so this method never reports a failure
     * to its caller.
     */
    public void addAccount2(IAccountManagerResponse response, String accountType, String authTokenType,
                            String[] requiredFeatures, boolean expectActivityLaunch, Bundle optionBundle) {
        try {
            getService().addAccount(OsUtils.myUserId(), response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, optionBundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as addAccount2, but for the given userId rather than the caller's own user.
     */
    public void addAccountForUser(int userId, IAccountManagerResponse response, String accountType, String authTokenType,
                                  String[] requiredFeatures, boolean expectActivityLaunch, Bundle optionBundle) {
        try {
            getService().addAccount(userId, response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, optionBundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the response-based variants, this returns a future from an AmsTask. The only argument
     * checked up front is accountType: a null accountType throws at once, before any service call.
     */
    public AccountManagerFuture<Bundle> addAccountAsync(final int userId, final String accountType, final String authTokenType,
                                                        final String[] features, Bundle bundle, final Activity activity,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        }
        // Copies into a fresh Bundle so the put below never changes the caller's bundle. For
        // example, a null bundle yields options holding only androidPackageName set to the host
        // package.
        final Bundle options = new Bundle();
        if (bundle != null) {
            options.putAll(bundle);
        }
        // Only an absent key is filled in; a package name the caller already supplied is kept.
        if (!options.containsKey("androidPackageName")) {
            options.putString("androidPackageName", SpaceRuntime.get().getHostPackageName());
        }

        // doWork hands the service the task's own mResponse, so the service's answer goes to this
        // AmsTask, whose start() result is returned.
        return new AmsTask(activity, handler, callback) {
            @Override
            public void doWork() throws RemoteException {
                // An activity launch is reported as expected exactly when an Activity was passed
                // in.
                getService().addAccount(userId, mResponse, accountType, authTokenType, features, activity != null, options);
            }
        }.start();
    }

    /**
     * Response-based like addAccount2: the outcome comes through response, and a RemoteException
     * is only printed.
     */
    public void confirmCredentials2(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        try {
            getService().confirmCredentials(OsUtils.myUserId(), response, account, options, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeAccount2(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        try {
            getService().removeAccount(OsUtils.myUserId(), response, account, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous call; on a RemoteException it returns the error handler's result cast to
     * Boolean.
     */
    public boolean removeAccountExplicitly2(Account account) {
        try {
            return getService().removeAccountExplicitly(OsUtils.myUserId(), account);
        } catch (RemoteException e) {
            return (Boolean) ClientErrorHandler.onRemoteException(e);
        }
    }

    public void editProperties2(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) {
        try {
            getService().editProperties(OsUtils.myUserId(), response, accountType, expectActivityLaunch);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAccountsByFeatures2(IAccountManagerResponse response, String accountType, String[] features) {
        try {
            getService().getAccountsByFeatures(OsUtils.myUserId(), response, accountType, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void hasFeatures2(IAccountManagerResponse response, Account account, String[] features) {
        try {
            getService().hasFeatures(OsUtils.myUserId(), response, account, features);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as getAccounts, but for an explicit userId instead of the caller's user.
     */
    public Account[] getAccountsAsUser(int userId, String accountType) {
        try {
            return getService().getAccounts(userId, accountType);
        } catch (RemoteException e) {
            return (Account[]) ClientErrorHandler.onRemoteException(e);
        }
    }

    /**
     * Synchronous add for the calling user, returning the service's success flag; the error path
     * returns the handler's result cast to Boolean.
     */
    public boolean addAccountExplicitly2(Account account, String password, Bundle extras) {
        try {
            return getService().addAccountExplicitly(OsUtils.myUserId(), account, password, extras);
        } catch (RemoteException e) {
            return (Boolean) ClientErrorHandler.onRemoteException(e);
        }
    }

    /**
     * Lists the calling user's accounts of the given type, passing type unchanged to the service.
     */
    public Account[] getAccounts(String type) {
        try {
            return getService().getAccounts(OsUtils.myUserId(), type);
        } catch (RemoteException e) {
            return (Account[]) ClientErrorHandler.onRemoteException(e);

        }
    }

    /**
     * Lists accounts for packageName under an explicit userId; getAccountsForPackage2 is the same
     * call for the calling user.
     */
    public Account[] getAccountsForPackageAsUser(int userId, String packageName, String type) {
        try {
            return getService().getAccountsForPackage(userId, packageName, type);
        } catch (RemoteException e) {
            return (Account[]) ClientErrorHandler.onRemoteException(e);
        }
    }

    public Account[] getAccountsForPackage2(String packageName, String type) {
        try {
            return getService().getAccountsForPackage(OsUtils.myUserId(), packageName, type);
        } catch (RemoteException e) {
            return (Account[]) ClientErrorHandler.onRemoteException(e);
        }
    }

    /**
     * Passes the result of the service's accountAuthenticated call straight back for the calling
     * user.
     */
    public boolean isAccountAuthenticated(Account account) {
        try {
            return getService().accountAuthenticated(OsUtils.myUserId(), account);
        } catch (RemoteException e) {
            return (Boolean) ClientErrorHandler.onRemoteException(e);

        }
    }

    /**
     * The error handler's result is cast to Integer and then unboxed to the int return.
     */
    public int getAccountVisibility2(Account account, String packageName) {
        try {
            return getService().getAccountVisibility(OsUtils.myUserId(), account, packageName);
        } catch (RemoteException e) {
            return (Integer) ClientErrorHandler.onRemoteException(e);
        }
    }

    /**
     * Sets the visibility of account a for packageName and returns the service's flag.
     */
    public boolean setAccountVisibility2(Account a, String packageName, int newVisibility) {
        try {
            return getService().setAccountVisibility(OsUtils.myUserId(), a, packageName, newVisibility);

        } catch (RemoteException e) {
            return (Boolean) ClientErrorHandler.onRemoteException(e);
        }
    }

    public void getAuthTokenLabel2(IAccountManagerResponse response, String accountType, String authTokenType) {
        try {
            getService().getAuthTokenLabel(OsUtils.myUserId(), response, accountType, authTokenType);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void updateCredentials2(IAccountManagerResponse response, Account account, String authTokenType,
                                   boolean expectActivityLaunch, Bundle loginOptions) {
        try {
            getService().updateCredentials(OsUtils.myUserId(), response, account, authTokenType, expectActivityLaunch, loginOptions);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void getAuthToken2(IAccountManagerResponse response, Account account, String authTokenType,
                              boolean notifyAuthFailure, boolean expectActivityLaunch, Bundle loginOptions) {
        try {
            getService().getAuthToken(OsUtils.myUserId(), response, account, authTokenType, notifyAuthFailure, expectActivityLaunch, loginOptions);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * These setters are fire-and-forget: they return nothing, so the caller cannot see the
     * service's outcome or a RemoteException.
     */
    public void setAuthToken2(Account account, String authTokenType, String authToken) {
        try {
            getService().setAuthToken(OsUtils.myUserId(), account, authTokenType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setUserData2(Account account, String key, String value) {
        try {
            getService().setUserData(OsUtils.myUserId(), account, key, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setPassword2(Account account, String password) {
        try {
            getService().setPassword(OsUtils.myUserId(), account, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void clearPassword2(Account account) {
        try {
            getService().clearPassword(OsUtils.myUserId(), account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void invalidateAuthToken2(String accountType, String authToken) {
        try {
            getService().invalidateAuthToken(OsUtils.myUserId(), accountType, authToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a cached token without going through the response flow; the error path returns the
     * handler's result cast to String.
     */
    public String peekAuthToken2(Account account, String authTokenType) {
        try {
            return getService().peekAuthToken(OsUtils.myUserId(), account, authTokenType);
        } catch (RemoteException e) {
            return (String) ClientErrorHandler.onRemoteException(e);
        }
    }

    public String getUserData2(Account account, String key) {
        try {
            return getService().getUserData(OsUtils.myUserId(), account, key);
        } catch (RemoteException e) {
            return (String) ClientErrorHandler.onRemoteException(e);
        }
    }

    public AuthenticatorDescription[] getAuthenticatorTypes2() {
        try {
            return getService().getAuthenticatorTypes(OsUtils.myUserId());
        } catch (RemoteException e) {
            return (AuthenticatorDescription[]) ClientErrorHandler.onRemoteException(e);
        }
    }

    public String getPreviousName2(Account a) {
        try {
            return getService().getPreviousName(OsUtils.myUserId(), a);
        } catch (RemoteException e) {
            return (String) ClientErrorHandler.onRemoteException(e);
        }
    }

    /**
     * Declared as returning Object, so the handler's result on error is returned without a cast.
     */
    public Object getPassword2(Account a) {
        try {
            return getService().getPassword(OsUtils.myUserId(), a);
        } catch (RemoteException e) {
            return ClientErrorHandler.onRemoteException(e);
        }
    }

    /**
     * Renaming runs through response like the other response-based calls; a RemoteException is
     * only printed.
     */
    public void renameAccount2(IAccountManagerResponse response, final Account account, String newName) {
        try {
            getService().renameAccount(OsUtils.myUserId(), response, account, newName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The proxy is fetched again when it is null, or when its binder fails pingBinder and this is
     * not the server process. Inside the server process, a failed ping alone does not replace the
     * proxy. For example, in a client process whose service died, the ping returns false and a new
     * proxy is looked up under the class lock.
     */
    public IAccountManager getService() {
        if (service == null || (!service.asBinder().pingBinder() && !SpaceRuntime.get().isServerProcess())) {
            synchronized (AccountManagerClient.class) {
                service = IpcCast.cast(IAccountManager.class, fetchAccountService());
            }
        }
        return service;
    }

}
