/*
 * Keeps one static, process-wide map from a service name to its binder, so a binder published
 * under a name can later be fetched or removed by that same name.
 */
package com.multi.appspace.runtime.server;

import android.os.IBinder;

import com.multi.appspace.runtime.helper.collection.CompactMap;

import java.util.Map;

public class BinderRegistry {
    private static final Map<String, IBinder> bindings = new CompactMap<>(5);

    public static void publishService(String name, IBinder binder) {
        bindings.put(name, binder);
    }

    public static IBinder getService(String name) {
        return bindings.get(name);
    }

    public static IBinder removeService(String name) {
        return bindings.remove(name);
    }
}
