package com.multi.appspace.app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.AsyncTaskRunner;
import com.multi.appspace.app.abs.ui.BaseActivity;
import com.multi.appspace.app.product.LaunchTracker;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.ipc.ActivityManagerClient;

import app.theme.ThemeColors;

/**
 * Starts a guest app inside the space. {@link #launchApp} does the start and records each
 * outcome with LaunchTracker (the launch events the startup diagnostics read); {@link #launch}
 * shows this screen ("Opening …") while it runs, then closes it.
 */
public class LoadingActivity extends BaseActivity {

    private static final String EXTRA_PACKAGE = "pkg";
    private static final String EXTRA_USER_ID = "user_id";

    /** Opens this screen, which starts the package for the given space user and then closes. */
    public static void launch(Context context, String packageName, int userId) {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.putExtra(EXTRA_PACKAGE, packageName);
        intent.putExtra(EXTRA_USER_ID, userId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the package's launcher activity in the space. True once the start is accepted; false
     * when the package has no launch intent in the space or the start is refused or throws. It
     * calls the runtime server, so it blocks.
     */
    public static boolean launchApp(Context context, String packageName, int userId) {
        Intent intent = SpaceRuntime.get().getLaunchIntent(packageName, userId);
        if (intent == null) {
            LaunchTracker.reportFailure(context, packageName, userId, "launch_intent_missing", null);
            return false;
        }
        int result;
        try {
            result = ActivityManagerClient.getInstance().startActivityFor(intent, userId);
        } catch (Throwable e) {
            LaunchTracker.reportFailure(context, packageName, userId, "start_activity_exception", e);
            return false;
        }
        // Activity start results below 0 are errors.
        if (result < 0) {
            LaunchTracker.reportFailure(context, packageName, userId,
                    "start_activity_result_" + result, null);
            return false;
        }
        LaunchTracker.reportStartAccepted(context, packageName, userId);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String packageName = getIntent().getStringExtra(EXTRA_PACKAGE);
        final int userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        if (TextUtils.isEmpty(packageName)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_loading);
        ThemeColors colors = ThemeColors.getInstance();
        getWindow().setStatusBarColor(colors.getSheetColor());
        getWindow().setNavigationBarColor(colors.getSheetColor());
        findViewById(android.R.id.content).setBackgroundColor(colors.getSheetColor());
        final CharSequence label = labelOf(this, packageName);
        TextView text = findViewById(R.id.loading_text);
        text.setTextColor(colors.getScrimColor());
        text.setText(getString(R.string.loading_app, label));

        final Context appContext = getApplicationContext();
        AsyncTaskRunner.create()
                .submit(() -> launchApp(appContext, packageName, userId))
                .onSuccess(started -> {
                    if (!started) {
                        Toast.makeText(appContext, appContext.getString(R.string.loading_failed, label),
                                Toast.LENGTH_LONG).show();
                    }
                    finish();
                });
    }

    /** The name the device gives the package, or the package name when the device lacks it. */
    static CharSequence labelOf(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return info.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
