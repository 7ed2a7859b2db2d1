/*
 * Shows an app's icon in an ImageView, found by package name or by APK path. It builds the
 * prefixed strings that PackageIconFetcher recognises, and placeHolder is shown until the icon
 * arrives.
 */
package com.multi.appspace.app.glide;

import androidx.annotation.DrawableRes;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PackageIconLoader {

    public static void loadIconByPackageName(Context context, String packageName,
                                             ImageView imageView, @DrawableRes int placeHolder) {
        // Disk caching is off, so each load that misses the memory cache reads the icon from the
        // package manager again.
        GlideApp.withContext(context).load("data:packageName/" + packageName)
                .placeholder(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

    public static void loadIconByFilePath(Context context, String filePath,
                                          ImageView imageView, @DrawableRes int placeHolder) {
        GlideApp.withContext(context).load("data:packageFilePath/" + filePath)
                .placeholder(placeHolder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }

}
