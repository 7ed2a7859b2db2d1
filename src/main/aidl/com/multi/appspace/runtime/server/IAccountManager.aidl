package com.multi.appspace.runtime.server;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;

/**
 * The runtime's account manager, published by the server under the name "account". It keeps the
 * accounts of each virtual user; every call carries that user's id first. Operations that go
 * through an authenticator report to the given response.
 */
interface IAccountManager {
    void addAccount(int userId, IAccountManagerResponse response, String accountType,
            String authTokenType, in String[] requiredFeatures, boolean expectActivityLaunch,
            in Bundle optionBundle);

    void confirmCredentials(int userId, IAccountManagerResponse response, in Account account,
            in Bundle options, boolean expectActivityLaunch);

    void removeAccount(int userId, IAccountManagerResponse response, in Account account,
            boolean expectActivityLaunch);

    boolean removeAccountExplicitly(int userId, in Account account);

    void editProperties(int userId, IAccountManagerResponse response, String accountType,
            boolean expectActivityLaunch);

    void getAccountsByFeatures(int userId, IAccountManagerResponse response, String accountType,
            in String[] features);

    void hasFeatures(int userId, IAccountManagerResponse response, in Account account,
            in String[] features);

    Account[] getAccounts(int userId, String accountType);

    boolean addAccountExplicitly(int userId, in Account account, String password, in Bundle extras);

    Account[] getAccountsForPackage(int userId, String packageName, String accountType);

    boolean accountAuthenticated(int userId, in Account account);

    int getAccountVisibility(int userId, in Account account, String packageName);

    boolean setAccountVisibility(int userId, in Account account, String packageName,
            int newVisibility);

    void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType,
            String authTokenType);

    void updateCredentials(int userId, IAccountManagerResponse response, in Account account,
            String authTokenType, boolean expectActivityLaunch, in Bundle loginOptions);

    void getAuthToken(int userId, IAccountManagerResponse response, in Account account,
            String authTokenType, boolean notifyAuthFailure, boolean expectActivityLaunch,
            in Bundle loginOptions);

    void setAuthToken(int userId, in Account account, String authTokenType, String authToken);

    void setUserData(int userId, in Account account, String key, String value);

    void setPassword(int userId, in Account account, String password);

    void clearPassword(int userId, in Account account);

    void invalidateAuthToken(int userId, String accountType, String authToken);

    String peekAuthToken(int userId, in Account account, String authTokenType);

    String getUserData(int userId, in Account account, String key);

    AuthenticatorDescription[] getAuthenticatorTypes(int userId);

    String getPreviousName(int userId, in Account account);

    String getPassword(int userId, in Account account);

    void renameAccount(int userId, IAccountManagerResponse response, in Account account,
            String newName);
}
