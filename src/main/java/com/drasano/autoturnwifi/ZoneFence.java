/*
 * Naming and state rules for geofences around two zones, office and home, each with an inner and
 * an outer ring. Fence ids are built as zone_ring and parsed back with validation. Radii are
 * clamped to a minimum, with OfficeZone.HYSTERESIS_M added for the outer ring, and nextState maps
 * a fence transition to the stored inside or outside state.
 */
package com.drasano.autoturnwifi;

final class ZoneFence {
    static final String ZONE_OFFICE = "office";
    static final String ZONE_HOME = "home";
    static final String RING_INNER = "inner";
    static final String RING_OUTER = "outer";
    static final String STATE_OUTSIDE = "outside";
    static final String STATE_INSIDE = "inside";

    /**
     * Radius used for any ring whose raw value is smaller or not finite.
     */
    static final float MIN_FENCE_RADIUS_M = 25f;

    private ZoneFence() { }

    static String requestId(String zone, String ring) {
        return zone + "_" + ring;
    }

    /**
     * Splits at the first underscore and accepts only known zones and rings. "home_outer" gives
     * {home, outer}, while "office_", "_inner" and "work_inner" give null.
     */
    static String[] parseRequestId(String requestId) {
        if (requestId == null) return null;
        int separator = requestId.indexOf('_');
        if (separator <= 0 || separator == requestId.length() - 1) return null;
        String zone = requestId.substring(0, separator);
        String ring = requestId.substring(separator + 1);
        if (!ZONE_OFFICE.equals(zone) && !ZONE_HOME.equals(zone)) return null;
        if (!RING_INNER.equals(ring) && !RING_OUTER.equals(ring)) return null;
        return new String[] {zone, ring};
    }

    static float innerRadius(float rawRadiusMeters) {
        // NaN, infinities and values under 25 m all become 25 m; 80 stays 80.
        if (!Float.isFinite(rawRadiusMeters) || rawRadiusMeters < MIN_FENCE_RADIUS_M) {
            return MIN_FENCE_RADIUS_M;
        }
        return rawRadiusMeters;
    }

    static float outerRadius(float rawRadiusMeters) {
        // Built on the clamped inner radius, so a raw value of 10 gives 25 plus the hysteresis
        // margin.
        return innerRadius(rawRadiusMeters) + OfficeZone.HYSTERESIS_M;
    }

    // Returns null when the transition does not change the state.
    static String nextState(String previousState, boolean requestedForeground, boolean entered) {
        // With requestedForeground set, only an entry changes the state, to inside; otherwise only
        // an exit does, to outside. For example, false with entered true gives null.
        if (requestedForeground) return entered ? STATE_INSIDE : null;
        return entered ? null : STATE_OUTSIDE;
    }

    static boolean isInside(String state) {
        // Calling equals on the constant keeps this null-safe: a null or unknown state counts as
        // not inside.
        return STATE_INSIDE.equals(state);
    }
}
