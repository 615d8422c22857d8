/*
 * Decides inside or outside from distance and radius, and keeps the previous state within the 120
 * m band just outside the radius.
 */
package com.drasano.autoturnwifi;

/**
 * 公司专属区的本地进出判定。迟滞区间内不改变状态，避免 GPS 边缘抖动伪造进出。
 */
final class OfficeZone {

    enum State { INSIDE, OUTSIDE, AMBIGUOUS }

    static final float HYSTERESIS_M = 120f;

    private OfficeZone() {
    }

    static State decide(float distanceMeters, float radiusMeters, String lastState) {
        // Example with radius 200: 200 m or less is inside and 320 m or more is outside. At 250 m
        // the result repeats lastState, or is AMBIGUOUS when lastState is neither.
        if (distanceMeters <= radiusMeters) return State.INSIDE;
        if (distanceMeters >= radiusMeters + HYSTERESIS_M) return State.OUTSIDE;
        if (ZoneFence.STATE_INSIDE.equals(lastState)) return State.INSIDE;
        if (ZoneFence.STATE_OUTSIDE.equals(lastState)) return State.OUTSIDE;
        return State.AMBIGUOUS;
    }
}
