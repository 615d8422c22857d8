/*
 * Stand-in for Google Play services location's GeofencingClient, which no registry here serves.
 * Like Play services it keeps the registered circular fences for the whole device (here: the
 * process), follows the locations that Android's LocationManager reports from its GPS provider,
 * and sends a fence's PendingIntent when the device enters or leaves it. The first location inside
 * a fence counts as entering it; the first one outside only sets where the device is.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeofencingClient {
    private static final List<Registered> FENCES = new ArrayList<>();
    private static LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A fence with the request id of one already registered replaces it. */
    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            for (Geofence fence : request.getGeofences()) {
                FENCES.removeIf(old -> old.fence.getRequestId().equals(fence.getRequestId()));
                FENCES.add(new Registered(fence, pendingIntent));
            }
            if (listener == null) {
                listener = this::onLocation;
                locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f,
                        listener, Looper.getMainLooper());
            }
        }
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            FENCES.removeIf(old -> old.pendingIntent.equals(pendingIntent));
            if (FENCES.isEmpty() && listener != null) {
                locationManager().removeUpdates(listener);
                listener = null;
            }
        }
    }

    private void onLocation(Location location) {
        List<Registered> crossed = new ArrayList<>();
        synchronized (FENCES) {
            long now = System.currentTimeMillis();
            FENCES.removeIf(old -> old.fence.getExpirationTime() != Geofence.NEVER_EXPIRE
                    && old.fence.getExpirationTime() <= now);
            for (Registered registered : FENCES) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        registered.fence.getLatitude(), registered.fence.getLongitude(), distance);
                boolean inside = distance[0] <= registered.fence.getRadius();
                Boolean before = registered.inside;
                registered.inside = inside;
                if (before == null ? inside : before != inside) crossed.add(registered);
            }
        }
        for (Registered registered : crossed) {
            int transition = Boolean.TRUE.equals(registered.inside)
                    ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((registered.fence.getTransitionTypes() & transition) == 0) continue;
            try {
                registered.pendingIntent.send(context, 0, GeofencingEvent.intentFor(
                        transition, registered.fence.getRequestId()));
            } catch (PendingIntent.CanceledException gone) {
                removeGeofences(registered.pendingIntent);
            }
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Registered {
        final Geofence fence;
        final PendingIntent pendingIntent;
        /** Null until the first location. */
        Boolean inside;

        Registered(Geofence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }
}
