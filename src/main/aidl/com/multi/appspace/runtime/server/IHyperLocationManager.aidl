package com.multi.appspace.runtime.server;

import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;

/**
 * Binder "virtual-loc" of the runtime server: the location mode, location and cells that a guest
 * package of a virtual user sees, and the global ones.
 */
interface IHyperLocationManager {
    int getMode(int userId, String pkg);

    void setMode(int userId, String pkg, int mode);

    void setCell(int userId, String pkg, in Cell cell);

    void setAllCell(int userId, String pkg, in List<Cell> cells);

    void setNeighboringCell(int userId, String pkg, in List<Cell> cells);

    void setGlobalCell(in Cell cell);

    void setGlobalAllCell(in List<Cell> cells);

    void setGlobalNeighboringCell(in List<Cell> cells);

    Cell getCell(int userId, String pkg);

    List<Cell> getAllCell(int userId, String pkg);

    List<Cell> getNeighboringCell(int userId, String pkg);

    void setLocation(int userId, String pkg, in Location location);

    Location getLocation(int userId, String pkg);

    void setGlobalLocation(in Location location);

    Location getGlobalLocation();
}
