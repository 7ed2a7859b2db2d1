package com.multi.appspace.runtime.client.hook.secondary;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;

import com.multi.appspace.runtime.server.IBinderDelegateService;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection binder handed to the runtime activity manager in place of a guest's own
 * {@link IServiceConnection}. It forwards every connect to the wrapped connection. One delegate
 * exists per wrapped connection binder, so binding the same connection twice hands the server the
 * same delegate, and unbinding finds it again.
 */
public class ServiceConnectionDelegate extends IServiceConnection.Stub {
    /** Delegates keyed by the binder of the connection they wrap. */
    private static final Map<IBinder, ServiceConnectionDelegate> DELEGATES = new HashMap<>();
    /** Framework dispatchers made for (context, ServiceConnection) pairs by getDelegate. */
    private static final Map<Pair<Context, ServiceConnection>, IServiceConnection> DISPATCHERS = new HashMap<>();

    private final IServiceConnection connection;

    private ServiceConnectionDelegate(IServiceConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns the delegate for a context's ServiceConnection, making the framework dispatcher
     * that delivers the callbacks on the main thread the same way Context.bindService would.
     */
    public static IServiceConnection getDelegate(Context context, ServiceConnection conn, int flags) {
        IServiceConnection dispatcher;
        synchronized (DELEGATES) {
            Pair<Context, ServiceConnection> key = new Pair<>(context, conn);
            dispatcher = DISPATCHERS.get(key);
            if (dispatcher == null) {
                dispatcher = newDispatcher(context, conn, flags);
                DISPATCHERS.put(key, dispatcher);
            }
        }
        return getDelegate(dispatcher);
    }

    /**
     * Context.getServiceDispatcher takes its flags as a long from Android 14 and as an int before.
     */
    private static IServiceConnection newDispatcher(Context context, ServiceConnection conn, int flags) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return context.getServiceDispatcher(conn, handler, flags);
        }
        try {
            return (IServiceConnection) Context.class
                    .getMethod("getServiceDispatcher", ServiceConnection.class, Handler.class, int.class)
                    .invoke(context, conn, handler, flags);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service dispatcher for " + conn, e);
        }
    }

    /**
     * Drops the delegate of a context's ServiceConnection and returns it, or null if none was
     * made through {@link #getDelegate(Context, ServiceConnection, int)}.
     */
    public static IServiceConnection removeDelegate(Context context, ServiceConnection conn) {
        synchronized (DELEGATES) {
            IServiceConnection dispatcher = DISPATCHERS.remove(new Pair<>(context, conn));
            return dispatcher == null ? null : DELEGATES.remove(dispatcher.asBinder());
        }
    }

    /**
     * Returns the delegate wrapping the given connection, making it on first use.
     */
    public static ServiceConnectionDelegate getDelegate(IServiceConnection conn) {
        if (conn instanceof ServiceConnectionDelegate) {
            return (ServiceConnectionDelegate) conn;
        }
        IBinder binder = conn.asBinder();
        synchronized (DELEGATES) {
            ServiceConnectionDelegate delegate = DELEGATES.get(binder);
            if (delegate == null) {
                delegate = new ServiceConnectionDelegate(conn);
                DELEGATES.put(binder, delegate);
            }
            return delegate;
        }
    }

    /**
     * Drops the delegate stored for the connection, but only if it is still the given one.
     */
    public static void removeDelegateIfSame(IServiceConnection conn, ServiceConnectionDelegate delegate) {
        synchronized (DELEGATES) {
            IBinder binder = conn.asBinder();
            if (DELEGATES.get(binder) == delegate) {
                DELEGATES.remove(binder);
            }
        }
    }

    /** The activity service hands the binder in a binder delegate: the connection gets what it holds. */
    @Override
    public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
        IBinderDelegateService delegate = IBinderDelegateService.Stub.asInterface(service);
        if (delegate != null) {
            name = delegate.getComponent();
            service = delegate.getService();
        }
        connection.connected(name, service, dead);
    }
}
