package com.multi.appspace.app.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.BaseActivity;
import com.multi.appspace.app.product.CommunityLinks;
import com.multi.appspace.app.product.GuestPackageNames;
import com.multi.appspace.app.product.HostUpdateDialogs;
import com.multi.appspace.app.settings.SettingsActivity;

import app.theme.DrawableFactory;
import app.theme.ThemeColors;

/**
 * The home screen: one row per guest game the app is made for, a way to Settings and to the
 * update check, and the community links.
 */
public class NewHomeActivity extends BaseActivity {

    private LinearLayout appList;

    public static void start2(Activity activity) {
        activity.startActivity(new Intent(activity, NewHomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        appList = findViewById(R.id.home_app_list);
        findViewById(R.id.home_settings).setOnClickListener(
                v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.home_check_update).setOnClickListener(
                v -> HostUpdateDialogs.checkForUpdates(this));
        findViewById(R.id.home_telegram).setOnClickListener(
                v -> CommunityLinks.openTelegram(this));
        findViewById(R.id.home_discord).setOnClickListener(
                v -> CommunityLinks.openDiscord(this));
        applyTheme();
        showGames();
    }

    private void showGames() {
        ThemeColors colors = ThemeColors.getInstance();
        Resources resources = getResources();
        LayoutInflater inflater = LayoutInflater.from(this);
        appList.removeAllViews();
        for (String packageName : GuestPackageNames.PACKAGES) {
            View row = inflater.inflate(R.layout.item_home_app, appList, false);
            row.setBackground(DrawableFactory.createRoundedDrawable(resources,
                    colors.getRowColor(false), 10.0f, colors.getSurfaceColor()));
            TextView label = row.findViewById(R.id.item_home_label);
            label.setText(LoadingActivity.labelOf(this, packageName));
            label.setTextColor(colors.getScrimColor());
            appList.addView(row);
        }
    }

    private void applyTheme() {
        ThemeColors colors = ThemeColors.getInstance();
        Resources resources = getResources();
        getWindow().setStatusBarColor(colors.getSheetColor());
        getWindow().setNavigationBarColor(colors.getSheetColor());
        findViewById(R.id.home_root).setBackgroundColor(colors.getSheetColor());
        ((TextView) findViewById(R.id.home_title)).setTextColor(colors.getHeaderColor());
        int[] buttons = {R.id.home_settings, R.id.home_check_update, R.id.home_telegram,
                R.id.home_discord};
        for (int id : buttons) {
            Button button = findViewById(id);
            button.setAllCaps(false);
            button.setTextColor(colors.getPrimaryIconColor());
            button.setBackground(DrawableFactory.createBorderDrawable(resources, false, 7.0f));
        }
    }
}
