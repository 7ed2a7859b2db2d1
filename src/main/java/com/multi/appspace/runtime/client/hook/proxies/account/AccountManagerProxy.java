package com.multi.appspace.runtime.client.hook.proxies.account;

import android.accounts.Account;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;

import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.client.hook.base.RouteMethodHook;
import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.ipc.AccountManagerClient;

/**
 * Hooks the "account" service: the guest's accounts are the space's, so each call that the
 * space's account service has goes to it through AccountManagerClient, for the space's user. A
 * guest sees the accounts visible to its own package.
 */
public class AccountManagerProxy extends ServiceHook {

    public AccountManagerProxy() {
        super(IAccountManager.Stub.class, "account");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        AccountManagerClient accounts = AccountManagerClient.get();
        route("getPassword", args -> accounts.getPassword2((Account) args[0]));
        route("getUserData", args -> accounts.getUserData2((Account) args[0], (String) args[1]));
        route("getAuthenticatorTypes", args -> accounts.getAuthenticatorTypes2());
        route("getAccountsForPackage", args -> accounts.getAccountsForPackage2((String) args[0], null));
        route("getAccountsByTypeForPackage",
                args -> accounts.getAccountsForPackage2((String) args[1], (String) args[0]));
        route("getAccountsAsUser",
                args -> accounts.getAccountsForPackage2(MethodHook.getAppPkg(), (String) args[0]));
        route("addAccountExplicitly",
                args -> accounts.addAccountExplicitly2((Account) args[0], (String) args[1], (Bundle) args[2]));
        route("removeAccountExplicitly", args -> accounts.removeAccountExplicitly2((Account) args[0]));
        route("accountAuthenticated", args -> accounts.isAccountAuthenticated((Account) args[0]));
        route("peekAuthToken", args -> accounts.peekAuthToken2((Account) args[0], (String) args[1]));
        route("getPreviousName", args -> accounts.getPreviousName2((Account) args[0]));
        route("getAccountVisibility", args -> accounts.getAccountVisibility2((Account) args[0], (String) args[1]));
        route("setAccountVisibility",
                args -> accounts.setAccountVisibility2((Account) args[0], (String) args[1], (Integer) args[2]));
        perform("setAuthToken",
                args -> accounts.setAuthToken2((Account) args[0], (String) args[1], (String) args[2]));
        perform("setPassword", args -> accounts.setPassword2((Account) args[0], (String) args[1]));
        perform("clearPassword", args -> accounts.clearPassword2((Account) args[0]));
        perform("setUserData",
                args -> accounts.setUserData2((Account) args[0], (String) args[1], (String) args[2]));
        perform("invalidateAuthToken", args -> accounts.invalidateAuthToken2((String) args[0], (String) args[1]));
        // The calls that answer through a response: the space's service answers it.
        perform("getAuthToken",
                args -> accounts.getAuthToken2(response(args), (Account) args[1], (String) args[2],
                        (Boolean) args[3], (Boolean) args[4], (Bundle) args[5]));
        perform("addAccount",
                args -> accounts.addAccount2(response(args), (String) args[1], (String) args[2],
                        (String[]) args[3], (Boolean) args[4], (Bundle) args[5]));
        perform("updateCredentials",
                args -> accounts.updateCredentials2(response(args), (Account) args[1], (String) args[2],
                        (Boolean) args[3], (Bundle) args[4]));
        perform("confirmCredentialsAsUser",
                args -> accounts.confirmCredentials2(response(args), (Account) args[1], (Bundle) args[2],
                        (Boolean) args[3]));
        perform("removeAccountAsUser",
                args -> accounts.removeAccount2(response(args), (Account) args[1], (Boolean) args[2]));
        perform("editProperties",
                args -> accounts.editProperties2(response(args), (String) args[1], (Boolean) args[2]));
        perform("hasFeatures",
                args -> accounts.hasFeatures2(response(args), (Account) args[1], (String[]) args[2]));
        perform("getAccountsByFeatures",
                args -> accounts.getAccountsByFeatures2(response(args), (String) args[1], (String[]) args[2]));
        perform("getAuthTokenLabel",
                args -> accounts.getAuthTokenLabel2(response(args), (String) args[1], (String) args[2]));
        perform("renameAccount",
                args -> accounts.renameAccount2(response(args), (Account) args[1], (String) args[2]));
    }

    private void route(String methodName, RouteMethodHook.Route route) {
        registerHandler(new RouteMethodHook(methodName, route));
    }

    /** A call with no result. */
    private interface Action {
        void perform(Object[] args);
    }

    private void perform(String methodName, Action action) {
        route(methodName, args -> {
            action.perform(args);
            return null;
        });
    }

    private static IAccountManagerResponse response(Object[] args) {
        return (IAccountManagerResponse) args[0];
    }
}
