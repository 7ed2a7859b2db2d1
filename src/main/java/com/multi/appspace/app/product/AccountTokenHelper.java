/*
 * Requests and inspects Google account auth tokens through the runtime's account manager client,
 * and turns each outcome into an AuthResult whose message is a readable multi-line report.
 * getAuthToken fills in a default account, token type and caller package, peeks at any cached
 * token, then issues an asynchronous token request and blocks on a one-shot latch until a callback
 * fires or the timeout passes. addAccount waits the same way on the interactive add-account flow.
 * Both pass the returned bundle to parseAuthResult, which summarises its standard keys and can
 * start a returned sign-in intent, while maskEmail, describeToken and digestPrefix keep raw
 * addresses and token values out of every report.
 */
package com.multi.appspace.app.product;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.AccountManagerClient;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Diagnostic helpers for Google account auth tokens inside the runtime.
 * Results are reported as text; tokens are only described by length and digest.
 */
public final class AccountTokenHelper {

    /**
     * Token type used by getAuthToken when the caller passes an empty one.
     */
    public static final String GAMES_AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/games";

    /**
     * Outcome of one operation; message carries the accumulated report even on failure, and
     * success can be true without a token, for example when a sign-in intent came back instead.
     */
    public static final class AuthResult {
        public final boolean success;
        public final String message;

        public AuthResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    private AccountTokenHelper() {}

    /**
     * An empty account falls back to the first account of type com.google, and the call fails
     * before any request if none exists; launch is forwarded to the request and also decides
     * whether parseAuthResult starts a returned intent.
     */
    public static AuthResult getAuthToken(String account, String type, String callerPackage,
                                          boolean launch, long timeoutSec) {
        String actualAccount = account;
        if (TextUtils.isEmpty(actualAccount)) {
            // Queries user id 0 only; when several accounts exist, only the first one returned is
            // used.
            Account[] accounts = AccountManagerClient.get().getAccountsAsUser(
                    0, "com.google");
            if (accounts != null && accounts.length > 0) {
                actualAccount = accounts[0].name;
            }
        }
        if (TextUtils.isEmpty(actualAccount)) {
            return new AuthResult(false, "Missing account. Use --es account <email>");
        }
        String actualType = TextUtils.isEmpty(type) ? GAMES_AUTH_SCOPE : type;
        // The caller package goes into the options under KEY_ANDROID_PACKAGE_NAME, so the request
        // is made on behalf of that package, which is the host package when none is given.
        String actualCallerPackage = TextUtils.isEmpty(callerPackage)
                ? SpaceRuntime.get().getHostPackageName() : callerPackage;

        Account targetAccount = new Account(actualAccount, "com.google");
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, actualCallerPackage);

        // Reads any cached token without starting authentication; it is reported only by presence,
        // length and digest and never affects the result.
        String peek = AccountManagerClient.get().peekAuthToken2(targetAccount, actualType);

        // This header is prefixed to every later outcome, so even timeout or error reports still
        // show which account, type and package were tried.
        StringBuilder sb = new StringBuilder();
        sb.append("getAuthToken account=").append(maskEmail(actualAccount))
                .append(" type=").append(actualType)
                .append(" callerPackage=").append(actualCallerPackage).append('\n');
        sb.append("peek ").append(describeToken(peek)).append('\n');

        // The callbacks run on a binder thread and this thread reads the references only after
        // await returns; the latch has count 1, so the first callback releases the wait.
        final AtomicReference<Bundle> okRef = new AtomicReference<>();
        final AtomicReference<String> errRef = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            AccountManagerClient.get().getAuthToken2(new IAccountManagerResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    okRef.set(result);
                    latch.countDown();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    errRef.set("errorCode=" + errorCode + " message=" + errorMessage);
                    latch.countDown();
                }
            }, targetAccount, actualType, false, launch, options);
        } catch (Throwable t) {
            // A failure raised by the call itself returns at once, without waiting on a callback
            // that will never come.
            return new AuthResult(false, sb + "getAuthToken invoke failed: " + t);
        }
        boolean done;
        try {
            // await returns false when the time runs out first; a timeoutSec of zero or less
            // returns almost at once unless a callback has already arrived.
            done = latch.await(timeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up still sees the interruption.
            Thread.currentThread().interrupt();
            return new AuthResult(false, sb + "getAuthToken interrupted");
        }
        if (!done) {
            return new AuthResult(false, sb + "getAuthToken timeout after " + timeoutSec + "s");
        }
        // An error callback is checked before the bundle, so it decides the outcome even if a
        // result was also stored.
        if (errRef.get() != null) {
            return new AuthResult(false, sb + "getAuthToken " + errRef.get());
        }
        Bundle bundle = okRef.get();
        if (bundle == null) {
            return new AuthResult(false, sb + "getAuthToken returned null bundle");
        }
        AuthResult parsed = parseAuthResult("getAuthToken", bundle, launch);
        return new AuthResult(parsed.success, sb + parsed.message);
    }

    /**
     * Success rules, in order: a returned intent always counts as success, whether launched or
     * not; then a token or account name means success; then a positive error code means failure;
     * anything else, such as a bundle holding only a boolean result, counts as success. For
     * example, a bundle with error code 7 and no token, name or intent yields false.
     */
    private static AuthResult parseAuthResult(String op, Bundle bundle, boolean startIntent) {
        StringBuilder sb = new StringBuilder();
        sb.append(op).append(" bundle keys=").append(bundle.keySet()).append('\n');
        String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
        String type = bundle.getString(AccountManager.KEY_ACCOUNT_TYPE);
        String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        // Defaults to 0 so that a missing key reads as no error in the checks below.
        int errorCode = bundle.getInt(AccountManager.KEY_ERROR_CODE, 0);
        String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
        Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
        boolean booleanResult = bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(type)) {
            sb.append("account name=").append(maskEmail(name));
            sb.append(" type=").append(type).append('\n');
        }
        if (!TextUtils.isEmpty(token)) {
            sb.append("token ").append(describeToken(token)).append('\n');
        } else {
            sb.append("token present=false\n");
        }
        if (errorCode > 0 || !TextUtils.isEmpty(errorMessage)) {
            sb.append("error code=").append(errorCode)
                    .append(" message=").append(errorMessage).append('\n');
        }
        sb.append("booleanResult=").append(booleanResult).append('\n');

        // An intent means the authenticator needs user interaction; the report then explains how
        // to continue after signing in.
        if (intent != null) {
            sb.append("intent ").append(describeIntent(intent)).append('\n');
            if (startIntent) {
                // A result of -1 means starting the activity threw; any other value is whatever
                // the activity manager client returned.
                int rc = startIntentActivity(intent);
                sb.append("startActivity result=").append(rc).append('\n');
                sb.append("note: login UI launched; complete sign-in on device, "
                        + "then gms-accounts / gms-auth-token\n");
                return new AuthResult(true, sb.toString());
            }
            sb.append("intent not launched (launch=false)\n");
            return new AuthResult(true, sb.toString());
        }

        if (!TextUtils.isEmpty(token) || !TextUtils.isEmpty(name)) {
            return new AuthResult(true, sb.toString());
        }
        if (errorCode > 0) {
            return new AuthResult(false, sb.toString());
        }
        return new AuthResult(true, sb.toString());
    }

    /**
     * Starts the interactive addAccount flow for a Google account and waits
     * for its result.
     */
    public static AuthResult addAccount(String authTokenType, long timeoutSec) {
        // An empty token type is sent as null rather than as an empty string.
        String tokenType = TextUtils.isEmpty(authTokenType) ? null : authTokenType;
        Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME,
                SpaceRuntime.get().getHostPackageName());
        // Marks the options as expecting an activity launch, because this flow is always
        // interactive.
        options.putBoolean("expectActivityLaunch", true);

        final AtomicReference<Bundle> okRef = new AtomicReference<>();
        final AtomicReference<String> errRef = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            AccountManagerClient.get().addAccountForUser(0, new IAccountManagerResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    okRef.set(result);
                    latch.countDown();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    errRef.set("errorCode=" + errorCode + " message=" + errorMessage);
                    latch.countDown();
                }
            }, "com.google", tokenType, null, true, options);
        } catch (Throwable t) {
            // Messages here carry no header, since addAccount builds no per-request description.
            return new AuthResult(false, "addAccount invoke failed: " + t);
        }
        boolean done;
        try {
            done = latch.await(timeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new AuthResult(false, "addAccount interrupted");
        }
        if (!done) {
            return new AuthResult(false, "addAccount timeout after " + timeoutSec + "s");
        }
        if (errRef.get() != null) {
            return new AuthResult(false, "addAccount " + errRef.get());
        }
        Bundle bundle = okRef.get();
        if (bundle == null) {
            return new AuthResult(false, "addAccount returned null bundle");
        }
        // Always passes true, so any sign-in intent the flow returns is launched immediately.
        return parseAuthResult("addAccount", bundle, true);
    }

    public static String maskEmail(String account) {
        if (TextUtils.isEmpty(account)) return "<empty>";
        int at = account.indexOf('@');
        if (at <= 0) return account.length() == 1 ? "*" : account.substring(0, 1) + "***";
        String local = account.substring(0, at);
        String domain = account.substring(at);
        if (local.length() == 1) return "*" + domain;
        return local.substring(0, 1) + "***" + local.substring(local.length() - 1) + domain;
    }

    /**
     * Never returns the token itself, only its length and an eight-character digest, so two
     * reports can show whether they hold the same token.
     */
    public static String describeToken(String token) {
        if (TextUtils.isEmpty(token)) return "present=false";
        return "present=true length=" + token.length() + " digest=" + digestPrefix(token);
    }

    /**
     * Reports only extras keys, not their values, so tokens or other secrets carried in extras do
     * not end up in the report.
     */
    private static String describeIntent(Intent intent) {
        if (intent == null) return "null";
        ComponentName cn = intent.getComponent();
        return "action=" + intent.getAction()
                + " pkg=" + intent.getPackage()
                + " cmp=" + (cn != null ? cn.flattenToShortString() : null)
                + " extras=" + (intent.getExtras() != null ? intent.getExtras().keySet() : null);
    }

    /**
     * Works on a copy with FLAG_ACTIVITY_NEW_TASK added, leaving the bundle's intent untouched,
     * and starts it for user id 0; any failure is folded into the return value -1.
     */
    private static int startIntentActivity(Intent intent) {
        try {
            Intent launch = new Intent(intent);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return ActivityManagerClient.getInstance().startActivityFor(launch, 0);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Hex-encodes the first 4 bytes of the SHA-256 hash of the UTF-8 text, giving 8 lowercase hex
     * characters; any exception, including one from a null value, yields "err" instead.
     */
    public static String digestPrefix(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < Math.min(4, bytes.length); i++) {
                out.append(String.format("%02x", bytes[i]));
            }
            return out.toString();
        } catch (Throwable t) {
            return "err";
        }
    }
}
