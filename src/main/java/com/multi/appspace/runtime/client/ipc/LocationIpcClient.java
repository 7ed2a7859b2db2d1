package com.multi.appspace.runtime.client.ipc;

import android.os.RemoteException;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.client.env.ClientErrorHandler;
import com.multi.appspace.runtime.client.hook.base.MethodHook;
import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;
import com.multi.appspace.runtime.server.IHyperLocationManager;

import java.util.List;

/**
 * Singleton client for the "virtual-loc" service. Every call goes through getService(), so a proxy
 * whose binder has died is fetched again before it is used.
 */
public class LocationIpcClient {
    /**
     * Mode values passed to setMode2 and returned by getMode2 and getDefaultMode.
     */
    public static final int MODE_DEVICE_ONLY = 1;
    public static final int MODE_HIGH_ACCURACY = 2;
    public static final int MODE_OFF = 0;
    private static final LocationIpcClient INSTANCE = new LocationIpcClient();
    private IHyperLocationManager service;

    public static LocationIpcClient getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the binder up by name on every call; only getService() keeps the result.
     */
    private Object obtainService() {
        return IHyperLocationManager.Stub.asInterface(ServiceFetcher.get("virtual-loc"));
    }

    public List<Cell> getAllCells(int i, String str) {
        try {
            return getService().getAllCell(i, str);
        } catch (RemoteException e) {
            // A RemoteException never reaches the caller; the result of ClientErrorHandler.handle
            // is cast to this method's return type and returned instead.
            return (List) ClientErrorHandler.handle(e);
        }
    }

    public Cell getCell2(int i, String str) {
        try {
            return getService().getCell(i, str);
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

    /**
     * Uses the user id and package of the app in this process, as MethodHook reports them.
     */
    public Location getDefaultLocation() {
        return getLocation2(MethodHook.getAppUserId(), MethodHook.getAppPackage());
    }

    public Location getLocation2(int i, String str) {
        try {
            return getService().getLocation(i, str);
        } catch (RemoteException e) {
            return (Location) ClientErrorHandler.handle(e);
        }
    }

    public int getDefaultMode() {
        return getMode2(MethodHook.getAppUserId(), MethodHook.getAppPackage());
    }

    public int getMode2(int i, String str) {
        try {
            return getService().getMode(i, str);
        } catch (RemoteException e) {
            // The handler's result is unboxed here, so it must be an Integer.
            return ((Integer) ClientErrorHandler.handle(e)).intValue();
        }
    }

    public List<Cell> getNeighboringCells(int i, String str) {
        try {
            return getService().getNeighboringCell(i, str);
        } catch (RemoteException e) {
            return (List) ClientErrorHandler.handle(e);
        }
    }

    /**
     * Returns the cached proxy while its binder answers a ping. Inside the server process the
     * cached proxy is kept even when the ping fails. Otherwise a fresh proxy replaces the cache,
     * so a restarted service is picked up on the next call.
     */
    public IHyperLocationManager getService() {
        IHyperLocationManager iHyperLocationManager = this.service;
        if (iHyperLocationManager != null) {
            if (iHyperLocationManager.asBinder().pingBinder() || SpaceRuntime.get().isServerProcess()) {
                return this.service;
            }
        }
        synchronized (this) {
            // IpcCast.cast does no checking; obtainService already returns an
            // IHyperLocationManager.
            this.service = IpcCast.cast(IHyperLocationManager.class, obtainService());
        }
        return this.service;
    }

    public void setAllCells(int i, String str, List<Cell> list) {
        try {
            getService().setAllCell(i, str, list);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setCell(int i, String str, Cell cell) {
        try {
            getService().setCell(i, str, cell);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setGlobalAllCells(List<Cell> list) {
        try {
            getService().setGlobalAllCell(list);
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

    public void setGlobalNeighboringCells(List<Cell> list) {
        try {
            getService().setGlobalNeighboringCell(list);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setLocation(int i, String str, Location location) {
        try {
            getService().setLocation(i, str, location);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setMode2(int i, String str, int i2) {
        try {
            getService().setMode(i, str, i2);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }

    public void setNeighboringCells(int i, String str, List<Cell> list) {
        try {
            getService().setNeighboringCell(i, str, list);
        } catch (RemoteException e) {
            ClientErrorHandler.handle(e);
        }
    }
}
