package com.elnotec.sdk.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.api.LocationUpdater;
import com.elnotec.sdk.api.NearbyManager;
import com.elnotec.sdk.api.LocationReason;
import com.elnotec.sdk.regions.geo.GeofenceRegion;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.clapis.GeofenceReceiver;
import com.elnotec.system.logging.ElnotecLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages location updates and geofences for the device.
 *
 */
public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Package-visible so MockLocationTask can push mock fixes through this client.
	 */
	GoogleApiClient apiClient;
	private LocationRequest fineRequest; // request updates every 5 seconds;
	private LocationRequest coarseRequest; // request "coarse" updates once every hour;
	// below variables are in support of automatic start/stop on location

	/** Location status */
	private boolean fineActive = false;
	/** Indicates location recording has been requested */
	boolean locationRequested = false;

	/** Geofencing */
	private GeofencingApi geofencingApi;
	/**
	 * Built once in the constructor and shared by every addGeofence call, so all geofence
	 * transitions arrive as the same broadcast action.
	 */
	private PendingIntent geofenceIntent;

	/** Handler to allow for stopping location updates after a specified amount of time */
	private Handler handler;

	/** Singleton instance */
	private static LocationManager instance = null;

	// for mocking location
	boolean mockActive = false;
	/**
	 * Last fix passed to setMockLocation. MockLocationTask changes its accuracy in place and
	 * re-submits it every 5 seconds while mockActive is true.
	 */
	Location mockLocation = null;

	/**
	 * Uses ELNOTECService.appContext for the client, the receiver and the PendingIntent, so that
	 * context must be set before the first getInstance() call.
	 */
	protected LocationManager() {
		fineRequest = LocationRequest.create();
		
		// Fine mode wants high-accuracy fixes every 5 s and accepts them as often as every 1 s. It
		// normally runs only for a 30 s burst started by requestLocationUpdates.
		fineRequest.setInterval(5000); // 5 seconds
		fineRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		fineRequest.setFastestInterval(1000); // 1 second

		// Coarse mode is the steady state after a fine burst: low-power fixes hourly, accepted at
		// most once a minute.
		coarseRequest = LocationRequest.create();
		coarseRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		coarseRequest.setInterval(3600000); // 1 hour
		coarseRequest.setFastestInterval(60000); // 1 minute

		locationRequested = false;

		// build the API client
		apiClient = new GoogleApiClient.Builder(ELNOTECService.appContext)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
			
		// obtain geofencing api
		geofencingApi = LocationServices.GeofencingApi;
			
		// register broadcast receiver
	    IntentFilter filter = new IntentFilter();
	    
	    // The receiver is registered with LocalBroadcastManager, so it only sees broadcasts sent
	    // in-process through that manager.
	    filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
	    filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
	    filter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
	    filter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");
	    
	    GeofenceReceiver r = new GeofenceReceiver();
	    LocalBroadcastManager.getInstance(ELNOTECService.appContext).registerReceiver(r, filter);
	    
	    // create pending intent to hand to location services for geofence callbacks
	    Intent adaptorIntent = new Intent("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");
	    
	    // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this action and request code;
	    // building it again updates that one instead of adding another.
	    geofenceIntent = PendingIntent.getBroadcast(ELNOTECService.appContext, 189572, 
	    		adaptorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Retrieves the singleton instance.
	 *
	 */
	public static LocationManager getInstance() {
		// Not synchronized. The first call builds the client and registers the receiver.
		if(instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	/**
	 * Records whether location updates are wanted and connects the location client.
	 *
	 */
	public void initLocation(boolean recordLocationOnInit) {
		// Only recorded here. Updates start in onConnected once connect() completes, because
		// FusedLocationApi calls need a connected client.
		locationRequested = recordLocationOnInit;

		// location update requests are initialized in onConnected()
		// connect will result in onConnected being called after it completes
		apiClient.connect();
	}

	//******************************************************************************
	// ConnectionCallbacks
	//******************************************************************************
	@Override
	public void onConnected(Bundle connectionHint) {
		ElnotecLog.debug("Location services connected");

		// Also covers startUpdatingLocation() calls made before the connection finished, since
		// that method only requests updates when already connected.
		if (locationRequested) {
			requestLocationUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		ElnotecLog.warning("Connection to location manager has failed");
	}

	//******************************************************************************
	// LocationListener
	//******************************************************************************
	/**
	 * Implementation of the location listener for when the location has changed.
	 *
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Receives both fine and coarse fixes, since both requests register this listener. A fix
		// better than 20 m ends the fine burst early. Every fix is forwarded to NearbyManager,
		// whatever its accuracy.
		ElnotecLog.debug("Location has changed: " + location.toString());

		// Once the location is accurate enough, disable fine updates
		if(location.getAccuracy() < 20) {
			stopFineUpdates();
		}
		
		RoxLocation roxLoc = new RoxLocation(location);
		NearbyManager.getInstance().requestNearbyLocation(roxLoc);
	}

	// **************************************************************************************************
	// Support
	// **************************************************************************************************

	// Perform a fine location update, stopping in 30 seconds
	private void requestLocationUpdates() {
		// When location is deactivated, neither fine nor coarse updates are requested and
		// fineActive stays false.
		if (!EngineState.locationActivated) {
			ElnotecLog.info("Location is deactivated, will not start location update");
			return;
		}
		
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, fineRequest, this);
		fineActive = true;

		// Create the task to stop the location service fine updates in 30 seconds
		// Create a new handler only if one already doesn't exist
		if(handler == null) {
			// Only the first call in a burst schedules the 30 s stop. Repeat calls before
			// stopFineUpdates clears handler re-request fine updates without extending the window.
			handler = new Handler();
			handler.postDelayed(new LocationStopTask(this), 30000);
		}
	}

	/**
	 * Stops updates associated with fine location reports.
	 *
	 */
	final void stopFineUpdates() {
		// Does nothing when no fine burst is running, or while mocking, so mock fixes keep flowing
		// through the fine request.
		if(fineActive && !mockActive) {
			ElnotecLog.debug("Stopping fine location updates");

			// Fine updates are removed before coarse ones are requested. Clearing handler lets the
			// next requestLocationUpdates schedule a fresh 30 s stop.
			fineActive = false;
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

			// Drop the pending stop task and null the handler for the next update
			handler.removeCallbacksAndMessages(null);
			handler = null;

			// Request coarse updates until another fine update is requested
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, coarseRequest, this);
		}
	}

	// **************************************************************************************************
	// Public Interface
	// **************************************************************************************************

	/**
	 * Retrieves the current location of the device.
	 *
	 */
	public RoxLocation getRoxLocation() {
		// Returns null when the client is not connected or when the provider has no last fix.
		if(!this.apiClient.isConnected()) {
			return null;
		}

		Location loc = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
		if (loc != null) {
			// If EngineState reports a pending request, this read also posts the fix as a
			// REMOTEREQUEST update.
			if (EngineState.consumeRequestPending()) {
				if (LocationUpdater.instance == null) {
					LocationUpdater.instance = new LocationUpdater();
				}
				LocationUpdater.instance.postLocationUpdate(new RoxLocation(loc), LocationReason.REMOTEREQUEST, 1);
			}
			return new RoxLocation(loc);
		}
		return null;
	}

	/**
	 * Returns null when no location is available or JSON building fails.
	 */
	public JSONObject getLocationJson() {
		RoxLocation loc = this.getRoxLocation();
		if (loc != null) {
			try {
				return loc.toJson();
			} catch (JSONException e) {
				ElnotecLog.error("Couldn't create ROX Location from current location, json exception", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Starts and updates location client registration of the device.
	 *
	 */
	public void startUpdatingLocation() {
		// Set even when not connected, so onConnected starts the updates later.
		locationRequested = true;

		if (this.apiClient.isConnected()) {
			requestLocationUpdates();
		}
	}

	/**
	 * Stops location updates on the client.
	 *
	 */
	public void stopUpdatingLocation() {
		// Clearing mockActive first lets stopFineUpdates end a mocked burst. It also stops
		// MockLocationTask from rescheduling itself.
		locationRequested = false;
		mockActive = false;

		if (this.apiClient.isConnected()) {
			stopFineUpdates();
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
			LocationServices.FusedLocationApi.setMockMode(apiClient, false);
		}
	}

	/**
	 * Disconnects from the location updates and resets the client.
	 *
	 */
	public void disconnectLocation() {
		if (this.apiClient.isConnected()) {
			stopFineUpdates();
		}
		apiClient.disconnect();
	}

	/**
	 * Mocks the current location and sets it in Google services.
	 *
	 */
	public void setMockLocation(Double lat, Double longit) {
		// Mock mode is switched on and the fix is stored even when location is deactivated; only
		// the mock loop and the burst are skipped then.
		LocationServices.FusedLocationApi.setMockMode(apiClient, true);
		Location loc = new Location("network");

		loc.setLatitude(lat);
		loc.setLongitude(longit);
		// 15 m is under the 20 m threshold in onLocationChanged. stopFineUpdates ignores that
		// threshold while mockActive is true.
		loc.setAccuracy((float) 15.0);

		if( Build.VERSION.SDK_INT >= 17 ) {
		    loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		} else {
		    loc.setTime(System.currentTimeMillis());
		}

		loc.setTime(new Date().getTime());
		mockLocation = loc;

		// only allow mock location if location has been activated.
		if (!EngineState.locationActivated) {
			return;
		}

		// Only the first call starts the 5 s mock loop and a fine burst. Later calls just replace
		// mockLocation, which the running loop reads on its next tick.
		if(!mockActive) {
			this.scheduleMockUpdate();
			this.requestLocationUpdates();
		}
	}

	/**
	 * Each call posts one MockLocationTask 5 s ahead. The task calls back here while mockActive is
	 * true, which gives a 5 s loop. The new Handler binds to the calling thread's Looper.
	 */
	final void scheduleMockUpdate() {
		this.mockActive = true;
		Handler mockHandler = new Handler();
		mockHandler.postDelayed(new MockLocationTask(this), 5000);
	}

	public void addGeofence(GeofenceRegion region) {
		// Registers every geofence in the region against the shared geofenceIntent.
		geofencingApi.addGeofences(apiClient, region.geofences, geofenceIntent);
	}
	
	public void removeGeofence(GeofenceRegion region) {
		// Removal is by id: only region.identifier is passed.
		ArrayList<String> toRemove = new ArrayList<String>();
		toRemove.add(region.identifier);
		geofencingApi.removeGeofences(apiClient, toRemove);
	}
}
