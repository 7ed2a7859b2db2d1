package com.multi.appspace.app.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.multi.appspace.R;
import com.multi.appspace.app.abs.ui.BaseActivity;

/**
 * The about screen: the app's name and version, in the app's chosen language.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_about);
        setContentView(R.layout.activity_about);
        TextView versionView = findViewById(R.id.about_version);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(getString(R.string.about_version, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always known; the version line stays empty otherwise.
        }
    }
}
