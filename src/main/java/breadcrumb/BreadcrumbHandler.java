/*
 * Callback that receives each breadcrumb as a non-null string once it is registered through a
 * BreadcrumbRegistrar.
 */
package breadcrumb;

import androidx.annotation.NonNull;

public interface BreadcrumbHandler {
    void onBreadcrumb(@NonNull String breadcrumb);
}
