/*
 * Gives tests one reusable Android environment around the SDK. prepare must run before each test:
 * it drains HTTP threads left by the previous test, resets SDK singletons and static state by
 * reflection, sets up Play services, the application id, Bluetooth LE, the foreground task, the
 * network provider and the battery, and starts the local API server while requests is still null.
 * startEngine and startRegistered do the app's and Android's part of a start. fix, scan and
 * localBroadcasts inject location fixes and iBeacon advertisements and collect broadcasts, while
 * idle and await advance the main looper; await also sleeps so HTTP threads can finish.
 */
package com.elnotec.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.api.LocationUpdater;
import com.elnotec.sdk.api.NearbyManager;
import com.elnotec.sdk.api.RegistrationManager;
import com.elnotec.sdk.api.RoxApiClient;
import com.elnotec.sdk.beacons.BeaconRanger;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.logging.BeaconLogManager;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRangingListener;
import com.elnotec.sdk.regions.geo.GeofenceManager;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.sdk.state.FeatureSet;
import com.elnotec.standin.ApiStandIn;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.clapis.RegionMonitor;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the app and Android around the SDK: a device with Play services and Bluetooth LE, an app
 * with an application id, the API stand-in from stubs/ on this machine, and fresh SDK state.
 */
public final class Host {
    static final String APPLICATION_ID = "test-app";
    /**
     * The server's request log: null until the first prepare starts the server, then emptied at
     * each prepare.
     */
    private static ByteArrayOutputStream requests;
    /**
     * A listener that ignores both callbacks, for tests that don't check them.
     */
    public static final ELNOTECEngineListener QUIET = new ELNOTECEngineListener() {
        @Override
        public void onELNOTECEngineStarted() {
        }

        @Override
        public void onELNOTECEngineStopped() {
        }
    };

    /** One line per request the API stand-in took */
    public static synchronized String requests() {
        // The whole log since the last prepare; callers search it for substrings or compare its
        // length.
        return requests.toString();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void prepare() throws Exception {
        // Answers to the last test's requests still on their way are applied to that test's state
        RoxApiClient last = ReflectionHelpers.getStaticField(RoxApiClient.class, "instance");
        // No client yet means no earlier test sent requests, so there is nothing to drain.
        if (last != null) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) last.httpClient.getThreadPool();
            int active;
            // Ends only when two reads 20 ms apart, with a looper idle between, both see no active
            // thread; idling can apply answers whose follow-up work starts new requests.
            do {
                active = pool.getActiveCount();
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            } while (active > 0 || pool.getActiveCount() > 0);
        }
        // Resetting after the drain keeps late answers from writing into the fresh state.
        resetSdk();
        Application app = app();
        // Static code such as BleManager.adapter reads this context directly.
        ELNOTECService.appContext = app;
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing the Play services package lets the start pass its Play services check;
        // EngineStartTest deletes it to see the refusal.
        shadowOf(app.getPackageManager()).installPackage(gms);
        Bundle metaData = new Bundle();
        metaData.putString("ELNOTEC_APPLICATION_ID", APPLICATION_ID);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Declaring Bluetooth LE and enabling the adapter lets BleManager.initialize and isEnabled
        // succeed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Each test starts in the foreground; setForeground(false) puts another app's task on top.
        setForeground(true);
        shadowOf(locationManager()).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // A sticky broadcast stays available to later registrations, which is where the
        // registration's battery_level of 80 comes from.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        if (requests == null) {
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // Relative paths resolve against the working directory, which must contain stubs/.
            JSONObject campaign = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/campaign.json")), StandardCharsets.UTF_8));
            // The PrintStream flushes on each println, so a request line reaches the log as soon
            // as it is printed.
            new ApiStandIn(campaign, new PrintStream(log, true)).start("stubs/standin.p12", "Conscrypt");
            requests = log;
        }
        // Drops earlier tests' lines, so requests() shows this test's traffic.
        requests.reset();
    }

    public static void setForeground(boolean foreground) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the top task's package matters: the app's own for foreground, com.other.app
        // otherwise.
        task.topActivity = new ComponentName(foreground ? app().getPackageName() : "com.other.app", "Main");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * What the app and Android do: the app starts the engine, Android creates and starts the
     * service with the engine's intent and connects the engine's binding to it.
     */
    public static ELNOTECService startEngine(ELNOTECEngineListener listener, HashMap options) throws Exception {
        // Defaults to an explicit activity class name, which the restart test later expects to see
        // restored.
        return startEngine(listener, options, "com.example.MainActivity");
    }

    public static ELNOTECService startEngine(ELNOTECEngineListener listener, HashMap options, String activityClass) throws Exception {
        Application app = app();
        // The service is created and registered for binding first, so the engine's bind connects
        // to this very instance.
        ELNOTECService service = Robolectric.buildService(ELNOTECService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class), service.onBind(null));
        ELNOTECEngine.startEngineWithOptions(app, android.R.drawable.ic_dialog_info, options, listener, activityClass);
        // Android's part of the start: the intent the engine queued goes to onStartCommand with
        // start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Runs main-looper work already posted, such as the binding's connection callback, before
        // returning.
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Runs the main looper until the condition holds, waiting on the HTTP threads meanwhile */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Fails after 500 polls, about ten seconds of sleep plus the idling time.
            assertTrue("timed out", i < 500);
            // Idling before sleeping applies answers the HTTP threads have already posted.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Starts the engine and waits until the stand-in's registration answer is applied */
    public static ELNOTECService startRegistered() throws Exception {
        ELNOTECService service = startEngine(QUIET, null);
        // 3100 ms of looper time lets the engine's delayed steps run before waiting for the
        // answer.
        idle(3100);
        await(Host::registered);
        return service;
    }

    /**
     * Whether this test's own registration answer has been applied. A late answer to an earlier
     * test's registration lands on that test's manager, though it sets the shared feature flags.
     */
    public static boolean registered() {
        // Reads the private registered field of the current manager by reflection, so an answer
        // landing on a previous test's manager does not count.
        return ReflectionHelpers.<Boolean>getField(RegistrationManager.getInstance(), "registered");
    }

    /** A fix from the GPS provider, which the engine's fine burst listens to */
    public static void fix(double lat, double lon) {
        fix(android.location.LocationManager.GPS_PROVIDER, lat, lon);
    }

    public static void fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy and time are set explicitly; a Location built this way has neither otherwise.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // simulateLocation notifies the registered listeners; idling then runs what they posted.
        ShadowLooper.idleMainLooper();
    }

    public static android.location.LocationManager locationManager() {
        return (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands an iBeacon advertisement to the scan callback the SDK registered */
    public static void scan(String uuid, int major, int minor, int rssi) {
        // The 30 bytes end with the 23 manufacturer bytes BleScanResult.fromScanResult checks:
        // 0x02 0x15, uuid, major, minor and measured power.
        ByteBuffer advert = ByteBuffer.allocate(30);
        advert.put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        UUID id = UUID.fromString(uuid);
        advert.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        // Measured power is -59, so an rssi of -59 gives accuracy 10^0 = 1 m (NEAR), -79 gives 10
        // m (FAR) and -52 gives about 0.45 m (IMMEDIATE); major and minor up to 65535 survive the
        // short cast through the & 0xffff in parsing.
        advert.putShort((short) major).putShort((short) minor).put((byte) -59);
        // parseFromBytes is hidden Android API, so it is called reflectively.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advert.array()));
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, SystemClock.elapsedRealtimeNanos());
        // Each callback the shadow scanner holds gets the result as a batch, which BleManager
        // passes to onScanned.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onBatchScanResults(Collections.singletonList(result));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Collects the SDK's local broadcasts of one action */
    public static List<Intent> localBroadcasts(String action) {
        // Returns a list that keeps filling; Host never unregisters the receiver.
        List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    public static void idle(long millis) {
        // Advances the main looper's clock by millis, running tasks due in that span; unlike await
        // it never sleeps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void resetSdk() {
        // Nulling each class's static instance field makes its next getInstance build a fresh
        // object; each listed class needs a static field named instance.
        for (Class<?> singleton : new Class<?>[] {EngineState.class, RegistrationManager.class, RoxApiClient.class,
                NearbyManager.class, LocationManager.class, ActionManager.class, BeaconLogManager.class,
                BeaconRegistry.class, BeaconRanger.class, RegionManager.class, RegionMonitor.class,
                BeaconRangingListener.class, GeofenceManager.class, FeatureSet.class, BleManager.class,
                LocationUpdater.class, ELNOTECService.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // ELNOTECEngine keeps its service and held notification activity under other field names,
        // so they are cleared separately.
        ReflectionHelpers.setStaticField(ELNOTECEngine.class, "service", null);
        ReflectionHelpers.setStaticField(ELNOTECEngine.class, "notificationActivity", null);
        ELNOTECService.restartedByOs = false;
        EngineState.locationActivated = true;
        EngineState.targetingLimited = false;
        EngineState.localNotificationsEnabled = true;
        EngineState.activity = null;
        // 1440 minutes is a 24-hour nearby cache.
        EngineState.nearbyCacheMinutes = 1440;
        EngineState.radiusUpdateMeters = 4082;
        EngineState.deviceId = "UNKNOWN";
        EngineState.consumeRequestPending();
        BleManager.ranging = false;
        // The Play services location and geofencing objects keep fixes, mock mode, forwarders and
        // fences across tests, so those fields are cleared by name.
        ReflectionHelpers.setField(LocationServices.FusedLocationApi, "lastFix", null);
        ReflectionHelpers.setField(LocationServices.FusedLocationApi, "mockMode", false);
        ReflectionHelpers.<java.util.Map>getField(LocationServices.FusedLocationApi, "forwarders").clear();
        ReflectionHelpers.setField(LocationServices.GeofencingApi, "lastFix", null);
        ReflectionHelpers.<java.util.Map>getField(LocationServices.GeofencingApi, "fences").clear();
    }
}
