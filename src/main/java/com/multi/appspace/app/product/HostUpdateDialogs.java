/*
 * Drives the user-facing update check. checkForUpdates shows a checking toast, calls
 * HostUpdateManager.checkNow and hands the result to handleUpdateResult when it arrives. That
 * handler checks the Activity again, then maps the result to RequiredUpdateActivity, an
 * optional-update dialog, a failure toast or a latest-version dialog. Both dialogs build their
 * text through buildUpdateMessage, which is also public.
 */
package com.multi.appspace.app.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.multi.appspace.R;

public final class HostUpdateDialogs {

    private HostUpdateDialogs() {
    }

    /**
     * Returns without a toast or a check when the Activity is null, finishing or destroyed.
     */
    public static void checkForUpdates(Activity activity) {
        if (!isActivityAlive(activity)) {
            return;
        }
        Toast.makeText(
                activity,
                R.string.host_update_checking,
                Toast.LENGTH_SHORT
        ).show();
        HostUpdateManager.checkNow(result -> handleUpdateResult(activity, result));
    }

    private static void handleUpdateResult(
            Activity activity,
            HostUpdateManager.UpdateResult result
    ) {
        // The result arrives after the check completes, so the Activity may have finished in the
        // meantime; if it has, no UI is shown.
        if (!isActivityAlive(activity)) {
            return;
        }
        // The requirement is tested before the result code, so REQUIRED or OPTIONAL wins even when
        // the code is FAILED or UNAVAILABLE. Only when neither applies do those codes choose a
        // toast, and any other result shows the latest-version dialog.
        if (result.requirement == AppUpdateInfo.UpdateStatus.REQUIRED) {
            RequiredUpdateActivity.start(activity);
            return;
        }
        if (result.requirement == AppUpdateInfo.UpdateStatus.OPTIONAL) {
            showOptionalUpdateDialog(activity, result.policy);
            return;
        }
        if (result.code == HostUpdateManager.ResultCode.FAILED) {
            Toast.makeText(
                    activity,
                    R.string.host_update_check_failed,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (result.code == HostUpdateManager.ResultCode.UNAVAILABLE) {
            Toast.makeText(
                    activity,
                    R.string.host_update_service_unavailable,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        showLatestVersionDialog(activity, result.policy);
    }

    /**
     * A false return from openUpdateUrlForCurrent shows a long open-failed toast; the dialog
     * closes either way.
     */
    private static void openUpdatePage(Activity activity,
                                       DialogInterface dialog,
                                       int which) {
        if (!HostUpdateManager.openUpdateUrlForCurrent(activity)) {
            Toast.makeText(
                    activity,
                    R.string.host_update_open_failed,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Returns an empty string for a null activity or policy, and otherwise the StringBuilder
     * itself. The latest version is policy.name, or optionalBelow as text when the name is empty,
     * e.g. 42 gives "42". includeMessage adds policy.title, or the formatted optional message when
     * the title is empty. Release notes are appended in both modes.
     */
    public static CharSequence buildUpdateMessage(Activity activity,
                                                  AppUpdateInfo policy,
                                                  boolean includeMessage) {
        if (activity == null || policy == null) {
            return "";
        }
        String latest = !TextUtils.isEmpty(policy.name)
                ? policy.name
                : String.valueOf(policy.optionalBelow);
        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(
                R.string.host_update_check_version_line,
                HostUpdateManager.getVersionName(),
                latest
        ));
        if (includeMessage) {
            String body = !TextUtils.isEmpty(policy.title)
                    ? policy.title
                    : activity.getString(R.string.host_update_optional_message, latest);
            if (!TextUtils.isEmpty(body)) {
                builder.append("\n\n").append(body);
            }
        }
        appendReleaseNotes(activity, builder, policy);
        return builder;
    }

    /**
     * Non-empty notes are preceded by a blank line, a localized heading and a newline; empty notes
     * add nothing.
     */
    private static void appendReleaseNotes(Activity activity,
                                           StringBuilder builder,
                                           AppUpdateInfo policy) {
        if (TextUtils.isEmpty(policy.notes)) {
            return;
        }
        builder.append("\n\n")
                .append(activity.getString(R.string.host_update_release_notes_title))
                .append('\n')
                .append(policy.notes);
    }

    private static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void showOptionalUpdateDialog(Activity activity, AppUpdateInfo policy) {
        CharSequence message = buildUpdateMessage(activity, policy, true);
        // The negative button has no listener, so Later only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.host_update_available_title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.host_update_now,
                        (dialog, which) -> openUpdatePage(activity, dialog, which)
                )
                .setNegativeButton(R.string.host_update_later, null)
                .show();
    }

    private static void showLatestVersionDialog(Activity activity, AppUpdateInfo policy) {
        // Without includeMessage, the dialog shows just the version line and any release notes.
        CharSequence message = buildUpdateMessage(activity, policy, false);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.host_update_check_latest_title)
                .setMessage(message)
                .setPositiveButton(R.string.host_update_close, null)
                .show();
    }
}
