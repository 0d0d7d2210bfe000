/*
 * Drives the engine's location pipeline end to end under Robolectric. Each test starts from
 * Host.prepare, uses Host helpers to start the engine, feed fixes and wait on recorded requests,
 * and then checks the outcome through Robolectric shadows of the location, Bluetooth and
 * notification services. The tests cover the activate and deactivate switch, the nearby call and
 * geofence entry and exit that a fix leads to, a push that forces a second nearby call, and the
 * mock-location feed. Assertions on Host.requests() pass that text as the failure message, so a
 * failed check prints what was sent.
 */
package com.elnotec.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.Host;
import com.elnotec.sdk.api.NearbyManager;
import com.elnotec.sdk.api.UpdateMode;
import com.elnotec.sdk.messages.MessageParcel;
import com.elnotec.sdk.regions.RegionManager;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void activationStartsLocationUpdatesAndBleScanningAndDeactivationStopsNearby() throws Exception {
        // With start_location_deactivated set, the engine comes up with location off, so after
        // startup there must be no GPS listener.
        HashMap options = new HashMap();
        options.put("start_location_deactivated", true);
        Host.startEngine(Host.QUIET, options);
        Host.idle(1100);
        assertFalse(ELNOTECEngine.isLocationActivated());
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners("gps").isEmpty());

        // Activation must register exactly one GPS listener and exactly one BLE scan callback,
        // both read back through the shadows.
        ELNOTECEngine.activateLocation();
        assertTrue(ELNOTECEngine.isLocationActivated());
        assertEquals(1, shadowOf(Host.locationManager()).getLocationUpdateListeners("gps").size());
        BluetoothManager bluetooth = (BluetoothManager) Host.app().getSystemService(Context.BLUETOOTH_SERVICE);
        assertEquals(1, shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // deactivated during the fine burst
        ELNOTECEngine.deactivateLocation();
        assertFalse(ELNOTECEngine.isLocationActivated());
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners("gps").isEmpty());
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners("network").isEmpty());
        // A network fix that arrives after deactivation must not lead to any request containing
        // nearby. The test waits both in real time and through Host.idle before it checks.
        Host.idle(3000);
        Host.fix("network", 59.9139, 10.7522);
        Thread.sleep(300);
        Host.idle(100);
        assertFalse(Host.requests(), Host.requests().contains("nearby"));

        // deactivated after the 30 s burst, with coarse updates on
        ELNOTECEngine.activateLocation();
        // After 30000 ms of idling, exactly one network listener is left. Deactivation must remove
        // that listener as well, not only the GPS one.
        Host.idle(30000);
        assertEquals(1, shadowOf(Host.locationManager()).getLocationUpdateListeners("network").size());
        ELNOTECEngine.deactivateLocation();
        assertTrue(shadowOf(Host.locationManager()).getLocationUpdateListeners("network").isEmpty());
    }

    @Test
    public void aFixCallsNearbyAndEnteringAndLeavingItsGeofenceFireTheActions() throws Exception {
        // Both broadcast lists are taken before the fix and polled by Host.await, so they collect
        // the broadcasts that the fix sets off.
        Host.startRegistered();
        List<Intent> messages = Host.localBroadcasts("com.elnotec.sdk.message_fired");
        List<Intent> webhooks = Host.localBroadcasts("com.elnotec.sdk.webhook_posted");
        Host.fix(59.9139, 10.7522);
        Host.await(() -> !messages.isEmpty());
        // The fix leads to a PUT to the nearby endpoint, and the device is then inside geo-office.
        // The entry action act-geo-entry is read back from the broadcast's message parcel.
        assertTrue(Host.requests(), Host.requests().contains("PUT /api/v4/beacons/nearby"));
        assertTrue(RegionManager.getInstance().isInside("geo-office"));
        MessageParcel parcel = messages.get(0).getParcelableExtra("message_parcel");
        assertEquals("act-geo-entry", parcel.read().getJSONObject("action").getString("id"));

        // the fine burst ended with that accurate fix; coarse fixes come from the network provider
        Host.fix("network", 59.95, 10.7522);
        Host.await(() -> !webhooks.isEmpty());
        assertFalse(RegionManager.getInstance().isInside("geo-office"));
        assertTrue(Host.requests(), Host.requests().contains("POST /webhook/geo-exit"));
        JSONObject posted = new JSONObject(webhooks.get(0).getStringExtra("broadcast_json")).getJSONObject("com.elnotec.broadcast");
        assertEquals("geo-office", posted.getJSONObject("trigger").getString("id"));

        // far from the office the next answer has no fence: location services drop it
        Location far = new Location("gps");
        far.setLatitude(60.2);
        far.setLongitude(10.7522);
        NearbyManager.getInstance().callNearby(new RoxLocation(far), null, UpdateMode.FORCED, 0);
        Host.await(() -> RegionManager.getInstance().getGeoRegions().isEmpty());
        assertFalse(ReflectionHelpers.<Map>getField(LocationServices.GeofencingApi, "fences").containsKey("geo-office"));
    }

    @Test
    public void aPushShowsItsMessageAndPostsTheLocationAndAForcedNearby() throws Exception {
        Host.startRegistered();
        Host.fix(59.9139, 10.7522);
        // Waiting for the first PUT before the push ensures that a second PUT, seen when indexOf
        // and lastIndexOf of PUT differ, came after it.
        Host.await(() -> Host.requests().contains("PUT"));
        Intent push = new Intent().putExtra("com.elnotec.remote", "{\"message\":\"Sale on now\",\"o\":\"17\"}");
        ELNOTECService.handleGcmMessage(push);
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The push's message field becomes the title of the notification posted under id 25828181.
        assertEquals("Sale on now", notifications.getNotification(25828181).extras.getString("android.title"));
        Host.await(() -> Host.requests().contains("\"loc_reason\":\"remoterequest\""));
        Host.await(() -> Host.requests().indexOf("PUT") != Host.requests().lastIndexOf("PUT"));
    }

    @Test
    public void mockFixesAreFedEveryFiveSecondsUntilLocationStops() throws Exception {
        Host.startRegistered();
        // setMockLocation starts a feed of fixes at the given point. After 5000 ms the first fix
        // must reach a request with that latitude and fill the geo region list.
        LocationManager manager = LocationManager.getInstance();
        manager.setMockLocation(59.9139, 10.7522);
        Host.idle(5000);
        Host.await(() -> Host.requests().contains("\"lat\":59.9139"));
        Host.await(() -> !RegionManager.getInstance().getGeoRegions().isEmpty());
        // Successive mock fixes differ in accuracy, so a changed accuracy (beyond 0.01) shows that
        // a new fix was fed.
        float accuracy = manager.mockLocation.getAccuracy();
        Host.idle(5000);
        assertNotEquals(accuracy, manager.mockLocation.getAccuracy(), 0.01);

        // One 5000 ms period is allowed after stopUpdatingLocation for a feed already pending. The
        // accuracy must then stay the same over 10000 ms, which shows the feed has stopped.
        manager.stopUpdatingLocation();
        Host.idle(5000);
        accuracy = manager.mockLocation.getAccuracy();
        Host.idle(10000);
        assertEquals(accuracy, manager.mockLocation.getAccuracy(), 0.01);
    }
}
