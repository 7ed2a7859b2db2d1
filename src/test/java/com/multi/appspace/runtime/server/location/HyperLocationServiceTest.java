package com.multi.appspace.runtime.server.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.multi.appspace.Host;
import com.multi.appspace.runtime.client.ipc.LocationIpcClient;
import com.multi.appspace.runtime.remote.vloc.Cell;
import com.multi.appspace.runtime.remote.vloc.Location;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HyperLocationServiceTest {
    private static final String GUEST = "com.example.guest";

    @Test
    public void aGuestsModeAndLocationStandAcrossARestart() {
        Host.boot("main", System.out);
        LocationIpcClient client = LocationIpcClient.getInstance();
        Location location = new Location();
        location.latitude = 48.8584;
        location.longitude = 2.2945;
        client.setMode2(0, GUEST, LocationIpcClient.MODE_HIGH_ACCURACY);
        client.setLocation(0, GUEST, location);
        Cell cell = new Cell();
        cell.cid = 7;
        client.setCell(0, GUEST, cell);
        client.setNeighboringCells(0, GUEST, Arrays.asList(cell, cell));

        Host.boot("main", System.out);
        assertEquals(LocationIpcClient.MODE_HIGH_ACCURACY, client.getMode2(0, GUEST));
        assertEquals(2.2945, client.getLocation2(0, GUEST).longitude, 0);
        // Each cell list keeps its own cells.
        assertEquals(7, client.getCell2(0, GUEST).cid);
        assertEquals(2, client.getNeighboringCells(0, GUEST).size());
        assertTrue(client.getAllCells(0, GUEST).isEmpty());
        // Another user has set nothing: location off, none given.
        assertEquals(LocationIpcClient.MODE_OFF, client.getMode2(1, GUEST));
        assertNull(client.getLocation2(1, GUEST));
    }
}
