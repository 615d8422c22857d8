package com.drasano.autoturnwifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** The device as Robolectric plays it for the tests: where it is, the clock's zone, and the started services. */
final class Device {
    static final float OFFICE_LAT = 31.2304f;
    static final float OFFICE_LNG = 121.4737f;

    private Device() {
    }

    /** A zone where it is about noon now, so that no test straddles midnight or a work-hours edge. */
    static void noonZone() {
        LocalTime utc = LocalTime.now(ZoneOffset.UTC);
        TimeZone.setDefault(TimeZone.getTimeZone(
                ZoneOffset.ofTotalSeconds((720 - utc.getHour() * 60 - utc.getMinute()) * 60)));
    }

    static void officeAt(Application app, float radius) {
        AppPrefs.get(app).edit()
                .putFloat(LocationGuardService.KEY_OFFICE_LAT, OFFICE_LAT)
                .putFloat(LocationGuardService.KEY_OFFICE_LNG, OFFICE_LNG)
                .putFloat(LocationGuardService.KEY_OFFICE_RADIUS, radius)
                .apply();
    }

    /** Reports a GPS fix this many metres north of the office, then runs what it set off. */
    static void moveTo(Application app, double metresNorth) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(OFFICE_LAT + metresNorth / 110_850.0);
        fix.setLongitude(OFFICE_LNG);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        runServices(app);
    }

    /** Runs each service start that was asked for, as Android would, to its end. */
    static void runServices(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            LocationGuardService service = Robolectric.buildService(LocationGuardService.class, start)
                    .create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }
}
