package com.multi.appspace.runtime.client.hook.proxies.location;

import android.location.ILocationManager;
import android.location.Location;
import android.os.SystemClock;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;
import com.multi.appspace.runtime.client.hook.base.SimpleMethodHook;
import com.multi.appspace.runtime.client.ipc.LocationIpcClient;

import java.lang.reflect.Method;

/**
 * Hooks the "location" service. While the space's location service sets a mode for the guest
 * (isModeEnabled), the guest's last location is the one the space keeps for it; otherwise the
 * device answers, asked with the host's package.
 */
public class LocationManagerProxy extends ServiceHook {

    public LocationManagerProxy() {
        super(ILocationManager.Stub.class, "location");
    }

    @Override
    protected void installDeclaredHooks() {
        super.installDeclaredHooks();
        registerHandler(new LastLocationHook());
    }

    private static class LastLocationHook extends SimpleMethodHook {

        LastLocationHook() {
            super("getLastLocation");
        }

        @Override
        public Object call(Object who, Method method, Object... args) throws Throwable {
            if (!isModeEnabled()) {
                return super.call(who, method, args);
            }
            com.multi.appspace.runtime.remote.vloc.Location space =
                    LocationIpcClient.getInstance().getDefaultLocation();
            if (space == null) {
                return null;
            }
            Location location = new Location((String) args[0]);
            location.setLatitude(space.latitude);
            location.setLongitude(space.longitude);
            location.setAltitude(space.altitude);
            location.setAccuracy(space.accuracy);
            location.setBearing(space.bearing);
            location.setSpeed(space.speed);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            return location;
        }
    }
}
