/*
 * Supplies two families of names. The METHOD_, EXTRA_ and STATE_ constants are fixed under
 * PACKAGE_NAME. The build methods instead prefix a caller-given host package through
 * buildQualifiedName, which joins hostPkg and a suffix with a dot and throws
 * IllegalArgumentException when hostPkg is null or empty; for example, buildAction("a.b", "OPEN")
 * returns "a.b.runtime.action.OPEN". isActionOfApp and isExtraKey test a string against the same
 * prefixes that the builders and constants produce.
 */
package app.runtime.protocol;

/**
 * Protocol constants and name builders for the runtime.
 */
public final class RuntimeProtocol {

    public static final String PACKAGE_NAME = "com.multi.appspace.runtime";

    /**
     * Appended to the host package by buildStubAction, with its trailing dot kept in the result.
     */
    public static final String STUB_PREFIX = "runtime.stub.";

    public static final String METHOD_INIT_PROCESS =
            PACKAGE_NAME + ".method.INIT_PROCESS";

    public static final String METHOD_RUNTIME_STATE_STATUS =
            PACKAGE_NAME + ".method.RUNTIME_STATE_STATUS";

    public static final String METHOD_RUNTIME_STATE_RETRY =
            PACKAGE_NAME + ".method.RUNTIME_STATE_RETRY";

    public static final String METHOD_FAKE_AMS_COMMAND =
            PACKAGE_NAME + ".method.FAKE_AMS_COMMAND";

    public static final String EXTRA_COMPONENT =
            PACKAGE_NAME + ".extra.COMPONENT";

    public static final String EXTRA_STUB_INTENT =
            PACKAGE_NAME + ".extra.STUB_INTENT";

    public static final String EXTRA_PRIVILEGE_PACKAGE =
            PACKAGE_NAME + ".extra.PRIVILEGE_PACKAGE";

    public static final String EXTRA_VUID =
            PACKAGE_NAME + ".extra.VUID";

    public static final String EXTRA_VPID =
            PACKAGE_NAME + ".extra.VPID";

    public static final String EXTRA_V3_CONTROL_INTENT =
            PACKAGE_NAME + ".extra.V3_CONTROL_INTENT";

    public static final String EXTRA_INFO =
            PACKAGE_NAME + ".extra.INFO";

    public static final String EXTRA_PROCESS_LAUNCH_TOKEN =
            PACKAGE_NAME + ".extra.PROCESS_LAUNCH_TOKEN";

    public static final String EXTRA_SPLASH =
            PACKAGE_NAME + ".extra.SPLASH";

    public static final String EXTRA_CREATOR =
            PACKAGE_NAME + ".extra.CREATOR";

    public static final String EXTRA_FAKE_AMS_RESULT =
            PACKAGE_NAME + ".extra.FAKE_AMS_RESULT";

    public static final String EXTRA_FAKE_AMS_INTENT =
            PACKAGE_NAME + ".extra.FAKE_AMS_INTENT";

    public static final String EXTRA_FAKE_AMS_PID =
            PACKAGE_NAME + ".extra.FAKE_AMS_PID";

    public static final String EXTRA_FAKE_AMS_PROCESS =
            PACKAGE_NAME + ".extra.FAKE_AMS_PROCESS";

    public static final String EXTRA_FAKE_AMS_PACKAGE =
            PACKAGE_NAME + ".extra.FAKE_AMS_PACKAGE";

    public static final String STATE_BOOTSTRAP =
            PACKAGE_NAME + ".state.BOOTSTRAP";

    public static final String STATE_DECISION =
            PACKAGE_NAME + ".state.DECISION";

    public static final String STATE_FAILURE =
            PACKAGE_NAME + ".state.FAILURE";

    public static final String STATE_FAILURE_MESSAGE =
            PACKAGE_NAME + ".state.FAILURE_MESSAGE";

    public static final String STATE_RETRY_READY =
            PACKAGE_NAME + ".state.RETRY_READY";

    /**
     * Relative to the host package, not to PACKAGE_NAME; every name from buildAction,
     * buildComponentAction and buildProtectedAction starts with it right after the host, so each
     * passes isActionOfApp.
     */
    private static final String ACTION_PREFIX =
            "runtime.action.";

    private static final String ACTION_COMPONENT_PREFIX =
            ACTION_PREFIX + "COMPONENT.";

    /**
     * Unlike the private action prefixes, this one is rooted at PACKAGE_NAME, so isActionOfApp
     * matches it only for a host package equal to PACKAGE_NAME without its final ".runtime".
     */
    public static final String ACTION_V2C_INPUT =
            PACKAGE_NAME + ".action.V2C_INPUT";

    private static final String ACTION_PROTECTED_PREFIX =
            ACTION_PREFIX + "PROTECTED.";

    /**
     * Written out in full rather than built from ACTION_PREFIX, yet it begins with the same text,
     * so names from buildStartStubActivityAction and buildBadgerChangeAction also pass
     * isActionOfApp.
     */
    private static final String ACTION_START_STUB_ACTIVITY_SUFFIX =
            "runtime.action.START_STUB_ACTIVITY";

    private static final String ACTION_BADGER_CHANGE_SUFFIX =
            "runtime.action.BADGER_CHANGE";

    /**
     * Used as the suffix in buildBinderProviderAuthority; it does not start with ACTION_PREFIX, so
     * the authority fails isActionOfApp.
     */
    public static final String BINDER_PROVIDER_SUFFIX =
            "runtime.service.BinderProvider";

    public static final String EXTRA_BINDER =
            PACKAGE_NAME + ".extra.BINDER";

    public static final String EXTRA_CALLER =
            PACKAGE_NAME + ".extra.CALLER";

    public static final String EXTRA_CLIENT =
            PACKAGE_NAME + ".extra.CLIENT";

    public static final String EXTRA_FROM_INNER =
            PACKAGE_NAME + ".extra.FROM_INNER";

    public static final String EXTRA_INTENT =
            PACKAGE_NAME + ".extra.INTENT";

    public static final String EXTRA_PACKAGE =
            PACKAGE_NAME + ".extra.PACKAGE";

    public static final String EXTRA_PROCESS =
            PACKAGE_NAME + ".extra.PROCESS";

    public static final String EXTRA_UI_CALLBACK =
            PACKAGE_NAME + ".extra.UI_CALLBACK";

    public static final String EXTRA_UID =
            PACKAGE_NAME + ".extra.UID";

    public static final String EXTRA_URI =
            PACKAGE_NAME + ".extra.URI";

    public static final String EXTRA_USER_ID =
            PACKAGE_NAME + ".extra.USER_ID";

    public static final String EXTRA_PID =
            PACKAGE_NAME + ".extra.PID";

    public static final String EXTRA_SENDER =
            PACKAGE_NAME + ".extra.SENDER";

    /**
     * System action names are bare words with no package prefix, so neither isActionOfApp nor
     * isExtraKey matches them.
     */
    public static final String SYSTEM_ACTION_PACKAGE_ADDED = "PACKAGE_ADDED";

    public static final String SYSTEM_ACTION_PACKAGE_REMOVED = "PACKAGE_REMOVED";

    public static final String SYSTEM_ACTION_PACKAGE_CHANGED = "PACKAGE_CHANGED";

    public static final String SYSTEM_ACTION_USER_ADDED = "USER_ADDED";

    public static final String SYSTEM_ACTION_USER_REMOVED = "USER_REMOVED";

    public static final String SYSTEM_ACTION_USER_CHANGED = "USER_CHANGED";

    public static final String SYSTEM_ACTION_USER_STARTED = "USER_STARTED";

    private RuntimeProtocol() {
    }

    public static String buildBadgerChangeAction(String hostPkg) {
        return buildQualifiedName(hostPkg, ACTION_BADGER_CHANGE_SUFFIX);
    }

    public static String buildStartStubActivityAction(String hostPkg) {
        return buildQualifiedName(hostPkg, ACTION_START_STUB_ACTIVITY_SUFFIX);
    }

    public static String buildBinderProviderAuthority(String hostPkg) {
        return buildQualifiedName(hostPkg, BINDER_PROVIDER_SUFFIX);
    }

    /**
     * actionName is checked before hostPkg, so when both are empty the exception message names
     * actionName.
     */
    public static String buildAction(String hostPkg, String actionName) {
        if (actionName == null || actionName.length() == 0) {
            throw new IllegalArgumentException("actionName is empty");
        }
        return buildQualifiedName(hostPkg, ACTION_PREFIX + actionName);
    }

    /**
     * pkg and component are joined by a dot with no escaping, so for host "a.b" the pkg "x.y" with
     * component "Main" and the pkg "x" with component "y.Main" both give
     * "a.b.runtime.action.COMPONENT.x.y.Main".
     */
    public static String buildComponentAction(String hostPkg, String pkg,
                                              String component) {
        if (pkg == null || pkg.length() == 0 || component == null
                || component.length() == 0) {
            throw new IllegalArgumentException("component identity is empty");
        }
        return buildQualifiedName(hostPkg, ACTION_COMPONENT_PREFIX + pkg + "." + component);
    }

    /**
     * The result keeps the trailing dot, for example "a.b.runtime.action.PROTECTED." for host
     * "a.b".
     */
    public static String buildProtectedAction(String hostPkg) {
        return buildQualifiedName(hostPkg, ACTION_PROTECTED_PREFIX);
    }

    /**
     * The null check short-circuits first, so a null action returns false even when hostPkg is
     * empty, while a non-null action with an empty hostPkg makes buildQualifiedName throw.
     */
    public static boolean isActionOfApp(String hostPkg, String action) {
        return action != null && action.startsWith(
                buildQualifiedName(hostPkg, ACTION_PREFIX));
    }

    public static String buildStubAction(String hostPkg) {
        return buildQualifiedName(hostPkg, STUB_PREFIX);
    }

    /**
     * True for every EXTRA_ constant here and in AnchorProtocol, and false for METHOD_ and STATE_
     * names, whose segment after PACKAGE_NAME is not ".extra.".
     */
    public static boolean isExtraKey(String key) {
        return key != null && key.startsWith(PACKAGE_NAME + ".extra.");
    }

    /**
     * This is the only host-package check for all builders and for isActionOfApp; any check on the
     * suffix has to happen in the caller before this runs.
     */
    private static String buildQualifiedName(String hostPkg, String suffix) {
        if (hostPkg == null || hostPkg.length() == 0) {
            throw new IllegalArgumentException("applicationId is empty");
        }
        return hostPkg + "." + suffix;
    }
}
