package com.multi.appspace.runtime.helper.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for content handed to the app by other apps, and for the space's own folders.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns a local file path holding the content of uri. A file uri (or one without a scheme)
     * gives its own path; any other uri is copied into a new file in the cache directory. Returns
     * null when the content cannot be opened.
     */
    public static String getPathFromUri(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        File file;
        try {
            file = File.createTempFile("import_", ".apk", context.getCacheDir());
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        try (InputStream input = in; OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file.getAbsolutePath();
    }

    /** Deletes a file, or a folder with everything in it; a missing one is left as it is. */
    public static void deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        file.delete();
    }
}
