package com.elnotec.system.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.clapis.MonitorCallback;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.ElnotecLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bluetooth LE scanning for iBeacons. One scan serves both monitoring (results of the monitored
 * uuids go to the listener) and, while ranging is on, ranging (every iBeacon goes to the ranger).
 */
public final class BleManager {
    private static BleManager instance = null;

    /** Gets monitoring updates: RegionMonitor */
    public MonitorCallback listener;
    /** Gets every ranged batch while ranging: BeaconRanger */
    public RangingListener beaconRanger;
    /** The uuids of the monitored beacon regions */
    public Set<String> beaconUuids = Collections.synchronizedSet(new HashSet<String>());
    /** When the scan last delivered a result */
    public long lastScanMillis = 0;
    public static boolean ranging = false;

    private boolean scanning = false;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onScanned(Collections.singletonList(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            onScanned(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            ElnotecLog.warning("Bluetooth LE scan failed: " + errorCode);
            scanning = false;
        }
    };

    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Throws when the device has no Bluetooth LE.
     */
    public static void initialize() throws BleNotAvailableException {
        if (adapter() == null) {
            throw new BleNotAvailableException();
        }
    }

    public static boolean isEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    private static BluetoothAdapter adapter() {
        Context context = ELNOTECService.appContext;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Starts the scan unless it runs already. Throws when Bluetooth LE is missing or switched off.
     */
    public final void startScan() throws BleNotAvailableException {
        initialize();
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new BleNotAvailableException();
        }
        if (scanning) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, scanCallback);
        scanning = true;
        ElnotecLog.debug("Bluetooth LE scan started");
    }

    /**
     * Ranging on: the scan's iBeacons go to beaconRanger too.
     */
    public final void start() throws BleNotAvailableException {
        startScan();
        ranging = true;
    }

    /**
     * Ranging off; monitoring goes on.
     */
    public final void stop() throws BleNotAvailableException {
        initialize();
        ranging = false;
    }

    final void onScanned(List<ScanResult> results) {
        lastScanMillis = System.currentTimeMillis();
        List<BleScanResult> beacons = new ArrayList<BleScanResult>();
        List<BleScanResult> monitored = new ArrayList<BleScanResult>();
        for (ScanResult result : results) {
            BleScanResult beacon = BleScanResult.fromScanResult(result);
            if (beacon == null) {
                continue;
            }
            beacons.add(beacon);
            if (beaconUuids.contains(beacon.uuid)) {
                monitored.add(beacon);
            }
        }
        if (!monitored.isEmpty() && listener != null) {
            listener.onBeaconsUpdated(monitored);
        }
        if (ranging && !beacons.isEmpty() && beaconRanger != null) {
            beaconRanger.onBeaconsRanged(beacons);
        }
    }
}
