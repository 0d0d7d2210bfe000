/*
 * Robolectric tests that feed simulated BLE adverts through Host.scan into a registered engine.
 * They check region entry and exit, ranging, proximity broadcasts, webhooks, nearby posts and
 * visit-log uploads. setUp waits until the nearby answer for the fix has put beacon-lobby into
 * BeaconRegistry, and it collects message_fired local broadcasts so that fired actions can be read
 * back by id. Tests move time by rewriting timestamp fields through reflection instead of waiting.
 */
package com.elnotec.sdk.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elnotec.sdk.Host;
import com.elnotec.sdk.logging.BeaconLog;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.messages.MessageParcel;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.ble.Proximity;
import com.elnotec.system.clapis.BeaconRegionState;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    static final String LOBBY = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    static final String OTHER = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * The region key has the form UUID:major:minor; here it is the lobby beacon with major 1 and
     * minor 2.
     */
    static final String LOBBY_REGION = LOBBY + ":1:2";

    List<Intent> messages;

    /** A registered engine whose nearby answer, for a fix near the lobby, has been applied */
    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Host.startRegistered();
        messages = Host.localBroadcasts("com.elnotec.sdk.message_fired");
        Host.fix(59.92, 10.7522);
        Host.await(() -> BeaconRegistry.getInstance().findById("beacon-lobby") != null);
    }

    private String firedActionId(int index) throws Exception {
        // Each fired message carries its action JSON in a MessageParcel, and the action id is read
        // from it.
        MessageParcel parcel = messages.get(index).getParcelableExtra("message_parcel");
        return parcel.read().getJSONObject("action").getString("id");
    }

    @Test
    public void aSeenBeaconEntersItsRegionFiresEntryAndStartsRangingThenExitsAfterAMinuteUnseen() throws Exception {
        // A single advert at -90 is enough to enter the region, fire the entry action once and
        // start ranging.
        Host.scan(LOBBY, 1, 2, -90);
        assertTrue(RegionManager.getInstance().isInside(LOBBY_REGION));
        assertEquals(1, messages.size());
        assertEquals("act-beacon-entry", firedActionId(0));
        assertTrue(BleManager.ranging);

        // a minute passes with the lobby beacon unseen, while other adverts keep the scan fresh
        for (Object region : RegionManager.getInstance().regions.values()) {
            if (region instanceof BeaconRegionState) {
                ReflectionHelpers.setField(region, "lastSeenMillis", System.currentTimeMillis() - 61000);
            }
        }
        // An advert from another UUID keeps the scan active; with the lobby last seen 61 s ago,
        // idling 10 s lets the region exit and fire the exit action as the second message.
        Host.scan(OTHER, 7, 7, -60);
        Host.idle(10000);
        assertFalse(RegionManager.getInstance().isInside(LOBBY_REGION));
        assertEquals("act-beacon-exit", firedActionId(1));
    }

    @Test
    public void rangingLogsSightingsFiresProximityBroadcastsPostsToNearbyAndSleepsInTheBackground() throws Exception {
        List<Intent> ranges = Host.localBroadcasts("com.elnotec.sdk.beacon_range_updated");
        // the last nearby call was over a minute ago
        ReflectionHelpers.setField(com.elnotec.sdk.api.NearbyManager.getInstance(), "lastRequestTime", System.currentTimeMillis() - 61000);
        // An advert at -65 reads as NEAR.
        Host.scan(LOBBY, 1, 2, -65);
        assertEquals(Proximity.NEAR, BeaconRegistry.getInstance().findById("beacon-lobby").ibeacon.getProximity());
        BeaconLog log = BeaconLogManager.getInstance().getCurrentLog();
        // The sighting is stored in the current log, listed under the region key.
        assertEquals(1, ((List) log.beaconsByKey.get(LOBBY_REGION)).size());
        JSONArray ranged = new JSONArray(ranges.get(0).getStringExtra("ranging_data"));
        assertEquals("NEAR", ranged.getJSONObject(0).getString("proximity"));
        Host.await(() -> Host.requests().contains("POST /webhook/beacon-near"));
        Host.await(() -> Host.requests().contains("\"ranged_beacons\":[{\"id\":{\"uuid\":\"" + LOBBY));

        // In the background, ranging continues while sleepUntil lies ahead; once it is in the
        // past, the next advert stops ranging.
        Host.setForeground(false);
        Host.scan(LOBBY, 1, 2, -65);
        assertTrue(BleManager.ranging);
        BeaconRanger.getInstance().sleepUntil = System.currentTimeMillis() - 1;
        Host.scan(LOBBY, 1, 2, -65);
        assertFalse(BleManager.ranging);
    }

    @Test
    public void aVisitLogOlderThanTenMinutesIsUploadedAndStaysPendingUntilPosted() throws Exception {
        Host.scan(LOBBY, 1, 2, -50);
        // Ageing the log to 601 s, just past ten minutes, makes the next advert put it into
        // pendingLogs for upload, and it leaves that map only once the POST has completed.
        BeaconLogManager.getInstance().getCurrentLog().createdAt = System.currentTimeMillis() - 601000;
        Host.scan(LOBBY, 1, 2, -50);
        Map pending = ReflectionHelpers.getField(BeaconLogManager.getInstance(), "pendingLogs");
        assertEquals(1, pending.size());
        Host.await(() -> pending.isEmpty());
        String upload = Host.requests().substring(Host.requests().indexOf("POST /api/v4/beacons/logs"));
        assertTrue(upload, upload.contains("\"region_events\":[{\"type\":\"enter\""));
        assertTrue(upload, upload.contains("\"action_events\":[{\"trigger_id\":\"beacon-lobby\",\"trigger_type\":\"beacon\",\"action_id\":\"act-beacon-entry\",\"type\":\"fired\""));
        assertTrue(upload, upload.contains("\"p\":0"));
    }
}
