/*
 * Assembles two JSON snapshots, one of device conditions and one of app configuration, from the
 * system and from static engine state. Each method returns whatever was filled in before a
 * JSONException, and never returns null.
 */
package com.elnotec.sdk.state;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.ElnotecLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceStateBuilder {
	
	public static JSONObject buildDeviceState() {
		JSONObject device_state = new JSONObject();
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky battery broadcast returns its last intent
			// without subscribing to updates.
			Intent batteryStatus = ELNOTECService.appContext.registerReceiver(null, ifilter);

			/* Battery level stuff */
			int battery_level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			// The level is -1 when the intent lacks the level extra.
			device_state.putOpt("battery_level", battery_level);

            boolean bluetooth_enabled = false;
            // A device without BLE throws here and is reported as bluetooth off.
            try {
                BleManager.initialize();
                bluetooth_enabled = BleManager.isEnabled();
            } catch (BleNotAvailableException e) {
                bluetooth_enabled = false;
            }
			// Bluetooth state is sent as 1 or 0, not as a boolean.
			device_state.putOpt("bluetooth_on", bluetooth_enabled?1:0);
			// Reports the inverse of the limit-ad-tracking flag, which stays false until the
			// advertising id lookup succeeds.
			device_state.putOpt("tracking_enabled", !EngineState.limitAdTracking);
			
		} catch (JSONException jsone) {
			ElnotecLog.error("Couldn't assemble device state JSON", jsone);
		}
		
		return device_state;
	}

	public static JSONObject buildAppState() {
		JSONObject app_state = new JSONObject();
		try {
			app_state.putOpt("location_authorized", 3);
			app_state.putOpt("local_notifications_enabled", true);
			app_state.putOpt("ranging", BleManager.ranging);

            // Both values are null until EngineState is constructed, and putOpt then leaves these
            // keys out.
            app_state.putOpt("bundle_id", EngineState.bundleId);
            app_state.putOpt("bundle_version", EngineState.versionName);

		} catch (JSONException jsone) {
			ElnotecLog.error("Couldn't assemble application state JSON", jsone);
		}

		return app_state;
	}

}
