package app.evrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Intent;
import android.os.Bundle;

import com.multi.appspace.Host;
import com.multi.appspace.app.product.AccountTokenHelper;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.AccountManagerClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The adb command receiver's GMS commands against the space's account service, with no GMS installed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GmsCommandsTest {
    private static final String ALICE = "alice@example.com";

    private static String send(Host host, Intent intent) {
        host.resultData = null;
        host.broadcast(intent.setAction("com.multi.appspace.CMD")).runUntil(() -> host.resultData != null);
        return host.resultData;
    }

    private static Intent cmd(String cmd) {
        return new Intent().putExtra("cmd", cmd);
    }

    @Test
    public void anAddedAccountIsListedAcrossARestart() {
        Host host = Host.boot("main", System.out);
        assertTrue(send(host, cmd("gms-add-account").putExtra("account", ALICE)).contains("added=true"));

        host = Host.boot("main", System.out);
        assertEquals("accounts all type=null count=1\n  a***e@example.com type=com.google\n"
                + "accounts google type=com.google count=1\n  a***e@example.com type=com.google\n",
                send(host, cmd("gms-accounts")));
    }

    @Test
    public void visibilityIsGrantedPerPackage() {
        Host host = Host.boot("main", System.out);
        send(host, cmd("gms-add-account").putExtra("account", ALICE));
        String answer = send(host, cmd("gms-set-visibility").putExtra("account", ALICE)
                .putExtra("pkg", "com.example.guest").putExtra("visibility", 1));

        assertTrue(answer, answer.endsWith("ok=true current=1 filteredCount=1"));
        Account alice = new Account(ALICE, "com.google");
        assertEquals(3, AccountManagerClient.get().getAccountVisibility2(alice, "com.example.other"));
        assertEquals(0, AccountManagerClient.get().getAccountsForPackageAsUser(0, "com.example.other", "com.google").length);
    }

    @Test
    public void authTokenAnswersTheStoredTokenElseTheAuthenticatorFailure() {
        Host host = Host.boot("main", System.out);
        send(host, cmd("gms-add-account").putExtra("account", ALICE));
        Intent token = cmd("gms-auth-token").putExtra("account", ALICE);
        assertTrue(send(host, token).endsWith("getAuthToken errorCode=1 message=bind failure"));

        AccountManagerClient.get().setAuthToken2(new Account(ALICE, "com.google"), AccountTokenHelper.GAMES_AUTH_SCOPE, "secret");
        String answer = send(host, token);
        assertTrue(answer, answer.contains("token " + AccountTokenHelper.describeToken("secret")));
    }

    /** gms-auth-token asks for a Google account; the client's call is the same for the guest's type. */
    @Test
    public void theGuestsAuthenticatorAnswersAMissingTokenWhichIsKept() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        Account bob = new Account("bob", "com.example.guest.account");
        AccountManagerClient accounts = AccountManagerClient.get();
        accounts.addAccountExplicitly2(bob, null, null);
        String[] answer = new String[1];
        accounts.getAuthToken2(new IAccountManagerResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                answer[0] = result.getString(AccountManager.KEY_AUTHTOKEN);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                answer[0] = errorCode + " " + errorMessage;
            }
        }, bob, "read", false, false, new Bundle());
        host.runUntil(() -> answer[0] != null);

        assertEquals("token-for-bob", answer[0]);
        assertEquals("token-for-bob", accounts.peekAuthToken2(bob, "read"));
    }

    @Test
    public void addAccountWithoutANameIsRefused() {
        Host host = Host.boot("main", System.out);
        assertEquals("Missing account. Use --es account <email>", send(host, cmd("gms-add-account")));
    }

    @Test
    public void verifyAndStatusAnswerWithoutGms() {
        Host host = Host.boot("main", System.out);
        SpaceRuntime.get().installPackage(new File("target/guest.apk").getAbsolutePath(), 0);
        String verify = send(host, cmd("gms-verify"));

        assertTrue(verify, verify.contains("pkg com.google.android.gms: missing\n"));
        assertTrue(verify, verify.contains("  type=com.example.guest.account pkg=com.example.guest customTokens=false\n"
                + "authenticator com.google: missing\n"));
        assertTrue(send(host, cmd("gms-provision-status")).startsWith("Internal GMS profile=missing_bundle ready=false"));
        assertTrue(send(host, cmd("gms-provision")).startsWith("GMS provision success=false\n"
                + "Embedded internal GMS bootstrap is missing: internal_gms/bootstrap.properties"));
    }
}
