package android.app;

import android.content.ComponentName;

/**
 * The framework's hidden service-connection callback, declared again so the runtime's own
 * binder interfaces can take it as a parameter. Matches the API 35 framework interface.
 */
oneway interface IServiceConnection {
    void connected(in ComponentName name, IBinder service, boolean dead);
}
