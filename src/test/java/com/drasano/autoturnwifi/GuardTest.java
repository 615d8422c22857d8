/*
 * Drives LocationGuardService end to end under Robolectric. Before each test, setUp shifts the
 * clock zone to near noon, grants fine and background location, turns Wi-Fi on, places an office
 * with a 200 m radius, and turns on both the guard and an all-day work-hours window. Each test
 * then moves the simulated device and checks Wi-Fi, today's punches and the current stay.
 * Device.moveTo and runServices run every started service to its end before returning, so
 * assertions can follow a move directly. tearDown stops the guard and restores the JVM default
 * time zone, which noonZone changed for the whole process.
 */
package com.drasano.autoturnwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * This field is read at construction, before setUp calls noonZone, so it holds the zone that
     * tearDown must put back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        Device.noonZone();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        Device.officeAt(app, 200f);
        // The window from minute 0 to minute 1439 (0:00 to 23:59) covers the whole day, so work
        // hours limit nothing unless a test narrows them. The "active" flag is what the guard-off
        // test clears.
        AppPrefs.get(app).edit().putBoolean("active", true).putBoolean("work_hours_enabled", true)
                .putLong("work_hours_start", 0L).putLong("work_hours_end", 1439L).apply();
    }

    @After
    public void tearDown() {
        LocationGuardService.stopGuard(app);
        TimeZone.setDefault(zone);
    }

    private boolean inside() {
        // With a count of 1, index 0 is today's summary, the same order RulesTest relies on when
        // it reads get(0) as today and get(1) as yesterday.
        return StayStatsStore.recentDays(app, 1, System.currentTimeMillis()).get(0).currentlyInside;
    }

    private PunchPolicy.Day today() {
        return PunchStore.today(app, System.currentTimeMillis());
    }

    @Test
    public void walkingIntoAndOutOfTheOfficeSwitchesWifiPunchesAndKeepsTheStay() {
        // The device starts 2000 m north, far outside the radius, so the guard's first decision is
        // outside and Wi-Fi stays on.
        Device.moveTo(app, 2000);
        LocationGuardService.startGuard(app);
        Device.runServices(app);
        assertTrue(wifi.isWifiEnabled());
        assertFalse(today().hasOut());

        // 50 m is inside the 200 m radius, so Wi-Fi turns off and an arrival is punched.
        Device.moveTo(app, 50);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(today().hasIn());
        assertTrue(inside());

        // 260 m is beyond the radius but below the 320 m at which OfficeZone.decide reports
        // outside even from inside. A previous inside state therefore holds, and Wi-Fi stays off.
        Device.moveTo(app, 260);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(inside());

        // 500 m is past that outer edge, so the device leaves: Wi-Fi turns back on, a departure is
        // punched and the stay closes.
        Device.moveTo(app, 500);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(today().hasOut());
        assertFalse(inside());
    }

    @Test
    public void enteringOutsideWorkHoursPunchesButLeavesWifiOn() {
        // The window from 60 to 120 minutes is 1:00 to 2:00, while noonZone makes local time about
        // 12:00. The arrival therefore falls outside work hours: it is punched, but Wi-Fi is not
        // touched.
        AppPrefs.get(app).edit().putLong("work_hours_start", 60L).putLong("work_hours_end", 120L).apply();
        Device.moveTo(app, 2000);
        LocationGuardService.startGuard(app);
        Device.runServices(app);
        Device.moveTo(app, 50);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(today().hasIn());
    }

    @Test
    public void startAlarmWhileInsideTurnsWifiOffAndEndAlarmTurnsItOn() throws Exception {
        Device.moveTo(app, 50);
        // The device is already 50 m inside, so the start boundary should turn Wi-Fi off and the
        // end boundary turn it on again.
        WorkHoursAlarms.schedule(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm's PendingIntent carries EXTRA_BOUNDARY, which identifies it as the start
            // or the end alarm.
            boolean start = WorkHoursAlarms.BOUNDARY_START.equals(
                    shadowOf(alarm.operation).getSavedIntent().getStringExtra(WorkHoursAlarms.EXTRA_BOUNDARY));
            alarm.operation.send();
            Device.runServices(app);
            assertEquals(!start, wifi.isWifiEnabled());
            if (start) assertTrue(inside());
        }
        // After both alarms fire, two are still scheduled, which shows that handling a boundary
        // schedules the alarms again.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void withTheGuardOffAnAlarmOnlyCancelsTheAlarms() throws Exception {
        // With "active" false, firing an alarm cancels all alarms, starts no service and leaves
        // Wi-Fi on, even though the device stands inside.
        AppPrefs.get(app).edit().putBoolean("active", false).apply();
        Device.moveTo(app, 50);
        WorkHoursAlarms.schedule(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void anUnreadableGeofenceIntentIsLogged() throws Exception {
        // An explicit intent to GeofenceReceiver with no geofencing data is recorded as a
        // geofence_event_error whose reason is intent_unreadable, and no service is started.
        app.sendBroadcast(new Intent(app, GeofenceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject event = DiagnosticsLogStore.payload(app).getJSONArray("events").getJSONObject(0);
        assertEquals("geofence_event_error", event.getString("event"));
        assertEquals("intent_unreadable", event.getJSONObject("fields").getString("reason"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
