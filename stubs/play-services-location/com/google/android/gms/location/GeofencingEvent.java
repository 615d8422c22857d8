/*
 * Stand-in for Google Play services location's GeofencingEvent, which no registry here serves: reads
 * back the transition and the triggering request ids that GeofencingClient puts on the intent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.geofence_ids";
    private static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggering = triggering;
    }

    static Intent intentFor(int transition, String requestId) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(requestId);
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, ids);
    }

    /** Null for an intent that carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (errorCode == -1 && (transition == -1 || ids == null)) return null;
        List<Geofence> triggering = new ArrayList<>();
        if (ids != null) {
            // Each triggering fence is rebuilt from its request id alone, so its circle and
            // transition types are zero, unlike Play services, whose triggering fences carry their
            // registered circle.
            for (String id : ids) triggering.add(new Geofence.Builder().setRequestId(id).build());
        }
        return new GeofencingEvent(errorCode, transition, triggering);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
