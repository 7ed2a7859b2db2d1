package com.multi.appspace.app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.AsyncTaskRunner;
import com.multi.appspace.app.abs.ui.BaseActivity;
import com.multi.appspace.app.product.AppStatus;
import com.multi.appspace.app.product.CommunityLinks;
import com.multi.appspace.app.product.GameLaunchPolicy;
import com.multi.appspace.app.product.GuestPackageNames;
import com.multi.appspace.app.product.HostUpdateDialogs;
import com.multi.appspace.app.product.StartupDiagnosticsActivity;
import com.multi.appspace.app.settings.SettingsActivity;
import com.multi.appspace.app.settings.TaskManageActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.util.ArrayList;
import java.util.List;

import app.theme.DrawableFactory;
import app.theme.ThemeColors;

/**
 * The home screen: one row per guest game the app is made for, with its state (AppStatus) and the
 * action GameLaunchPolicy decides for it; a way to Settings, the running apps and the update
 * check, and the
 * community links.
 */
public class NewHomeActivity extends BaseActivity {

    private LinearLayout appList;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, NewHomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        appList = findViewById(R.id.home_app_list);
        findViewById(R.id.home_settings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.home_task_manage).setOnClickListener(
                v -> startActivity(new Intent(this, TaskManageActivity.class)));
        findViewById(R.id.home_check_update).setOnClickListener(
                v -> HostUpdateDialogs.checkForUpdates(this));
        findViewById(R.id.home_telegram).setOnClickListener(
                v -> CommunityLinks.openTelegram(this));
        findViewById(R.id.home_discord).setOnClickListener(
                v -> CommunityLinks.openDiscord(this));
        applyTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadGames();
    }

    /** Reads each guest's state off the main thread (it asks the runtime server), then lists it. */
    private void loadGames() {
        Context appContext = getApplicationContext();
        AsyncTaskRunner.create()
                .submit(() -> {
                    List<AppStatus> statuses = new ArrayList<>();
                    for (String packageName : GuestPackageNames.PACKAGES) {
                        statuses.add(AppStatus.load(appContext, packageName));
                    }
                    return statuses;
                })
                .onSuccess(this::showGames);
    }

    /** One row per guest: its name, the launch decision's status and detail, and its actions. */
    private void showGames(List<AppStatus> statuses) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ThemeColors colors = ThemeColors.getInstance();
        Resources resources = getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        appList.removeAllViews();
        for (AppStatus status : statuses) {
            GameLaunchPolicy.LaunchDecision decision = GameLaunchPolicy.decideLaunch(this, status);
            View row = inflater.inflate(R.layout.item_home_app, appList, false);
            row.setBackground(DrawableFactory.createRoundedDrawable(resources,
                    colors.getRowColor(false), 10.0f, colors.getSurfaceColor()));
            TextView label = row.findViewById(R.id.item_home_label);
            label.setText(status.appLabel);
            label.setTextColor(colors.getScrimColor());
            TextView message = row.findViewById(R.id.item_home_status);
            message.setText(decision.message);
            message.setTextColor(colors.getScrimColor());
            TextView detail = row.findViewById(R.id.item_home_detail);
            detail.setText(decision.detail);
            detail.setTextColor(colors.getFooterColor());
            // The decision's primaryEnabled marks the action it recommends: filled, else bordered.
            Button primary = row.findViewById(R.id.item_home_primary);
            styleButton(primary, decision.primaryEnabled);
            primary.setText(decision.primaryLabel);
            primary.setOnClickListener(v -> onPrimary(status, decision.action));
            Button alternate = row.findViewById(R.id.item_home_alternate);
            styleButton(alternate, false);
            alternate.setVisibility(decision.showAlternate ? View.VISIBLE : View.GONE);
            alternate.setText(decision.alternateLabel);
            alternate.setOnClickListener(v -> LoadingActivity.launch(this, status.packageName, 0));
            appList.addView(row);
        }
    }

    private void onPrimary(AppStatus status, GameLaunchPolicy.DecisionAction action) {
        switch (action) {
            case LAUNCH:
                LoadingActivity.launch(this, status.packageName, 0);
                break;
            case PUT_IN_HYPER:
            case UPDATE_GAME_IN_HYPER:
                putIn(status);
                break;
            case UPDATE_HYPER_APP:
                HostUpdateDialogs.checkForUpdates(this);
                break;
            case DIAGNOSE:
                StartupDiagnosticsActivity.start(this);
                break;
            case RESCAN:
            default:
                loadGames();
                break;
        }
    }

    /** Installs the device's copy of the game into the space, then reads the state again. */
    private void putIn(AppStatus status) {
        Context appContext = getApplicationContext();
        AsyncTaskRunner.create()
                .submit(() -> {
                    ApplicationInfo info = appContext.getPackageManager()
                            .getApplicationInfo(status.packageName, 0);
                    return SpaceRuntime.get().installPackage(info.sourceDir, 4);
                })
                .onSuccess(result -> {
                    Toast.makeText(appContext, result != null && result.success
                            ? appContext.getString(R.string.home_put_in_done, status.appLabel)
                            : appContext.getString(R.string.home_put_in_failed, status.appLabel,
                                    result == null ? null : result.error),
                            Toast.LENGTH_LONG).show();
                    loadGames();
                });
    }

    private void styleButton(Button button, boolean filled) {
        ThemeColors colors = ThemeColors.getInstance();
        button.setAllCaps(false);
        button.setTextColor(filled ? colors.getOverlayColor() : colors.getPrimaryIconColor());
        button.setBackground(filled
                ? DrawableFactory.createDefaultRoundedDrawable(getResources(), 7.0f)
                : DrawableFactory.createBorderDrawable(getResources(), false, 7.0f));
    }

    private void applyTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        getWindow().setStatusBarColor(colors.getSheetColor());
        getWindow().setNavigationBarColor(colors.getSheetColor());
        findViewById(R.id.home_root).setBackgroundColor(colors.getSheetColor());
        ((TextView) findViewById(R.id.home_title)).setTextColor(colors.getHeaderColor());
        int[] buttons = {R.id.home_settings, R.id.home_task_manage, R.id.home_check_update,
                R.id.home_telegram, R.id.home_discord};
        for (int id : buttons) {
            styleButton(findViewById(id), false);
        }
    }
}
