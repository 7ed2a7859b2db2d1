/*
 * Chooses the primary action, texts and button states the main panel shows for one game package.
 * decideLaunch gathers the app's own version code, the active policy's version info, a sync status
 * comparing the host and virtual installs, and adapt and policy lookups for the effective and host
 * game versions. It then walks an ordered chain of checks in which the first match returns a
 * LaunchDecision. Every policy lookup goes through findAdaptEntry, which makes sure ExitPolicy is
 * loaded before reading it and treats version codes of zero or less as having no entry.
 */
package com.multi.appspace.app.product;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.multi.appspace.R;

/**
 * Decides which primary action the main panel offers for the game, based on
 * the host and virtual install state, the adaptation policy and the app version.
 */
public final class GameLaunchPolicy {

    /**
     * Kind of primary action; the panel's button label and message come from string resources
     * picked alongside it.
     */
    public enum DecisionAction {
        RESCAN,
        PUT_IN_HYPER,
        UPDATE_GAME_IN_HYPER,
        LAUNCH,
        UPDATE_HYPER_APP,
        DIAGNOSE
    }

    /**
     * Result of computeSyncStatus, comparing the host install with the virtual copy.
     */
    public enum SyncStatus {
        HOST_MISSING,
        HOST_ONLY,
        IN_SYNC,
        HOST_NEWER,
        VA_NEWER,
        VA_ONLY
    }

    /**
     * UNKNOWN is used whenever the policy has no entry for the package and version, including any
     * version code of zero or less.
     */
    public enum TargetAdaptStatus {
        SUPPORTED,
        UNSUPPORTED,
        UNKNOWN
    }

    /**
     * BLOCKED sends an installed virtual copy to DIAGNOSE, while RISKY only changes the ready
     * text; UNKNOWN means no policy entry was found.
     */
    public enum PolicyLevel {
        PLAYABLE,
        RISKY,
        BLOCKED,
        UNKNOWN
    }

    /**
     * One policy row for a package at a given game version; requiredVersion is the minimum app
     * version code that decideLaunch compares against getVersionCode.
     */
    public static final class AdaptPolicyEntry {
        public final long versionCode;
        public final String versionName;
        public final TargetAdaptStatus adaptStatus;
        public final PolicyLevel entryStatus;
        public final String note;
        /**
         * Minimum version code of this app needed for this game version.
         */
        public final int requiredVersion;

        public AdaptPolicyEntry(long versionCode,
                                String versionName,
                                TargetAdaptStatus adaptStatus,
                                PolicyLevel entryStatus,
                                String note,
                                int requiredVersion) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.adaptStatus = adaptStatus;
            this.entryStatus = entryStatus;
            this.note = note;
            this.requiredVersion = requiredVersion;
        }
    }

    /**
     * Everything the panel needs for one state: primaryEnabled and toolsEnabled gate the buttons,
     * and showAlternate together with alternateLabel offers a second launch choice next to an
     * update prompt.
     */
    public static final class LaunchDecision {
        public final DecisionAction action;
        public final String primaryLabel;
        public final String message;
        public final String detail;
        public final boolean primaryEnabled;
        public final boolean toolsEnabled;
        public final boolean showAlternate;
        public final String alternateLabel;
        public final SyncStatus syncStatus;
        /** Adapt support for the effective version. */
        public final TargetAdaptStatus adaptStatus;
        /** Policy level of the effective version. */
        public final PolicyLevel policyLevel;
        /** Adapt support for the host (system) app version. */
        public final TargetAdaptStatus systemAdaptStatus;
        /** Version code of the virtual copy if installed, otherwise of the host app. */
        public final long effectiveVersionCode;
        /** Version name matching the effective version code. */
        public final String effectiveVersionName;

        public LaunchDecision(DecisionAction action,
                              String primaryLabel,
                              String message,
                              String detail,
                              boolean primaryEnabled,
                              boolean toolsEnabled,
                              boolean showAlternate,
                              String alternateLabel,
                              SyncStatus syncStatus,
                              TargetAdaptStatus adaptStatus,
                              PolicyLevel policyLevel,
                              TargetAdaptStatus systemAdaptStatus,
                              long effectiveVersionCode,
                              String effectiveVersionName) {
            this.action = action;
            this.primaryLabel = primaryLabel;
            this.message = message;
            this.detail = detail;
            this.primaryEnabled = primaryEnabled;
            this.toolsEnabled = toolsEnabled;
            this.showAlternate = showAlternate;
            this.alternateLabel = alternateLabel;
            this.syncStatus = syncStatus;
            this.adaptStatus = adaptStatus;
            this.policyLevel = policyLevel;
            this.systemAdaptStatus = systemAdaptStatus;
            this.effectiveVersionCode = effectiveVersionCode;
            this.effectiveVersionName = effectiveVersionName;
        }
    }

    /**
     * Version info of the active policy; minVersion forces an app update when the running app is
     * older, and versionCode is the default required version when a game version has no entry.
     */
    public static final class VersionInfo {
        public final int versionCode;
        public final int minVersion;
        public final int maxVersion;
        public final String versionName;
        public final String label;
        public final String notes;
        public final String details;

        public VersionInfo(int versionCode,
                           int minVersion,
                           int maxVersion,
                           String versionName,
                           String label) {
            this(versionCode, minVersion, maxVersion, versionName, label, "", "");
        }

        public VersionInfo(int versionCode,
                           int minVersion,
                           int maxVersion,
                           String versionName,
                           String label,
                           String notes) {
            this(versionCode, minVersion, maxVersion, versionName, label, notes, "");
        }

        public VersionInfo(int versionCode,
                           int minVersion,
                           int maxVersion,
                           String versionName,
                           String label,
                           String notes,
                           String details) {
            this.versionCode = versionCode;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
            this.versionName = versionName;
            this.label = label;
            // Null notes and details are stored as empty strings, so readers never need a null
            // check.
            this.notes = notes == null ? "" : notes;
            this.details = details == null ? "" : details;
        }
    }

    private GameLaunchPolicy() {
    }

    /**
     * Fixed values with minVersion 0, so the forced-update check in decideLaunch would never fire
     * for this info.
     */
    public static VersionInfo getBundledVersion() {
        return new VersionInfo(220, 0, 220, "0.22.0", null);
    }

    public static VersionInfo getHostVersionInfo(Context context) {
        // Loads the policy before reading it; each public lookup repeats this step instead of
        // relying on an earlier call.
        ExitPolicy.ensureLoaded(context);
        return ExitPolicy.getActivePolicy(context).versionInfo;
    }

    public static AdaptPolicyEntry findAdaptEntry(Context context, String packageName, long versionCode) {
        // Returns early for zero or negative codes, so missing installs map to UNKNOWN without
        // loading the policy.
        if (versionCode <= 0) {
            return null;
        }
        ExitPolicy.ensureLoaded(context);
        return ExitPolicy.getActivePolicy(context).findEntry(packageName, versionCode);
    }

    public static TargetAdaptStatus getAdaptStatus(Context context, String packageName, long versionCode) {
        AdaptPolicyEntry entry = findAdaptEntry(context, packageName, versionCode);
        return entry == null ? TargetAdaptStatus.UNKNOWN : entry.adaptStatus;
    }

    /**
     * With no entry the policy's own versionCode is used: if that is 220 and the app is at 219,
     * the HOST_ONLY branch asks for an app update.
     */
    public static int getRequiredVersion(Context context, String packageName, long versionCode) {
        AdaptPolicyEntry entry = findAdaptEntry(context, packageName, versionCode);
        VersionInfo vi = getHostVersionInfo(context);
        return entry == null ? vi.versionCode : entry.requiredVersion;
    }

    public static PolicyLevel getEntryStatus(Context context, String packageName, long versionCode) {
        AdaptPolicyEntry entry = findAdaptEntry(context, packageName, versionCode);
        return entry == null ? PolicyLevel.UNKNOWN : entry.entryStatus;
    }

    /**
     * Narrows the long version code to int; a missing package gives 0, and decideLaunch's
     * appVersion > 0 guards then skip most app-version comparisons.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return (int) packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            return 0;
        }
    }

    /**
     * When both are present but either code is unknown (zero or less), the pair counts as IN_SYNC;
     * otherwise, for example host 105 against virtual 100, the result is HOST_NEWER.
     */
    public static SyncStatus computeSyncStatus(boolean hostPresent,
                                               boolean vaInstalled,
                                               long hostVersionCode,
                                               long vaVersionCode) {
        if (!hostPresent && !vaInstalled) return SyncStatus.HOST_MISSING;
        if (hostPresent && !vaInstalled) return SyncStatus.HOST_ONLY;
        if (!hostPresent) return SyncStatus.VA_ONLY;
        if (hostVersionCode <= 0 || vaVersionCode <= 0) return SyncStatus.IN_SYNC;
        if (hostVersionCode > vaVersionCode) return SyncStatus.HOST_NEWER;
        if (vaVersionCode > hostVersionCode) return SyncStatus.VA_NEWER;
        return SyncStatus.IN_SYNC;
    }

    public static boolean isHostNewer(SyncStatus syncStatus) {
        return syncStatus == SyncStatus.HOST_NEWER;
    }

    /**
     * Checks run in a fixed order and the first match wins: forced app update, nothing installed,
     * host only, game running, host newer, app too old for the installed copy, blocked, then
     * normal launch. Reordering them changes which prompt a user sees when several conditions hold
     * at once.
     */
    public static LaunchDecision decideLaunch(Context context, AppStatus status) {
        int appVersion = getVersionCode(context);
        VersionInfo versionInfo = getHostVersionInfo(context);
        SyncStatus syncStatus = computeSyncStatus(
                status.hostPresent, status.vaInstalled,
                status.hostVersionCode, status.vaVersionCode);
        // The virtual copy wins when installed, otherwise the host app.
        long effectiveVc;
        if (status.vaInstalled) {
            effectiveVc = status.vaVersionCode;
        } else if (status.hostPresent) {
            effectiveVc = status.hostVersionCode;
        } else {
            effectiveVc = 0L;
        }
        String effectiveVn;
        if (status.vaInstalled) {
            effectiveVn = status.vaVersionName;
        } else if (status.hostPresent) {
            effectiveVn = status.hostVersionName;
        } else {
            effectiveVn = null;
        }
        // Effective lookups follow the installed virtual copy, while systemAdaptStatus always uses
        // the host version, so the host-newer branches can judge the newer game version separately
        // from the one installed.
        TargetAdaptStatus adaptStatus = getAdaptStatus(context, status.packageName, effectiveVc);
        PolicyLevel policyLevel = getEntryStatus(context, status.packageName, effectiveVc);
        TargetAdaptStatus systemAdaptStatus = getAdaptStatus(context, status.packageName, status.hostVersionCode);

        // Forced update applies only when the policy sets a positive minimum and the app's own
        // version is known.
        if (versionInfo.minVersion > 0 && appVersion > 0 && appVersion < versionInfo.minVersion) {
            return new LaunchDecision(
                    DecisionAction.UPDATE_HYPER_APP,
                    context.getString(R.string.nte_action_update_hyper_app),
                    context.getString(R.string.nte_status_need_update_hyper),
                    context.getString(R.string.policy_detail_force_update),
                    false,
                    false,
                    false,
                    null,
                    syncStatus,
                    adaptStatus,
                    policyLevel,
                    systemAdaptStatus,
                    effectiveVc,
                    effectiveVn);
        }

        // Nothing is installed, so every adapt field is reported as UNKNOWN and the version as 0
        // instead of the values computed above.
        if (!status.hostPresent && !status.vaInstalled) {
            return new LaunchDecision(
                    DecisionAction.RESCAN,
                    context.getString(R.string.nte_action_rescan),
                    context.getString(R.string.nte_status_missing),
                    context.getString(R.string.policy_detail_host_missing),
                    false,
                    false,
                    false,
                    null,
                    syncStatus,
                    TargetAdaptStatus.UNKNOWN,
                    PolicyLevel.UNKNOWN,
                    TargetAdaptStatus.UNKNOWN,
                    0L,
                    null);
        }

        // Only the host has the game; every field in these decisions describes the host version,
        // since no virtual copy exists.
        if (syncStatus == SyncStatus.HOST_ONLY) {
            int hostRequired = getRequiredVersion(context, status.packageName, status.hostVersionCode);
            // The app version must reach the host game version's required version before it can be
            // put in; an unknown app version of 0 skips the check.
            if (appVersion > 0 && appVersion < hostRequired) {
                return new LaunchDecision(
                        DecisionAction.UPDATE_HYPER_APP,
                        context.getString(R.string.nte_action_update_hyper_app),
                        context.getString(R.string.nte_status_need_update_hyper_for_version),
                        context.getString(R.string.policy_detail_need_hyper_for_host,
                                describeVersion(context, status.hostVersionName, status.hostVersionCode)),
                        false,
                        false,
                        false,
                        null,
                        syncStatus,
                        systemAdaptStatus,
                        getEntryStatus(context, status.packageName, status.hostVersionCode),
                        systemAdaptStatus,
                        status.hostVersionCode,
                        status.hostVersionName);
            }
            // Putting the game in is enabled only when the host version is SUPPORTED; otherwise
            // the text says tools are pending and the primary button stays disabled.
            boolean toolReady = systemAdaptStatus == TargetAdaptStatus.SUPPORTED;
            return new LaunchDecision(
                    DecisionAction.PUT_IN_HYPER,
                    context.getString(R.string.nte_action_put_in),
                    context.getString(toolReady
                            ? R.string.nte_status_can_put
                            : R.string.nte_status_can_put_tools_pending),
                    context.getString(toolReady
                            ? R.string.policy_detail_put_ok
                            : R.string.policy_detail_put_tools_pending),
                    toolReady,
                    false,
                    false,
                    null,
                    syncStatus,
                    systemAdaptStatus,
                    getEntryStatus(context, status.packageName, status.hostVersionCode),
                    systemAdaptStatus,
                    status.hostVersionCode,
                    status.hostVersionName);
        }

        // A running game always offers a return-to-game action; tools are ready only when the
        // version is SUPPORTED and the app meets its required version, and with no appVersion > 0
        // guard here an unknown app version of 0 leaves them off whenever the required version is
        // positive.
        if (status.running) {
            boolean toolReady = adaptStatus == TargetAdaptStatus.SUPPORTED
                    && appVersion >= getRequiredVersion(context, status.packageName, effectiveVc);
            return new LaunchDecision(
                    DecisionAction.LAUNCH,
                    context.getString(R.string.nte_action_return_game),
                    context.getString(toolReady
                            ? R.string.nte_status_running_tools
                            : R.string.nte_status_running),
                    buildStatusSummary(context, status, syncStatus, adaptStatus, policyLevel),
                    toolReady,
                    toolReady,
                    false,
                    null,
                    syncStatus,
                    adaptStatus,
                    policyLevel,
                    systemAdaptStatus,
                    effectiveVc,
                    effectiveVn);
        }

        // isHostNewer already implies both installs are present; this branch weighs the newer host
        // version against the app before suggesting a game update.
        if (isHostNewer(syncStatus) && status.vaInstalled) {
            int hostRequired = getRequiredVersion(context, status.packageName, status.hostVersionCode);
            // Compared against the host version's requirement, not the installed copy's, because
            // updating the game would bring that host version in.
            boolean appTooOldForHostGame = appVersion > 0
                    && appVersion < hostRequired;
            if (appTooOldForHostGame) {
                String detail = systemAdaptStatus == TargetAdaptStatus.SUPPORTED
                        ? context.getString(R.string.policy_detail_host_adapted_need_app,
                        describeVersion(context, status.hostVersionName, status.hostVersionCode))
                        : context.getString(R.string.policy_detail_need_hyper_for_host,
                        describeVersion(context, status.hostVersionName, status.hostVersionCode));
                return new LaunchDecision(
                        DecisionAction.UPDATE_HYPER_APP,
                        context.getString(R.string.nte_action_update_hyper_app),
                        context.getString(R.string.nte_status_host_newer_need_hyper),
                        detail,
                        false,
                        false,
                        adaptStatus == TargetAdaptStatus.SUPPORTED
                                && policyLevel != PolicyLevel.BLOCKED,
                        context.getString(R.string.nte_action_still_launch_current),
                        syncStatus,
                        adaptStatus,
                        policyLevel,
                        systemAdaptStatus,
                        effectiveVc,
                        effectiveVn);
            }
            // Updating the game copy is the primary action, enabled only when the host version is
            // known to be SUPPORTED; launching the current copy stays available unless it is
            // BLOCKED.
            boolean hostTested = systemAdaptStatus == TargetAdaptStatus.SUPPORTED;
            return new LaunchDecision(
                    DecisionAction.UPDATE_GAME_IN_HYPER,
                    context.getString(R.string.nte_action_update_to_hyper),
                    context.getString(hostTested
                            ? R.string.nte_status_host_newer_adapted
                            : R.string.nte_status_stale),
                    context.getString(R.string.policy_detail_update_recommended,
                            describeVersion(context, status.hostVersionName, status.hostVersionCode),
                            describeVersion(context, status.vaVersionName, status.vaVersionCode)),
                    hostTested,
                    false,
                    policyLevel != PolicyLevel.BLOCKED,
                    context.getString(R.string.nte_action_still_launch_current),
                    syncStatus,
                    adaptStatus,
                    policyLevel,
                    systemAdaptStatus,
                    effectiveVc,
                    effectiveVn);
        }

        if (status.vaInstalled) {
            int effRequired = getRequiredVersion(context, status.packageName, effectiveVc);
            // Only a SUPPORTED version can demand an app upgrade here; UNSUPPORTED or UNKNOWN
            // versions fall through to the blocked and launch checks.
            boolean needUpgrade = adaptStatus == TargetAdaptStatus.SUPPORTED
                    && appVersion > 0
                    && appVersion < effRequired;
            if (needUpgrade) {
                return new LaunchDecision(
                        DecisionAction.UPDATE_HYPER_APP,
                        context.getString(R.string.nte_action_update_hyper_app),
                        context.getString(R.string.nte_status_need_update_hyper),
                        context.getString(R.string.policy_detail_need_hyper_for_run),
                        false,
                        false,
                        policyLevel != PolicyLevel.BLOCKED,
                        context.getString(R.string.nte_action_still_launch_game),
                        syncStatus,
                        adaptStatus,
                        policyLevel,
                        systemAdaptStatus,
                        effectiveVc,
                        effectiveVn);
            }
        }

        // This runs after the upgrade check, so a BLOCKED version that also needs a newer app gets
        // the update prompt, with its alternate hidden because it is BLOCKED.
        if (status.vaInstalled && policyLevel == PolicyLevel.BLOCKED) {
            return new LaunchDecision(
                    DecisionAction.DIAGNOSE,
                    context.getString(R.string.nte_action_view_issue),
                    context.getString(R.string.nte_status_blocked),
                    context.getString(R.string.policy_detail_blocked),
                    false,
                    false,
                    false,
                    null,
                    syncStatus,
                    adaptStatus,
                    policyLevel,
                    systemAdaptStatus,
                    effectiveVc,
                    effectiveVn);
        }

        // Text selection: SUPPORTED and not RISKY gives ready, SUPPORTED and RISKY gives
        // playable-risky, and UNSUPPORTED or UNKNOWN give playable with a tools note; primary and
        // tools buttons are enabled only when SUPPORTED.
        if (status.vaInstalled) {
            boolean toolReady = adaptStatus == TargetAdaptStatus.SUPPORTED;
            boolean risky = policyLevel == PolicyLevel.RISKY;
            String statusText;
            if (toolReady && !risky) {
                statusText = context.getString(R.string.nte_status_ready);
            } else if (toolReady) {
                statusText = context.getString(R.string.nte_status_playable_risky);
            } else if (adaptStatus == TargetAdaptStatus.UNSUPPORTED) {
                statusText = context.getString(R.string.nte_status_playable_tools_unsupported);
            } else {
                statusText = context.getString(R.string.nte_status_playable_tools_unknown);
            }
            return new LaunchDecision(
                    DecisionAction.LAUNCH,
                    context.getString(R.string.nte_action_launch),
                    statusText,
                    buildStatusSummary(context, status, syncStatus, adaptStatus, policyLevel),
                    toolReady,
                    toolReady,
                    false,
                    null,
                    syncStatus,
                    adaptStatus,
                    policyLevel,
                    systemAdaptStatus,
                    effectiveVc,
                    effectiveVn);
        }

        return new LaunchDecision(
                DecisionAction.RESCAN,
                context.getString(R.string.nte_action_rescan),
                context.getString(R.string.nte_status_done),
                "",
                false,
                false,
                false,
                null,
                syncStatus,
                adaptStatus,
                policyLevel,
                systemAdaptStatus,
                effectiveVc,
                effectiveVn);
    }

    /**
     * The first line comes from AppStatus, then the game policy label and the tool adapt label
     * joined by a middle dot, plus a notice line when the host version is newer.
     */
    private static String buildStatusSummary(Context context,
                                             AppStatus status,
                                             SyncStatus syncStatus,
                                             TargetAdaptStatus adaptStatus,
                                             PolicyLevel policyLevel) {
        StringBuilder sb = new StringBuilder();
        sb.append(status.versionSummary(context));
        sb.append("\n");
        sb.append(context.getString(R.string.nte_ver_line_game, getEntryLabel(context, policyLevel)));
        sb.append(" · ");
        sb.append(context.getString(R.string.nte_ver_line_hyper, getAdaptLabel(context, adaptStatus)));
        if (syncStatus == SyncStatus.HOST_NEWER) {
            sb.append("\n");
            sb.append(context.getString(R.string.policy_system_newer_suffix));
        }
        return sb.toString();
    }

    private static String getAdaptLabel(Context context, TargetAdaptStatus status) {
        switch (status) {
            case SUPPORTED:
                return context.getString(R.string.nte_adapt_supported);
            case UNSUPPORTED:
                return context.getString(R.string.nte_adapt_unsupported);
            // Covers UNKNOWN as well.
            default:
                return context.getString(R.string.nte_adapt_unknown);
        }
    }

    private static String getEntryLabel(Context context, PolicyLevel status) {
        switch (status) {
            case PLAYABLE:
                return context.getString(R.string.nte_entry_playable);
            case RISKY:
                return context.getString(R.string.nte_entry_risky);
            case BLOCKED:
                return context.getString(R.string.nte_entry_blocked);
            // Covers UNKNOWN as well.
            default:
                return context.getString(R.string.nte_entry_unknown);
        }
    }

    /**
     * Prefers the version name, then a positive code, for example a null name with code 1234 gives
     * "1234", and otherwise the localized unknown text.
     */
    private static String describeVersion(Context context, String versionName, long versionCode) {
        if (!TextUtils.isEmpty(versionName)) return versionName;
        if (versionCode > 0) return String.valueOf(versionCode);
        return context.getString(R.string.nte_unknown);
    }
}
