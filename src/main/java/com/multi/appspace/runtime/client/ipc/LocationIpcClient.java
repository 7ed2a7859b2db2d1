/*
 * Gives the process one shared client for a remote location service, fetched by the name
 * "virtual-loc". Each getter and setter reaches the service through getService, which reuses a
 * cached proxy while its binder answers a ping, or always inside the server process, and fetches a
 * new one otherwise. Calls are keyed by user id and package, or are global. A RemoteException goes
 * to ClientErrorHandler, and the handler's return value becomes the getter's result.
 */
package com.multi.appspace.runtime.client.ipc;

import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;
import com.multi.appspace.runtime.server.IHyperLocationManager;

import java.util.List;

public class LocationIpcClient {
    public static final int MODE_DEVICE_ONLY = 1;
    public static final int MODE_HIGH_ACCURACY = 2;
    public static final int MODE_OFF = 0;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final LocationIpcClient INSTANCE = new LocationIpcClient();
    /**
     * Cached proxy, read without a lock and replaced inside a lock on this instance.
     */
    private IHyperLocationManager service;

    public static LocationIpcClient getInstance() {
        return INSTANCE;
    }

    private Object obtainService() {
        // Stub.asInterface turns the raw binder from ServiceFetcher into the IHyperLocationManager
        // interface, and returns null when that binder is null.
        return IHyperLocationManager.Stub.asInterface(ServiceFetcher.get("virtual-loc"));
    }

    public List<Cell> getAllCells(int userId, String pkg) {
        try {
            return getService().getAllCell(userId, pkg);
        } catch (RemoteException e) {
            // The handler's result is cast unchecked to the raw List type, so callers receive
            // whatever list it returns.
            return (List) ClientErrorHandler.handle(e);
        }
    }

    public Cell getCell2(int userId, String pkg) {
        try {
            return getService().getCell(userId, pkg);
        } catch (RemoteException e) {
            return (Cell) ClientErrorHandler.handle(e);
        }
    }

    public Location getGlobalLocation2() {
        try {
            return getService().getGlobalLocation();
        } catch (RemoteException e) {
            return (Location) ClientErrorHandler.handle(e);
        }
    }

    public Location getDefaultLocation() {
        // Takes the current app's user id and package from MethodHook, so getDefaultLocation and
        // getDefaultMode behave like getLocation2 and getMode2 called with those values.
        return getLocation2(MethodHook.getAppUserId(), MethodHook.getAppPackage());
    }

    public Location getLocation2(int userId, String pkg) {
        try {
            return getService().getLocation(userId, pkg);
        } catch (RemoteException e) {
            return (Location) ClientErrorHandler.handle(e);
        }
    }

    public int getDefaultMode() {
        return getMode2(MethodHook.getAppUserId(), MethodHook.getAppPackage());
    }

    public int getMode2(int userId, String pkg) {
        try {
            return getService().getMode(userId, pkg);
        } catch (RemoteException e) {
            // Here the handler's result is unboxed to an int, unlike in the getters that return
            // objects.
            return ((Integer) ClientErrorHandler.handle(e)).intValue();
        }
    }

    public List<Cell> getNeighboringCells(int userId, String pkg) {
        try {
            return getService().getNeighboringCell(userId, pkg);
        } catch (RemoteException e) {
            return (List) ClientErrorHandler.handle(e);
        }
    }

    public IHyperLocationManager getService() {
        IHyperLocationManager cached = this.service;
        if (cached != null) {
            // Outside the server process, a failed ping drops the cached proxy and fetches a new
            // one; inside the server process the cached proxy is kept whatever the ping returns.
            if (cached.asBinder().pingBinder() || SpaceRuntime.get().isServerProcess()) {
                return this.service;
            }
        }
        synchronized (this) {
            this.service = IpcCast.cast(IHyperLocationManager.class, obtainService());
        }
        return this.service;
    }

    /**
     * The setters discard the handler's result, so a failed remote call returns normally unless
     * the handler itself throws.
     */
    public void setAllCells(int userId, String pkg, List<Cell> cells) {
        try {
            getService().setAllCell(userId, pkg, cells);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setCell(int userId, String pkg, Cell cell) {
        try {
            getService().setCell(userId, pkg, cell);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    /**
     * The global setters take no user id or package, unlike the per-app setters, which are keyed
     * by both.
     */
    public void setGlobalAllCells(List<Cell> cells) {
        try {
            getService().setGlobalAllCell(cells);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setGlobalCell(Cell cell) {
        try {
            getService().setGlobalCell(cell);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setGlobalLocation(Location location) {
        try {
            getService().setGlobalLocation(location);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setGlobalNeighboringCells(List<Cell> cells) {
        try {
            getService().setGlobalNeighboringCell(cells);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setLocation(int userId, String pkg, Location location) {
        try {
            getService().setLocation(userId, pkg, location);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setMode2(int userId, String pkg, int mode) {
        try {
            getService().setMode(userId, pkg, mode);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setNeighboringCells(int userId, String pkg, List<Cell> cells) {
        try {
            getService().setNeighboringCell(userId, pkg, cells);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }
}
