package breadcrumb;

import androidx.annotation.Nullable;

public interface BreadcrumbRegistrar {
    /** A handler that will be called with breadcrumb events. */
    void register(@Nullable BreadcrumbHandler handler);
}
