/*
 * Stand-in for Google Play services location's Geofence, which no registry here serves: only the
 * members that this app calls, plus the fence's circle that GeofencingClient checks.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    /** Epoch millis after which the fence is dropped, or NEVER_EXPIRE. */
    long getExpirationTime();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationTime = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationTime = durationMillis < 0L
                    ? NEVER_EXPIRE : System.currentTimeMillis() + durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * build accepts a fence with no request id, region or transition types set, unlike Play
         * services, whose builder throws IllegalArgumentException when any of these is missing.
         */
        public Geofence build() {
            String id = requestId;
            double lat = latitude;
            double lng = longitude;
            float r = radius;
            int types = transitionTypes;
            long expires = expirationTime;
            return new Geofence() {
                @Override public String getRequestId() { return id; }
                @Override public double getLatitude() { return lat; }
                @Override public double getLongitude() { return lng; }
                @Override public float getRadius() { return r; }
                @Override public int getTransitionTypes() { return types; }
                @Override public long getExpirationTime() { return expires; }
            };
        }
    }
}
