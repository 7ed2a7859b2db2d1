package sysprop;

import android.os.SystemProperties;

/**
 * Reads Android system properties.
 */
public final class SystemPropertyReader {

    private SystemPropertyReader() {
    }

    /**
     * Returns the value of the system property {@code key}, or {@code def} when it is not set.
     */
    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
