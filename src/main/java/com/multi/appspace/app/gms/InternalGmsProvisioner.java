/*
 * Installs and checks the bundled GSF, GmsCore and vending packages inside the guest runtime, then
 * reports how ready the Google service stack is. readManifest parses a properties asset into a
 * BootstrapManifest, and buildStatus combines that manifest with the installed packages, resolved
 * services, content providers, authenticators and accounts to produce a ProvisioningStatus.
 * provision uses that status to decide which packages to stage from assets, verify, install, or
 * reinstall from scratch. A legacy GSF install can be migrated, and a backup APK allows rollback.
 * Every check gives a flag plus one text line, and both results carry the whole text through
 * describe().
 */
package com.multi.appspace.app.gms;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.AccountManagerClient;
import com.multi.appspace.runtime.client.ipc.IpcClient;
import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 宿主内置的 Google 服务安装与自检器。
 *
 * <p>{@code full_microg} 是唯一支持的内置 profile：它安装宿主随包携带的 GmsCore、
 * GsfProxyV10 与 vending 包。迁移路径只接受固定的旧版 GSF v34 payload。
 * 安装标准为“版本、APK SHA-256、Guest 签名从源头一致”。
 */
public final class InternalGmsProvisioner {

    private static final String LOG_TAG = "InternalGmsProvisioner";

    public static final String HOST_PACKAGE = "com.hottagames.nte";

    /**
     * Opened through the host's AssetManager, so the path is relative to the APK assets root; a
     * missing file marks the manifest as not ready rather than invalid.
     */
    private static final String BOOTSTRAP_PATH = "internal_gms/bootstrap.properties";
    /**
     * The manifest's "format" property must equal this string exactly; any other value, including
     * absent, makes readManifest return an error.
     */
    private static final String FORMAT_VERSION = "2";
    private static final String PROFILE_FULL_MICROG = "full_microg";
    /**
     * Profile label used when no manifest could be read at all, and by buildStatus whenever the
     * manifest carries no profile.
     */
    private static final String PROFILE_MISSING = "missing_bundle";

    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Under full_microg the manifest must declare exactly this archiveVersionCode for GSF (see
     * isAcceptedArchiveVersion); it also appears in the migration success message.
     */
    private static final int GSF_PROXY_VERSION = 10;
    /**
     * Lower-case hex SHA-256 of the single signer the runtime must report for the installed GSF;
     * isPinnedLegacyGsf requires it before a legacy install may be migrated.
     */
    private static final String GUEST_SIGNER_SHA256 =
            "f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83";

    /**
     * The intent actions from here down are resolved in buildStatus: the first three must land in
     * the vending package, the sign-in and phenotype ones in GmsCore.
     */
    private static final String ASSET_MODULE_ACTION =
            "com.google.android.play.core.assetmoduleservice.BIND_ASSET_MODULE_SERVICE";
    private static final String SPLIT_INSTALL_ACTION =
            "com.google.android.play.core.splitinstall.BIND_SPLIT_INSTALL_SERVICE";
    private static final String SIGNIN_START_ACTION =
            "com.google.android.gms.auth.api.identity.service.signin.START";
    private static final String PHENOTYPE_START_ACTION =
            "com.google.android.gms.phenotype.service.START";
    private static final String LICENSING_ACTION =
            "com.android.vending.licensing.ILicensingService";
    /**
     * Under full_microg the C2DM register and unregister actions are checked twice, once targeted
     * at GSF and once at GmsCore, each with its own expected class.
     */
    private static final String C2DM_REGISTER_ACTION =
            "com.google.android.c2dm.intent.REGISTER";
    private static final String C2DM_UNREGISTER_ACTION =
            "com.google.android.c2dm.intent.UNREGISTER";

    /**
     * Under full_microg both authorities must resolve to GmsCore with the exact provider classes
     * below; other profiles only require gservices to resolve to some provider.
     */
    private static final String GSERVICES_AUTHORITY = "com.google.android.gsf.gservices";
    private static final String GOOGLE_SETTINGS_AUTHORITY = "com.google.settings";
    private static final String GSERVICES_PROVIDER_CLASS =
            "org.cyrovio.gms.gservices.GServicesProvider";
    private static final String GOOGLE_SETTINGS_PROVIDER_CLASS =
            "org.cyrovio.gms.settings.GoogleSettingsProvider";
    /**
     * Expected service class when the C2DM actions target GSF; the GmsCore-targeted checks expect
     * PUSH_SERVICE_CLASS instead.
     */
    private static final String PUSH_PROXY_CLASS =
            "org.cyrovio.gms.gcm.PushRegisterProxy";
    private static final String PUSH_SERVICE_CLASS =
            "org.cyrovio.gms.gcm.PushRegisterService";

    /**
     * Order matters: provision walks this list front to back, so GSF is handled before GmsCore,
     * and a fresh GSF install can force the GmsCore refresh in the same pass. Each entry holds
     * package name, archive version, the older version also accepted, version name and legacy
     * payload hash.
     */
    private static final List<ManagedPackage> MANAGED_PACKAGES = Collections.unmodifiableList(Arrays.asList(
            new ManagedPackage(
                    GSF_PACKAGE,
                    34,
                    34,
                    "14-10347885",
                    "e12c09b9af8e97397b68a464ea5613033c0404471d5c8259906f24c4aaed8783"
            ),
            new ManagedPackage(
                    GMS_PACKAGE,
                    252432031,
                    252432000,
                    "0.3.15.252432-46 (596f1c1)",
                    "1f7284a747776d8f2ff584dadd8c47792754d59866282f600643a71f0474c557"
            ),
            new ManagedPackage(
                    VENDING_PACKAGE,
                    84022631,
                    84022600,
                    "0.3.15.40226-46 (596f1c1)",
                    "36f755b56793cd7004d9cbfc61e74d6918107685c2fd59152bd15b7a8f127e82"
            )
    ));

    private InternalGmsProvisioner() {
        // Static-only helper.
    }

    /**
     * Returns at once with failure if the context or manifest is unusable, and with success if the
     * current status is already ready. Otherwise it first settles how to treat an installed GSF,
     * then stages and installs every managed package that is not ready. Failures return a message
     * made of the steps so far plus a fresh status dump. Once the migrated GSF has been verified,
     * a later failure restores the legacy GSF from the rollback copy.
     */
    public static ProvisioningResult provision(Context itemContext) {
        Context context = itemContext;
        // Without a context no assets can be read, so the status comes from currentStatus(), which
        // falls back to the runtime's host context.
        if (context == null) {
            ProvisioningStatus fallback = currentStatus();
            return new ProvisioningResult(false, fallback,
                    "Missing host context\n" + fallback.describe());
        }

        BootstrapManifest manifest = readManifest(context);
        ProvisioningStatus current = buildStatus(manifest);
        // ready is false only when the asset file was missing; read or parse problems keep ready
        // true and set error, which the next check catches.
        if (!manifest.ready) {
            return new ProvisioningResult(false, current,
                    "Embedded internal GMS bootstrap is missing: " + BOOTSTRAP_PATH
                            + "\n" + current.describe());
        }
        if (manifest.error != null) {
            return new ProvisioningResult(false, current,
                    "Embedded internal GMS bootstrap is invalid: "
                            + manifest.error + "\n" + current.describe());
        }
        // Nothing is installed or removed when everything already checks out, so calling this
        // repeatedly is cheap once provisioning has succeeded.
        if (current.ready) {
            return new ProvisioningResult(true, current,
                    "Internal GMS is already ready\n" + current.describe());
        }

        // These flags carry the GSF decision into the install loop. migrationNeedsRollback becomes
        // true only after a migrated GSF has been verified, and from then on any later failure
        // reinstalls the legacy backup.
        boolean migrationAttempted = false;
        boolean repairAttempted = false;
        boolean migrationNeedsRollback = false;
        File rollbackApk = null;
        InstalledPackage migrationGsf = null;
        // isFullMicrogProfile is true whenever the manifest validated, because readManifest
        // rejects every other profile; so this block is where an existing GSF install gets
        // classified.
        if (manifest.isFullMicrogProfile()) {
            ManagedPackage gsf = findManagedPackage(GSF_PACKAGE);
            migrationGsf = SpaceRuntime.get().getInstalledPackage(GSF_PACKAGE, 0);
            PackageCheck check = inspectPackage(gsf, manifest, migrationGsf);
            // A missing GSF needs no special handling and is simply installed in the loop. A
            // present but not-ready one must be exactly the legacy build (migrate), a
            // legacy-versioned record carrying the bundled payload (repair), or provisioning
            // stops.
            if (migrationGsf != null && !check.ready) {
                if (isPinnedLegacyGsf(gsf, check)) {
                    migrationAttempted = true;
                } else if (matchesBundledPackage(gsf, manifest.bundledPackage(GSF_PACKAGE), check)) {
                    // The hybrid case keeps no rollback copy, since its payload already equals the
                    // bundled one, so the installed record is dropped and only a clean reinstall
                    // is done.
                    repairAttempted = true;
                    migrationGsf = null;
                } else {
                    // Any other GSF build is refused rather than replaced; the message gives the
                    // installed version and shortened hashes so the unexpected build can be
                    // identified.
                    PackageInfo installed = check.packageInfo;
                    return new ProvisioningResult(false, current,
                            "Unexpected " + GSF_PACKAGE + " implementation in full_microg VA. "
                                    + "Only the pinned legacy Google GSF v34 payload can be migrated automatically. "
                                    + "installedVersion=" + (installed != null
                                    ? installed.versionCode : -1)
                                    + " payloadSha=" + shortHash(check.payloadSha)
                                    + " guestSigner=" + shortHash(check.signerSha)
                                    + (check.error != null ? " inspectError=" + check.error : "")
                                    + "\n" + current.describe());
                }
            }
        }

        // Staged APKs and the GSF rollback copy live here; the directory is reused across runs,
        // and the stage and backup steps clear leftovers of their own.
        File cacheDir = new File(context.getCacheDir(), "internal-gms-provisioning");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return new ProvisioningResult(false, current,
                    "Unable to create provisioning cache: " + cacheDir);
        }

        // messages collects one line per completed step, so a failure report shows how far
        // provisioning got before the error.
        List<String> messages = new ArrayList<>();
        messages.add("bootstrap source=bundled profile=" + manifest.profile);
        if (migrationAttempted) {
            messages.add("migration allowed " + GSF_PACKAGE + " legacyV34->GsfProxyV10 payload="
                    + shortHash(findManagedPackage(GSF_PACKAGE).sha256));
        }
        if (repairAttempted) {
            messages.add("repair " + GSF_PACKAGE
                    + " hybrid metadata legacyV34-record+GsfProxyV10-payload");
        }
        // Checked once up front. A GSF migration or repair later in the loop sets the flag again,
        // because reinstalling GSF can take the two authorities away from GmsCore.
        boolean providerRepairRequired = manifest.isFullMicrogProfile()
                && !isGmsProviderOwnershipReady();
        if (providerRepairRequired) {
            messages.add("repair GmsCore provider ownership required");
        }

        // The installed state is read again for each package, not taken from the status at the
        // start, so the work done for GSF is seen when later packages are checked.
        for (ManagedPackage packageInfo : MANAGED_PACKAGES) {
            PackageCheck check = inspectPackage(packageInfo, manifest,
                    SpaceRuntime.get().getInstalledPackage(packageInfo.packageName, 0));
            // Only the GmsCore entry is reinstalled to fix provider ownership; for GSF and vending
            // this is always false even when the shared flag is set.
            boolean requiresProviderRepair = providerRepairRequired
                    && GMS_PACKAGE.equals(packageInfo.packageName);
            // A package is reused only if version, version name, payload hash and guest signer all
            // match the manifest, and no provider repair is pending for it.
            if (check.ready && !requiresProviderRepair) {
                messages.add("reuse " + packageInfo.packageName
                        + " version=" + check.packageInfo.versionCode);
                continue;
            }

            if (requiresProviderRepair) {
                messages.add("refresh " + GMS_PACKAGE
                        + " to restore exact Provider ownership");
            }

            // The target name is the package name plus ".apk", e.g. com.google.android.gms.apk, so
            // the staged copies of the three packages never collide.
            File staged = new File(cacheDir, packageInfo.packageName + ".apk");
            BundledPackage bundled = manifest.bundledPackage(packageInfo.packageName);
            // readManifest rejects manifests that lack any managed package, so this should not
            // happen with a validated manifest; it still returns a failure with the usual status
            // dump.
            if (bundled == null) {
                current = buildStatus(manifest);
                return new ProvisioningResult(false, current,
                        joinMessages(messages)
                                + "embedded bootstrap missing package "
                                + packageInfo.packageName + "\n" + current.describe());
            }

            // Returns null on success or an error text; the APK is copied, hashed and parsed
            // before it reaches the staged name, so a bad asset is never installed.
            String stageError = stageBundledApk(context, packageInfo, bundled, staged);
            int targetArchiveVersion = bundled.archiveVersionCode;
            String sourceDescription = "bundled:" + manifest.profile;
            if (stageError != null) {
                // A staging failure on GmsCore or vending after a verified GSF migration puts the
                // legacy GSF back, because the stack would otherwise stay half-migrated.
                String rollback = migrationNeedsRollback
                        ? restoreRollback(rollbackApk) : "not-required";
                current = buildStatus(manifest);
                return new ProvisioningResult(false, current,
                        joinMessages(messages)
                                + "stage failed " + packageInfo.packageName
                                + ": " + stageError + " rollback=" + rollback + "\n"
                                + current.describe());
            }

            // Migration and repair apply only to the GSF pass of the loop, even though the flags
            // were set before it started.
            boolean migrationRequired = migrationAttempted
                    && GSF_PACKAGE.equals(packageInfo.packageName);
            boolean repairRequired = repairAttempted
                    && GSF_PACKAGE.equals(packageInfo.packageName);
            boolean freshInstallRequired = migrationRequired || repairRequired;
            // The backup is taken after staging succeeded but before uninstalling, so a failed
            // stage never costs the legacy install and a failed backup stops before anything is
            // removed.
            if (migrationRequired) {
                rollbackApk = new File(cacheDir,
                        GSF_PACKAGE + ".legacy-v34.rollback.apk");
                String rollbackError = backupRollbackApk(migrationGsf,
                        findManagedPackage(GSF_PACKAGE), rollbackApk);
                if (rollbackError != null) {
                    current = buildStatus(manifest);
                    return new ProvisioningResult(false, current,
                            joinMessages(messages)
                                    + "migration backup failed " + GSF_PACKAGE
                                    + ": " + rollbackError + "\n"
                                    + current.describe());
                }
                messages.add("backup " + GSF_PACKAGE + " legacyV34 payload="
                        + shortHash(findManagedPackage(GSF_PACKAGE).sha256));
            }
            // Migration and repair uninstall GSF first, so the new install creates fresh package
            // metadata instead of updating the old record; a failed uninstall restores the backup
            // only during migration.
            if (freshInstallRequired
                    && !SpaceRuntime.get().uninstallPackage(GSF_PACKAGE)) {
                String rollback = migrationRequired
                        ? restoreRollback(rollbackApk) : "not-required";
                current = buildStatus(manifest);
                return new ProvisioningResult(false, current,
                        joinMessages(messages)
                                + "uninstall failed " + GSF_PACKAGE
                                + " rollback=" + rollback + "\n"
                                + current.describe());
            }
            if (freshInstallRequired) {
                messages.add("uninstalled " + GSF_PACKAGE
                        + " to reset VA package metadata");
            }
            // Installs from the staged absolute path. If GSF fails during its own migration, or a
            // later package fails after one, the legacy backup is restored.
            InstallResult install = SpaceRuntime.get().installPackage(
                    staged.getAbsolutePath(), 4);
            if (install == null || !install.success) {
                String rollback = migrationRequired || migrationNeedsRollback
                        ? restoreRollback(rollbackApk) : "not-required";
                current = buildStatus(manifest);
                return new ProvisioningResult(false, current,
                        joinMessages(messages)
                                + "install failed " + packageInfo.packageName
                                + ": " + (install != null
                                ? install.error : "null result")
                                + " rollback=" + rollback + "\n"
                                + current.describe());
            }

            // After a fresh GSF install the package is checked again against the manifest. A
            // freshly installed GSF that still fails the check counts as a failed migration and
            // triggers rollback.
            if (freshInstallRequired) {
                PackageCheck freshCheck = inspectPackage(packageInfo, manifest,
                        SpaceRuntime.get().getInstalledPackage(GSF_PACKAGE, 0));
                if (!freshCheck.ready) {
                    String rollback = migrationRequired
                            ? restoreRollback(rollbackApk) : "not-required";
                    current = buildStatus(manifest);
                    return new ProvisioningResult(false, current,
                            joinMessages(messages)
                                    + "migration verification failed "
                                    + GSF_PACKAGE
                                    + " installed="
                                    + (freshCheck.packageInfo != null
                                    ? freshCheck.packageInfo.versionCode : -1)
                                    + " payload=" + shortHash(freshCheck.payloadSha)
                                    + " signer=" + shortHash(freshCheck.signerSha)
                                    + " rollback=" + rollback + "\n"
                                    + current.describe());
                }
                messages.add((migrationRequired ? "migrated " : "repaired ")
                        + GSF_PACKAGE + " ->GsfProxyV" + GSF_PROXY_VERSION
                        + " freshInstall verified=true");
                // Setting this only after verification means rollback is armed only once the new
                // GSF is confirmed, while the earlier failure paths for this pass use
                // migrationRequired directly.
                migrationNeedsRollback = migrationNeedsRollback || migrationRequired;
                // Cleared so that the GSF-only branches cannot trigger again during later passes
                // of the loop.
                migrationAttempted = false;
                repairAttempted = false;
                // A fresh GSF install requires GmsCore to take the providers back.
                providerRepairRequired = true;
            }
            // The reinstalled GmsCore must own both authorities before the loop moves on;
            // otherwise the run fails and any verified migration is rolled back.
            if (requiresProviderRepair) {
                if (!isGmsProviderOwnershipReady()) {
                    String rollback = migrationNeedsRollback
                            ? restoreRollback(rollbackApk) : "not-required";
                    current = buildStatus(manifest);
                    return new ProvisioningResult(false, current,
                            joinMessages(messages)
                                    + "GmsCore Provider ownership repair failed rollback="
                                    + rollback + "\n" + current.describe());
                }
                messages.add("repaired GmsCore Provider ownership verified=true");
                providerRepairRequired = false;
            }
            messages.add("installed " + packageInfo.packageName
                    + " source=" + sourceDescription
                    + " archiveVersion=" + targetArchiveVersion);
            // A staged copy that cannot be deleted only produces a log warning; the next run
            // clears or replaces it before staging again.
            if (!staged.delete()) {
                Log.w(LOG_TAG, "Unable to delete staged APK: " + staged);
            }
        }

        // The status is rebuilt once more because it also covers services, providers and
        // authenticators, which the per-package checks did not verify.
        current = buildStatus(manifest);
        // A migrated GSF with a stack that is still not healthy is reverted to the legacy build,
        // and the status is rebuilt so the report shows the state after the restore.
        if (!current.ready && migrationNeedsRollback) {
            String rollback = restoreRollback(rollbackApk);
            current = buildStatus(manifest);
            return new ProvisioningResult(false, current,
                    joinMessages(messages)
                            + "final health failed rollback=" + rollback + "\n"
                            + current.describe());
        }
        // The rollback copy is kept until the full status is ready; a failed or partial run leaves
        // it in the cache directory.
        if (current.ready && rollbackApk != null && rollbackApk.exists()
                && !rollbackApk.delete()) {
            Log.w(LOG_TAG, "Unable to delete verified GSF rollback APK: "
                    + rollbackApk);
        }
        // success mirrors the final readiness, so a run that installed everything but found no
        // GmsCore authenticator, for example, still reports failure.
        return new ProvisioningResult(
                current.ready,
                current,
                joinMessages(messages) + current.describe()
        );
    }

    /**
     * For display only: when the manifest was read and lists the package, its declared archive
     * version, otherwise the hard-coded one. For GSF under full_microg that gives 10 rather than
     * 34.
     */
    private static int expectedArchiveVersion(ManagedPackage original,
            BootstrapManifest manifest) {
        BundledPackage bundled = manifest.bundledPackage(original.packageName);
        return manifest.ready && bundled != null
                ? bundled.archiveVersionCode : original.archiveVersionCode;
    }

    /**
     * Linear search over the three entries; returns null for an unknown or null name, and
     * readManifest treats that as an unmanaged package.
     */
    private static ManagedPackage findManagedPackage(String packageName) {
        for (ManagedPackage packageInfo : MANAGED_PACKAGES) {
            if (packageInfo.packageName.equals(packageName)) {
                return packageInfo;
            }
        }
        return null;
    }

    /**
     * Same rule as the full_microg provider checks in buildStatus, but quiet; provision uses it to
     * decide whether GmsCore must be reinstalled and to verify that reinstall.
     */
    private static boolean isGmsProviderOwnershipReady() {
        ProviderInfo gsf = IpcClient.get()
                .resolveContentProvider(GSERVICES_AUTHORITY, 0, 0);
        ProviderInfo googleSettings = IpcClient.get()
                .resolveContentProvider(GOOGLE_SETTINGS_AUTHORITY, 0, 0);
        return providerMatches(gsf, GMS_PACKAGE, GSERVICES_PROVIDER_CLASS)
                && providerMatches(googleSettings, GMS_PACKAGE,
                GOOGLE_SETTINGS_PROVIDER_CLASS);
    }

    /**
     * The mask turns each signed byte into 0..255 before formatting, e.g. byte -1 becomes 255 and
     * prints "ff"; output is always lower case, two characters per byte.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Reads the manifest again on each call and makes no changes; if the runtime has no host
     * context, the manifest is reported as missing.
     */
    public static ProvisioningStatus currentStatus() {
        Context context = SpaceRuntime.get().getHostContext();
        BootstrapManifest manifest = context != null
                ? readManifest(context)
                : new BootstrapManifest(false, PROFILE_MISSING, null,
                "host context unavailable", null);
        return buildStatus(manifest);
    }

    /**
     * Overall readiness requires a valid manifest, every managed package matching it, all service
     * and provider checks, and a GmsCore-owned "com.google" authenticator. The presence of an
     * account is reported but never gates ready.
     */
    private static ProvisioningStatus buildStatus(BootstrapManifest manifest) {
        List<String> messages = new ArrayList<>();
        // Both package and service readiness start from this value and are ANDed down, so an
        // invalid manifest makes both false even when the checks themselves pass.
        boolean manifestReady = manifest.ready && manifest.error == null;
        String profile = !TextUtils.isEmpty(manifest.profile)
                ? manifest.profile : PROFILE_MISSING;
        messages.add("bootstrap profile=" + profile
                + " source=" + (manifest.ready ? "bundled" : "missing")
                + " manifestReady=" + manifestReady
                + (manifest.error != null ? " error=" + manifest.error : "")
                + (manifest.archiveSigner != null
                ? " archiveSigner=" + shortHash(manifest.archiveSigner) : ""));

        boolean packagesReady = manifestReady;
        for (ManagedPackage packageInfo : MANAGED_PACKAGES) {
            InstalledPackage installed = SpaceRuntime.get().getInstalledPackage(
                    packageInfo.packageName, 0);
            PackageCheck check = inspectPackage(packageInfo, manifest, installed);
            PackageInfo pi = check.packageInfo;
            int version = pi != null ? pi.versionCode : -1;
            String versionName = pi != null ? pi.versionName : null;
            // The non-short-circuit &= keeps the loop going after the first failure, so every
            // package still adds its line to the report.
            packagesReady &= check.ready;

            StringBuilder line = new StringBuilder()
                    .append("package ").append(packageInfo.packageName)
                    .append(" expectedArchive=").append(expectedArchiveVersion(packageInfo, manifest))
                    .append(" installed=").append(version)
                    .append(" versionReady=").append(check.versionReady)
                    .append(" versionName=").append(versionName)
                    .append(" versionNameReady=").append(check.versionNameReady);
            // Hash and signer details are printed only when a manifest was found, because without
            // one there is nothing to compare them with.
            if (manifest.ready) {
                BundledPackage bundled = manifest.bundledPackage(packageInfo.packageName);
                line.append(" payloadSha=").append(shortHash(check.payloadSha))
                        .append(" payloadReady=").append(check.payloadReady)
                        .append(" guestSigner=").append(shortHash(check.signerSha))
                        .append(" expectedGuestSigner=").append(shortHash(
                                bundled != null ? bundled.guestSigner : null))
                        .append(" guestSignerReady=").append(check.guestSignerReady);
            }
            line.append(" ready=")
                    .append(check.ready);
            if (check.error != null) {
                line.append(" error=").append(check.error);
            }
            messages.add(line.toString());
        }

        // Every check runs and logs even after one fails; the result is the AND of all of them,
        // starting from manifest validity.
        boolean servicesReady = manifestReady;
        servicesReady &= checkService(messages, "assetModule", ASSET_MODULE_ACTION,
                VENDING_PACKAGE, null);
        servicesReady &= checkService(messages, "splitInstall", SPLIT_INSTALL_ACTION,
                VENDING_PACKAGE, null);
        servicesReady &= checkService(messages, "license", LICENSING_ACTION,
                VENDING_PACKAGE, null);
        servicesReady &= checkService(messages, "identitySignIn", SIGNIN_START_ACTION,
                GMS_PACKAGE, null);
        servicesReady &= checkService(messages, "phenotype", PHENOTYPE_START_ACTION,
                GMS_PACKAGE, null);
        // full_microg requires exact component owners for providers and C2DM push; otherwise a
        // gservices provider from any package is enough.
        if (manifest.isFullMicrogProfile()) {
            servicesReady &= checkProvider(messages, "gservices",
                    GSERVICES_AUTHORITY, GMS_PACKAGE, GSERVICES_PROVIDER_CLASS);
            servicesReady &= checkProvider(messages, "googleSettings",
                    GOOGLE_SETTINGS_AUTHORITY, GMS_PACKAGE,
                    GOOGLE_SETTINGS_PROVIDER_CLASS);
            servicesReady &= checkService(messages, "gsfC2dmRegister",
                    C2DM_REGISTER_ACTION, GSF_PACKAGE, PUSH_PROXY_CLASS);
            servicesReady &= checkService(messages, "gsfC2dmUnregister",
                    C2DM_UNREGISTER_ACTION, GSF_PACKAGE, PUSH_PROXY_CLASS);
            servicesReady &= checkService(messages, "gmsC2dmRegister",
                    C2DM_REGISTER_ACTION, GMS_PACKAGE, PUSH_SERVICE_CLASS);
            servicesReady &= checkService(messages, "gmsC2dmUnregister",
                    C2DM_UNREGISTER_ACTION, GMS_PACKAGE, PUSH_SERVICE_CLASS);
        } else {
            servicesReady &= checkProvider(messages, "gservices",
                    GSERVICES_AUTHORITY, null, null);
        }

        // Only an authenticator of type "com.google" published by GmsCore counts; a null array or
        // null entries leave the flag false.
        AuthenticatorDescription[] authenticators =
                AccountManagerClient.get().getAuthenticatorTypes2();
        boolean authenticatorReady = false;
        if (authenticators != null) {
            for (AuthenticatorDescription authenticator : authenticators) {
                if (authenticator != null
                        && "com.google".equals(authenticator.type)
                        && GMS_PACKAGE.equals(authenticator.packageName)) {
                    authenticatorReady = true;
                    break;
                }
            }
        }
        messages.add("authenticator com.google ready=" + authenticatorReady);

        // Accounts for user 0 are counted for the report; the resulting flag is exposed separately
        // and does not affect ready.
        Account[] accounts = AccountManagerClient.get().getAccountsAsUser(0, "com.google");
        boolean googleAccountReady = accounts != null && accounts.length > 0;
        messages.add("account com.google count="
                + (accounts == null ? 0 : accounts.length));

        boolean ready = packagesReady && servicesReady && authenticatorReady;
        return new ProvisioningStatus(
                ready,
                packagesReady,
                servicesReady,
                authenticatorReady,
                googleAccountReady,
                profile,
                messages
        );
    }

    /**
     * Resolves the intent restricted to packageName through the guest runtime and passes only if
     * the resolved service belongs to that package and, when className is non-null, has that exact
     * class. packageName must not be null, as it is dereferenced.
     */
    private static boolean checkService(List<String> messages,
                                        String name,
                                        String action,
                                        String packageName,
                                        String className) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        ServiceInfo service = SpaceRuntime.get().resolveService(intent, 0);
        boolean ready = service != null
                && packageName.equals(service.packageName)
                && (className == null || className.equals(service.name));
        messages.add("service " + name
                + " ready=" + ready
                + (service != null ? " component=" + service.packageName + "/" + service.name : "")
                + (className != null ? " expected=" + packageName + "/" + className : ""));
        return ready;
    }

    /**
     * A null packageName or className accepts any owner or class; the message shows the expected
     * component only when a package is given.
     */
    private static boolean checkProvider(List<String> messages,
                                         String name,
                                         String authority,
                                         String packageName,
                                         String className) {
        ProviderInfo provider = IpcClient.get().resolveContentProvider(authority, 0, 0);
        boolean ready = provider != null
                && (packageName == null || packageName.equals(provider.packageName))
                && (className == null || className.equals(provider.name));
        messages.add("provider " + name
                + " authority=" + authority
                + " ready=" + ready
                + (provider != null
                ? " component=" + provider.packageName + "/" + provider.name : "")
                + (packageName != null
                ? " expected=" + packageName + "/" + className : ""));
        return ready;
    }

    /**
     * The result flags are set only after every precondition passes; any earlier return leaves all
     * of them false and puts the reason in error. The signer hash is still filled once package
     * info exists, so reports can show it.
     */
    private static PackageCheck inspectPackage(ManagedPackage original,
                                               BootstrapManifest manifest,
                                               InstalledPackage installed) {
        if (original == null || installed == null) {
            return new PackageCheck(null, null, null, false, false, false,
                    false, false, null);
        }
        PackageInfo packageInfo;
        // Any failure reading package info from the runtime becomes an error string carrying just
        // the exception's simple class name.
        try {
            packageInfo = installed.getPackageInfo(
                    android.content.pm.PackageManager.GET_SIGNATURES,
                    0
            );
        } catch (Throwable ex) {
            return new PackageCheck(null, null, null, false, false, false,
                    false, false, "packageInfo " + ex.getClass().getSimpleName());
        }
        if (packageInfo == null) {
            return new PackageCheck(null, null, null, false, false, false,
                    false, false, "packageInfo null");
        }
        String signer = signerSha256(packageInfo);
        if (!manifest.ready) {
            return new PackageCheck(packageInfo, null, signer, false, false, false,
                    false, false, "embedded bootstrap manifest unavailable");
        }
        BundledPackage bundled = manifest.bundledPackage(original.packageName);
        if (bundled == null) {
            return new PackageCheck(packageInfo, null, signer, false, false, false,
                    false, false, "missing bundled package");
        }
        // An exact match with the bundled version always passes. The older version is also
        // accepted only when the bundle keeps the hard-coded archive version: GmsCore 252432000
        // passes against 252432031, while GSF 34 never passes against bundled 10.
        boolean versionReady = packageInfo.versionCode == bundled.archiveVersionCode
                || (bundled.archiveVersionCode == original.archiveVersionCode
                && packageInfo.versionCode == original.legacyVersionCode);
        // versionName is compared exactly, and the older version has no exception here;
        // readManifest guarantees the bundled name is non-empty.
        boolean versionNameReady = TextUtils.equals(
                bundled.versionName, packageInfo.versionName);
        String payloadSha = null;
        String hashError = null;
        // When the APK cannot be hashed, payloadSha stays null and payloadReady is false; the
        // cause is the only error returned with otherwise filled results.
        if (TextUtils.isEmpty(installed.apkPath)) {
            hashError = "missing apkPath";
        } else {
            try {
                payloadSha = sha256Of(new File(installed.apkPath));
            } catch (Throwable ex) {
                hashError = "payload SHA-256 " + ex.getClass().getSimpleName();
            }
        }
        // Both sides are lower-case hex: readManifest lowercases bundled hashes and toHex always
        // emits lower case, so a plain equality check is enough.
        boolean payloadReady = TextUtils.equals(bundled.sha256, payloadSha);
        boolean guestSignerReady = TextUtils.equals(bundled.guestSigner, signer);
        boolean ready = versionReady && versionNameReady && payloadReady
                && guestSignerReady;
        return new PackageCheck(packageInfo, payloadSha, signer,
                versionReady, versionNameReady, payloadReady, guestSignerReady,
                ready, hashError);
    }

    /**
     * Called by readManifest for each package. GSF under full_microg must declare exactly
     * GSF_PROXY_VERSION; every other case must match the hard-coded archive version.
     */
    private static boolean isAcceptedArchiveVersion(String profile,
                                                    ManagedPackage original,
                                                    int archiveVersion) {
        // full_microg bundles GsfProxy in place of the legacy GSF archive.
        if (PROFILE_FULL_MICROG.equals(profile) && GSF_PACKAGE.equals(original.packageName)) {
            return archiveVersion == GSF_PROXY_VERSION;
        }
        return archiveVersion == original.archiveVersionCode;
    }

    /**
     * Recognises a GSF whose version and name are still the legacy ones (34 and its version name)
     * but whose APK hash and guest signer already match the bundle. provision repairs such a
     * record by uninstalling and reinstalling.
     */
    private static boolean matchesBundledPackage(ManagedPackage original,
                                                 BundledPackage bundled,
                                                 PackageCheck check) {
        PackageInfo info = check != null ? check.packageInfo : null;
        return original != null && bundled != null && info != null
                && info.versionCode == original.archiveVersionCode
                && TextUtils.equals(original.versionName, info.versionName)
                && TextUtils.equals(bundled.sha256, check.payloadSha)
                && TextUtils.equals(bundled.guestSigner, check.signerSha)
                && check.error == null;
    }

    /**
     * True only for the exact legacy GSF build: hard-coded version and version name, the
     * hard-coded legacy payload hash and GUEST_SIGNER_SHA256, with no inspection error. Only this
     * case gets a backup and rollback.
     */
    private static boolean isPinnedLegacyGsf(ManagedPackage original,
                                             PackageCheck check) {
        PackageInfo info = check != null ? check.packageInfo : null;
        return original != null && info != null
                && info.versionCode == original.archiveVersionCode
                && TextUtils.equals(original.versionName, info.versionName)
                && TextUtils.equals(original.sha256, check.payloadSha)
                && TextUtils.equals(GUEST_SIGNER_SHA256, check.signerSha)
                && check.error == null;
    }

    /**
     * Accepts either case, e.g. 64 characters of 0-9 or A-F; 63 or 65 characters, or any non-hex
     * character, fail.
     */
    private static boolean isSha256Hex(String value) {
        return !TextUtils.isEmpty(value) && value.matches("[0-9a-fA-F]{64}");
    }

    /**
     * Blank entries are skipped and each kept entry ends in a newline, so callers can append
     * further text directly after the result.
     */
    private static String joinMessages(List<String> messages) {
        if (messages.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String message : messages) {
            if (!TextUtils.isEmpty(message)) {
                out.append(message).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Validation stops at the first problem, and each error keeps ready true with whatever profile
     * and signer have been read so far. Only a fully valid manifest carries bundled packages,
     * which are built only after every listed entry and the coverage check pass.
     */
    private static BootstrapManifest readManifest(Context context) {
        Properties properties = new Properties();
        try (InputStream input = context.getAssets().open(BOOTSTRAP_PATH)) {
            properties.load(input);
        } catch (FileNotFoundException missing) {
            // Only a missing asset yields ready=false, which provision reports as a missing
            // bootstrap rather than an invalid one.
            return new BootstrapManifest(false, PROFILE_MISSING, null,
                    "missing " + BOOTSTRAP_PATH, null);
        } catch (IOException ex) {
            // A read failure is reported as an invalid manifest; ready stays true because the file
            // exists.
            return new BootstrapManifest(true, null, null,
                    "unable to read " + BOOTSTRAP_PATH + ": " + ex, null);
        } catch (Throwable ex) {
            return new BootstrapManifest(true, null, null,
                    "unexpected manifest read failure: " + ex, null);
        }

        String format = properties.getProperty("format");
        if (!FORMAT_VERSION.equals(format)) {
            return new BootstrapManifest(true, null, null,
                    "unsupported format=" + format, null);
        }
        String profile = properties.getProperty("profile");
        if (TextUtils.isEmpty(profile)) {
            return new BootstrapManifest(true, null, null, "missing profile", null);
        }
        // Only full_microg is accepted, so a manifest that validates always has that profile.
        if (!PROFILE_FULL_MICROG.equals(profile)) {
            return new BootstrapManifest(true, profile, null,
                    "unsupported bundled profile=" + profile, null);
        }
        // Shared signer expected on every bundled archive; each package's own archiveSignerSha256
        // entry must equal it, ignoring case.
        String archiveSigner = properties.getProperty("archiveSignerSha256");
        if (!isSha256Hex(archiveSigner)) {
            return new BootstrapManifest(true, profile, null,
                    "invalid shared archive signer SHA-256", null);
        }
        String packageNames = properties.getProperty("packageNames");
        if (TextUtils.isEmpty(packageNames)) {
            return new BootstrapManifest(true, profile, archiveSigner,
                    "missing packageNames", null);
        }
        // String.split drops trailing empty strings, so "a,b,c," still yields three entries,
        // whereas "a,,b" yields an empty entry that is then rejected as not managed.
        List<String> packageEntries = Arrays.asList(packageNames.split(","));
        if (packageEntries.size() != MANAGED_PACKAGES.size()) {
            return new BootstrapManifest(true, profile, archiveSigner,
                    "package count mismatch expected=" + MANAGED_PACKAGES.size()
                            + " actual=" + packageEntries.size(), null);
        }

        Map<String, BundledPackage> bundled = new LinkedHashMap<>();
        for (String raw : packageEntries) {
            // Entries are trimmed, so spaces after the commas are allowed; the trimmed name is the
            // key for all per-package properties.
            String packageName = raw != null ? raw.trim() : null;
            ManagedPackage managed = findManagedPackage(packageName);
            if (managed == null) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "package is not managed: " + packageName, null);
            }
            // Rejecting duplicates together with the count check means the list holds each managed
            // package exactly once.
            if (bundled.containsKey(packageName)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "duplicate package: " + packageName, null);
            }

            // Per-package keys are the package name plus a suffix, e.g. com.android.vending.sha256
            // and com.android.vending.asset.
            String prefix = packageName + ".";
            String asset = properties.getProperty(prefix + "asset");
            String rawArchive = properties.getProperty(prefix + "archiveVersionCode");
            String versionName = properties.getProperty(prefix + "versionName");
            String payloadSha = properties.getProperty(prefix + "sha256");
            String signer = properties.getProperty(prefix + "archiveSignerSha256");
            String guestSigner = properties.getProperty(prefix + "guestSignerSha256");
            // The asset must sit under internal_gms/ and may not contain "..", so a manifest entry
            // cannot point stageBundledApk at a file outside that folder.
            if (TextUtils.isEmpty(asset) || asset.contains("..")
                    || !asset.startsWith("internal_gms/")) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "invalid asset path for " + packageName + ": " + asset, null);
            }
            int archiveVersion;
            try {
                archiveVersion = Integer.parseInt(rawArchive);
            } catch (Throwable ignored) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "invalid archiveVersionCode for " + packageName + ": " + rawArchive, null);
            }
            // A non-numeric or missing version has already failed the parse above; this rejects a
            // parseable number that is not the one allowed for the package and profile.
            if (!isAcceptedArchiveVersion(profile, managed, archiveVersion)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "unaccepted archiveVersionCode for "
                                + packageName + ": " + archiveVersion, null);
            }
            if (TextUtils.isEmpty(versionName)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "missing versionName for " + packageName, null);
            }
            if (!isSha256Hex(payloadSha)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "invalid SHA-256 for " + packageName, null);
            }
            // Besides being well-formed hex, each package's signer must equal the shared one, so
            // every staged archive is checked against the same certificate hash.
            if (!isSha256Hex(signer) || !archiveSigner.equalsIgnoreCase(signer)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "archive signer mismatch in manifest for " + packageName, null);
            }
            if (!isSha256Hex(guestSigner)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "invalid guest signer SHA-256 for " + packageName, null);
            }

            // Hashes are stored lower case so that later plain comparisons against toHex output
            // work regardless of how the manifest wrote them.
            bundled.put(packageName, new BundledPackage(
                    packageName,
                    asset,
                    archiveVersion,
                    versionName,
                    payloadSha.toLowerCase(),
                    signer.toLowerCase(),
                    guestSigner.toLowerCase()
            ));
        }
        // Repeats the coverage check from the other side; with the count and duplicate checks it
        // holds already, but it makes the rule explicit.
        for (ManagedPackage expected : MANAGED_PACKAGES) {
            if (!bundled.containsKey(expected.packageName)) {
                return new BootstrapManifest(true, profile, archiveSigner,
                        "missing managed package: " + expected.packageName, null);
            }
        }
        return new BootstrapManifest(true, profile, archiveSigner.toLowerCase(), null, bundled);
    }

    /**
     * Returns lower-case hex SHA-256 of the only signing certificate, or null when there is no
     * signer, more than one, or hashing fails; callers treat null as a mismatch.
     */
    private static String signerSha256(PackageInfo packageInfo) {
        Signature[] signatures = null;
        if (packageInfo == null) {
            return null;
        }
        // signingInfo is used first, and the older signatures array only if it yields nothing.
        if (packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        }
        if ((signatures == null || signatures.length == 0)
                && packageInfo.signatures != null) {
            signatures = packageInfo.signatures;
        }
        // Requiring exactly one signer means a multi-signer package never produces a hash and so
        // never satisfies a signer check.
        if (signatures == null || signatures.length != 1 || signatures[0] == null) {
            return null;
        }
        try {
            java.security.MessageDigest digest =
                    java.security.MessageDigest.getInstance("SHA-256");
            digest.update(signatures[0].toByteArray());
            return toHex(digest.digest());
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean providerMatches(ProviderInfo provider,
                                           String packageName,
                                           String className) {
        return provider != null
                && TextUtils.equals(packageName, provider.packageName)
                && TextUtils.equals(className, provider.name);
    }

    /**
     * Returns "success", "rollback-apk-missing" or "failed:<error>" for the failure message; any
     * GSF now installed is uninstalled before the backup is installed. The uninstall result is not
     * checked, so a failure shows up only as an install error.
     */
    private static String restoreRollback(File rollbackApk) {
        if (rollbackApk == null || !rollbackApk.isFile()) {
            return "rollback-apk-missing";
        }
        if (SpaceRuntime.get().getInstalledPackage(GSF_PACKAGE, 0) != null) {
            SpaceRuntime.get().uninstallPackage(GSF_PACKAGE);
        }
        InstallResult result = SpaceRuntime.get().installPackage(
                rollbackApk.getAbsolutePath(), 4);
        return result != null && result.success
                ? "success"
                : "failed:" + (result != null ? result.error : "null-result");
    }

    /**
     * Streams the file in 128 KiB chunks, so large APKs are hashed without being loaded into
     * memory; I/O errors propagate to the caller.
     */
    private static String sha256Of(File file) throws Exception {
        java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[131072];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Copies the installed legacy GSF APK to a ".part" file, syncs it, checks its hash against the
     * hard-coded legacy hash, and only then renames it to the rollback name. A mismatch returns an
     * error and leaves no file under the final name.
     */
    private static String backupRollbackApk(InstalledPackage installed,
                                            ManagedPackage original,
                                            File rollbackApk) {
        if (installed == null || TextUtils.isEmpty(installed.apkPath)) {
            return "missing installed apkPath";
        }
        File source = new File(installed.apkPath);
        if (!source.isFile()) {
            return "installed APK missing: " + source;
        }
        // Writing to a side file means an interrupted copy never leaves a partial APK under the
        // rollback name, which restoreRollback would otherwise try to install.
        File temp = new File(rollbackApk.getParentFile(),
                rollbackApk.getName() + ".part");
        if (temp.exists() && !temp.delete()) {
            return "unable to clear rollback partial";
        }
        if (rollbackApk.exists() && !rollbackApk.delete()) {
            return "unable to clear previous rollback APK";
        }
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(temp)) {
            byte[] buffer = new byte[131072];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Flushes the data to storage before hashing and renaming, so the renamed file holds
            // the complete bytes.
            output.getFD().sync();
        } catch (Throwable ex) {
            return "copy rollback APK failed: " + ex;
        }
        try {
            String actual = sha256Of(temp);
            if (!TextUtils.equals(original.sha256, actual)) {
                return "rollback SHA-256 mismatch expected="
                        + original.sha256 + " actual=" + actual;
            }
        } catch (Throwable ex) {
            return "rollback SHA-256 failed: " + ex;
        }
        // The previous rollback file was deleted above, so the rename does not depend on being
        // able to replace an existing target.
        if (!temp.renameTo(rollbackApk)) {
            return "unable to finalize rollback APK";
        }
        return null;
    }

    /**
     * Shortens a hash to its first 12 characters for messages; null or empty gives "-", and
     * shorter strings are returned whole.
     */
    private static String shortHash(String value) {
        return TextUtils.isEmpty(value)
                ? "-" : value.substring(0, Math.min(12, value.length()));
    }

    /**
     * Returns null on success, otherwise an error text. The stream is written to target plus
     * ".part", then checked in order: SHA-256, parseability, package name, versionCode,
     * versionName and signer. Only an archive that passes every check is renamed to target, so
     * target never holds unverified content.
     */
    private static String copyAndVerify(Context context,
                                        ManagedPackage original,
                                        int archiveVersionCode,
                                        String versionName,
                                        String expectedSha256,
                                        String archiveSigner,
                                        InputStream source,
                                        File target,
                                        String sourceDescription) {
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        if (temp.exists() && !temp.delete()) {
            try {
                // The stream would otherwise leak, because this early return skips the
                // try-with-resources below that closes it.
                if (source != null) {
                    source.close();
                }
            } catch (IOException ignored) {
                // The partial-file error below is the one reported.
            }
            return "unable to clear partial file";
        }
        // try-with-resources closes the stream even when it is null; the null check inside still
        // yields a readable error instead of a NullPointerException.
        try (InputStream input = source;
             FileOutputStream output = new FileOutputStream(temp)) {
            if (input == null) {
                return sourceDescription + " returned null stream";
            }
            byte[] buffer = new byte[131072];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        } catch (Throwable ex) {
            return "copy failed from " + sourceDescription + ": " + ex;
        }

        String actualSha;
        try {
            actualSha = sha256Of(temp);
        } catch (Throwable ex) {
            return "SHA-256 failed: " + ex;
        }
        // Compared ignoring case because toHex gives lower case while the expected value comes
        // straight from the bundled manifest entry.
        if (!expectedSha256.equalsIgnoreCase(actualSha)) {
            return "SHA-256 mismatch expected=" + expectedSha256
                    + " actual=" + actualSha;
        }

        android.content.pm.PackageManager pm = context.getPackageManager();
        int flags = android.content.pm.PackageManager.GET_SIGNATURES
                | android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES;
        // Parses the archive from the temp file, so the package metadata checked below comes from
        // the bytes that were just hashed.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(
                temp.getAbsolutePath(), flags);
        if (archiveInfo == null) {
            return "PackageManager could not parse APK";
        }
        if (!original.packageName.equals(archiveInfo.packageName)) {
            return "package mismatch expected=" + original.packageName
                    + " actual=" + archiveInfo.packageName;
        }
        if (archiveInfo.versionCode != archiveVersionCode) {
            return "version mismatch expected=" + archiveVersionCode
                    + " actual=" + archiveInfo.versionCode;
        }
        // An empty expected versionName or archiveSigner skips that check; with a validated
        // manifest both are always set.
        if (!TextUtils.isEmpty(versionName)
                && !TextUtils.equals(versionName, archiveInfo.versionName)) {
            return "versionName mismatch expected=" + versionName
                    + " actual=" + archiveInfo.versionName;
        }
        String actualSigner = signerSha256(archiveInfo);
        // The signer comparison is case-sensitive; it works because readManifest stores the signer
        // lower case and signerSha256 produces lower case.
        if (!TextUtils.isEmpty(archiveSigner)
                && !TextUtils.equals(archiveSigner, actualSigner)) {
            return "signer mismatch expected=" + archiveSigner
                    + " actual=" + actualSigner;
        }

        // An existing staged file must go first so the rename does not depend on whether the
        // platform allows replacing a file.
        if (target.exists() && !target.delete()) {
            return "unable to replace staged APK";
        }
        if (!temp.renameTo(target)) {
            return "unable to finalize staged APK";
        }
        return null;
    }

    private static String stageBundledApk(Context context,
                                          ManagedPackage original,
                                          BundledPackage bundled,
                                          File target) {
        try {
            return copyAndVerify(
                    context,
                    original,
                    bundled.archiveVersionCode,
                    bundled.versionName,
                    bundled.sha256,
                    bundled.archiveSigner,
                    context.getAssets().open(bundled.asset),
                    target,
                    "asset://" + bundled.asset
            );
        } catch (Throwable ex) {
            return "open bundled source failed: " + ex;
        }
    }

    /**
     * Hard-coded expectations per package: archiveVersionCode is the accepted archive version,
     * legacyVersionCode an older installed version also accepted when the bundle keeps that
     * archive version, and sha256 the hash of the legacy payload.
     */
    private static final class ManagedPackage {
        public final String packageName;
        public final int archiveVersionCode;
        public final int legacyVersionCode;
        public final String versionName;
        public final String sha256;

        ManagedPackage(String packageName,
                       int archiveVersionCode,
                       int legacyVersionCode,
                       String versionName,
                       String sha256) {
            this.packageName = packageName;
            this.archiveVersionCode = archiveVersionCode;
            this.legacyVersionCode = legacyVersionCode;
            this.versionName = versionName;
            this.sha256 = sha256;
        }
    }

    /**
     * Result of inspectPackage: the package info, payload and signer hashes, one flag per
     * criterion, their AND in ready, and an optional error text.
     */
    private static final class PackageCheck {
        final PackageInfo packageInfo;
        final String payloadSha;
        final String signerSha;
        final boolean versionReady;
        final boolean versionNameReady;
        final boolean payloadReady;
        final boolean guestSignerReady;
        final boolean ready;
        final String error;

        PackageCheck(PackageInfo packageInfo,
                String payloadSha, String signerSha,
                boolean versionReady,
                boolean versionNameReady,
                boolean payloadReady,
                boolean guestSignerReady,
                boolean ready,
                String error) {
            this.packageInfo = packageInfo;
            this.payloadSha = payloadSha;
            this.signerSha = signerSha;
            this.versionReady = versionReady;
            this.versionNameReady = versionNameReady;
            this.payloadReady = payloadReady;
            this.guestSignerReady = guestSignerReady;
            this.ready = ready;
            this.error = error;
        }
    }

    /**
     * ready means the asset was found, not that it is valid; error is null only for a fully
     * validated manifest, and bundledPackages is empty unless validation succeeded.
     */
    private static final class BootstrapManifest {
        final boolean ready;
        final String profile;
        final String archiveSigner;
        final String error;
        final Map<String, BundledPackage> bundledPackages;

        BootstrapManifest(boolean ready,
                          String profile,
                          String archiveSigner,
                          String error,
                          Map<String, BundledPackage> bundledPackages) {
            this.ready = ready;
            this.profile = profile;
            this.archiveSigner = archiveSigner;
            this.error = error;
            // An empty map instead of null lets bundledPackage() be called on any manifest and
            // simply return null.
            this.bundledPackages = bundledPackages != null
                    ? bundledPackages : Collections.emptyMap();
        }

        BundledPackage bundledPackage(String packageName) {
            return bundledPackages.get(packageName);
        }

        /**
         * Also requires ready, so a missing manifest never counts as full_microg even though no
         * profile check would apply to it.
         */
        boolean isFullMicrogProfile() {
            return ready && PROFILE_FULL_MICROG.equals(profile);
        }
    }

    /**
     * One validated manifest entry: asset path, declared archive version and version name,
     * lower-case payload hash, the archive signer hash, and the signer hash the runtime is
     * expected to report for the installed package.
     */
    private static final class BundledPackage {
        final String packageName;
        final String asset;
        final int archiveVersionCode;
        final String versionName;
        final String sha256;
        final String archiveSigner;
        final String guestSigner;

        BundledPackage(String packageName,
                       String asset,
                       int archiveVersionCode,
                       String versionName,
                       String sha256,
                       String archiveSigner,
                       String guestSigner) {
            this.packageName = packageName;
            this.asset = asset;
            this.archiveVersionCode = archiveVersionCode;
            this.versionName = versionName;
            this.sha256 = sha256;
            this.archiveSigner = archiveSigner;
            this.guestSigner = guestSigner;
        }
    }

    /**
     * status is always filled, even on failure, and message is a multi-line report of the steps
     * taken followed by status.describe().
     */
    public static final class ProvisioningResult {
        public final boolean success;
        public final ProvisioningStatus status;
        public final String message;

        ProvisioningResult(boolean success, ProvisioningStatus status, String message) {
            this.success = success;
            this.status = status;
            this.message = message;
        }
    }

    /**
     * Built only by buildStatus. ready excludes googleAccountReady, and messages holds the
     * per-check lines in the order the checks ran.
     */
    public static final class ProvisioningStatus {
        public final boolean ready;
        public final boolean packagesReady;
        public final boolean servicesReady;
        public final boolean authenticatorReady;
        public final boolean googleAccountReady;
        public final java.util.List<String> messages;
        public final String profile;

        ProvisioningStatus(boolean ready,
                           boolean packagesReady,
                           boolean servicesReady,
                           boolean authenticatorReady,
                           boolean googleAccountReady,
                           String profile,
                           List<String> messages) {
            this.ready = ready;
            this.packagesReady = packagesReady;
            this.servicesReady = servicesReady;
            this.authenticatorReady = authenticatorReady;
            this.googleAccountReady = googleAccountReady;
            this.profile = profile;
            // Copied into an unmodifiable list so callers cannot change the status, and later
            // changes to buildStatus's working list cannot leak into it.
            this.messages = Collections.unmodifiableList(
                    new ArrayList<>(messages)
            );
        }

        /**
         * Produces one summary line of all flags followed by each message indented by two spaces,
         * every line ending in a newline.
         */
        public String describe() {
            StringBuilder out = new StringBuilder();
            out.append("Internal GMS profile=")
                    .append(profile)
                    .append(" ready=")
                    .append(ready)
                    .append(" packages=")
                    .append(packagesReady)
                    .append(" services=")
                    .append(servicesReady)
                    .append(" authenticator=")
                    .append(authenticatorReady)
                    .append(" googleAccount=")
                    .append(googleAccountReady)
                    .append('\n');
            for (String message : messages) {
                out.append("  ").append(message).append('\n');
            }
            return out.toString();
        }
    }
}
