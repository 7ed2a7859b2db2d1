package breadcrumb;

import a.h0_2;

public interface BreadcrumbHandler {
    void onBreadcrumb(@h0_2 String breadcrumb);
}
