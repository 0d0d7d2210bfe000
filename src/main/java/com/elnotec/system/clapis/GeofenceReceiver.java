/*
 * Receives geofencing broadcasts, turns each intent into a GeofencingEvent and forwards enter and
 * exit transitions to the callback from RegionMonitor.getMonitor(), one call per triggering
 * geofence request id. A failed event is only logged as a warning, which ElnotecLog drops while
 * logging is disabled.
 */
package com.elnotec.system.clapis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.elnotec.system.logging.ElnotecLog;

import java.util.List;

public class GeofenceReceiver extends BroadcastReceiver {

    public GeofenceReceiver() {}


    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        intent.getAction();

        // On error the status text is read from an intent extra, not from the event, and no region
        // callbacks fire.
        if (geofencingEvent.hasError()) {
            String errorMessage = intent.getStringExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS");
            ElnotecLog.warning("Geofence receiver has error: " + errorMessage);

        } else {
            handleTransition(geofencingEvent);
        }
    }

    private static void handleTransition(GeofencingEvent event) {
        int transition = event.getGeofenceTransition();

        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            for (Geofence g : triggeringGeofences) {
                // The request id is looked up as a key of RegionMonitor.regionsById, and an id
                // with no entry produces no listener call.
                RegionMonitor.getMonitor().onGeofenceEntered(g.getRequestId());
            }
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (Geofence g : triggeringGeofences) {
                RegionMonitor.getMonitor().onGeofenceExited(g.getRequestId());
            }
        } else {
            // Any other transition, such as a dwell, reaches no region callback.
            ElnotecLog.warning("Geofence error, transition was not of type enter or exit");
        }
    }
}
