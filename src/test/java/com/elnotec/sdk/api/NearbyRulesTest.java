/*
 * Robolectric tests for when NearbyManager answers from its stored cache and when it sends a PUT
 * to /api/v4/beacons/nearby. They also cover how failed calls are retried, how feature flags gate
 * requests, and how RegistrationResponseHandler applies the registration answer. Requests are
 * counted in the text returned by Host.requests, and region effects are read from RegionManager.
 * storeCache writes a cached answer into default shared preferences and sets
 * ELNOTECService.restartedByOs, which is the state the cache tests start from.
 */
package com.elnotec.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.preference.PreferenceManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.Host;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.sdk.state.Feature;
import com.elnotec.sdk.state.FeatureSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyRulesTest {
    /**
     * A nearby answer with no actions or beacons and one geofence; once applied, RegionManager
     * holds one geo region, which the cache tests count.
     */
    static final String ANSWER = "{\"actions\":[],\"beacons\":[],\"meta\":{\"radius_meters\":0,\"radius_update_meters\":0,\"expires_in_minutes\":0},"
            + "\"geofences\":[{\"id\":\"geo-office\",\"name\":\"Office\",\"tags\":[],\"location\":{\"lat\":59.9139,\"lon\":10.7522,\"radius\":100}}]}";

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        EngineState.getInstance();
    }

    static RoxLocation at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return new RoxLocation(location);
    }

    /**
     * Stores the cache at the office point with the given age; for example, 60000 makes it one
     * minute old.
     */
    private static void storeCache(long ageMillis) {
        PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext).edit()
                .putString("last_nearby_json", ANSWER).putFloat("last_nearby_lat", 59.9139f).putFloat("last_nearby_lon", 10.7522f)
                .putLong("last_nearby_time", System.currentTimeMillis() - ageMillis).commit();
        ELNOTECService.restartedByOs = true;
    }

    private static int puts() {
        // The split with limit -1 counts every occurrence of the PUT line, including one at the
        // very end.
        return Host.requests().split("PUT /api/v4/beacons/nearby", -1).length - 1;
    }

    @Test
    public void theRestoredCacheServesOnceWhenCloseAndFresh() throws Exception {
        storeCache(60000);
        // The fix at 59.92 is close to the cached point and the cache is a minute old, so this
        // LOCATION call is answered from the cache without a PUT. The FORCED call that follows is
        // not served from it and sends exactly one PUT.
        NearbyManager.getInstance().callNearby(at(59.92, 10.7522), null, UpdateMode.LOCATION, 0);
        assertEquals(1, RegionManager.getInstance().getGeoRegions().size());
        NearbyManager.getInstance().callNearby(at(59.92, 10.7522), null, UpdateMode.FORCED, 0);
        Host.await(() -> puts() == 1);
    }

    @Test
    public void theCacheIsPassedOverWhenTooFarTooOldOrWithoutALocation() throws Exception {
        storeCache(60000);
        // 60.2 lies about 0.29 degrees of latitude (roughly 32 km) from the cached 59.9139, so the
        // cache is skipped and a PUT goes out.
        NearbyManager.getInstance().callNearby(at(60.2, 10.7522), null, UpdateMode.LOCATION, 0);
        assertEquals(0, RegionManager.getInstance().getGeoRegions().size());
        Host.await(() -> puts() == 1);

        Host.resetSdk();
        // (1440 + 2) * 60000 ms is 1442 minutes, two minutes past a day, and a cache of that age
        // is passed over.
        storeCache((1440 + 2) * 60000L);
        NearbyManager.getInstance().callNearby(at(59.92, 10.7522), null, UpdateMode.LOCATION, 0);
        assertEquals(0, RegionManager.getInstance().getGeoRegions().size());
        // The request count keeps rising across resetSdk, so each round waits for one more PUT
        // than the round before.
        Host.await(() -> puts() == 2);

        Host.resetSdk();
        storeCache(60000);
        // A BEACONS call with no location does not use the cache.
        NearbyManager.getInstance().callNearby(null, new JSONArray(), UpdateMode.BEACONS, 0);
        Host.await(() -> puts() == 3);
    }

    @Test
    public void withinAMinuteOfASuccessOnlyAForcedCallGoesOut() throws Exception {
        NearbyManager nearby = NearbyManager.getInstance();
        // A success just recorded starts a quiet period: the LOCATION and BEACONS calls are
        // dropped, and only the FORCED call goes out, with its reason in the body.
        nearby.handleNearbySuccess(new JSONObject(ANSWER), at(59.92, 10.7522));
        nearby.callNearby(at(59.92, 10.7522), null, UpdateMode.LOCATION, 0);
        nearby.callNearby(at(59.92, 10.7522), new JSONArray(), UpdateMode.BEACONS, 0);
        nearby.callNearby(at(59.92, 10.7522), null, UpdateMode.FORCED, 0);
        Host.await(() -> puts() == 1);
        assertTrue(Host.requests(), Host.requests().contains("\"reason\":\"FORCED\""));
    }

    @Test
    public void aFailedNearbyIsRetriedWhileRetriesRemain() throws Exception {
        NearbyManager nearby = NearbyManager.getInstance();
        // A handler with one retry left resends the request, while one with zero does not. The
        // sleep and the extra idle give any second request time to appear before the count is
        // checked.
        new NearbyResponseHandler(nearby, 1, at(59.92, 10.7522), null, UpdateMode.FORCED).onFailure(500, null, null, (JSONObject) null);
        new NearbyResponseHandler(nearby, 0, at(59.92, 10.7522), null, UpdateMode.FORCED).onFailure(500, null, null, (JSONObject) null);
        Host.idle(30);
        Host.await(() -> puts() == 1);
        Thread.sleep(300);
        Host.idle(100);
        assertEquals(1, puts());
    }

    @Test
    public void featureFlagsGateNearbyAndMoveOnlyBeyondTheUpdateRadius() throws Exception {
        NearbyManager nearby = NearbyManager.getInstance();
        // By default NEARBY_BEACONS is enabled and location requests are declined; Feature.NONE
        // never counts as enabled.
        assertTrue(FeatureSet.getInstance().isEnabled(Feature.NEARBY_BEACONS));
        assertFalse(nearby.requestNearbyLocation(at(59.92, 10.7522)));
        assertFalse(FeatureSet.getInstance().isEnabled(Feature.NONE));

        // Setting the flags to only NEARBY_LOCATION's mask turns beacon requests off.
        FeatureSet.getInstance().updateFlags(Feature.NEARBY_LOCATION.mask);
        assertFalse(nearby.requestNearbyBeacons(null, new JSONArray()));
        nearby.handleNearbySuccess(new JSONObject(ANSWER), at(59.92, 10.7522));
        // After a success at 59.92, a fix at 59.93 (about 1.1 km north) is declined, while 59.97
        // (about 5.6 km north) is requested.
        assertFalse(nearby.requestNearbyLocation(at(59.93, 10.7522)));
        assertTrue(nearby.requestNearbyLocation(at(59.97, 10.7522)));
    }

    @Test
    public void theRegistrationAnswerSetsAliasFlagsAndBeaconRegionsOnlyFromAConfigPayload() throws Exception {
        RegistrationManager manager = RegistrationManager.getInstance();
        RegistrationResponseHandler handler = new RegistrationResponseHandler(manager);
        // With this config_payload the feature set becomes exactly NEARBY_BEACONS, and the beacons
        // map yields one beacon region.
        handler.onSuccess(200, null, new JSONObject("{\"alias\":\"bob\",\"config_payload\":{\"o\":0,\"f\":0},"
                + "\"beacons\":{\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\":\"Lobby\"}}"));
        assertEquals("bob", manager.alias);
        assertTrue(manager.registered);
        assertEquals(Feature.NEARBY_BEACONS.mask, FeatureSet.getInstance().features);
        assertEquals(1, RegionManager.getInstance().getBeaconRegions().size());

        // A failure clears registered but keeps the alias.
        handler.onFailure(500, null, null, (JSONObject) null);
        assertFalse(manager.registered);
        assertEquals("bob", manager.alias);

        // A success without config_payload clears the alias and leaves the beacon regions
        // unchanged, so the new UUID adds no region.
        handler.onSuccess(200, null, new JSONObject("{\"beacons\":{\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\":\"Other\"}}"));
        assertNull(manager.alias);
        assertEquals(1, RegionManager.getInstance().getBeaconRegions().size());
    }
}
