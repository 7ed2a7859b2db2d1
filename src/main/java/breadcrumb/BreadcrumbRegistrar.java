package breadcrumb;

import a.i0_2;

public interface BreadcrumbRegistrar {
    /** A handler that will be called with breadcrumb events. */
    void register(@i0_2 BreadcrumbHandler handler);
}
