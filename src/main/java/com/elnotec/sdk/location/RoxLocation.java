package com.elnotec.sdk.location;

import android.location.Location;

import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.utils.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of Location with a customized method to json() for appropriate logging and communication.
 *
 */
public class RoxLocation extends Location {

	/**
	 * Copies the given fix through Location's copy constructor.
	 */
	public RoxLocation(Location location) {
		super(location);
	}

	
	/**
	 * Converts location into appropriate format for logging and communicating to other services.
	 *
	 * @throws JSONException
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.putOpt("lat", this.getLatitude());
		json.putOpt("lon", this.getLongitude());
		json.putOpt("alt", this.getAltitude());
		json.putOpt("speed", this.getSpeed());
		json.putOpt("h_accuracy", this.getAccuracy());
		json.putOpt("ts", TimeUtils.currentTime());
		// Fix time minus now, in seconds. For example, a fix taken 3000 ms ago gives -3.0.
		json.putOpt("age", (this.getTime() - System.currentTimeMillis()) / 1000.0F);
		json.putOpt("bearing", this.getBearing()); // in degrees, 0=north
		
		// create location_config sub object
		boolean locAuthorized = false;
		
		// auth_state reflects EngineState.locationActivated when toJson runs, not when the fix was
		// taken. slc_state is always false.
		if(EngineState.locationActivated) {
			locAuthorized = true;
		}
		
		JSONObject context = new JSONObject();
		context.putOpt("auth_state", locAuthorized);
		context.putOpt("slc_state", false);

		json.putOpt("loc_config", context);

		return json;
	}

}
