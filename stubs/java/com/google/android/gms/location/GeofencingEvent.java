/*
 * Stand-in for Google Play services: reads back the geofence transition that the geofencing
 * stand-in put into its PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int transition;
    private final List<String> requestIds;

    private GeofencingEvent(int transition, List<String> requestIds) {
        this.transition = transition;
        this.requestIds = requestIds;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        // A null intent throws here, where Play services' fromIntent returns null.
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), intent.getStringArrayListExtra(EXTRA_REQUEST_IDS));
    }

    public boolean hasError() {
        return transition == -1 || requestIds == null;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> fences = new ArrayList<Geofence>();
        for (String requestId : requestIds) {
            fences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return fences;
    }
}
