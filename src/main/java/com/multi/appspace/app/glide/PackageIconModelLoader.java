package com.multi.appspace.app.glide;

import androidx.annotation.NonNull;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * Turns a "data:packageName/..." or "data:packageFilePath/..." string into a load of that
 * package's icon through {@link PackageIconFetcher}; other strings are left to Glide's own loaders.
 */
public class PackageIconModelLoader implements ModelLoader<String, InputStream> {
    private final Context context;

    public PackageIconModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height,
                                               @NonNull Options options) {
        return new LoadData<>(new ObjectKey(model), new PackageIconFetcher(context, model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        return model.startsWith("data:packageName/") || model.startsWith("data:packageFilePath/");
    }
}
