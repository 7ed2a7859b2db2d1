package com.multi.appspace.app.product;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The game-adaptation policy the main panel's launch decision reads: the app's own version info
 * (whose minVersion forces an app update) and the adaptation entries of each game package, one per
 * game version code. This build bundles the version info of
 * {@link GameLaunchPolicy#getBundledVersion()} and no adaptation entries, so every game version
 * reads as unknown.
 */
final class ExitPolicy {

    /** One loaded policy. */
    static final class Policy {
        final GameLaunchPolicy.VersionInfo versionInfo;
        private final Map<String, List<GameLaunchPolicy.AdaptPolicyEntry>> entriesByPackage;

        Policy(GameLaunchPolicy.VersionInfo versionInfo,
               Map<String, List<GameLaunchPolicy.AdaptPolicyEntry>> entriesByPackage) {
            this.versionInfo = versionInfo;
            this.entriesByPackage = entriesByPackage;
        }

        /** The entry for this package and exact version code, or null when the policy has none. */
        GameLaunchPolicy.AdaptPolicyEntry findEntry(String packageName, long versionCode) {
            List<GameLaunchPolicy.AdaptPolicyEntry> entries = entriesByPackage.get(packageName);
            if (entries == null) {
                return null;
            }
            for (GameLaunchPolicy.AdaptPolicyEntry entry : entries) {
                if (entry.versionCode == versionCode) {
                    return entry;
                }
            }
            return null;
        }
    }

    private static Policy active;

    private ExitPolicy() {
    }

    /** Loads the bundled policy on first use; later calls keep it. */
    static synchronized void ensureLoaded(Context context) {
        if (active == null) {
            active = new Policy(GameLaunchPolicy.getBundledVersion(), Collections.emptyMap());
        }
    }

    static synchronized Policy getActivePolicy(Context context) {
        ensureLoaded(context);
        return active;
    }
}
