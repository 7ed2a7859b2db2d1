package com.multi.appspace.runtime.client.fixer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class ActivityAppearanceFixer {

    private ActivityAppearanceFixer() {
    }

    public static void fix(Activity activity) {
        Context context = activity.getBaseContext();
        try {
            // Reads the activity's theme window attributes so a wallpaper-backed theme still gets
            // the wallpaper drawn as its window background.
            TypedArray a = activity.obtainStyledAttributes(
                internalres.ResourceIds.StyleableIds.Window.get());
            if (a != null) {
                try {
                    if (a.getBoolean(internalres.ResourceIds.StyleableIds.Window_windowShowWallpaper.get(), false)) {
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
                        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                        Window window = activity.getWindow();
                        window.setBackgroundDrawable(wallpaperDrawable);
                    }
                } finally {
                    // Recycle is reached whether or not an exception was thrown above.
                    a.recycle();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Intent intent = activity.getIntent();
        PackageItemInfo appInfo = context.getApplicationInfo();
        PackageManager pm = activity.getPackageManager();
        // Only the root activity of a task sets the recents label and icon, so later activities in
        // the same task keep it.
        if (intent != null && activity.isTaskRoot()) {
            try {
                // Appending "" turns the loaded CharSequence into a String.
                String label = appInfo.loadLabel(pm) + "";
                Drawable icon = appInfo.loadIcon(pm);
                Bitmap bitmap = null;
                // Icons that are not BitmapDrawable, such as vector or adaptive ones, leave bitmap
                // null, so the entry gets a label but no icon.
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                }
                ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(label, bitmap);
                activity.setTaskDescription(td);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
