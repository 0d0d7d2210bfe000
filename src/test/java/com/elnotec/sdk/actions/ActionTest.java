/*
 * Robolectric tests for the action engine. They load action JSON into ActionManager, or build
 * single Entry, Exit and Proximity actions, and drive them with geofence events, beacon readings
 * or region state. They then check the notification, webhook requests and action-event log that
 * result. The static helpers build action and beacon JSON in the form the engine parses, and every
 * action built here lists the geo-office geofence and the beacons beacon-a and beacon-b. Some
 * tests also set static singletons, such as ELNOTECService.restartedByOs or the registration
 * alias, before firing, because the outcome depends on them.
 */
package com.elnotec.sdk.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.Host;
import com.elnotec.sdk.api.RegistrationManager;
import com.elnotec.sdk.api.RoxApiClient;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.beacons.IBeaconData;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.messages.ELNOTECIntentLauncher;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.ble.Proximity;
import com.elnotec.system.clapis.MonitoredRegion;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    /**
     * Geofence JSON for a 100 m circle whose id matches the geofence listed by action(), so
     * entering or leaving this region reaches those actions.
     */
    static final String OFFICE = "{\"id\":\"geo-office\",\"name\":\"Office\",\"tags\":[\"work\"],"
            + "\"location\":{\"lat\":59.9139,\"lon\":10.7522,\"radius\":100}}";

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    /**
     * Builds one action with empty valid_times, one geofence and two beacons. The kind (webview,
     * message or webhook) selects what firing does, and frequency decides whether mute() blocks
     * later firing; with 0 the action can still fire after mute().
     */
    static JSONObject action(String id, String event, String kind, String url, String message, int frequency) throws Exception {
        return new JSONObject().put("id", id).put("event", event).put("action", kind).put("url", url)
                .put("message", message).put("frequency", frequency).put("valid_times", new JSONArray())
                .put("geofences", new JSONArray().put("geo-office")).put("beacons", new JSONArray().put("beacon-a").put("beacon-b"));
    }

    /**
     * All beacons share one UUID and major 1, so only the minor tells beacon-a (minor 1) from
     * beacon-b (minor 2) in the tests below.
     */
    static JSONObject beaconJson(String id, int minor) throws Exception {
        return new JSONObject().put("id", id).put("name", id).put("monitoring", "ranging").put("tags", new JSONArray())
                .put("ibeacon", new JSONObject().put("uuid", "f7826da6-4fa2-4e98-8024-bc5b71e0893e").put("major", 1).put("minor", minor));
    }

    static Beacon beacon(String id, int minor) throws Exception {
        return new Beacon(beaconJson(id, minor));
    }

    private static String actionEvents() {
        // Calls actionEventsJson on the current log by name through reflection; callers search the
        // resulting string for fragments rather than parsing it.
        return ReflectionHelpers.callInstanceMethod(BeaconLogManager.getInstance().getCurrentLog(), "actionEventsJson").toString();
    }

    @Test
    public void firingBuildsTheActionUrlMutesAndLogsAndAfterAnOsRestartNotifiesAtOnce() throws Exception {
        Host.startRegistered();
        Host.fix(59.92, 10.7522);
        // With restartedByOs set, the entry is expected to post a notification at once, and that
        // notification's content intent targets ELNOTECIntentLauncher.
        ELNOTECService.restartedByOs = true;
        EngineState.lastActivityName = null; // started with no activity class, in an app with no launcher activity
        // The alias is read back by Base64-decoding the device_alias query parameter, so it must
        // survive being put into the URL in encoded form.
        RegistrationManager.getInstance().alias = ">>>";
        ActionManager.getInstance().update(new JSONArray().put(action("a1", "entry", "webview", "https://app.vendor.example/offers", "Hello", 5)));
        GeofenceRegion office = new GeofenceRegion(new JSONObject(OFFICE));
        // Two entries into the same geofence must yield one notification: the first fires and
        // mutes the action with its frequency of 5, so the second is dropped.
        ActionManager.getInstance().onGeofenceEntered(office);
        ActionManager.getInstance().onGeofenceEntered(office);

        List<Notification> shown = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Intent launch = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ELNOTECIntentLauncher.class.getName(), launch.getComponent().getClassName());
        String url = new JSONObject(launch.getStringExtra("message_data")).getString("message_url");
        // The configured base URL is kept, and action_id comes first, then lat; trigger_id names
        // the geofence and event names the entry.
        assertTrue(url, url.startsWith("https://app.vendor.example/offers?action_id=a1&lat="));
        assertTrue(url, url.contains("&trigger_id=geo-office&event=entry&ts="));
        assertEquals(url, ">>>", new String(Base64.decode(Uri.parse(url).getQueryParameter("device_alias"), Base64.DEFAULT)));
        // lat must equal this exact encoded literal for the 59.92 fix set above.
        assertEquals(url, "NTkuOTI=", Uri.parse(url).getQueryParameter("lat"));
        // Firing must also reach the current visit log as a fired event for a1.
        assertTrue(actionEvents(), actionEvents().contains("\"action_id\":\"a1\",\"type\":\"fired\""));
    }

    @Test
    public void aFailingWebhookIsPostedThreeTimesThenLoggedAsFailed() throws Exception {
        Host.startRegistered();
        Host.fix(59.92, 10.7522);
        // A webhook on exit that posts to a path the test server does not serve, so every attempt
        // fails.
        ActionManager.getInstance().update(new JSONArray().put(action("w1", "exit", "webhook", "https://app.vendor.example/missing", "", 0)));
        ActionManager.getInstance().onGeofenceExited(new GeofenceRegion(new JSONObject(OFFICE)));
        // Posting runs asynchronously, hence the wait for the failed event before counting
        // requests.
        Host.await(() -> actionEvents().contains("\"type\":\"failed\""));
        String requests = Host.requests();
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; for example, three POSTs give four parts.
        assertEquals(requests, 3, requests.split("POST /missing", -1).length - 1);

        List<String> heard = new ArrayList<String>();
        // A direct postWebhook with retry count 0 must send exactly one more request and report
        // failure once, bringing the total to 4.
        RoxApiClient.getInstance().postWebhook(new URL("https://app.vendor.example/missing"), new JSONObject(), 0, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                heard.add("failed");
            }
        });
        Host.await(() -> heard.size() == 1);
        assertEquals(Host.requests(), 4, Host.requests().split("POST /missing", -1).length - 1);
    }

    @Test
    public void validTimesAreUtcWindowsAndFrequencyMutesForItsMinutes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Parsing UTC midnight at the epoch under a GMT+05:00 default must still give start 0, so
        // the Z suffix is honoured and the local zone is ignored. The finally block restores the
        // zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            assertEquals(0L, (long) new ValidTime(new JSONObject().put("s", "1970-01-01T00:00:00.000Z")).start);
        } finally {
            TimeZone.setDefault(zone);
        }
        JSONObject json = action("t1", "entry", "message", "", "Hi", 5);
        json.put("valid_times", new JSONArray().put(new JSONObject().put("s", "2000-01-01T00:00:00.000Z").put("e", "2999-01-01T00:00:00.000Z")));
        // A window from 2000 to 2999 contains the current time, so the action can fire until
        // mute() blocks it.
        Action open = new EntryAction(json);
        assertTrue(open.canFire());
        open.mute();
        assertFalse(open.canFire());
        // A fresh EntryAction built from the same JSON is also blocked, so the mute is not held
        // only on the muted instance; the later cases therefore switch to the new ids t2, t4 and
        // t3.
        assertFalse(new EntryAction(json).canFire());

        // A single window that starts in 2999 and has no end has not begun, so it blocks firing.
        json.put("id", "t2").put("valid_times", new JSONArray().put(new JSONObject().put("s", "2999-01-01T00:00:00.000Z")));
        assertFalse(new EntryAction(json).canFire());
        // With no valid_times key at all, the action is open.
        json.remove("valid_times");
        assertTrue(new EntryAction(json.put("id", "t4")).canFire());
        // With frequency 0, mute() leaves the action able to fire.
        json.put("id", "t3").put("frequency", 0).put("valid_times", new JSONArray());
        Action unmuted = new EntryAction(json);
        unmuted.mute();
        assertTrue(unmuted.canFire());
    }

    @Test
    public void proximityCountsTheConfiguredBandOrCloserAndNeverUnknown() throws Exception {
        Beacon beacon = beacon("beacon-a", 1);
        ProximityAction near = new ProximityAction(action("p1", "near", "webhook", "", "", 0));
        ProximityAction far = new ProximityAction(action("p2", "far", "webhook", "", "", 0));
        // Each reading is checked against both bands. A near action fires for IMMEDIATE and NEAR,
        // a far action also fires for FAR, and neither fires for UNKNOWN.
        Proximity[] readings = {Proximity.IMMEDIATE, Proximity.NEAR, Proximity.FAR, Proximity.UNKNOWN};
        boolean[] nearFires = {true, true, false, false};
        boolean[] farFires = {true, true, true, false};
        for (int i = 0; i < readings.length; i++) {
            beacon.ibeacon.proximity = readings[i];
            assertEquals(readings[i].toString(), nearFires[i], near.matchesProximity(beacon));
            assertEquals(readings[i].toString(), farFires[i], far.matchesProximity(beacon));
        }
    }

    @Test
    public void entryAndExitOfBeaconsLookAtTheOtherListedRegions() throws Exception {
        // Registers beacon regions for minors 1 and 2, so each test beacon has a region whose
        // inside state can be toggled.
        JSONArray nearby = new JSONArray();
        for (int minor = 1; minor <= 2; minor++) {
            nearby.put(new JSONObject().put("ibeacon", new JSONObject()
                    .put("uuid", "f7826da6-4fa2-4e98-8024-bc5b71e0893e").put("major", 1).put("minor", minor)));
        }
        RegionManager.getInstance().updateIBeaconRegions(nearby);
        BeaconRegistry.getInstance().parseBeacons(new JSONArray().put(beaconJson("beacon-a", 1)).put(beaconJson("beacon-b", 2)));
        Beacon a = BeaconRegistry.getInstance().findById("beacon-a");
        EntryAction entry = new EntryAction(action("e1", "entry", "message", "", "Hi", 0));
        ExitAction exit = new ExitAction(action("x1", "exit", "message", "", "Bye", 0));

        // Entry matches while no other listed region is inside. Exit does not match when no listed
        // region was ever entered.
        assertTrue(entry.matchesBeacon(a));
        assertFalse("never inside any listed region", exit.matchesBeacon(a));

        // The region for UUID, major 1 and minor 2, which is the one beacon-b belongs to. While it
        // is inside, neither entry nor exit matches for beacon-a; once it is exited, exit matches.
        MonitoredRegion regionB = (MonitoredRegion) RegionManager.getInstance().regions.get(IBeaconData.keyOf("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2));
        regionB.enter();
        assertFalse("already inside beacon-b's region", entry.matchesBeacon(a));
        assertFalse("still inside beacon-b's region", exit.matchesBeacon(a));
        regionB.exit();
        assertTrue(exit.matchesBeacon(a));
    }
}
