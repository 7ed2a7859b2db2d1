/*
 * Registrar that accepts any handler, including null, but never stores or calls it. It only writes
 * a debug message through the Crashlytics logger.
 */
package breadcrumb;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.internal.Logger;

/**
 * Failing {@code BreadcrumbRegistrar}
 */
public class FailingBreadcrumbRegistrar implements BreadcrumbRegistrar {
    @Override
    public void register(@Nullable BreadcrumbHandler handler) {
        Logger.getLogger().d("Could not register handler for breadcrumbs events.");
    }
}
