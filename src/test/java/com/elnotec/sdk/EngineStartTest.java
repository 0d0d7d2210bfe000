/*
 * Drives the engine start end to end under Robolectric, with Host playing the device and the app
 * and a local API server answering the HTTP requests. Each test begins with Host.prepare, which
 * waits out the previous test's HTTP threads and resets the SDK singletons it lists, so tests
 * don't inherit engine state. The listener records its callbacks in heard in arrival order. Tests
 * that need the registration answer first idle the main looper past the engine's delayed steps,
 * then await Host.registered, because the answer comes back on an HTTP thread.
 */
package com.elnotec.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.api.NearbyManager;
import com.elnotec.sdk.api.UpdateMode;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.clapis.EntryState;
import com.elnotec.system.clapis.MonitoredRegion;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    /**
     * Holds "started" and "stopped" in the order the callbacks arrive; tests read it by index.
     */
    final List<String> heard = new ArrayList<String>();
    final ELNOTECEngineListener listener = new ELNOTECEngineListener() {
        @Override
        public void onELNOTECEngineStarted() {
            heard.add("started");
        }

        @Override
        public void onELNOTECEngineStopped() {
            heard.add("stopped");
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @Test
    public void startRegistersTheDeviceAndAppliesTheAnswer() throws Exception {
        // Added before the start so the registration body carries it as a typed key, type and
        // value entry, checked below.
        ELNOTECEngine.addRegistrationMetadata("plan", "gold");
        Host.startEngine(listener, null);
        // The started callback has already arrived when startEngine returns, before any further
        // idling.
        assertEquals("started", heard.get(0));
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        // Advances the main looper 3100 ms so the engine's delayed steps run; the HTTP answer
        // arrives on another thread, so await polls for it.
        Host.idle(3100);
        Host.await(Host::registered);
        String registration = Host.requests();
        assertTrue(registration, registration.contains("POST /api/v3/devices/"));
        assertTrue(registration, registration.contains("\"application_id\":\"test-app\""));
        assertTrue(registration, registration.contains("\"device_info\":{\"os_name\":\"Android OS\""));
        // The level 80 comes from the sticky battery broadcast sent in Host.prepare.
        assertTrue(registration, registration.contains("\"battery_level\":80"));
        assertTrue(registration, registration.contains("\"key\":\"plan\",\"type\":\"string\",\"value\":\"gold\""));
        // Applying the registration answer leaves exactly one beacon region in RegionManager.
        assertEquals(1, RegionManager.getInstance().getBeaconRegions().size());

        // Simulates Android dropping the binding; the engine then reports stopped and no longer
        // counts as running.
        shadowOf(Host.app()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals("stopped", heard.get(1));
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
    }

    @Test
    public void withNoActivityClassAndNoLauncherActivityTheServiceStillRegisters() throws Exception {
        // A null activity class, with no launcher activity resolvable in this setup, leaves
        // lastActivityName null, yet registration must still go out.
        Host.startEngine(listener, null, null);
        assertNull(EngineState.lastActivityName);
        Host.idle(3100);
        Host.await(Host::registered);
    }

    @Test
    public void theStartRefusesAWrongContextAndMissingPlayServices() throws Exception {
        try {
            ELNOTECEngine.startEngineWithOptions(Robolectric.setupActivity(FragmentActivity.class), 0, null, listener, null);
            fail();
        } catch (IncorrectContextException expected) {
        }
        // With the Play services package that Host.prepare installed removed, the correct
        // Application context now fails the next check instead.
        shadowOf(Host.app().getPackageManager()).deletePackage("com.google.android.gms");
        try {
            ELNOTECEngine.startEngineWithOptions(Host.app(), 0, null, listener, null);
            fail();
        } catch (GooglePlayServicesMissingException expected) {
        }
        // Both refusals happen before any service start is queued.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void withoutAnApplicationIdNothingIsRegistered() throws Exception {
        // Clearing the manifest meta-data removes the ELNOTEC_APPLICATION_ID entry.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).applicationInfo.metaData = null;
        Host.startEngine(listener, null);
        Host.idle(3100);
        // Real sleep and another idle give any request started by the delayed steps time to reach
        // the server log before it is read.
        Thread.sleep(300);
        Host.idle(100);
        assertFalse(Host.requests(), Host.requests().contains("/register"));
    }

    @Test
    public void aliasIsSetAndRemovedThroughTheApiOnlyWhileRunning() throws Exception {
        // Before the start, setAlias throws rather than sending anything.
        try {
            ELNOTECEngine.setAlias("ann", null);
            fail();
        } catch (ELNOTECEngineNotRunningException expected) {
        }
        Host.startRegistered();
        List<String> results = new ArrayList<String>();
        // Success and failure both append to results, so waiting on its size works for either
        // outcome.
        ELNOTECStatusCallback callback = new ELNOTECStatusCallback() {
            @Override
            public void onSuccess(String status) {
                results.add(status);
            }

            @Override
            public void onFailure(String error) {
                results.add(error);
            }
        };
        ELNOTECEngine.setAlias("ann", callback);
        Host.await(() -> results.size() == 1);
        assertEquals("ann", ELNOTECEngine.getAlias());
        ELNOTECEngine.removeAlias(callback);
        Host.await(() -> results.size() == 2);
        assertNull(ELNOTECEngine.getAlias());
        // Removal goes out as a DELETE under the devices path.
        assertTrue(Host.requests(), Host.requests().contains("DELETE /api/v3/devices/"));
    }

    @Test
    public void visitMetadataGoesIntoTheUploadedVisitLog() throws Exception {
        Host.startRegistered();
        // This upload has no log entries; only the second upload is expected to carry the metadata
        // keys.
        BeaconLogManager.getInstance().uploadLogs(); // nothing logged yet
        ELNOTECEngine.addVisitMetadata("plan", "gold");
        HashMap more = new HashMap();
        more.put("visits", 3);
        // Values from the map are typed by their Java class: the Integer 3 is sent with type
        // number.
        ELNOTECEngine.addVisitMetadataHashmap(more);
        BeaconLogManager.getInstance().uploadLogs();
        Host.await(() -> Host.requests().contains("\"key\":\"visits\""));
        // Slices from the first logs upload onward so earlier requests in the log can't satisfy
        // the asserts.
        String upload = Host.requests().substring(Host.requests().indexOf("POST /api/v4/beacons/logs"));
        assertTrue(upload, upload.contains("\"key\":\"plan\",\"type\":\"string\",\"value\":\"gold\""));
        assertTrue(upload, upload.contains("\"key\":\"visits\",\"type\":\"number\",\"value\":3"));
    }

    @Test
    public void notificationActivityIsHeldUntilTheServiceConnects() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ELNOTECEngine.registerNotificationActivity(activity);
        // Registered before the start, the activity is held aside and reaches EngineState.activity
        // only once the service connects.
        assertNull(EngineState.activity);
        Host.startEngine(listener, null);
        assertSame(activity, EngineState.activity);
        ELNOTECEngine.unregisterNotificationActivity();
        assertNull(EngineState.activity);
    }

    @Test
    public void anOsRestartLoadsOptionsActivityRegionStatesAndTheNearbyCache() throws Exception {
        HashMap options = new HashMap();
        // A non-default option that the restart below must recover without any intent.
        options.put("mute_request_alerts", true);
        Host.startEngine(listener, options);
        Host.idle(3100);
        Host.await(Host::registered);
        // A GPS fix at these coordinates must put the device inside geo-office; the test then
        // waits for a PUT to appear in the log.
        Host.fix(59.9139, 10.7522);
        Host.await(() -> RegionManager.getInstance().isInside("geo-office"));
        Host.await(() -> Host.requests().contains("PUT"));

        // the process dies; Android restarts the sticky service with no intent
        Host.resetSdk();
        // resetSdk leaves these statics alone, so they are cleared by hand to prove the restart
        // reloads them.
        EngineState.muteRequestAlerts = false;
        EngineState.lastActivityName = null;
        Host.requests();
        ELNOTECService restarted = Robolectric.buildService(ELNOTECService.class).create().get();
        // A null intent is how Android restarts a sticky service after its process died.
        restarted.onStartCommand(null, 0, 2);
        assertTrue(ELNOTECService.restartedByOs);
        assertTrue(EngineState.muteRequestAlerts);
        // The icon and activity name come from the first start, since this restart carried no
        // intent.
        assertEquals(android.R.drawable.ic_dialog_info, EngineState.lastResource);
        assertEquals("com.example.MainActivity", EngineState.lastActivityName);

        // Counting logged characters before the nearby call lets the last assertion prove the call
        // sent no HTTP request.
        int requestsBefore = Host.requests().length();
        Location near = new Location("gps");
        near.setLatitude(59.914);
        near.setLongitude(10.752);
        // Even a FORCED call from a point beside the office is expected to be served locally after
        // the restart, leaving the office INSIDE and the log unchanged.
        NearbyManager.getInstance().callNearby(new RoxLocation(near), null, UpdateMode.FORCED, 0);
        GeofenceRegion office = (GeofenceRegion) RegionManager.getInstance().getGeoRegions().get(0);
        assertEquals(EntryState.INSIDE, ((MonitoredRegion) office).entryState);
        assertEquals(requestsBefore, Host.requests().length());
    }
}
