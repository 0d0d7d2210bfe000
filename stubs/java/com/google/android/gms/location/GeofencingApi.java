/*
 * Stand-in for Google Play services' geofencing: on each fix that the fused location stand-in
 * sees, it works out which added fences the device entered or left (distance to the centre against
 * the radius) and sends that fence's PendingIntent with the transition and the request id.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private static final class Added {
        final Geofence fence;
        final PendingIntent intent;
        final Context context;
        Boolean inside;

        Added(Geofence fence, PendingIntent intent, Context context) {
            this.fence = fence;
            this.intent = intent;
            this.context = context;
        }
    }

    private final Map<String, Added> fences = new LinkedHashMap<String, Added>();
    private Location lastFix;

    GeofencingApi() {
    }

    /**
     * A fence the device is already inside reports its entry at once.
     */
    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent intent) {
        // Nothing is returned and no count is checked, unlike Play services, whose addGeofences
        // gives a PendingResult<Status> and refuses more than 100 fences per app.
        for (Geofence fence : geofences) {
            Added added = new Added(fence, intent, client.getContext());
            fences.put(fence.getRequestId(), added);
            if (lastFix != null) {
                check(added, lastFix);
            }
        }
    }

    public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            fences.remove(requestId);
        }
    }

    /**
     * Fences are tested only when a fix is handed in here, unlike Play services, which watches its
     * fences on its own.
     */
    void onFix(Location location) {
        lastFix = location;
        for (Added added : new ArrayList<Added>(fences.values())) {
            check(added, location);
        }
    }

    private void check(Added added, Location location) {
        Geofence fence = added.fence;
        if (System.currentTimeMillis() > fence.expiresAt) {
            fences.remove(fence.getRequestId());
            return;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.latitude, fence.longitude, distance);
        boolean inside = distance[0] <= fence.radius;
        boolean wasInside = added.inside != null && added.inside;
        added.inside = inside;
        if (inside == wasInside) {
            return;
        }
        int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        if ((fence.transitionTypes & transition) == 0) {
            return;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(fence.getRequestId());
        fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        try {
            added.intent.send(added.context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            fences.remove(fence.getRequestId());
        }
    }
}
