/*
 * Stand-in for Google Play services location's LocationServices, which no registry here serves:
 * hands out the geofencing client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
