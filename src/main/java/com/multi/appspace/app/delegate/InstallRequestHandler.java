/*
 * Turns package requests from the space runtime into UI actions. An install request opens the
 * app's installer screen with the archive file as data. An uninstall request only shows a short
 * toast naming the package.
 */
package com.multi.appspace.app.delegate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.multi.appspace.R;
import com.multi.appspace.app.sys.InstallerActivity;
import com.multi.appspace.runtime.client.core.SpaceRuntime;

import java.io.File;

public class InstallRequestHandler implements SpaceRuntime.PackageRequestCallback {
    /**
     * The same context both launches the installer and builds the toast; the caller decides which
     * context is held.
     */
    private final Context context;

    public InstallRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onRequestInstall(String filePath) {
        try {
            Intent intent = new Intent(context, InstallerActivity.class);
            Uri data = Uri.fromFile(new File(filePath));
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the held context may not be an Activity, and Android
            // requires this flag when starting an activity from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            // Any failure to build or start the intent is only printed, and the request is then
            // dropped without notice to the user.
            throwable.printStackTrace();
        }
    }

    @Override
    public void onRequestUninstall(String pkg) {
        Toast.makeText(context, context.getString(R.string.uninstall_requested, pkg), Toast.LENGTH_SHORT).show();
    }
}
