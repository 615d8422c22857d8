/*
 * Pure checks the location service uses to decide whether a fix is recent enough and whether it
 * needs refining because it lies near a fence edge or is too imprecise for the fence radius.
 */
package com.drasano.autoturnwifi;

/** 将精度、采样时效与边界距离收敛成可单测的纯策略，不让服务托管边界相关的 Android 依赖。 */
final class LocationDecisionPolicy {
    private LocationDecisionPolicy() {}

    static final long MAX_FIX_AGE_MS = 10L * 60_000L;

    /**
     * A fix is fresh when its time is positive and less than 10 minutes old; a time ahead of now
     * also counts as fresh.
     */
    static boolean isFresh(long sampleTimeMs, long nowMs) {
        if (sampleTimeMs <= 0L) return false;
        return nowMs - sampleTimeMs < MAX_FIX_AGE_MS;
    }

    static boolean nearBoundary(float distanceMeters, float radiusMeters) {
        if (!Float.isFinite(distanceMeters) || !Float.isFinite(radiusMeters) || radiusMeters < 0f) {
            return false;
        }
        // Example: radius 500 gives a band of 300 to 800 m, and radius 100 gives 50 to 400 m. NaN
        // or infinite inputs return false.
        float band = radiusMeters > 200f ? radiusMeters - 200f : radiusMeters * 0.5f;
        float upper = radiusMeters + 300f;
        return distanceMeters >= band && distanceMeters <= upper;
    }

    static boolean poorAccuracy(float radiusMeters, boolean hasAccuracy, float accuracyMeters) {
        if (!hasAccuracy) return false;
        // The threshold is the larger of radius and 300 m. For radius 100, accuracy of 250 m is
        // acceptable; for radius 500 the limit is 500 m. Unknown accuracy is never poor.
        if (!Float.isFinite(radiusMeters) || radiusMeters < 0f) return true;
        // 精度误差超过围栏半径（至少 300m）时视为粗糙采样。
        return !Float.isFinite(accuracyMeters) || accuracyMeters > Math.max(radiusMeters, 300f);
    }

    static boolean needsRefinement(float distanceMeters, float radiusMeters, boolean hasAccuracy,
            float accuracyMeters) {
        return nearBoundary(distanceMeters, radiusMeters)
                || poorAccuracy(radiusMeters, hasAccuracy, accuracyMeters);
    }
}
