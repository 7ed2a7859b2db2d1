package com.multi.appspace.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.multi.appspace.Host;
import com.multi.appspace.R;
import com.multi.appspace.app.product.GuestPackageNames;
import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.app.home.NewHomeActivity;
import com.multi.appspace.app.splash.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsActivityTest {

    @Test
    public void languageChangeComesBackThroughSplashInIt() {
        Host host = Host.boot("main", System.out);
        host.start(new Intent(host.app, SettingsActivity.class)).run(200);
        PreferenceFragment fragment = (PreferenceFragment) host.top().getFragmentManager()
                .findFragmentById(android.R.id.content);
        Preference language = fragment.findPreference("settings_language");
        language.getOnPreferenceClickListener().onPreferenceClick(language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(4);
        host.run(2000);

        assertEquals(SplashActivity.class, host.activities.get(1).getClass());
        assertEquals(NewHomeActivity.class, host.top().getClass());
        assertEquals("ja", host.top().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void clearThenRemoveActOnTheInstalledGame() {
        Host host = Host.boot("main", System.out);
        String game = GuestPackageNames.PACKAGES.get(0);
        assertTrue(SpaceRuntime.get().installPackage(new File("target/guest-nte.apk").getPath(), 4).success);
        host.start(new Intent(host.app, SettingsActivity.class)).run(200);
        PreferenceFragment fragment = (PreferenceFragment) host.top().getFragmentManager()
                .findFragmentById(android.R.id.content);
        String label = host.app.getString(R.string.guest_label_nte);
        for (String key : new String[] {"settings_nte_clear_data", "settings_nte_remove"}) {
            Preference entry = fragment.findPreference(key);
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.run(200);
        }

        assertEquals(host.app.getString(R.string.nte_remove_done, label), ShadowToast.getTextOfLatestToast());
        assertFalse(SpaceRuntime.get().isInstalled(game));
    }
}
