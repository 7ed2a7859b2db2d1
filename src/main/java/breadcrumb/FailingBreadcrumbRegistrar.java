package breadcrumb;

import a.i0_2;

import com.google.firebase.crashlytics.internal.f_2;

/**
 * Failing {@code BreadcrumbRegistrar}
 */
public class FailingBreadcrumbRegistrar implements BreadcrumbRegistrar {
    @Override
    public void register(@i0_2 BreadcrumbHandler handler) {
        f_2.f().b("Could not register handler for breadcrumbs events.");
    }
}
