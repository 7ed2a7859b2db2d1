package com.multi.appspace.app.product;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.runtime.client.memory.MemoryNativeBridge;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;

/** Its own configuration gives it its own sandbox, so the policy it applies stays here. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = RequiredUpdateActivityTest.PolicyDecoder.class,
        instrumentedPackages = "com.multi.appspace.runtime.client.memory")
public class RequiredUpdateActivityTest {

    /** libmagn decodes policies and can't be loaded here; this test's payloads are plain JSON. */
    @Implements(MemoryNativeBridge.class)
    public static class PolicyDecoder {
        @Implementation
        protected static byte[] decodePolicy(byte[] payload) {
            return payload;
        }
    }

    @Test
    public void requiredPolicyShowsTheScreenAndItsRecheckRuns() throws GeneralSecurityException {
        Host host = Host.boot("main", System.out);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair trusted = generator.generateKeyPair();
        // The test's own key as the manifest's trusted key.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(Host.PACKAGE)
                .applicationInfo.metaData.putString("host_policy_public_key",
                        Base64.getEncoder().encodeToString(trusted.getPublic().getEncoded()));
        byte[] policy = ("{\"versionCode\":1100,\"name\":\"1.1.0\",\"requiredBelow\":1100,"
                + "\"optionalBelow\":1100}").getBytes(UTF_8);

        assertFalse(SpacePolicyStore.applySignedPolicy(host.app, policy,
                sign(policy, generator.generateKeyPair()), "test"));
        assertTrue(SpacePolicyStore.applySignedPolicy(host.app, policy, sign(policy, trusted), "test"));
        // Applied as Firebase policy control applies a fetched one, over the policy of the start.
        assertTrue(HostUpdateManager.acceptRemotePolicy(SpacePolicyStore.applyActivePolicy(host.app,
                AppUpdateInfo.createBaseline(1010, "1.0.10-api36-runtime-profile")), "test"));

        host.start(new Intent()).run(1000);
        assertEquals(RequiredUpdateActivity.class, host.top().getClass());
        View screen = host.top().getWindow().getDecorView();
        Host.find(screen, host.app.getString(R.string.host_update_recheck)).performClick();
        host.run(300);
        // The policy fetcher asks Remote Config, which has no backend here.
        assertTrue(Host.texts(screen).contains(
                host.app.getString(R.string.host_update_check_failed)));
        assertEquals(RequiredUpdateActivity.class, host.top().getClass());
    }

    private static byte[] sign(byte[] payload, KeyPair keys) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(payload);
        return signature.sign();
    }
}
