/*
 * Produces an app icon as an in-memory PNG stream for Glide, from a string that names either an
 * installed package (data:packageName/) or an APK file (data:packageFilePath/). loadData runs the
 * whole chain on the calling thread. findPackageInfo picks the lookup by prefix, loadIcon asks the
 * package manager for the icon, and toInputStream renders it to a bitmap and compresses it. The
 * stream is kept in a field so cleanup can close it after Glide has read it.
 */
package com.multi.appspace.app.glide;

import androidx.annotation.NonNull;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.multi.appspace.runtime.helper.utils.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches an application's icon as a PNG stream, addressed either by package name
 * ("data:packageName/...") or by APK file path ("data:packageFilePath/...").
 */
public class PackageIconFetcher implements DataFetcher<InputStream> {
    private final static String TAG = "f";

    /**
     * Application context taken in the constructor, so the fetcher does not keep the caller's
     * context.
     */
    private Context context;
    private String dataUri;
    /**
     * Set by loadData and closed by cleanup; it stays null when no icon was found.
     */
    private InputStream inputStream;

    public PackageIconFetcher(Context context, String dataUri) {
        this.context = context.getApplicationContext();
        this.dataUri = dataUri;
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables with no intrinsic size report -1 here; clamping to 1 gives a 1 by 1
            // bitmap, because createBitmap rejects a width or height of zero or less.
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicWidth <= 0 ) {
                intrinsicWidth = 1;
            }
            if (intrinsicHeight <= 0) {
                intrinsicHeight = 1;
            }
            Bitmap bitmap = Bitmap.createBitmap( intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas(bitmap);
            // Bounds must cover the canvas, or the drawable draws at whatever bounds it had
            // before, which may be empty.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    private InputStream toInputStream(Drawable drawable) {
        Bitmap bitmap = toBitmap(drawable);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored; the whole image is buffered in
        // memory before the stream is returned.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    private PackageInfo findPackageInfo() throws PackageManager.NameNotFoundException {
        if (dataUri.startsWith("data:packageName/")) {
            // Flag 0 asks for no extra package data; an unknown package throws
            // NameNotFoundException, which loadIcon catches.
            return context.getPackageManager().getPackageInfo(stripPrefix("data:packageName/"), 0);
        } else if (dataUri.startsWith("data:packageFilePath/")) {
            String path = stripPrefix("data:packageFilePath/");
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                // Package info read from an archive carries no source paths, and without them
                // loading the icon cannot reach the APK's resources, so both are pointed at the
                // file.
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
            }
            return info;
        } else {
            return null;
        }
    }

    private String stripPrefix(String prefix) {
        // replaceAll treats prefix as a regular expression and removes every match; for
        // data:packageName/com.example.app this leaves com.example.app.
        return dataUri.replaceAll(prefix, "");
    }

    private InputStream loadIcon() {
        Drawable icon = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = findPackageInfo();
            // An unrecognised prefix gives null and ends the load here with no stream.
            if(packageInfo == null) {
                return null;
            }
            // A null applicationInfo from an archive throws NullPointerException here, which this
            // method does not catch, so it reaches the handler in loadData.
            icon = packageInfo.applicationInfo.loadIcon(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing package leaves icon null after the catch, so the method returns null instead
        // of throwing.
        if(icon == null) {
            return null;
        }
        return toInputStream(icon);
    }

    @Override
    public void loadData(@NonNull Priority priority,
                         @NonNull DataCallback<? super InputStream> callback) {
        try {
            // The icon is loaded on the calling thread before any callback runs; a null from
            // loadIcon is still passed to onDataReady rather than reported through onLoadFailed.
            inputStream = loadIcon();
        } catch (Exception e) {
            LogHelper.error(TAG, "Failed to load data from asset manager", e);
            callback.onLoadFailed(e);
            return;
        }
        callback.onDataReady(inputStream);
    }

    @Override
    public void cleanup() {
        // Nothing to close when loadData produced no stream.
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            // Ignored.
        }
    }

    /**
     * Loading ends inside loadData before it returns, so there is no work in flight to stop.
     */
    @Override
    public void cancel() {
        // Do nothing.
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // LOCAL tells Glide the data came from the device rather than from the network or a cache.
        return DataSource.LOCAL;
    }

}
