/*
 * Hosts a preference screen whose entries open dialogs and activities for clearing or removing
 * guest packages, choosing the language, startup diagnostics, about and a runtime reboot. The
 * activity wraps its base context with LocaleSettings and adds the fragment only on first
 * creation. The fragment binds its preferences to a shared prefs file, finds each one by key, and
 * wires a click listener only when that key exists in the XML. Clear and remove share one flow:
 * showHyperPackageChoice picks an installed guest package, then showClearOrRemoveDialog asks for
 * confirmation before calling InstallManager and toasting the result message.
 */
package com.multi.appspace.app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.multi.appspace.R;
import com.multi.appspace.app.product.AppStatus;
import com.multi.appspace.app.product.GuestPackageNames;
import com.multi.appspace.app.product.InstallManager;
import com.multi.appspace.app.product.LocaleSettings;
import com.multi.appspace.app.product.StartupDiagnosticsActivity;
import com.multi.appspace.app.splash.SplashActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.util.ArrayList;

public class SettingsActivity extends Activity {

    public static final String KEY_ADVANCE_SETTINGS_DIRECTLY_BACK = "advance_settings_directly_back";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens here, before onCreate reads any resources such as the title string, so
        // the wrapped context is the one every later lookup sees.
        super.attachBaseContext(LocaleSettings.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        // After recreation the FragmentManager restores the existing fragment itself, so replacing
        // again would build a second instance for nothing.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        private static final String KEY_OVERLAY_PERMISSION = "settings_overlay_permission";
        private static final String KEY_LANGUAGE = "settings_language";
        private static final String KEY_STARTUP_DIAGNOSTICS = "settings_startup_diagnostics";
        private static final String KEY_NTE_CLEAR_DATA = "settings_nte_clear_data";
        private static final String KEY_NTE_REMOVE = "settings_nte_remove";
        private static final String KEY_TOOLS_MEMORY = "settings_tools_memory";
        private static final String KEY_ABOUT = "settings_about";
        private static final String KEY_REBOOT = "settings_reboot";

        private Preference mOverlayPreference;

        /**
         * Collects the packages in GuestPackageNames.PACKAGES whose AppStatus reports vaInstalled.
         * With none it shows a toast, with exactly one it goes straight to confirmation, and with
         * several it shows a picker titled by the given title. The title is used only in that last
         * case.
         */
        private void showHyperPackageChoice(String title, final boolean clearData) {
            final Activity activity = getActivity();
            if (activity == null) return;
            // labels and pkgs are filled together, so a dialog index which picks the same position
            // in both lists.
            ArrayList<String> labels = new ArrayList<>();
            final ArrayList<String> pkgs = new ArrayList<>();
            for (String pkg : GuestPackageNames.PACKAGES) {
                AppStatus st = AppStatus.load(activity, pkg);
                if (st.vaInstalled) {
                    pkgs.add(pkg);
                    // A missing version name is shown as "?" rather than failing the format.
                    labels.add(getString(R.string.settings_hyper_pkg_line, st.appLabel,
                            st.vaVersionName != null ? st.vaVersionName : "?"));
                }
            }
            if (pkgs.isEmpty()) {
                Toast.makeText(activity, R.string.settings_no_nte_in_hyper, Toast.LENGTH_SHORT).show();
                return;
            }
            // With a single candidate the picker is skipped, so title goes unused on this path.
            if (pkgs.size() == 1) {
                showClearOrRemoveDialog(pkgs.get(0), clearData);
                return;
            }
            final String[] items = labels.toArray(new String[0]);
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(items, (dialog, which) -> onHyperPackageSelected(pkgs, clearData, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * Shows a single-choice list of the five language keys. The keys and labels arrays must
         * stay aligned by index, because the chosen index is read back from keys in
         * onLanguageSelected.
         */
        private void showLanguageDialog() {
            final Activity activity = getActivity();
            if (activity == null) return;
            final String[] keys = {
                    "system",
                    "zh-CN",
                    "zh-Hant",
                    "en",
                    "ja"
            };
            final String[] labels = {
                    LocaleSettings.getLanguageLabel(activity, "system"),
                    LocaleSettings.getLanguageLabel(activity, "zh-CN"),
                    LocaleSettings.getLanguageLabel(activity, "zh-Hant"),
                    LocaleSettings.getLanguageLabel(activity, "en"),
                    LocaleSettings.getLanguageLabel(activity, "ja")
            };
            String current = LocaleSettings.getLanguage(activity);
            // Defaults to index 0, "system", when the stored language matches no key. A stored
            // value of "en" checks index 3.
            int checked = 0;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(current)) {
                    checked = i;
                    break;
                }
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_language)
                    .setSingleChoiceItems(labels, checked, (dialog, which) -> onLanguageSelected(activity, keys, dialog, which))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        /**
         * clearData chooses between the clear and the remove texts and actions. The InstallManager
         * call runs only from the positive button, and cancel does nothing.
         */
        private void showClearOrRemoveDialog(final String pkg, final boolean clearData) {
            final Activity activity = getActivity();
            if (activity == null) return;
            if (clearData) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.nte_clear_title)
                        .setMessage(R.string.nte_clear_message)
                        .setPositiveButton(R.string.nte_action_clear, (d, w) -> clearPackageData(activity, pkg, d, w))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.nte_remove_title)
                        .setMessage(R.string.nte_remove_message)
                        .setPositiveButton(R.string.nte_action_remove, (d, w) -> removePackageData(activity, pkg, d, w))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 与启动器相同的 prefs 文件
            getPreferenceManager().setSharedPreferencesName("com.android.launcher3.prefs");
            addPreferencesFromResource(R.xml.settings_preferences);
            mOverlayPreference = findPreference(KEY_OVERLAY_PERMISSION);
            Preference memoryPref = findPreference(KEY_TOOLS_MEMORY);
            Preference aboutPref = findPreference(KEY_ABOUT);
            Preference rebootPref = findPreference(KEY_REBOOT);
            Preference clearPref = findPreference(KEY_NTE_CLEAR_DATA);
            Preference removePref = findPreference(KEY_NTE_REMOVE);
            Preference diagPref = findPreference(KEY_STARTUP_DIAGNOSTICS);

            // Each preference may be absent from settings_preferences. The null checks leave a
            // missing entry unwired rather than crashing.
            if (mOverlayPreference != null) {
                // The title and summary set here replace whatever the XML declares for this key.
                mOverlayPreference.setTitle(R.string.settings_tool_ball_title);
                mOverlayPreference.setSummary(R.string.settings_tool_ball_summary);
                mOverlayPreference.setOnPreferenceClickListener(this::onToolBallClick);
            }
            if (memoryPref != null) {
                memoryPref.setSummary(R.string.settings_tool_panel_summary);
                memoryPref.setOnPreferenceClickListener(this::onToolPanelClick);
            }
            if (clearPref != null) {
                clearPref.setOnPreferenceClickListener(this::onClearDataClick);
            }
            if (removePref != null) {
                removePref.setOnPreferenceClickListener(this::onRemoveClick);
            }
            if (diagPref != null) {
                diagPref.setOnPreferenceClickListener(this::onStartupDiagnosticsClick);
            }

            Preference languagePref = findPreference(KEY_LANGUAGE);
            if (languagePref != null) {
                // The summary is filled only while an activity is attached. The click listener is
                // set either way.
                Activity activity = getActivity();
                if (activity != null) {
                    languagePref.setSummary(LocaleSettings.getLanguageLabel(activity,
                            LocaleSettings.getLanguage(activity)));
                }
                languagePref.setOnPreferenceClickListener(this::onLanguageClick);
            }
            if (aboutPref != null) {
                aboutPref.setOnPreferenceClickListener(this::onAboutClick);
            }
            if (rebootPref != null) {
                rebootPref.setOnPreferenceClickListener(this::onRebootClick);
            }
        }

        /**
         * The tool ball and tool panel entries only show a long toast. Returning true marks the
         * click as handled.
         */
        private boolean onToolBallClick(Preference preference) {
            Toast.makeText(getActivity(), R.string.settings_tool_ball_toast, Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean onToolPanelClick(Preference preference) {
            Toast.makeText(getActivity(), R.string.settings_tool_panel_toast, Toast.LENGTH_LONG).show();
            return true;
        }

        private boolean onClearDataClick(Preference preference) {
            showHyperPackageChoice(getString(R.string.nte_menu_clear_data), true);
            return true;
        }

        private boolean onRemoveClick(Preference preference) {
            showHyperPackageChoice(getString(R.string.nte_menu_remove), false);
            return true;
        }

        private boolean onStartupDiagnosticsClick(Preference preference) {
            // getActivity() may be null if the fragment is detached. That value is passed on as
            // is.
            StartupDiagnosticsActivity.start(getActivity());
            return true;
        }

        private boolean onLanguageClick(Preference preference) {
            showLanguageDialog();
            return true;
        }

        private boolean onAboutClick(Preference preference) {
            // The launch goes through the startActivity override below, so a failure becomes a
            // toast.
            startActivity(new Intent(getActivity(), AboutActivity.class));
            return false;
        }

        /**
         * Returns false without a dialog when no activity is attached. Otherwise the reboot runs
         * only after the user confirms.
         */
        private boolean onRebootClick(Preference preference) {
            Activity activity = getActivity();
            if (activity == null) return false;
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.settings_reboot_title)
                    .setMessage(R.string.settings_reboot_content)
                    .setPositiveButton(android.R.string.yes, (d, w) -> rebootDevice(activity, d, w))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return true;
        }

        private void onHyperPackageSelected(ArrayList<String> pkgs, boolean clearData, DialogInterface d, int which) {
            // which indexes pkgs, which is in the same order as the labels shown in the picker.
            showClearOrRemoveDialog(pkgs.get(which), clearData);
        }

        /**
         * Stores the chosen key and dismisses the dialog. It then restarts at SplashActivity with
         * CLEAR_TASK and NEW_TASK, so every activity in the task is discarded and rebuilt from the
         * start. Finishing this activity as well keeps it from surviving the switch.
         */
        private static void onLanguageSelected(Activity activity, String[] keys, DialogInterface d, int which) {
            LocaleSettings.setLanguage(activity, keys[which]);
            d.dismiss();
            Toast.makeText(activity, R.string.settings_language_changed, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        }

        private static void clearPackageData(Activity activity, String pkg, DialogInterface d, int which) {
            // The InstallManager call runs in the click callback on the main thread, and its
            // result message is shown directly.
            Toast.makeText(activity, InstallManager.clearData(activity, pkg).message, Toast.LENGTH_SHORT).show();
        }

        private static void removePackageData(Activity activity, String pkg, DialogInterface d, int which) {
            Toast.makeText(activity, InstallManager.remove(activity, pkg).message, Toast.LENGTH_SHORT).show();
        }

        private static void rebootDevice(Activity activity, DialogInterface d, int which) {
            // The toast is shown after reboot() returns.
            SpaceRuntime.get().reboot();
            Toast.makeText(activity, R.string.reboot_tips_1, Toast.LENGTH_SHORT).show();
        }

        /**
         * Catches any Throwable from the launch, such as a missing target activity. It shows a
         * toast and prints the stack trace instead of letting the fragment crash.
         */
        @Override
        public void startActivity(Intent intent) {
            try {
                super.startActivity(intent);
            } catch (Throwable e) {
                Toast.makeText(getActivity(), com.multi.appspace.R.string.activity_launch_failed, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
}
