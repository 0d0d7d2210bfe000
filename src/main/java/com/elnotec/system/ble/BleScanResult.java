package com.elnotec.system.ble;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One iBeacon advertisement: Apple's manufacturer data (0x004C) holding 0x02 0x15, a 16-byte
 * uuid, major, minor and the measured power at one metre.
 */
public final class BleScanResult {
    static final int APPLE_COMPANY_ID = 0x004C;

    public final String uuid;
    public final int major;
    public final int minor;
    public final int rssi;
    public final int measuredPower;
    /** Estimated distance in metres, -1 when it can't be told */
    public final double accuracy;
    public final Proximity proximity;

    BleScanResult(String uuid, int major, int minor, int rssi, int measuredPower) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
        // Log-distance path loss in free space: the signal falls by 20 dB each tenfold distance.
        this.accuracy = rssi == 0 ? -1 : Math.pow(10, (measuredPower - rssi) / 20.0);
        if (accuracy < 0) {
            proximity = Proximity.UNKNOWN;
        } else if (accuracy < 0.5) {
            proximity = Proximity.IMMEDIATE;
        } else if (accuracy < 4.0) {
            proximity = Proximity.NEAR;
        } else {
            proximity = Proximity.FAR;
        }
    }

    /**
     * Null for an advertisement that is not an iBeacon.
     */
    static BleScanResult fromScanResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        int measuredPower = buffer.get();
        return new BleScanResult(uuid.toString(), major, minor, result.getRssi(), measuredPower);
    }

    public final String getDescription() {
        return "iBeacon " + uuid + " major " + major + " minor " + minor + " rssi " + rssi
                + " distance " + String.format("%.2f", accuracy) + "m " + proximity;
    }
}
