/*
 * Wraps a LocationManager query for whether location is enabled; the caller supplies the manager,
 * and the class holds no state.
 */
package location;

import androidx.annotation.NonNull;

import android.location.LocationManager;

/**
 * {@link LocationManager} 辅助方法
 */
public final class LocationSettingsChecker {

    private LocationSettingsChecker() {}
    /**
     * 是否开启位置信息
     *
     */
    public static boolean isLocationEnabled(@NonNull LocationManager manager) {
        return manager.isLocationEnabled();
    }
}
