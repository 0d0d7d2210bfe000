/*
 * Checks engine state rules. Options saved by applyEngineOptions are read back by
 * loadEngineOptions into EngineState's static fields. MetadataEntry chooses its JSON type from the
 * class of its value. Without BLE, the engine still starts location and ranging fails quietly,
 * while RegionMonitor.start throws BleNotAvailableException.
 */
package com.elnotec.sdk.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.Host;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.logging.MetadataEntry;
import com.elnotec.system.clapis.RegionMonitor;
import com.elnotec.system.exceptions.BleNotAvailableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void engineOptionsArePersistedAndLoadedBackAndNullRestoresDefaults() {
        HashMap options = new HashMap();
        options.put("start_location_deactivated", true);
        options.put("mute_bluetooth_alert", true);
        EngineState.applyEngineOptions(options);
        // The fields are overwritten before loading, so the asserts prove the values came from
        // storage. start_location_deactivated true loads as locationActivated false, and an option
        // not given, such as muteRequestAlerts, loads as false.
        EngineState.locationActivated = true;
        EngineState.muteBluetoothOffAlert = false;
        EngineState.loadEngineOptions();
        assertFalse(EngineState.locationActivated);
        assertTrue(EngineState.muteBluetoothOffAlert);
        assertFalse(EngineState.muteRequestAlerts);

        // Applying null restores the defaults: location activated and the Bluetooth-off alert not
        // muted.
        EngineState.applyEngineOptions(null);
        EngineState.loadEngineOptions();
        assertTrue(EngineState.locationActivated);
        assertFalse(EngineState.muteBluetoothOffAlert);
    }

    @Test
    public void metadataIsTypedByItsValue() throws Exception {
        // A Date gets type date with its time in seconds, so 1500 ms gives 1.5. A list becomes an
        // array with its items kept. null gives type unknown with the string "null" as its value.
        assertEquals("{\"key\":\"k\",\"type\":\"number\",\"value\":5}", json(new MetadataEntry("k", 5)));
        assertEquals("{\"key\":\"k\",\"type\":\"string\",\"value\":\"gold\"}", json(new MetadataEntry("k", "gold")));
        assertEquals("{\"key\":\"k\",\"type\":\"date\",\"value\":1.5}", json(new MetadataEntry("k", new Date(1500))));
        assertEquals("{\"key\":\"k\",\"type\":\"array\",\"value\":[1,\"a\"]}", json(new MetadataEntry("k", new ArrayList(Arrays.asList(1, "a")))));
        assertEquals("{\"key\":\"k\",\"type\":\"unknown\",\"value\":\"null\"}", json(new MetadataEntry("k", null)));
    }

    private static String json(MetadataEntry entry) {
        org.json.JSONObject json = entry.toJson();
        // ts is dropped so that the rest of the JSON can be compared as exact text.
        json.remove("ts");
        return json.toString();
    }

    @Test
    public void withoutBluetoothLeLocationStillRunsAndRangingFailsQuietly() throws Exception {
        // With FEATURE_BLUETOOTH_LE off before startup, activating location must still register a
        // GPS listener and the device state must report bluetooth_on 0. startRanging must return
        // without throwing; only RegionMonitor.start throws.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Host.startEngine(Host.QUIET, null);
        Host.idle(1100);
        ELNOTECEngine.activateLocation();
        assertEquals(1, shadowOf(Host.locationManager()).getLocationUpdateListeners("gps").size());
        assertEquals(0, DeviceStateBuilder.buildDeviceState().getInt("bluetooth_on"));
        BeaconRanger.startRanging();
        try {
            RegionMonitor.start();
            fail();
        } catch (BleNotAvailableException expected) {
        }
    }
}
