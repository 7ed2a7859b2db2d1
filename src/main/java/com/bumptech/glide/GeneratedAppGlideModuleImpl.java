package com.bumptech.glide;

import androidx.annotation.NonNull;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.multi.appspace.app.glide.GlideRequests;
import com.multi.appspace.app.glide.IconGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by this name when it starts, written by hand in place of the one its
 * annotation processor makes: it applies {@link IconGlideModule} and makes every request manager a
 * {@link GlideRequests}, as GlideApp expects.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final IconGlideModule appGlideModule = new IconGlideModule();

    /** Glide calls this constructor by reflection with the application context. */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
