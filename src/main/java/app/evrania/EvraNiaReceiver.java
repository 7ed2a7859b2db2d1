package app.evrania;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.multi.appspace.app.gms.InternalGmsProvisioner;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.app.product.AccountTokenHelper;
import com.multi.appspace.app.tools.SpaceOverlayService;
import com.multi.appspace.app.tools.EvraNiaActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.diagnostics.PlatformInventory;
import com.multi.appspace.runtime.client.ipc.AccountManagerClient;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;
import com.multi.appspace.runtime.client.ipc.EvraNiaClient;
import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;
import com.multi.appspace.runtime.remote.memory.MemoryFlags;
import com.multi.appspace.runtime.remote.memory.MemoryLimit;
import com.multi.appspace.runtime.remote.memory.ProcessEntry;
import com.multi.appspace.runtime.remote.memory.ProcessMemoryReport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles debug commands broadcast with the com.multi.appspace.CMD action.
 * The command is passed in the "cmd" string extra.
 */
public class EvraNiaReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "EvraNia";
    private static final String ACTION_CMD = "com.multi.appspace.CMD";
    private static final ExecutorService BG_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SECONDARY_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String CMD_KEY = "cmd";
    private static final String PKG_KEY = "pkg";
    private static final String PATH_KEY = "path";
    private static final String UID_KEY = "uid";
    private static final String CMD_INSTALL_HOST = "install-host";
    private static final String CMD_INSTALL_APK = "install-apk";
    private static final String CMD_REINSTALL_HOST = "reinstall-host";
    private static final String CMD_UNINSTALL = "uninstall";
    private static final String CMD_CLEAR_DATA = "clear-data";
    private static final String CMD_VISIBLE_OUTSIDE = "visible-outside";
    private static final String CMD_HIDE_OUTSIDE = "hide-outside";
    private static final String CMD_UPDATE = "update";
    private static final String CMD_LAUNCH = "launch";
    private static final String CMD_REBOOT = "reboot";
    private static final String CMD_UE_SNAPSHOT = "space-tools-ue-snapshot";
    private static final String CMD_UE_SNAPSHOT_ALT = "space_tools_ue_snapshot";
    private static final String CMD_UE_NEARBY = "space-tools-ue-nearby";
    private static final String CMD_UE_NEARBY_ALT = "space_tools_ue_nearby";
    private static final String CMD_UE_PROBE_LOCATION = "space-tools-ue-probe-location";
    private static final String CMD_UE_PROBE_LOCATION_ALT = "space_tools_ue_probe_location";
    private static final String CMD_UE_SET_LOCATION = "space-tools-ue-set-location";
    private static final String CMD_UE_SET_LOCATION_ALT = "space_tools_ue_set_location";
    private static final String CMD_UE_MAP_TP_FLY_V2 = "space-tools-ue-map-tp-fly-v2";
    private static final String CMD_UE_MAP_TP_FLY_V2_ALT = "space_tools_ue_map_tp_fly_v2";
    private static final String CMD_UE_MAP_TP_FLY_V3 = "space-tools-ue-map-tp-fly-v3";
    private static final String CMD_UE_MAP_TP_FLY_V3_ALT = "space_tools_ue_map_tp_fly_v3";
    private static final String CMD_UE_CALL_RAW = "space-tools-ue-call-raw";
    private static final String CMD_UE_CALL_RAW_ALT = "space_tools_ue_call_raw";
    private static final String CMD_UE_QUEST_SNAPSHOT = "space-tools-ue-quest-snapshot";
    private static final String CMD_UE_QUEST_SNAPSHOT_ALT = "space_tools_ue_quest_snapshot";
    private static final String CMD_UE_QUEST_DUMP = "space-tools-ue-quest-dump";
    private static final String CMD_UE_QUEST_DUMP_ALT = "space_tools_ue_quest_dump";
    private static final String CMD_UE_QUEST_HOOK = "space-tools-ue-quest-hook";
    private static final String CMD_UE_QUEST_HOOK_ALT = "space_tools_ue_quest_hook";
    private static final String CMD_UE_QUEST_TARGET_RESOLVE = "space-tools-ue-quest-target-resolve";
    private static final String CMD_UE_QUEST_TARGET_RESOLVE_ALT = "space_tools_ue_quest_target_resolve";
    private static final String CMD_UE_QUEST_TP = "space-tools-ue-quest-tp";
    private static final String CMD_UE_QUEST_TP_ALT = "space_tools_ue_quest_tp";
    private static final String CMD_UE_QUEST_TP_FLY_V2 = "space-tools-ue-quest-tp-fly-v2";
    private static final String CMD_UE_QUEST_TP_FLY_V2_ALT = "space_tools_ue_quest_tp_fly_v2";
    private static final String CMD_UE_QUEST_TP_FLY_V3 = "space-tools-ue-quest-tp-fly-v3";
    private static final String CMD_UE_QUEST_TP_FLY_V3_ALT = "space_tools_ue_quest_tp_fly_v3";
    private static final String CMD_UE_SEARCH_TEXT = "space-tools-ue-search-text";
    private static final String CMD_UE_SEARCH_TEXT_ALT = "space_tools_ue_search_text";
    private static final String CMD_UE_NO_DAMAGE = "space-tools-ue-no-damage";
    private static final String CMD_UE_NO_DAMAGE_ALT = "space_tools_ue_no_damage";
    private static final String CMD_UE_CUSTOM_FLY = "space-tools-ue-custom-fly";
    private static final String CMD_UE_CUSTOM_FLY_ALT = "space_tools_ue_custom_fly";
    private static final String CMD_UE_CUSTOM_FLY_STATUS = "space-tools-ue-custom-fly-status";
    private static final String CMD_UE_CUSTOM_FLY_STATUS_ALT = "space_tools_ue_custom_fly_status";
    private static final String CMD_UE_GT_PROBE = "space-tools-ue-gt-probe";
    private static final String CMD_UE_GT_PROBE_ALT = "space_tools_ue_gt_probe";
    private static final String CMD_DUMP_THREADS = "space-tools-dump-threads";
    private static final String CMD_DUMP_THREADS_ALT = "space_tools_dump_threads";
    private static final String CMD_DUMP_MAPS = "space-tools-dump-maps";
    private static final String CMD_DUMP_MAPS_ALT = "space_tools_dump_maps";
    private static final String CMD_UI = "space-tools-ui";
    private static final String CMD_STATUS = "space-tools-status";
    private static final String CMD_OVERLAY = "space-tools-overlay";
    private static final String CMD_OVERLAY_PANEL = "space-tools-overlay-panel";
    private static final String CMD_OVERLAY_HIDE = "space-tools-overlay-hide";
    private static final String CMD_OVERLAY_STOP = "space-tools-overlay-stop";
    private static final String CMD_GMS_PROVISION = "gms-provision";
    private static final String CMD_GMS_PROVISION_STATUS = "gms-provision-status";
    private static final String CMD_GMS_VERIFY = "gms-verify";
    private static final String CMD_GMS_ACCOUNTS = "gms-accounts";
    private static final String CMD_GMS_ADD_ACCOUNT = "gms-add-account";
    private static final String CMD_GMS_AUTH_TOKEN = "gms-auth-token";
    private static final String CMD_GMS_LOGIN = "gms-login";
    private static final String CMD_GMS_SET_VISIBILITY = "gms-set-visibility";
    private static final String CMD_FRAMEWORK_INVENTORY = "framework-platform-inventory";
    private static final String CMD_RUNTIME_IDENTITY = "runtime-system-identity";
    private static final String TOKEN_TYPE_KEY = "token-type";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String LAUNCH_KEY = "launch";
    private static final String ENABLE_KEY = "enable";
    private static final String VISIBILITY_KEY = "visibility";
    private static final String TEXT_KEY = "text";
    private static final String QUERY_KEY = "query";
    private static final String FILTER_KEY = "filter";
    private static final String ROWS_KEY = "rows";
    private static final String MAX_KEY = "max";
    private static final String RADIUS_KEY = "radius";
    private static final String X_KEY = "x";
    private static final String Y_KEY = "y";
    private static final String Z_KEY = "z";
    private static final String DRY_RUN_KEY = "dryRun";
    private static final String DRY_KEY = "dry";
    private static final String MAX_DISTANCE_KEY = "maxDistance";
    private static final String DURATION_MS_KEY = "durationMs";
    private static final String MODE_KEY = "mode";
    private static final String OBJECT_KEY = "object";
    private static final String FUNCTION_KEY = "function";
    private static final String FUNCTION_NAME_KEY = "functionName";
    private static final String PROCESS_EVENT_KEY = "processEvent";
    private static final String PE_INDEX_KEY = "peIndex";
    private static final String PARAM_SIZE_KEY = "paramSize";
    private static final String WRITES_KEY = "writes";
    private static final String THREADS_KEY = "threads";
    private static final String FRAMES_KEY = "frames";
    private static final String MODULE_KEY = "module";
    private static final String ACCOUNT_KEY = "account";
    private static final String MAX_BYTES_MB_KEY = "maxBytesMb";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_CMD.equalsIgnoreCase(intent.getAction())) {
            return;
        }

        String cmd = intent.getStringExtra(CMD_KEY);
        if (TextUtils.isEmpty(cmd)) {
            showToast(context, "No cmd found!");
            return;
        }

        if (CMD_REBOOT.equalsIgnoreCase(cmd)) {
            SpaceRuntime.get().reboot();
            showToast(context, "Reboot Success!!");
            return;
        }

        if (CMD_GMS_VERIFY.equalsIgnoreCase(cmd)) {
            String result = gmsVerify();
            Log.i(LOG_TAG, "gms_verify result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_GMS_PROVISION_STATUS.equalsIgnoreCase(cmd)) {
            String result = InternalGmsProvisioner.currentStatus().describe();
            Log.i(LOG_TAG, "gms_provision_status result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_GMS_PROVISION.equalsIgnoreCase(cmd)) {
            PendingResult pending = goAsync();
            Context appContext = context.getApplicationContext();
            BG_EXECUTOR.execute(() -> runGmsProvision(appContext, pending));
            return;
        }

        if (CMD_GMS_ACCOUNTS.equalsIgnoreCase(cmd)) {
            String result = listAccounts();
            Log.i(LOG_TAG, "gms_accounts result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_GMS_ADD_ACCOUNT.equalsIgnoreCase(cmd)) {
            String result = addGmsAccount(intent);
            Log.i(LOG_TAG, "gms_add_account result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_GMS_AUTH_TOKEN.equalsIgnoreCase(cmd)) {
            // Runs on a background thread; the result is delivered through the pending result.
            PendingResult pending = goAsync();
            Intent intentCopy = new Intent(intent);
            BG_EXECUTOR.execute(() -> runGmsAuthToken(intentCopy, pending));
            return;
        }

        if (CMD_GMS_SET_VISIBILITY.equalsIgnoreCase(cmd)) {
            String result = setGmsVisibility(intent);
            Log.i(LOG_TAG, "gms_set_visibility result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_GMS_LOGIN.equalsIgnoreCase(cmd)) {
            // Runs on a background thread; the result is delivered through the pending result.
            PendingResult pending = goAsync();
            Intent intentCopy = new Intent(intent);
            BG_EXECUTOR.execute(() -> runGmsLogin(intentCopy, pending));
            return;
        }

        if (CMD_FRAMEWORK_INVENTORY.equalsIgnoreCase(cmd)) {
            PendingResult pending = goAsync();
            Context appContext = context.getApplicationContext();
            SECONDARY_EXECUTOR.execute(() -> runFrameworkInventory(appContext, pending));
            return;
        }

        if (CMD_RUNTIME_IDENTITY.equalsIgnoreCase(cmd)) {
            PendingResult pending = goAsync();
            SECONDARY_EXECUTOR.execute(() -> runRuntimeIdentity(pending));
            return;
        }

        if (CMD_STATUS.equalsIgnoreCase(cmd)) {
            showDebugStatus(context, intent);
            return;
        }

        if (CMD_UE_SNAPSHOT.equalsIgnoreCase(cmd) || CMD_UE_SNAPSHOT_ALT.equalsIgnoreCase(cmd)) {
            String result = ueSnapshot(intent);
            Log.i(LOG_TAG, result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_NEARBY.equalsIgnoreCase(cmd) || CMD_UE_NEARBY_ALT.equalsIgnoreCase(cmd)) {
            String result = ueNearby(intent);
            Log.i(LOG_TAG, "ue_nearby result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_PROBE_LOCATION.equalsIgnoreCase(cmd) || CMD_UE_PROBE_LOCATION_ALT.equalsIgnoreCase(cmd)) {
            String result = ueProbeLocation(intent);
            Log.i(LOG_TAG, "ue_probe_location result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_SET_LOCATION.equalsIgnoreCase(cmd) || CMD_UE_SET_LOCATION_ALT.equalsIgnoreCase(cmd)) {
            String result = ueSetLocation(intent);
            Log.i(LOG_TAG, "ue_set_location result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_MAP_TP_FLY_V2.equalsIgnoreCase(cmd) || CMD_UE_MAP_TP_FLY_V2_ALT.equalsIgnoreCase(cmd)) {
            String result = ueMapTpFlyV2(intent);
            Log.i(LOG_TAG, "ue_map_tp_fly_v2 result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_MAP_TP_FLY_V3.equalsIgnoreCase(cmd) || CMD_UE_MAP_TP_FLY_V3_ALT.equalsIgnoreCase(cmd)) {
            String result = ueMapTpFlyV3(intent);
            Log.i(LOG_TAG, "ue_map_tp_fly_v3 result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_CALL_RAW.equalsIgnoreCase(cmd) || CMD_UE_CALL_RAW_ALT.equalsIgnoreCase(cmd)) {
            String result = ueCallRaw(intent);
            Log.i(LOG_TAG, "ue_call_raw result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_SNAPSHOT.equalsIgnoreCase(cmd) || CMD_UE_QUEST_SNAPSHOT_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestSnapshot(intent);
            Log.i(LOG_TAG, "ue_quest_snapshot result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_DUMP.equalsIgnoreCase(cmd) || CMD_UE_QUEST_DUMP_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestDump(intent);
            Log.i(LOG_TAG, "ue_quest_dump result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_HOOK.equalsIgnoreCase(cmd) || CMD_UE_QUEST_HOOK_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestHook(intent);
            Log.i(LOG_TAG, "ue_quest_hook result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_TARGET_RESOLVE.equalsIgnoreCase(cmd) || CMD_UE_QUEST_TARGET_RESOLVE_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestTargetResolve(intent);
            Log.i(LOG_TAG, "ue_quest_target_resolve result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_TP.equalsIgnoreCase(cmd) || CMD_UE_QUEST_TP_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestTp(intent);
            Log.i(LOG_TAG, "ue_quest_tp result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_TP_FLY_V2.equalsIgnoreCase(cmd) || CMD_UE_QUEST_TP_FLY_V2_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestTpFlyV2(intent);
            Log.i(LOG_TAG, "ue_quest_tp_fly_v2 result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_QUEST_TP_FLY_V3.equalsIgnoreCase(cmd) || CMD_UE_QUEST_TP_FLY_V3_ALT.equalsIgnoreCase(cmd)) {
            String result = ueQuestTpFlyV3(intent);
            Log.i(LOG_TAG, "ue_quest_tp_fly_v3 result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_SEARCH_TEXT.equalsIgnoreCase(cmd) || CMD_UE_SEARCH_TEXT_ALT.equalsIgnoreCase(cmd)) {
            String result = ueSearchText(intent);
            Log.i(LOG_TAG, "ue_search_text result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_NO_DAMAGE.equalsIgnoreCase(cmd) || CMD_UE_NO_DAMAGE_ALT.equalsIgnoreCase(cmd)) {
            String result = ueNoDamage(intent);
            Log.i(LOG_TAG, "ue_no_damage result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_CUSTOM_FLY.equalsIgnoreCase(cmd) || CMD_UE_CUSTOM_FLY_ALT.equalsIgnoreCase(cmd)) {
            String result = ueCustomFly(intent, false);
            Log.i(LOG_TAG, "ue_custom_fly result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_CUSTOM_FLY_STATUS.equalsIgnoreCase(cmd) || CMD_UE_CUSTOM_FLY_STATUS_ALT.equalsIgnoreCase(cmd)) {
            String result = ueCustomFly(intent, true);
            Log.i(LOG_TAG, "ue_custom_fly_status result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UE_GT_PROBE.equalsIgnoreCase(cmd) || CMD_UE_GT_PROBE_ALT.equalsIgnoreCase(cmd)) {
            PendingResult pending = goAsync();
            Intent intentCopy = new Intent(intent);
            SECONDARY_EXECUTOR.execute(() -> runUeGtProbe(intentCopy, pending));
            return;
        }

        if (CMD_DUMP_THREADS.equalsIgnoreCase(cmd) || CMD_DUMP_THREADS_ALT.equalsIgnoreCase(cmd)) {
            String result = dumpThreads(intent);
            Log.i(LOG_TAG, "dumpThreads result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_DUMP_MAPS.equalsIgnoreCase(cmd) || CMD_DUMP_MAPS_ALT.equalsIgnoreCase(cmd)) {
            String result = dumpMaps(intent);
            Log.i(LOG_TAG, "dumpMaps result:\n" + result);
            setResultData(result);
            showToast(context, result);
            return;
        }

        if (CMD_UI.equalsIgnoreCase(cmd)) {
            Intent uiIntent = new Intent(context, EvraNiaActivity.class);
            uiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uiIntent);
            showToast(context, "MagicNTE Tools UI opened");
            return;
        }

        if (CMD_OVERLAY.equalsIgnoreCase(cmd)) {
            if (!SpaceOverlayService.hasOverlayPermission(context)) {
                showToast(context, "MagicNTE Tools overlay permission is not granted");
                return;
            }
            SpaceOverlayService.startBall(context, intent);
            showToast(context, "MagicNTE tool ball opened");
            return;
        }

        if (CMD_OVERLAY_PANEL.equalsIgnoreCase(cmd)) {
            if (!SpaceOverlayService.hasOverlayPermission(context)) {
                showToast(context, "MagicNTE Tools overlay permission is not granted");
                return;
            }
            SpaceOverlayService.startPanel(context, intent);
            showToast(context, "MagicNTE Tools panel opened");
            return;
        }

        if (CMD_OVERLAY_HIDE.equalsIgnoreCase(cmd)) {
            SpaceOverlayService.hideOverlay(context);
            showToast(context, "MagicNTE Tools overlay hidden to ball");
            return;
        }

        if (CMD_OVERLAY_STOP.equalsIgnoreCase(cmd)) {
            SpaceOverlayService.stopOverlay(context);
            showToast(context, "MagicNTE Tools overlay stopped");
            return;
        }

        if (CMD_INSTALL_HOST.equalsIgnoreCase(cmd)) {
            installHost(context, intent.getStringExtra(PKG_KEY));
            return;
        }

        if (CMD_INSTALL_APK.equalsIgnoreCase(cmd)) {
            installApk(context, intent.getStringExtra(PATH_KEY));
            return;
        }

        if (CMD_REINSTALL_HOST.equalsIgnoreCase(cmd)) {
            reinstallHost(context, intent.getStringExtra(PKG_KEY));
            return;
        }

        if (CMD_UNINSTALL.equalsIgnoreCase(cmd)) {
            uninstallHost(context, intent.getStringExtra(PKG_KEY));
            return;
        }

        if (CMD_CLEAR_DATA.equalsIgnoreCase(cmd)) {
            clearData(context, intent.getStringExtra(PKG_KEY));
            return;
        }

        if (CMD_VISIBLE_OUTSIDE.equalsIgnoreCase(cmd)) {
            setOutsideVisible(context, intent.getStringExtra(PKG_KEY), true);
            return;
        }

        if (CMD_HIDE_OUTSIDE.equalsIgnoreCase(cmd)) {
            setOutsideVisible(context, intent.getStringExtra(PKG_KEY), false);
            return;
        }

        if (CMD_UPDATE.equalsIgnoreCase(cmd)) {
            String pkg = intent.getStringExtra(PKG_KEY);
            if (TextUtils.isEmpty(pkg)) {
                showToast(context, "Please tell me the update package!!");
                return;
            }

            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                showToast(context, "system error, update failed!");
                return;
            }

            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
                String path = getInstallPath(applicationInfo);
                InstallResult result = SpaceRuntime.get().installPackage(path, 4);
                if (result.success) {
                    // A successful install that was not an update reports nothing.
                    if (!result.update) {
                        return;
                    }
                    showToast(context, "Update " + pkg + " Success!! split=" + isSplitApp(applicationInfo) + " path=" + path);
                } else {
                    showToast(context, "Update " + pkg + " failed: " + result.error);
                }
            } catch (PackageManager.NameNotFoundException e) {
                showToast(context, "Can not found " + pkg + " outside!");
            }
            return;
        }

        if (CMD_LAUNCH.equalsIgnoreCase(cmd)) {
            String pkg = intent.getStringExtra(PKG_KEY);
            if (TextUtils.isEmpty(pkg)) {
                showToast(context, "Please tell me the launch package!!");
                return;
            }

            String uidStr = intent.getStringExtra(UID_KEY);
            int userId = 0;
            if (!TextUtils.isEmpty(uidStr)) {
                try {
                    userId = Integer.parseInt(uidStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            boolean result = LoadingActivity.launchApp(context, pkg, userId);
            Log.i(LOG_TAG, "launch package=" + pkg + " userId=" + userId + " result=" + result);
            if (!result) {
                showToast(context, "Launch " + pkg + " failed!");
            }
        }
    }

    private void installHost(Context context, String pkg) {
        String msg;
        if (TextUtils.isEmpty(pkg)) {
            msg = "Please tell me the install package!!";
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                msg = "system error, install failed!";
            } else {
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
                    String path = getInstallPath(applicationInfo);
                    InstallResult result = SpaceRuntime.get().installPackage(path, 4);
                    msg = "Install " + pkg + " success=" + result.success
                            + " update=" + result.update
                            + " split=" + isSplitApp(applicationInfo)
                            + " path=" + path
                            + " error=" + result.error;
                    Log.i(LOG_TAG, msg);
                    showToast(context, msg);
                    return;
                } catch (PackageManager.NameNotFoundException e) {
                    showToast(context, "Can not found " + pkg + " outside!");
                    return;
                }
            }
        }

        showToast(context, msg);
    }

    private void installApk(Context context, String sourcePath) {
        String msg;
        if (TextUtils.isEmpty(sourcePath)) {
            msg = "Please tell me the package path!!";
            Log.w(LOG_TAG, msg);
        } else {
            File input = new File(sourcePath);
            boolean exists = input.exists();
            boolean readable = exists && input.canRead();
            boolean packageInput = readable && (input.isFile() || input.isDirectory());
            if (!packageInput) {
                msg = "Package path is not readable: " + sourcePath
                        + " exists=" + exists
                        + " file=" + input.isFile()
                        + " directory=" + input.isDirectory()
                        + " canRead=" + input.canRead();
                Log.w(LOG_TAG, msg);
            } else {
                InstallResult result = SpaceRuntime.get().installPackage(input.getAbsolutePath(), 4);
                msg = "Install package path=" + input.getAbsolutePath()
                        + " directory=" + input.isDirectory()
                        + " success=" + result.success
                        + " update=" + result.update
                        + " package=" + result.packageName
                        + " error=" + result.error;
                Log.i(LOG_TAG, msg);
            }
        }

        showToast(context, msg);
        setResultData(msg);
    }

    private static boolean isSplitApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.splitPublicSourceDirs != null && applicationInfo.splitPublicSourceDirs.length > 0)
                || (applicationInfo.splitSourceDirs != null && applicationInfo.splitSourceDirs.length > 0);
    }

    // Split apps are installed from their directory, others from the base APK.
    private static String getInstallPath(ApplicationInfo applicationInfo) {
        String path = applicationInfo.publicSourceDir;
        if (path == null) {
            path = applicationInfo.sourceDir;
        }
        if (isSplitApp(applicationInfo)) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                path = parent.getAbsolutePath();
            }
        }
        return path;
    }

    private void reinstallHost(Context context, String pkg) {
        String msg;
        if (TextUtils.isEmpty(pkg)) {
            msg = "Please tell me the reinstall package!!";
        } else {
            boolean uninstall = false;
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                msg = "system error, reinstall failed! uninstall=" + uninstall;
            } else {
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
                    uninstall = SpaceRuntime.get().uninstallPackage(pkg);
                    String path = getInstallPath(applicationInfo);
                    InstallResult result = SpaceRuntime.get().installPackage(path, 4);
                    msg = "Reinstall " + pkg
                            + " uninstall=" + uninstall
                            + " success=" + result.success
                            + " update=" + result.update
                            + " split=" + isSplitApp(applicationInfo)
                            + " path=" + path
                            + " error=" + result.error;
                    Log.i(LOG_TAG, msg);
                    showToast(context, msg);
                    setResultData(msg);
                    return;
                } catch (PackageManager.NameNotFoundException e) {
                    msg = "Can not found " + pkg + " outside! uninstall=" + uninstall;
                    Log.w(LOG_TAG, msg);
                    showToast(context, msg);
                    setResultData(msg);
                    return;
                }
            }
        }

        showToast(context, msg);
    }

    private void uninstallHost(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            showToast(context, "Please tell me the uninstall package!!");
            return;
        }

        boolean success = SpaceRuntime.get().uninstallPackage(pkg);
        String msg = "Uninstall " + pkg + " success=" + success;
        Log.i(LOG_TAG, msg);
        showToast(context, msg);
        setResultData(msg);
    }

    private void clearData(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            showToast(context, "Please tell me the clear-data package!!");
            return;
        }

        boolean success = SpaceRuntime.get().clearPackageData(pkg);
        String msg = "Clear data " + pkg + " success=" + success;
        Log.i(LOG_TAG, msg);
        showToast(context, msg);
        setResultData(msg);
    }

    private void setOutsideVisible(Context context, String pkg, boolean visible) {
        if (TextUtils.isEmpty(pkg)) {
            showToast(context, "Please tell me the outside package!!");
            return;
        }

        if (visible) {
            SpaceRuntime.get().addVisibleOutsidePackage(pkg);
        } else {
            SpaceRuntime.get().removeVisibleOutsidePackage(pkg);
        }

        boolean actual = SpaceRuntime.get().isOutsidePackageVisible(pkg);
        String msg = "Outside package " + pkg + " visible=" + actual;
        Log.i(LOG_TAG, msg);
        showToast(context, msg);
        setResultData(msg);
    }

    private void showDebugStatus(Context context, Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "debug status agents=" + agents.size() + " requestedPkg=" + requestedPkg);

        MemoryLimit target = null;
        for (MemoryLimit agent : agents) {
            Log.i(LOG_TAG, "agent userId=" + agent.warnLevel
                    + " vpid=" + agent.criticalLevel
                    + " pid=" + agent.killLevel
                    + " package=" + agent.reason
                    + " process=" + agent.note
                    + " alive=" + agent.active);
            if (target == null) {
                target = agent;
            }
            if (!TextUtils.isEmpty(requestedPkg) && requestedPkg.equals(agent.reason)) {
                target = agent;
            }
        }

        String summary;
        if (target == null) {
            summary = "MagicNTE Tools agents=0";
        } else {
            ProcessEntry session = EvraNiaClient.getInstance().openSession(
                    target.warnLevel,
                    target.reason,
                    target.note,
                    target.killLevel);
            Log.i(LOG_TAG, "session id=" + session.id
                    + " state=" + session.state
                    + " pid=" + session.pid
                    + " package=" + session.packageName
                    + " message=" + session.reason);

            if (session.state == 1 && session.id > 0L) {
                List<MemoryFlags> regions = EvraNiaClient.getInstance().listRegions(session.id);
                Log.i(LOG_TAG, "regions count=" + regions.size() + " sessionId=" + session.id);
                int max = Math.min(5, regions.size());
                for (int i = 0; i < max; i++) {
                    MemoryFlags region = regions.get(i);
                    Log.i(LOG_TAG, "region[" + i + "] "
                            + Long.toHexString(region.maxBytes) + "-"
                            + Long.toHexString(region.minBytes) + " "
                            + region.title + " " + region.summary);
                }
                EvraNiaClient.getInstance().closeSession(session.id);
                summary = "MagicNTE Tools agents=" + agents.size() + " regions=" + regions.size();
            } else {
                summary = "MagicNTE Tools openSession failed: " + session.reason;
            }
        }

        showToast(context, summary);
    }

    private String ueSnapshot(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_snapshot agents=" + agents.size() + " requestedPkg=" + requestedPkg + " module=" + module);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_snapshot");
        if (target == null) {
            return "space_tools_ue_snapshot agents=0 module=" + module;
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "space_tools_ue_snapshot openSession failed: " + session.reason;
        }

        try {
            ProcessMemoryReport snapshot = EvraNiaClient.getInstance().getUeSnapshot(session.id, module);
            Log.i(LOG_TAG, "ue_snapshot sessionId=" + session.id
                    + " pid=" + session.pid
                    + " process=" + session.processName
                    + " ok=" + snapshot.success
                    + " module=" + snapshot.packageName
                    + " base=0x" + Long.toHexString(snapshot.pssTotal)
                    + " names=0x" + Long.toHexString(snapshot.pssPrivate)
                    + " gobjects=0x" + Long.toHexString(snapshot.pssShared)
                    + " objObjects=0x" + Long.toHexString(snapshot.rssTotal)
                    + " objects=0x" + Long.toHexString(snapshot.vssTotal)
                    + " objectCount=" + snapshot.pidCount
                    + " gEngine=0x" + Long.toHexString(snapshot.heapSize)
                    + " ->0x" + Long.toHexString(snapshot.heapAlloc)
                    + " gWorld=0x" + Long.toHexString(snapshot.heapFree)
                    + " ->0x" + Long.toHexString(snapshot.nativeSize)
                    + " processEvent=0x" + Long.toHexString(snapshot.nativeAlloc)
                    + " peIndex=" + snapshot.threadCount
                    + " scanned=" + snapshot.fdCount
                    + " controller=0x" + Long.toHexString(snapshot.gcCount)
                    + " controllerIndex=" + snapshot.classCount
                    + " local=" + snapshot.debuggable
                    + " pawn=0x" + Long.toHexString(snapshot.uptime)
                    + " pawnIndex=" + snapshot.oomAdj
                    + " root=0x" + Long.toHexString(snapshot.swapSize)
                    + " camera=0x" + Long.toHexString(snapshot.codeSize)
                    + " movement=0x" + Long.toHexString(snapshot.otherSize)
                    + " locOk=" + snapshot.compressed
                    + " loc=(" + snapshot.cpuPercent + "," + snapshot.memPercent + "," + snapshot.loadAverage + ")"
                    + " vec=" + (snapshot.trimmed ? "double" : "float")
                    + " source=" + snapshot.reportText
                    + " message=" + snapshot.errorDetail);
            return "space_tools_ue_snapshot ok=" + snapshot.success
                    + " module=" + snapshot.packageName
                    + " base=0x" + Long.toHexString(snapshot.pssTotal)
                    + " objects=" + snapshot.pidCount
                    + " scanned=" + snapshot.fdCount
                    + " controller=0x" + Long.toHexString(snapshot.gcCount)
                    + " pawn=0x" + Long.toHexString(snapshot.uptime)
                    + " root=0x" + Long.toHexString(snapshot.swapSize)
                    + " locOk=" + snapshot.compressed
                    + " loc=" + snapshot.cpuPercent + "," + snapshot.memPercent + "," + snapshot.loadAverage
                    + " message=" + snapshot.errorDetail;
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueCustomFly(Intent intent, boolean statusOnly) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        boolean enable = intent.getBooleanExtra(ENABLE_KEY, true);
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_custom_fly agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " statusOnly=" + statusOnly
                + " enable=" + enable
                + " dryRun=" + dryRun);
        MemoryLimit target = findAgent(agents, requestedPkg, statusOnly ? "host_ue_custom_fly_status" : "host_ue_custom_fly");
        if (target == null) {
            return "FLY|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "FLY|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            String result;
            if (statusOnly) {
                result = EvraNiaClient.getInstance().flyToTarget(session.id, module);
            } else {
                result = EvraNiaClient.getInstance().flyWithOptions(session.id, module, enable, dryRun);
            }
            return truncate(result, 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueGtProbe(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        String mode = intent.getStringExtra(MODE_KEY);
        if (TextUtils.isEmpty(mode)) {
            mode = "both";
        }
        int durationMs = intent.getIntExtra(DURATION_MS_KEY, 3000);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_gt_probe agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " mode=" + mode
                + " durationMs=" + durationMs);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_gt_probe");
        if (target == null) {
            return "GTPROBE|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "GTPROBE|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().probeGt(session.id, module, mode, durationMs), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueSearchText(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String text = intent.getStringExtra(TEXT_KEY);
        if (TextUtils.isEmpty(text)) {
            text = intent.getStringExtra(QUERY_KEY);
        }
        if (TextUtils.isEmpty(text)) {
            return "TEXTSEARCH|0|host|missing text/query";
        }

        int maxRows = intent.getIntExtra(MAX_KEY, 24);
        if (!intent.hasExtra(MAX_KEY) && intent.hasExtra(ROWS_KEY)) {
            maxRows = intent.getIntExtra(ROWS_KEY, 24);
        }
        int maxBytesMb = intent.getIntExtra(MAX_BYTES_MB_KEY, 256);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_search_text agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " text=" + text
                + " maxRows=" + maxRows
                + " maxBytesMb=" + maxBytesMb);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_search_text");
        if (target == null) {
            return "TEXTSEARCH|0|host|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "TEXTSEARCH|0|host|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().textSearch(session.id, text, maxRows, maxBytesMb), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueNoDamage(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        boolean enable = intent.getBooleanExtra(ENABLE_KEY, true);
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_no_damage agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " enable=" + enable
                + " dryRun=" + dryRun);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_no_damage");
        if (target == null) {
            return "GOD|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "GOD|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().toggleGod(session.id, module, enable, dryRun), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueProbeLocation(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        int maxRows = intent.getIntExtra(MAX_KEY, 80);
        if (!intent.hasExtra(MAX_KEY) && intent.hasExtra(ROWS_KEY)) {
            maxRows = intent.getIntExtra(ROWS_KEY, 80);
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_probe_location agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " maxRows=" + maxRows);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_probe_location");
        if (target == null) {
            return "META|0|host|" + module + "|0x0|0|0x0|0x0|0|0|0|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "META|0|host|" + module + "|0x0|0|0x0|0x0|0|0|0|"
                    + "openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().queryMeta(session.id, module, maxRows), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueNearby(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        int maxRows = intent.getIntExtra(MAX_KEY, 50);
        if (!intent.hasExtra(MAX_KEY) && intent.hasExtra(ROWS_KEY)) {
            maxRows = intent.getIntExtra(ROWS_KEY, 50);
        }
        float radius = intent.getFloatExtra(RADIUS_KEY, 5000f);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_nearby agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " maxRows=" + maxRows
                + " radius=" + radius);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_nearby");
        if (target == null) {
            return "META|0|host|" + module + "|0x0|0|0x0|0|0|0|" + radius + "|0|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "META|0|host|" + module + "|0x0|0|0x0|0|0|0|" + radius + "|0|"
                    + "openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().getMeta(session.id, module, maxRows, radius), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueSetLocation(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        double x = getDoubleOrDefault(intent, X_KEY, Double.NaN);
        double y = getDoubleOrDefault(intent, Y_KEY, Double.NaN);
        double z = getDoubleOrDefault(intent, Z_KEY, Double.NaN);
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return "TP|0|host|" + module + "|missing finite x/y/z";
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_set_location agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " xyz=" + x + "," + y + "," + z
                + " dryRun=" + dryRun);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_set_location");
        if (target == null) {
            return "TP|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "TP|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().teleportTo(session.id, module, x, y, z, dryRun), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueMapTpFlyV2(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        double x = getDoubleOrDefault(intent, X_KEY, Double.NaN);
        double y = getDoubleOrDefault(intent, Y_KEY, Double.NaN);
        double z = getDoubleOrDefault(intent, Z_KEY, Double.NaN);
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return "MTP2|0|host|" + module + "|missing finite x/y/z";
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_map_tp_fly_v2 agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " xyz=" + x + "," + y + "," + z
                + " dryRun=" + dryRun);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_map_tp_fly_v2");
        if (target == null) {
            return "MTP2|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "MTP2|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().teleportLocationV2(session.id, module, x, y, z, dryRun), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueMapTpFlyV3(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        double x = getDoubleOrDefault(intent, X_KEY, Double.NaN);
        double y = getDoubleOrDefault(intent, Y_KEY, Double.NaN);
        double z = getDoubleOrDefault(intent, Z_KEY, Double.NaN);
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return "MTP3|0|host|" + module + "|missing finite x/y/z";
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_map_tp_fly_v3 agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " xyz=" + x + "," + y + "," + z
                + " dryRun=" + dryRun);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_map_tp_fly_v3");
        if (target == null) {
            return "MTP3|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "MTP3|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().teleportLocationFlyV3(session.id, module, x, y, z, dryRun), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueCallRaw(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }

        String objectName = intent.getStringExtra(OBJECT_KEY);
        String functionName = intent.getStringExtra(FUNCTION_NAME_KEY);
        if (TextUtils.isEmpty(functionName)) {
            functionName = intent.getStringExtra(FUNCTION_KEY);
        }
        String processEvent = intent.getStringExtra(PROCESS_EVENT_KEY);
        String writes = intent.getStringExtra(WRITES_KEY);
        int peIndex = getIntOrDefault(intent, PE_INDEX_KEY, -1);
        int paramSize = getIntOrDefault(intent, PARAM_SIZE_KEY, 0);
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, true));

        if (TextUtils.isEmpty(objectName)) {
            objectName = "localPawn";
        }
        if (TextUtils.isEmpty(functionName)) {
            return "UECALL|0|host|" + module + "|missing function/functionName";
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_call_raw agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " object=" + objectName
                + " function=" + functionName
                + " processEvent=" + processEvent
                + " peIndex=" + peIndex
                + " paramSize=" + paramSize
                + " dryRun=" + dryRun);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_call_raw");
        if (target == null) {
            return "UECALL|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "UECALL|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().sendUeCall(
                    session.id,
                    module,
                    objectName,
                    functionName,
                    processEvent,
                    peIndex,
                    paramSize,
                    writes,
                    dryRun), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestSnapshot(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_snapshot agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_snapshot");
        if (target == null) {
            return "QUEST|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QUEST|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().queryQuest(session.id, module), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestDump(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        int maxRows = intent.getIntExtra(MAX_KEY, 160);
        if (!intent.hasExtra(MAX_KEY) && intent.hasExtra(ROWS_KEY)) {
            maxRows = intent.getIntExtra(ROWS_KEY, 160);
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_dump agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " maxRows=" + maxRows);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_dump");
        if (target == null) {
            return "QUESTDUMP|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QUESTDUMP|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().dumpQuests(session.id, module, maxRows), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestHook(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        int maxRows = intent.getIntExtra(MAX_KEY, 48);
        if (!intent.hasExtra(MAX_KEY) && intent.hasExtra(ROWS_KEY)) {
            maxRows = intent.getIntExtra(ROWS_KEY, 48);
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_hook agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " maxRows=" + maxRows);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_hook");
        if (target == null) {
            return "QHOOK|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QHOOK|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().queryHook(session.id, module, maxRows), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestTargetResolve(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        int maxRows = intent.getIntExtra(MAX_KEY, 24);
        if (!intent.hasExtra(MAX_KEY) && intent.hasExtra(ROWS_KEY)) {
            maxRows = intent.getIntExtra(ROWS_KEY, 24);
        }

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_target_resolve agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " maxRows=" + maxRows);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_target_resolve");
        if (target == null) {
            return "QTARGET|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QTARGET|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().queryTarget(session.id, module, maxRows), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestTp(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));
        double maxDistance = getDoubleOrDefault(intent, MAX_DISTANCE_KEY, 0d);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_tp agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " dryRun=" + dryRun
                + " maxDistance=" + maxDistance);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_tp");
        if (target == null) {
            return "QTP|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QTP|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().teleportQuestTarget(session.id, module, dryRun, maxDistance), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestTpFlyV2(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));
        double maxDistance = getDoubleOrDefault(intent, MAX_DISTANCE_KEY, 0d);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_tp_fly_v2 agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " dryRun=" + dryRun
                + " maxDistance=" + maxDistance);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_tp_fly_v2");
        if (target == null) {
            return "QTP2|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QTP2|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().teleportQuestTargetFlyV2(session.id, module, dryRun, maxDistance), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String ueQuestTpFlyV3(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String module = intent.getStringExtra(MODULE_KEY);
        if (TextUtils.isEmpty(module)) {
            module = "libUnreal.so";
        }
        boolean dryRun = intent.getBooleanExtra(DRY_RUN_KEY, intent.getBooleanExtra(DRY_KEY, false));
        double maxDistance = getDoubleOrDefault(intent, MAX_DISTANCE_KEY, 0d);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host ue_quest_tp_fly_v3 agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " module=" + module
                + " dryRun=" + dryRun
                + " maxDistance=" + maxDistance);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_ue_quest_tp_fly_v3");
        if (target == null) {
            return "QTP3|0|host|" + module + "|agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "QTP3|0|host|" + module + "|openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().teleportQuestTargetFlyV3(session.id, module, dryRun, maxDistance), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String dumpMaps(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        String filter = intent.getStringExtra(FILTER_KEY);
        if (TextUtils.isEmpty(filter)) {
            filter = intent.getStringExtra(MODULE_KEY);
        }
        if (TextUtils.isEmpty(filter)) {
            filter = "libUnreal.so";
        }
        int maxRows = intent.getIntExtra(ROWS_KEY, 64);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host dumpMaps agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " filter=" + filter
                + " maxRows=" + maxRows);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_dump_maps");
        if (target == null) {
            return "maps_dump agents=0 filter=" + filter;
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "maps_dump openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().dumpMaps(session.id, filter, maxRows), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private String dumpThreads(Intent intent) {
        String requestedPkg = intent.getStringExtra(PKG_KEY);
        int maxThreads = intent.getIntExtra(THREADS_KEY, 16);
        int maxFrames = intent.getIntExtra(FRAMES_KEY, 24);

        List<MemoryLimit> agents = EvraNiaClient.getInstance().listAgents();
        Log.i(LOG_TAG, "host dumpThreads agents=" + agents.size()
                + " requestedPkg=" + requestedPkg
                + " maxThreads=" + maxThreads
                + " maxFrames=" + maxFrames);
        MemoryLimit target = findAgent(agents, requestedPkg, "host_dump_threads");
        if (target == null) {
            return "thread_dump agents=0";
        }

        ProcessEntry session = EvraNiaClient.getInstance().openSession(
                target.warnLevel,
                target.reason,
                target.note,
                target.killLevel);
        if (session.state != 1 || session.id <= 0L) {
            return "thread_dump openSession failed: " + session.reason;
        }

        try {
            return truncate(EvraNiaClient.getInstance().dumpThreads(session.id, maxThreads, maxFrames), 120000);
        } finally {
            EvraNiaClient.getInstance().closeSession(session.id);
        }
    }

    private static void runGmsProvision(Context context, PendingResult pending) {
        String result;
        try {
            InternalGmsProvisioner.ProvisioningResult provisioning =
                    InternalGmsProvisioner.provision(context);
            result = "GMS provision success=" + provisioning.success + "\n" + provisioning.message;
        } catch (Throwable throwable) {
            result = "GMS provision failed: " + throwable;
        }
        Log.i(LOG_TAG, "gms_provision result:\n" + result);
        pending.setResultData(result);
        pending.finish();
    }

    private void runGmsAuthToken(Intent intent, PendingResult pending) {
        String result;
        try {
            result = gmsAuthToken(intent);
        } catch (Throwable throwable) {
            result = "GMS auth token failed: " + throwable;
        }
        Log.i(LOG_TAG, "gms_auth_token result:\n" + result);
        pending.setResultData(result);
        pending.finish();
    }

    private void runGmsLogin(Intent intent, PendingResult pending) {
        String result;
        try {
            result = gmsLogin(intent);
        } catch (Throwable throwable) {
            result = "GMS login failed: " + throwable;
        }
        Log.i(LOG_TAG, "gms_login result:\n" + result);
        pending.setResultData(result);
        pending.finish();
    }

    private static void runFrameworkInventory(Context context, PendingResult pending) {
        String result = PlatformInventory.buildInventory(context).toLogString();
        Log.i(LOG_TAG, result);
        pending.setResultData(result);
        pending.finish();
    }

    private static void runRuntimeIdentity(PendingResult pending) {
        String result;
        try {
            int runtimeServerPid = ActivityManagerClient.getInstance().getSystemPid2();
            int hostPid = android.os.Process.myPid();
            int hostUid = android.os.Process.myUid();
            result = "Runtime system identity"
                    + "\nhostPid=" + hostPid
                    + "\nhostUid=" + hostUid
                    + "\nruntimeServerPid=" + runtimeServerPid
                    + "\nruntimeServerPidValid=" + (runtimeServerPid > 0)
                    + "\nruntimeServerPidDiffersFromHostPid=" + (runtimeServerPid != hostPid)
                    + "\nruntimeServerPidDiffersFromHostUid=" + (runtimeServerPid != hostUid);
        } catch (Throwable throwable) {
            result = "Runtime system identity failed: " + throwable;
        }
        Log.i(LOG_TAG, "runtime_system_identity result:\n" + result);
        pending.setResultData(result);
        pending.finish();
    }

    private void runUeGtProbe(Intent intent, PendingResult pending) {
        String result;
        try {
            result = ueGtProbe(intent);
        } catch (Throwable throwable) {
            result = "GTPROBE|0|host|" + throwable.getClass().getSimpleName() + ":" + throwable.getMessage();
        }
        Log.i(LOG_TAG, "ue_gt_probe result:\n" + result);
        pending.setResultData(result);
        pending.finish();
    }

    private String gmsAuthToken(Intent intent) {
        String account = intent.getStringExtra(ACCOUNT_KEY);
        if (TextUtils.isEmpty(account)) {
            account = intent.getStringExtra(TEXT_KEY);
        }
        String type = intent.getStringExtra(TOKEN_TYPE_KEY);
        String pkg = intent.getStringExtra(PKG_KEY);
        boolean launch = intent.getBooleanExtra(LAUNCH_KEY, true);
        long timeoutSeconds = intent.getLongExtra(TIMEOUT_KEY, 45L);
        if (timeoutSeconds <= 0L) {
            timeoutSeconds = 45L;
        }
        return AccountTokenHelper.getAuthToken(account, type, pkg, launch, timeoutSeconds).message;
    }

    private String gmsLogin(Intent intent) {
        String type = intent.getStringExtra(TOKEN_TYPE_KEY);
        long timeoutSeconds = intent.getLongExtra(TIMEOUT_KEY, 60L);
        if (timeoutSeconds <= 0L) {
            timeoutSeconds = 60L;
        }
        return AccountTokenHelper.addAccount(type, timeoutSeconds).message;
    }

    private String gmsVerify() {
        StringBuilder builder = new StringBuilder();
        builder.append("GMS verify\n");
        appendPackageInfo(builder, "com.google.android.gms");
        appendPackageInfo(builder, "com.android.vending");
        appendPackageInfo(builder, "com.google.android.gsf");
        appendServiceInfo(builder, "assetModule", "com.google.android.play.core.assetmoduleservice.BIND_ASSET_MODULE_SERVICE", "com.android.vending");
        appendServiceInfo(builder, "splitInstall", "com.google.android.play.core.splitinstall.BIND_SPLIT_INSTALL_SERVICE", "com.android.vending");
        appendServiceInfo(builder, "identitySignIn", "com.google.android.gms.auth.api.identity.service.signin.START", "com.google.android.gms");
        builder.append("login activity action=com.google.android.gms.auth.login.LOGIN ")
                .append("component=org.cyrovio.gms.auth.login.LoginActivity (use gms-login)\n");
        appendServiceInfo(builder, "phenotype", "com.google.android.gms.phenotype.service.START", "com.google.android.gms");
        appendAuthenticators(builder);
        appendVisibilitySample(builder);
        builder.append(InternalGmsProvisioner.currentStatus().describe());
        return builder.toString();
    }

    private void appendPackageInfo(StringBuilder builder, String packageName) {
        InstalledPackage superPackage = SpaceRuntime.get().getInstalledPackage(packageName, 0);
        builder.append("pkg ").append(packageName).append(": ");
        if (superPackage == null) {
            builder.append("missing\n");
            return;
        }
        builder.append("installed appId=").append(superPackage.appId)
              .append(" dependSystem=").append(superPackage.dependSystem)
              .append(" apk=").append(superPackage.apkPath)
              .append(" splits=").append(superPackage.splits == null ? 0 : superPackage.splits.length)
              .append('\n');
    }

    private void appendServiceInfo(StringBuilder builder, String label, String action, String packageName) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        ServiceInfo info = SpaceRuntime.get().resolveService(intent, 0);
        builder.append("service ").append(label).append(" action=").append(action).append(" pkg=").append(packageName).append(": ");
        if (info == null) {
            builder.append("missing\n");
            return;
        }
        builder.append(info.packageName).append('/').append(info.name)
              .append(" process=").append(info.processName)
              .append('\n');
    }

    private void appendAuthenticators(StringBuilder builder) {
        AuthenticatorDescription[] types = AccountManagerClient.get().getAuthenticatorTypes2();
        builder.append("authenticators count=").append(types == null ? 0 : types.length).append('\n');
        boolean googlePresent = false;
        if (types != null) {
            for (AuthenticatorDescription type : types) {
                if (type == null) {
                    continue;
                }
                builder.append("  type=").append(type.type)
                      .append(" pkg=").append(type.packageName)
                      .append(" customTokens=").append(type.customTokens)
                      .append('\n');
                if ("com.google".equals(type.type)) {
                    googlePresent = true;
                }
            }
        }
        builder.append("authenticator com.google: ").append(googlePresent ? "present" : "missing").append('\n');
    }

    private String listAccounts() {
        StringBuilder builder = new StringBuilder();
        appendAccounts(builder, "all", null);
        appendAccounts(builder, "google", "com.google");
        return builder.toString();
    }

    private String addGmsAccount(Intent intent) {
        String account = intent.getStringExtra(ACCOUNT_KEY);
        if (TextUtils.isEmpty(account)) {
            account = intent.getStringExtra(TEXT_KEY);
        }
        if (TextUtils.isEmpty(account)) {
            return "Missing account. Use --es account <email>";
        }

        Account googleAccount = new Account(account, "com.google");
        Bundle extras = new Bundle();
        extras.putString("authAccount", account);
        extras.putString("accountType", "com.google");
        extras.putString("debug_source", "va_cmd_receiver");
        boolean added = AccountManagerClient.get().addAccountExplicitly2(googleAccount, null, extras);

        StringBuilder builder = new StringBuilder();
        builder.append("Add GMS account EXPLICIT (no OAuth) name=")
                .append(AccountTokenHelper.maskEmail(account))
                .append(" type=com.google added=").append(added).append('\n');
        appendAccounts(builder, "google", "com.google");
        return builder.toString();
    }

    private void appendAccounts(StringBuilder builder, String label, String type) {
        Account[] accounts = AccountManagerClient.get().getAccountsAsUser(0, type);
        builder.append("accounts ").append(label).append(" type=").append(type)
                .append(" count=").append(accounts == null ? 0 : accounts.length)
                .append('\n');
        if (accounts == null) {
            return;
        }
        for (Account account : accounts) {
            builder.append("  ").append(AccountTokenHelper.maskEmail(account.name))
                    .append(" type=").append(account.type)
                    .append('\n');
        }
    }

    private String setGmsVisibility(Intent intent) {
        String account = intent.getStringExtra(ACCOUNT_KEY);
        if (TextUtils.isEmpty(account)) {
            account = intent.getStringExtra(TEXT_KEY);
        }
        String pkg = intent.getStringExtra(PKG_KEY);
        if (TextUtils.isEmpty(pkg)) {
            pkg = "com.hottagames.nte";
        }
        int visibility = intent.getIntExtra(VISIBILITY_KEY, AccountManager.VISIBILITY_VISIBLE);

        if (TextUtils.isEmpty(account)) {
            Account[] accounts = AccountManagerClient.get().getAccountsAsUser(0, "com.google");
            if (accounts != null && accounts.length > 0) {
                account = accounts[0].name;
            }
        }
        if (TextUtils.isEmpty(account)) {
            return "Missing account. Use --es account <email>";
        }

        Account googleAccount = new Account(account, "com.google");
        boolean set = AccountManagerClient.get().setAccountVisibility2(googleAccount, pkg, visibility);
        int actual = AccountManagerClient.get().getAccountVisibility2(googleAccount, pkg);
        Account[] filtered = AccountManagerClient.get().getAccountsForPackageAsUser(0, pkg, "com.google");
        return "set visibility account=" + AccountTokenHelper.maskEmail(account)
                + " pkg=" + pkg
                + " visibility=" + visibility
                + " ok=" + set
                + " current=" + actual
                + " filteredCount=" + (filtered == null ? 0 : filtered.length);
    }

    private void appendVisibilitySample(StringBuilder builder) {
        Account[] accounts = AccountManagerClient.get().getAccountsAsUser(0, "com.google");
        builder.append("visibility sample google count=").append(accounts == null ? 0 : accounts.length).append('\n');
        if (accounts == null || accounts.length == 0) {
            return;
        }
        Account account = accounts[0];
        String hostPkg = SpaceRuntime.get().getHostPackageName();
        int hostVisibility = AccountManagerClient.get().getAccountVisibility2(account, hostPkg);
        int nteVisibility = AccountManagerClient.get().getAccountVisibility2(account, "com.hottagames.nte");
        Account[] hostFiltered = AccountManagerClient.get().getAccountsForPackageAsUser(0, hostPkg, "com.google");
        Account[] nteFiltered = AccountManagerClient.get().getAccountsForPackageAsUser(0, "com.hottagames.nte", "com.google");
        builder.append("  account=").append(AccountTokenHelper.maskEmail(account.name)).append('\n');
        builder.append("  host visibility=").append(hostVisibility)
                .append(" filtered=").append(hostFiltered == null ? 0 : hostFiltered.length)
                .append('\n');
        builder.append("  nte visibility=").append(nteVisibility)
                .append(" filtered=").append(nteFiltered == null ? 0 : nteFiltered.length)
                .append('\n');
    }

    // Prefers an agent whose package and process both match, then the last package match, else the first agent.
    private MemoryLimit findAgent(List<MemoryLimit> agents, String requestedPkg, String source) {
        MemoryLimit first = null;
        for (MemoryLimit agent : agents) {
            Log.i(LOG_TAG, source + " agent userId=" + agent.warnLevel
                    + " vpid=" + agent.criticalLevel
                    + " pid=" + agent.killLevel
                    + " package=" + agent.reason
                    + " process=" + agent.note
                    + " alive=" + agent.active);
            if (first == null) {
                first = agent;
            }
            if (!TextUtils.isEmpty(requestedPkg)
                    && requestedPkg.equals(agent.reason)
                    && requestedPkg.equals(agent.note)) {
                return agent;
            }
            if (!TextUtils.isEmpty(requestedPkg) && requestedPkg.equals(agent.reason)) {
                first = agent;
            }
        }
        return first;
    }

    private String truncate(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        if (maxChars <= 0 || text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, maxChars) + "... truncated " + (text.length() - maxChars) + " chars";
    }

    private double getDoubleOrDefault(Intent intent, String key, double defaultValue) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(key)) {
            return defaultValue;
        }
        Object value = extras.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private int getIntOrDefault(Intent intent, String key, int defaultValue) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(key)) {
            return defaultValue;
        }
        Object value = extras.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.decode(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String digestPrefix(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(4, out.length); i++) {
                sb.append(String.format("%02x", out[i]));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "err";
        }
    }

    private void showToast(Context context, String msg) {
        Toast.makeText(context, truncate(msg, 240), Toast.LENGTH_SHORT).show();
    }
}
