package com.multi.appspace.app.product;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Log;

import com.multi.appspace.runtime.client.memory.MemoryNativeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the host's signed "HPE1" product policy. A payload is taken only when its SHA256withRSA
 * signature verifies against the trusted key, which is configuration the app carries (the
 * manifest's meta-data host_policy_public_key, empty in this build, so no payload verifies), and when the
 * payload then decodes (MemoryNativeBridge.decodePolicy) into a UTF-8 JSON object whose fields
 * have the right types. The JSON's keys are AppUpdateInfo's field names (versionCode, name,
 * requiredBelow, optionalBelow, title, notes, downloadUrl); a key that is absent keeps the
 * baseline's value. The last accepted payload and signature are kept as a PolicyCacheFile and are
 * verified and decoded again whenever they are loaded.
 */
final class SpacePolicyStore {
    private static final String TAG = "SpacePolicyStore";
    private static final String CACHE_FILE = "hpe1_policy.cache";
    private static final String BAKED_IN_SOURCE = "baked-in";
    private static final String LAST_GOOD_SOURCE = "last-good";
    private static final String TRUSTED_KEY_META_DATA = "host_policy_public_key";

    /** The policy in force and where it came from. */
    static final class PolicySnapshot {
        final String source;
        /** The decoded policy; null for the baked-in snapshot, which changes nothing. */
        private final JSONObject policy;

        PolicySnapshot(String source, JSONObject policy) {
            this.source = source;
            this.policy = policy;
        }
    }

    /** Null until a policy is applied or the cache has been looked at. */
    private static PolicySnapshot active;

    private SpacePolicyStore() {
    }

    /**
     * Returns false, leaving the active policy unchanged, when the signature does not verify or
     * the payload does not decode into a well-formed policy. On success the policy becomes active
     * under the given source and is cached; a cache write failure is logged and does not undo it.
     */
    static synchronized boolean applySignedPolicy(Application application, byte[] payload,
                                                  byte[] signature, String source) {
        JSONObject policy = verifyAndDecode(application, payload, signature);
        if (policy == null) {
            return false;
        }
        active = new PolicySnapshot(source, policy);
        try {
            writeCache(application, PolicyCacheFile.encode(payload, signature));
        } catch (Exception e) {
            Log.w(TAG, "Unable to cache accepted policy", e);
        }
        Log.i(TAG, "Signed policy applied source=" + source);
        return true;
    }

    /**
     * The baseline with the active policy's fields laid over it, named by the policy's source. With
     * no active policy the baseline comes back unchanged.
     */
    static synchronized AppUpdateInfo applyActivePolicy(Application application,
                                                        AppUpdateInfo baseline) {
        PolicySnapshot snapshot = loadActive(application);
        if (snapshot.policy == null) {
            return baseline;
        }
        JSONObject policy = snapshot.policy;
        try {
            return new AppUpdateInfo(
                    policy.has("versionCode") ? policy.getInt("versionCode") : baseline.versionCode,
                    policy.has("name") ? policy.getString("name") : baseline.name,
                    policy.has("requiredBelow") ? policy.getInt("requiredBelow") : baseline.requiredBelow,
                    policy.has("optionalBelow") ? policy.getInt("optionalBelow") : baseline.optionalBelow,
                    policy.has("title") ? policy.getString("title") : baseline.title,
                    policy.has("notes") ? policy.getString("notes") : baseline.notes,
                    policy.has("downloadUrl") ? policy.getString("downloadUrl") : baseline.downloadUrl,
                    snapshot.source,
                    baseline.acceptedAtMs);
        } catch (JSONException e) {
            // Not reached for a policy that passed checkFields.
            Log.w(TAG, "Active policy unreadable; baseline kept", e);
            return baseline;
        }
    }

    static synchronized PolicySnapshot getActivePolicy(Context context) {
        return loadActive(context);
    }

    /** The active snapshot, reading the cache on first use; the baked-in one when there is none. */
    private static PolicySnapshot loadActive(Context context) {
        if (active != null) {
            return active;
        }
        active = new PolicySnapshot(BAKED_IN_SOURCE, null);
        File file = cacheFile(context);
        if (!file.isFile()) {
            return active;
        }
        PolicyCacheFile cache = null;
        try {
            cache = PolicyCacheFile.parse(new AtomicFile(file).readFully());
            JSONObject policy = verifyAndDecode(context, cache.policy, cache.signature);
            if (policy != null) {
                active = new PolicySnapshot(LAST_GOOD_SOURCE, policy);
            } else {
                Log.w(TAG, "Cached policy no longer verifies; baked-in policy kept");
            }
        } catch (Exception e) {
            Log.w(TAG, "Cached policy unreadable; baked-in policy kept", e);
        } finally {
            PolicyCacheFile.wipe(cache);
        }
        return active;
    }

    /** The decoded policy, or null when the signature or the content is rejected. */
    private static JSONObject verifyAndDecode(Context context, byte[] payload, byte[] signature) {
        if (!SignatureVerifier.verify(payload, signature, trustedKey(context))) {
            Log.w(TAG, "Policy signature rejected");
            return null;
        }
        byte[] decoded = MemoryNativeBridge.decodePolicy(payload);
        if (decoded == null) {
            Log.w(TAG, "Policy payload could not be decoded");
            return null;
        }
        try {
            JSONObject policy = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            checkFields(policy);
            return policy;
        } catch (JSONException e) {
            Log.w(TAG, "Policy content rejected", e);
            return null;
        }
    }

    /** The Base64 key of the manifest's meta-data; null when the manifest has none. */
    private static String trustedKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(TRUSTED_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Throws when a present field has the wrong type. */
    private static void checkFields(JSONObject policy) throws JSONException {
        for (String key : new String[] {"versionCode", "requiredBelow", "optionalBelow"}) {
            if (policy.has(key)) {
                policy.getInt(key);
            }
        }
        for (String key : new String[] {"name", "title", "notes", "downloadUrl"}) {
            if (policy.has(key)) {
                policy.getString(key);
            }
        }
    }

    private static File cacheFile(Context context) {
        return new File(context.getFilesDir(), CACHE_FILE);
    }

    private static void writeCache(Context context, byte[] bytes) throws Exception {
        AtomicFile file = new AtomicFile(cacheFile(context));
        FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
    }
}
