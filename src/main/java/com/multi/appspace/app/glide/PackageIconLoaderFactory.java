/*
 * Supplies Glide with a String-to-InputStream model loader, giving each build call a new
 * PackageIconModelLoader bound to the context passed at construction; the factory keeps no other
 * state, so teardown has nothing to release.
 */
package com.multi.appspace.app.glide;

import androidx.annotation.NonNull;

import android.content.Context;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class PackageIconLoaderFactory implements ModelLoaderFactory<String, InputStream> {
    private Context context;

    public PackageIconLoaderFactory(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public ModelLoader<String, InputStream> build(
            @NonNull MultiModelLoaderFactory multiFactory) {
        return new PackageIconModelLoader(context);
    }

    @Override
    public void teardown() {
        // Do nothing.
    }

}
