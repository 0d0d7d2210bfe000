/*
 * Stand-in for Google Play services' fused location provider: hands the requests on to Android's
 * LocationManager (high accuracy to GPS, anything else to the network provider), keeps the last
 * fix, feeds every fix to the geofencing stand-in, and delivers mock fixes to its listeners.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final GeofencingApi geofencing;
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();
    private Location lastFix;
    private boolean mockMode = false;

    FusedLocationProviderApi(GeofencingApi geofencing) {
        this.geofencing = geofencing;
    }

    private final class Forwarder implements android.location.LocationListener {
        final LocationListener listener;

        Forwarder(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!mockMode) {
                fix(location);
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private void fix(Location location) {
        lastFix = location;
        geofencing.onFix(location);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A second request for the same listener replaces the first.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(listener);
        forwarders.put(listener, forwarder);
        // Unlike the fused provider, which combines sources, this stub sends high accuracy to GPS
        // and every other priority to the network provider. It passes fastestInterval as the
        // minimum time and 0 as the minimum distance.
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        locationManager(client).requestLocationUpdates(provider, request.fastestInterval, 0, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (lastFix != null) {
            return lastFix;
        }
        Location best = null;
        for (String provider : locationManager(client).getProviders(true)) {
            Location location = locationManager(client).getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public void setMockMode(GoogleApiClient client, boolean mockMode) {
        this.mockMode = mockMode;
    }

    public void setMockLocation(GoogleApiClient client, Location location) {
        if (!mockMode) {
            return;
        }
        fix(location);
        for (LocationListener listener : new ArrayList<LocationListener>(forwarders.keySet())) {
            listener.onLocationChanged(location);
        }
    }
}
