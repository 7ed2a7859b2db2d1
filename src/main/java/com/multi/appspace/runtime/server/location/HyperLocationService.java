package com.multi.appspace.runtime.server.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.multi.appspace.runtime.client.core.SpaceRuntime;
import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;
import com.multi.appspace.runtime.server.IHyperLocationManager;
import com.multi.appspace.runtime.server.state.StateStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Virtual location of guest packages, registered as "virtual-loc". Each package of a user has its
 * setting (mode, location, cell, all and neighboring cells), and one global setting stands apart;
 * both are kept in runtime_state.db's location tables. A package with nothing set reads mode 0
 * (off), no location or cell and no cells.
 */
public class HyperLocationService extends IHyperLocationManager.Stub {
    /** Scope of the global setting (user -1, package ""), as the legacy import stores it. */
    private static final int SCOPE_GLOBAL = 0;
    private static final int SCOPE_PACKAGE = 1;
    private static final HyperLocationService INSTANCE = new HyperLocationService();

    private HyperLocationService() {
    }

    public static HyperLocationService get() {
        return INSTANCE;
    }

    private static StateStore store() {
        return new StateStore(SpaceRuntime.get().getContext());
    }

    private static LocationSetting read(int scope, int userId, String pkg) {
        LocationSetting setting = store().loadLocation(scope, userId, pkg);
        return setting != null ? setting : new LocationSetting();
    }

    private synchronized void update(int scope, int userId, String pkg, Consumer<LocationSetting> change) {
        LocationSetting setting = read(scope, userId, pkg);
        change.accept(setting);
        store().saveLocation(scope, userId, pkg, setting);
    }

    @Override
    public int getMode(int userId, String pkg) {
        return read(SCOPE_PACKAGE, userId, pkg).mode;
    }

    @Override
    public void setMode(int userId, String pkg, int mode) {
        update(SCOPE_PACKAGE, userId, pkg, setting -> setting.mode = mode);
    }

    @Override
    public void setCell(int userId, String pkg, Cell cell) {
        update(SCOPE_PACKAGE, userId, pkg, setting -> setting.cell = cell);
    }

    @Override
    public void setAllCell(int userId, String pkg, List<Cell> cells) {
        update(SCOPE_PACKAGE, userId, pkg, setting -> setting.allCells = cells);
    }

    @Override
    public void setNeighboringCell(int userId, String pkg, List<Cell> cells) {
        update(SCOPE_PACKAGE, userId, pkg, setting -> setting.neighboringCells = cells);
    }

    @Override
    public void setGlobalCell(Cell cell) {
        update(SCOPE_GLOBAL, -1, "", setting -> setting.cell = cell);
    }

    @Override
    public void setGlobalAllCell(List<Cell> cells) {
        update(SCOPE_GLOBAL, -1, "", setting -> setting.allCells = cells);
    }

    @Override
    public void setGlobalNeighboringCell(List<Cell> cells) {
        update(SCOPE_GLOBAL, -1, "", setting -> setting.neighboringCells = cells);
    }

    @Override
    public Cell getCell(int userId, String pkg) {
        return read(SCOPE_PACKAGE, userId, pkg).cell;
    }

    @Override
    public List<Cell> getAllCell(int userId, String pkg) {
        return read(SCOPE_PACKAGE, userId, pkg).allCells;
    }

    @Override
    public List<Cell> getNeighboringCell(int userId, String pkg) {
        return read(SCOPE_PACKAGE, userId, pkg).neighboringCells;
    }

    @Override
    public void setLocation(int userId, String pkg, Location location) {
        update(SCOPE_PACKAGE, userId, pkg, setting -> setting.location = location);
    }

    @Override
    public Location getLocation(int userId, String pkg) {
        return read(SCOPE_PACKAGE, userId, pkg).location;
    }

    @Override
    public void setGlobalLocation(Location location) {
        update(SCOPE_GLOBAL, -1, "", setting -> setting.location = location);
    }

    @Override
    public Location getGlobalLocation() {
        return read(SCOPE_GLOBAL, -1, "").location;
    }

    /**
     * Returns the location fields of a per-package setting object this service stored in its
     * legacy file (a {@link LocationSetting}), or null for an object it does not know.
     */
    public static LegacyLocationView legacyViewOf(Object object) {
        if (!(object instanceof LocationSetting)) {
            return null;
        }
        LocationSetting setting = (LocationSetting) object;
        LegacyLocationView view = new LegacyLocationView();
        view.mode = setting.mode;
        view.location = setting.location;
        view.cell = setting.cell;
        view.allCells = setting.allCells;
        view.neighboringCells = setting.neighboringCells;
        return view;
    }

    /** The location fields of one legacy per-package setting. */
    public static final class LegacyLocationView {
        public int mode;
        public Object location;
        public Object cell;
        public Object allCells;
        public Object neighboringCells;
    }

    /**
     * The setting of one package, or the global one. Parcel layout: mode, cell, all cells,
     * neighboring cells, location.
     */
    public static final class LocationSetting implements Parcelable {
        public int mode;
        public Cell cell;
        public List<Cell> allCells = new ArrayList<>();
        public List<Cell> neighboringCells = new ArrayList<>();
        public Location location;

        public LocationSetting() {
        }

        private LocationSetting(Parcel source) {
            mode = source.readInt();
            cell = source.readParcelable(Cell.class.getClassLoader());
            allCells = source.createTypedArrayList(Cell.CREATOR);
            neighboringCells = source.createTypedArrayList(Cell.CREATOR);
            location = source.readParcelable(Location.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mode);
            dest.writeParcelable(cell, flags);
            dest.writeTypedList(allCells);
            dest.writeTypedList(neighboringCells);
            dest.writeParcelable(location, flags);
        }

        public static final Creator<LocationSetting> CREATOR = new Creator<LocationSetting>() {
            @Override
            public LocationSetting createFromParcel(Parcel source) {
                return new LocationSetting(source);
            }

            @Override
            public LocationSetting[] newArray(int size) {
                return new LocationSetting[size];
            }
        };
    }
}
