/*
 * Checks the beacon region rules. A BeaconRegionState reports a change only on a real enter or
 * exit, and times out once it has gone unseen too long. RegionManager's periodic exit check
 * applies timeouts only while the BLE scan time is recent. A new region list keeps the state of
 * ids still listed and drops the others. unseenFor back-dates lastSeenMillis by reflection, so
 * timeouts are tested without waiting.
 */
package com.elnotec.sdk.regions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnotec.sdk.Host;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.clapis.BeaconRegionState;
import com.elnotec.system.clapis.EntryState;
import com.elnotec.system.clapis.RegionStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegionRulesTest {
    /**
     * Beacon UUID used here as the region id.
     */
    static final String LOBBY = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    private static void unseenFor(BeaconRegionState region, long millis) {
        ReflectionHelpers.setField(region, "lastSeenMillis", System.currentTimeMillis() - millis);
    }

    @Test
    public void aBeaconRegionReportsChangesOnceAndTimesOutAfterSixtySecondsUnseen() {
        BeaconRegionState region = new BeaconRegionState(LOBBY);
        // A region never entered has nothing to time out, so checkTimeout gives NONE.
        assertEquals(RegionStatus.NONE, region.checkTimeout());
        assertEquals(RegionStatus.CHANGED, region.enter());
        assertEquals(RegionStatus.UNCHANGED, region.enter());
        assertTrue(region.seen);
        // At 60500 ms unseen the region has not timed out, and at 61000 ms it has, so the limit
        // lies between the two. The timeout sets OUTSIDE, after which exit changes nothing.
        unseenFor(region, 60500);
        assertEquals(RegionStatus.UNCHANGED, region.checkTimeout());
        unseenFor(region, 61000);
        assertEquals(RegionStatus.CHANGED, region.checkTimeout());
        assertEquals(EntryState.OUTSIDE, region.entryState);
        assertEquals(RegionStatus.UNCHANGED, region.exit());
    }

    @Test
    public void theExitCheckJudgesTimeoutsOnlyWhileScansAreFresh() throws Exception {
        RegionManager manager = RegionManager.getInstance();
        manager.updateBeaconRegionIds(new JSONObject().put(LOBBY, "Lobby"));
        manager.onBeaconRegionEntered(LOBBY);
        BeaconRegion region = (BeaconRegion) manager.getBeaconRegions().get(0);
        unseenFor(region, 61000);
        // A last scan 25000 ms old is treated as stale, so 10000 ms of idling leaves the region
        // inside despite its timeout. With a fresh scan time, the next check exits it.
        BleManager.getInstance().lastScanMillis = System.currentTimeMillis() - 25000;
        Host.idle(10000);
        assertTrue(manager.isInside(LOBBY));
        BleManager.getInstance().lastScanMillis = System.currentTimeMillis();
        Host.idle(10000);
        assertFalse(manager.isInside(LOBBY));
    }

    @Test
    public void aRegionStillListedKeepsItsStateAndAnUnlistedOneIsDropped() throws Exception {
        RegionManager manager = RegionManager.getInstance();
        manager.updateBeaconRegionIds(new JSONObject().put(LOBBY, "Lobby"));
        manager.onBeaconRegionEntered(LOBBY);
        // Sending the same list again keeps LOBBY entered. A list without LOBBY replaces it,
        // leaving one region and LOBBY no longer inside.
        manager.updateBeaconRegionIds(new JSONObject().put(LOBBY, "Lobby"));
        assertTrue(manager.isInside(LOBBY));
        manager.updateBeaconRegionIds(new JSONObject().put("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "Other"));
        assertEquals(1, manager.getBeaconRegions().size());
        assertFalse(manager.isInside(LOBBY));
    }
}
