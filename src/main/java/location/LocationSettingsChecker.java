package location;

import a.h0_2;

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
    public static boolean isLocationEnabled(@h0_2 LocationManager manager) {
        return manager.isLocationEnabled();
    }
}
