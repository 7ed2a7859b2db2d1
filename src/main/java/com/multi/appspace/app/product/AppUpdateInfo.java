package com.multi.appspace.app.product;

import java.net.URI;

/**
 * The host update policy: the newest host release (versionCode and name), the version codes below
 * which an installed host must update (requiredBelow) or is offered the update (optionalBelow), the
 * texts shown with it, the https download page, and where the policy came from.
 */
final class AppUpdateInfo {

    /** What the policy asks of an installed host version. */
    enum UpdateStatus {
        REQUIRED,
        OPTIONAL,
        UP_TO_DATE
    }

    private static final String BASELINE_SOURCE = "baked-in";

    final int versionCode;
    final String name;
    final int requiredBelow;
    final int optionalBelow;
    final String title;
    final String notes;
    final String downloadUrl;
    final String source;
    /** When HostUpdateManager accepted this policy; 0 for one it never accepted. */
    final long acceptedAtMs;

    AppUpdateInfo(int versionCode, String name, int requiredBelow, int optionalBelow,
                  String title, String notes, String downloadUrl, String source,
                  long acceptedAtMs) {
        this.versionCode = versionCode;
        this.name = name;
        this.requiredBelow = requiredBelow;
        this.optionalBelow = optionalBelow;
        this.title = title;
        this.notes = notes;
        this.downloadUrl = downloadUrl;
        this.source = source;
        this.acceptedAtMs = acceptedAtMs;
    }

    /**
     * The policy a build holds for itself: it is the newest release it knows of, nothing is
     * required or offered, and there is no download page.
     */
    static AppUpdateInfo createBaseline(int versionCode, String versionName) {
        return new AppUpdateInfo(versionCode, versionName, 0, versionCode,
                null, null, null, BASELINE_SOURCE, 0L);
    }

    UpdateStatus statusFor(int installedVersionCode) {
        if (installedVersionCode < requiredBelow) {
            return UpdateStatus.REQUIRED;
        }
        if (installedVersionCode < optionalBelow) {
            return UpdateStatus.OPTIONAL;
        }
        return UpdateStatus.UP_TO_DATE;
    }

    AppUpdateInfo withSource(String newSource, long acceptedAt) {
        return new AppUpdateInfo(versionCode, name, requiredBelow, optionalBelow,
                title, notes, downloadUrl, newSource, acceptedAt);
    }

    /**
     * The codes must be ordered 0 <= requiredBelow <= optionalBelow <= versionCode, since an
     * update that is required is also offered and nothing newer than the newest release can be
     * offered. A download page, when given, must be https, and the source must be named.
     */
    boolean isConsistent() {
        return versionCode > 0
                && requiredBelow >= 0
                && requiredBelow <= optionalBelow
                && optionalBelow <= versionCode
                && (downloadUrl == null || downloadUrl.isEmpty() || isHttpsUrl(downloadUrl))
                && source != null && !source.isEmpty();
    }

    boolean hasDownloadUrl() {
        return isHttpsUrl(downloadUrl);
    }

    /** True for an absolute https URL with a host. */
    static boolean isHttpsUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
