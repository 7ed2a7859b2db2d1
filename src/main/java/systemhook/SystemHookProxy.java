package systemhook;

import android.os.ISystemConfig;

import com.multi.appspace.runtime.client.hook.base.ServiceHook;

/**
 * Hooks the system configuration service ("system_config"); its calls pass through, seen by the
 * hook layer.
 */
public class SystemHookProxy extends ServiceHook {

    public SystemHookProxy() {
        super(ISystemConfig.Stub.class, "system_config");
    }
}
