/*
 * Installs apps into the space in one of two ways, chosen by handleIntent. When the intent carries
 * a list of AppInfo, installApps hands each one to AppInstaller, and its callback drives the
 * progress text, counting finished items in pendingCount until all are done; a single app that is
 * already installed is first put to a dialog from checkExistingVersion. Otherwise the intent's
 * data URI is resolved to a file path in a background task. prepareInstallPrompt then compares the
 * archive's version with any installed copy and labels the buttons. startInstall calls
 * SpaceRuntime.installPackage, and showInstallResult or showInstallError update the same views.
 */
package com.multi.appspace.app.sys;

import androidx.annotation.Nullable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.AsyncTaskRunner;
import com.multi.appspace.app.home.LoadingActivity;
import com.multi.appspace.app.home.models.AppInfo;
import com.multi.appspace.app.home.models.AppItem;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.helper.utils.FileUtils;
import com.multi.appspace.runtime.helper.utils.StringHelper;
import com.multi.appspace.runtime.remote.InstallResult;
import com.multi.appspace.runtime.remote.InstalledPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstallerActivity extends AppCompatActivity {

    private TextView infoText;
    private Button leftButton;
    private Button rightButton;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Items still being installed in the current batch. installApps sets it to the list size, and
     * the install callback decrements it as each item leaves the installing and loading states.
     */
    private int pendingCount = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        infoText = findViewById(R.id.installer_text);
        leftButton = findViewById(R.id.installer_left_button);
        rightButton = findViewById(R.id.installer_right_button);
        progressBar = findViewById(R.id.installer_loading);
        progressText = findViewById(R.id.installer_progress_text);
        // Also called from onNewIntent, so a new intent reuses these views and replaces the flow
        // shown.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }
        // The presence of this list chooses the batch path. Without it, the intent is treated as a
        // single APK given by its data URI.
        ArrayList<AppInfo> apps = intent.getParcelableArrayListExtra("va.extra.APP_INFO_LIST");
        if (apps == null) {
            importApkFromUri(intent);
            return;
        }
        installApps(apps);
    }

    private void importApkFromUri(final Intent intent) {
        // The runtime's context is used to read the URI. A null context or missing data fails at
        // once with a toast.
        final Context context = SpaceRuntime.get().getContext();
        if (context == null || intent.getData() == null) {
            showReadFailure();
            return;
        }
        // The prompt controls stay hidden while the path is resolved, leaving only the spinner and
        // the preparing text.
        infoText.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(R.string.apk_import_preparing);
        AsyncTaskRunner.create()
                .submit(() -> resolveApkPath(context, intent))
                .onSuccess(this::onApkPathResolved)
                .onError(this::onApkResolveError);
    }

    private static String resolveApkPath(Context context, Intent intent) throws Exception {
        // Runs as the submitted task. A thrown exception reaches onApkResolveError and a null path
        // is handled by onApkPathResolved; both end in showReadFailure.
        return FileUtils.getPathFromUri(context, intent.getData());
    }

    private void onApkPathResolved(String apkPath) {
        if (apkPath == null) {
            showReadFailure();
            return;
        }
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        prepareInstallPrompt(apkPath);
    }

    private void onApkResolveError(Throwable ignored) {
        showReadFailure();
    }

    private void showReadFailure() {
        Toast.makeText(this, R.string.apk_import_read_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed without calling super, so the screen can only be left through its
        // buttons or a failure path.
        return;
    }

    private void installApps(ArrayList<AppInfo> apps) {
        if (apps == null) {
            return;
        }
        final int total = apps.size();
        // Set before the version check, so a dialog-driven install of the single app still counts
        // down from 1.
        pendingCount = total;
        boolean versionExists = checkExistingVersion(apps);
        // True means a dialog is showing, and installation then starts only from one of its
        // buttons.
        if (versionExists) {
            return;
        }
        boolean singleLargeFile = false;
        for (int i = 0; i < total; i++) {
            AppInfo appInfo = apps.get(i);
            File apkFile = new File(appInfo.path);
            // 24 * 1024 * 1024 is 25,165,824 bytes. A larger file only adds a tip toast after all
            // installs are started, and File.length gives 0 for a missing file.
            if (apkFile.length() > 24L * 1024L * 1024L) {
                singleLargeFile = true;
            }
            installApp(appInfo);
        }
        if (singleLargeFile) {
            Toast.makeText(this, R.string.large_app_install_tips, Toast.LENGTH_SHORT).show();
        }
    }

    private void prepareInstallPrompt(final String filePath) {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // If the archive cannot be parsed, packageInfo stays null or the field access throws;
            // both end in the finish below. Pointing sourceDir and publicSourceDir at the archive
            // lets the framework read the archive's resources through this ApplicationInfo.
            packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_META_DATA);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            applicationInfo.sourceDir = filePath;
            applicationInfo.publicSourceDir = filePath;
        } catch (Exception ignored) {
        }
        if (packageInfo == null) {
            finish();
            return;
        }
        Bundle metaData = packageInfo.applicationInfo.metaData;
        if (metaData != null) {
            metaData.containsKey("xposedmodule");
        }
        // A null result means the package is not in the space, which gives the plain install
        // prompt. Otherwise the prompt compares versions.
        InstalledPackage installedInfo = SpaceRuntime.get().getInstalledPackage(packageInfo.packageName, 0);
        String cancel = getResources().getString(android.R.string.cancel);
        PackageManager pm = getPackageManager();
        if (pm == null) {
            finish();
            return;
        }
        String packageName = packageInfo.packageName;
        String apkVersionName = packageInfo.versionName;
        int apkVersionCode = packageInfo.versionCode;
        // Falls back to the package name for display when nothing is installed; an installed copy
        // supplies its label instead.
        CharSequence name = packageName;
        String ok;
        String description;
        if (installedInfo != null) {
            PackageInfo installedAppInfo = installedInfo.getPackageInfo(0);
            if (installedAppInfo == null) {
                finish();
                return;
            }
            String versionName = installedAppInfo.versionName;
            int versionCode = installedAppInfo.versionCode;
            name = installedAppInfo.applicationInfo.loadLabel(pm);
            // Chooses the button text by version code. Equal codes give cover; installed 10
            // against archive 12 gives upgrade; installed 12 against archive 10 gives downgrade.
            ok = getResources().getString(
                    versionCode == apkVersionCode
                            ? R.string.multi_version_cover
                            : versionCode < apkVersionCode
                            ? R.string.multi_version_upgrade
                            : R.string.multi_version_downgrade);

            description = getResources().getString(
                    R.string.install_package_version_tips,
                    versionName,
                    apkVersionName
            );

        } else {
            description = getResources().getString(R.string.install_package, packageName);
            ok = getResources().getString(R.string.install);
        }

        infoText.setText(description);
        leftButton.setText(cancel);
        rightButton.setText(ok);
        // Copied into an effectively final local for the lambda below, since name is reassigned
        // above.
        final CharSequence appName = name;
        leftButton.setOnClickListener(this::onCancelClicked);
        rightButton.setOnClickListener(v -> startInstall(filePath, appName, packageName, v));
    }

    private void onCancelClicked(View v) {
        finish();
    }

    private static InstallResult loadRemoteApp(final String filePath) throws Exception {
        // Any exception propagates out of the submitted task and is reported by showInstallError.
        return SpaceRuntime.get().installPackage(
                filePath,
                4
        );
    }

    private void startInstall(final String filePath, CharSequence name, final String packageName, View v) {
        // The right button stays visible but disabled while installing, so it cannot start a
        // second install.
        progressBar.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        rightButton.setEnabled(false);
        AsyncTaskRunner.create()
                .submit(() -> loadRemoteApp(filePath))
                .onSuccess(r -> showInstallResult(name, packageName, r))
                .onError(this::showInstallError);
    }

    private void showInstallError(Throwable ignored) {
        // A null message is shown as "Unknown". The right button then becomes OK and closes the
        // screen.
        String msg = ignored.getMessage();
        if (msg == null) {
            msg = "Unknown";
        }
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(getResources().getString(R.string.install_fail, msg));
        rightButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        rightButton.setText(android.R.string.ok);
        rightButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void showInstallResult(CharSequence name, String packageName, InstallResult installResult) {
        infoText.setVisibility(View.GONE);
        // A failed install shows only the left button, which carries the error.
        progressText.setVisibility(installResult.success ? View.VISIBLE : View.GONE);
        // The completion text is set even on failure, where it stays hidden.
        progressText.setText(getResources().getString(R.string.add_app_loading_complete, name));
        progressBar.setVisibility(View.GONE);
        rightButton.setVisibility(installResult.success ? View.VISIBLE : View.GONE);
        rightButton.setEnabled(true);
        rightButton.setText(R.string.install_complete_and_open);
        // Opening goes through LoadingActivity with the package name rather than starting the app
        // directly.
        rightButton.setOnClickListener(v -> openInstalledApp(packageName, v));
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setEnabled(true);
        leftButton.setText(
                installResult.success
                        ? getResources().getString(R.string.install_complete)
                        : getResources().getString(R.string.install_fail, installResult.error)
        );
        leftButton.setOnClickListener(this::onDoneClicked);
    }

    private void openInstalledApp(String packageName, View v) {
        LoadingActivity.launch(this, packageName, 0);
        finish();
    }

    private void onDoneClicked(View v) {
        finish();
    }

    /**
     * dialog and which are unused. The app is installed with overwrite still false, as
     * checkExistingVersion found it before showing the dialog.
     */
    private void installAsNewCopy(AppInfo appInfo, DialogInterface dialog, int which) {
        installApp(appInfo);
    }

    private boolean checkExistingVersion(java.util.List<AppInfo> apps) {
        // Only single-app batches are checked; two or more apps always install directly.
        if (apps == null || apps.size() != 1) {
            return false;
        }
        AppInfo appInfo = apps.get(0);
        if (appInfo == null) {
            return false;
        }
        String[] mAeggs = new String[]{
                StringHelper.decode(""),
                StringHelper.decode(""),
                StringHelper.decode(""),
                StringHelper.decode(""),
                StringHelper.decode("")
        };
        // A match only shows a toast, and the check goes on.
        if (Arrays.asList(mAeggs).contains(appInfo.packageName)) {
            Toast.makeText(SpaceRuntime.get().getContext(), R.string.install_self_eggs, Toast.LENGTH_SHORT).show();
        }
        // An overwrite request skips the prompt and installs straight away.
        if (appInfo.overwrite) {
            return false;
        }
        InstalledPackage pkgInfo = SpaceRuntime.get().getInstalledPackage(appInfo.packageName, 0);
        if (pkgInfo == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return false;
        }
        // Any failure here, such as an archive that yields a null PackageInfo, returns false, so
        // installApps installs without prompting.
        try {
            PackageInfo oldPkgInfo = pkgInfo.getPackageInfo(0);
            String oldVerName = oldPkgInfo.versionName;
            int oldVerCode = oldPkgInfo.versionCode;

            PackageInfo newPkgInfo = pm.getPackageArchiveInfo(appInfo.path, 0);
            String newVerName = newPkgInfo.versionName;
            int newVerCode = newPkgInfo.versionCode;

            // Same rule as in prepareInstallPrompt, compared as old against new: equal gives
            // cover, old lower gives upgrade, old higher gives downgrade.
            String ok = getResources().getString(
                    oldVerCode == newVerCode
                            ? R.string.multi_version_cover
                            : oldVerCode < newVerCode
                            ? R.string.multi_version_upgrade
                            : R.string.multi_version_downgrade);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.multi_version_tip_title)
                    .setMessage(getResources().getString(R.string.multi_version_tips_content, oldVerName, newVerName))
                    .setPositiveButton(R.string.multi_version_multi, (dialog, which) -> installAsNewCopy(appInfo, dialog, which))
                    .setNegativeButton(ok, (dialog, which) -> forceInstall(appInfo, dialog, which))
                    .create().show();

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private void forceInstall(AppInfo appInfo, DialogInterface dialog, int which) {
        // The flag travels in appInfo to AppInstaller; the other dialog button leaves it false.
        appInfo.overwrite = true;
        installApp(appInfo);
    }

    private void installApp(AppInfo appInfo) {
        // Progress callbacks are passed through runOnUiThread before they touch views, since they
        // may arrive on another thread.
        AppInstaller.install(appInfo, new AppInstaller.InstallCallback() {
            @Override
            public void onAppProgress(final AppItem item) {
                runOnUiThread(() -> updateProgress(item, appInfo));
            }

            private void updateProgress(AppItem s, final AppInfo info) {
                // The installing and loading states keep the spinner up with their own text. Any
                // other state counts as one finished item.
                if (s.isInstalling()) {
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setText(getResources().getString(R.string.add_app_installing_tips, s.getName()));
                } else if (s.isLoading()) {
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setText(getResources().getString(R.string.add_app_loading_tips, s.getName()));
                } else {
                    pendingCount--;
                    // With three apps the count goes 3, 2, 1, 0, and only the last finish shows
                    // the done buttons; the clamp keeps it at 0 if extra finishes arrive. The open
                    // button targets the app whose callback finished last.
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        progressText.setText(getResources().getString(R.string.add_app_loading_complete, s.getName()));
                        // The 500 ms delay leaves the completion text visible before the buttons
                        // replace the spinner.
                        progressText.postDelayed(() -> showDoneWithOpen(info), 500);
                    }
                }
            }

            private void showDoneWithOpen(final AppInfo appInfo) {
                progressBar.setVisibility(View.GONE);
                leftButton.setVisibility(View.VISIBLE);
                leftButton.setText(R.string.install_complete);
                leftButton.setOnClickListener(this::onCloseInstall);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.install_complete_and_open);
                rightButton.setOnClickListener(v -> openApp(appInfo, v));
            }

            private void onCloseInstall(View v) {
                finish();
            }

            private void openApp(AppInfo aInfo, View v) {
                // Launches with the application context, then finishes this screen.
                LoadingActivity.launch(getApplicationContext(), aInfo.packageName, 0);
                finish();
            }

            @Override
            public void onInstallFailed(String msg) {
                String e = msg;
                // A null failure message is shown as "Unknown".
                if (e == null) {
                    e = "Unknown";
                }
                progressText.setText(getResources().getString(R.string.install_fail, e));
                // After 500 ms a single right button labelled as install complete appears, and it
                // closes the screen.
                progressText.postDelayed(this::showOpenButton, 500);
            }

            private void showOpenButton() {
                progressBar.setVisibility(View.GONE);
                rightButton.setVisibility(View.VISIBLE);
                rightButton.setText(R.string.install_complete);
                rightButton.setOnClickListener(this::onCancel);
            }

            private void onCancel(View v) {
                finish();
            }
        });
    }

}
