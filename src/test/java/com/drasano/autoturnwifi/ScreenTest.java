/*
 * Robolectric tests that drive MainActivity through the Screen helper, typing into fields and
 * clicking controls by their visible Chinese text. Each test then checks the result in shared
 * preferences, the punch and stay stores, the shadow AlarmManager's alarms or the latest toast.
 * Every test gets a newly built activity, with its decor view as the root to search, after setUp
 * has called Device.noonZone. tearDown stops the location guard and restores the default time zone
 * saved when the test instance was made, so neither carries into the next test.
 */
package com.drasano.autoturnwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * JUnit makes one instance per test method, so this holds the default zone from before setUp
     * ran.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private MainActivity activity;
    private View root;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.noonZone();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.get(app);
        // setup() takes the activity through create, start and resume to a visible window, so its
        // views exist before the first lookup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so a guard that was left switched on is stopped.
        LocationGuardService.stopGuard(app);
        TimeZone.setDefault(zone);
    }

    private PunchPolicy.Day today() {
        return PunchStore.today(app, System.currentTimeMillis());
    }

    /**
     * Number of alarms held by the shadow AlarmManager: the tests expect 2 once alarms are armed
     * and 0 after the guard is switched off.
     */
    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void theScreenShowsItsSixSections() {
        for (String heading : new String[] {"门卫", "工作时间", "打卡", "停留统计", "导出与导入", "诊断"}) {
            assertTrue(heading, Screen.find(root, heading, false) != null);
        }
        assertTrue(Screen.shows(root, "注册本机"));
    }

    @Test
    public void workHoursAreReadSavedShownBackAndArmTheAlarms() {
        // The start uses a full-width colon and a 12-hour suffix: 1:05 pm is 13*60+5 = 785
        // minutes, and 7:05 pm on the next line is 19*60+5 = 1145, the values asserted below.
        Screen.type(root, "上班时间，如 10:30", 0, "1：05 pm");
        Screen.type(root, "下班时间，如 18:00", 0, "7:05 pm");
        Screen.click(root, "只在工作时间内关闭 Wi-Fi");
        Screen.click(root, "保存工作时间");
        assertEquals(785L, prefs.getLong("work_hours_start", 0L));
        assertEquals(1145L, prefs.getLong("work_hours_end", 0L));
        assertTrue(Screen.find(root, "19:05", false) != null);
        assertTrue(Screen.shows(root, "Wi-Fi 门卫只在工作时间 13:05–19:05 关闭 Wi-Fi"));
        // Saving with the work-hours box ticked is expected to schedule two alarms.
        assertEquals(2, alarms());

        // 25:99 is out of range in both hour and minute; the stored start is then expected to be
        // WorkHours.DEFAULT_START rather than the earlier 785.
        Screen.type(root, "上班时间，如 10:30", 0, "25:99");
        Screen.click(root, "保存工作时间");
        assertEquals(WorkHours.DEFAULT_START, prefs.getLong("work_hours_start", 0L));
    }

    @Test
    public void punchingCorrectingAndClearingTheClock() {
        // A single punch records only an in time, so the screen reports that there is no out punch
        // yet.
        Screen.click(root, "打卡");
        assertTrue(today().hasIn());
        assertTrue(Screen.shows(root, "尚未打下班卡"));

        LocalDate date = LocalDate.now();
        // 8:30 is 8*60+30 = 510 minutes and 17:45 is 17*60+45 = 1065; the 555-minute gap between
        // them is the 9小时15分 checked below.
        Screen.type(root, "上班", 0, "8:30");
        Screen.type(root, "下班", 0, "17:45");
        Screen.click(root, "校正");
        assertEquals(PunchPolicy.atMinuteOfDay(date, 510, ZoneId.systemDefault()), today().in);
        assertEquals(PunchPolicy.atMinuteOfDay(date, 1065, ZoneId.systemDefault()), today().out);
        assertTrue(Screen.shows(root, "在司 9小时15分"));

        // With the out field empty and an in time of 8点 that is rejected, the correction ends in a
        // toast and the out punch saved above survives.
        Screen.type(root, "下班", 0, "");
        Screen.type(root, "上班", 0, "8点");
        Screen.click(root, "校正");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("时间格式不对"));
        assertTrue(today().hasOut());
        // A valid in time (a leading zero is accepted) with the out field still empty removes the
        // out punch and marks the in punch as manual.
        Screen.type(root, "上班", 0, "08:30");
        Screen.click(root, "校正");
        assertFalse(today().hasOut());
        assertTrue(today().inManual);

        Screen.click(root, "清空全部打卡");
        assertTrue(PunchPolicy.isEmpty(today()));
    }

    @Test
    public void staysAreListedWithTheirTotalsAndWhetherTheyGoOn() {
        long now = System.currentTimeMillis();
        // A stay opened two hours ago and never closed should total 2小时0分 and show as still going
        // on.
        StayStatsStore.recordZoneState(app, true, now - 2 * 3_600_000L);
        Screen.click(root, "打卡");
        assertTrue(Screen.shows(root, "共 2小时0分"));
        assertTrue(Screen.shows(root, "仍在公司"));
    }

    /**
     * Answers the picker that the button starts: the recorded intent comes back as RESULT_OK with
     * the file's Uri, and idling the main looper runs the work the result handler posted before
     * the caller asserts.
     */
    private void pickFile(String button, File file) {
        Screen.click(root, button);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exportAndImportRoundTripAndARefusedDocumentChangesNothing() throws Exception {
        long now = System.currentTimeMillis();
        PunchStore.punchNow(app, now);
        StayStatsStore.recordZoneState(app, true, now - 3_600_000L);
        StayStatsStore.recordZoneState(app, false, now);
        File file = File.createTempFile("records", ".json");
        pickFile("导出打卡与停留", file);
        assertEquals("已导出", ShadowToast.getTextOfLatestToast());

        // Both stores are emptied before the import, so the punch time and session count checked
        // next have to come back from the file.
        PunchStore.clear(app);
        StayStatsStore.importSessions(app, new org.json.JSONArray(), now);
        pickFile("导入打卡与停留", file);
        assertEquals(now, today().in);
        assertEquals(1, StayStatsStore.exportSessions(app, now).length());

        // One document is not JSON at all; the other parses but has a stay starting at -1. Each
        // must end in a 导入失败 toast and leave the round-tripped punch and single stay unchanged.
        for (String refused : new String[] {"{not json", "{\"punches\":[],\"stays\":[{\"start\":-1}]}"}) {
            Files.write(file.toPath(), refused.getBytes(StandardCharsets.UTF_8));
            pickFile("导入打卡与停留", file);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败"));
            assertEquals(now, today().in);
            assertEquals(1, StayStatsStore.exportSessions(app, now).length());
        }
    }

    @Test
    public void theGuardSwitchAsksForLocationThenArmsAndOffUndoesIt() {
        prefs.edit().putBoolean("work_hours_enabled", true).apply();
        // Without location permission, the first click only asks for fine location and leaves the
        // guard inactive.
        Screen.click(root, "在办公室里且在工作时间内关闭 Wi-Fi");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(prefs.getBoolean("active", false));

        // Granting fine and background location in the shadow and then delivering a granted result
        // with request code 1 is what lets the guard become active.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("active", false));
        assertEquals(2, alarms());

        Screen.click(root, "以当前位置为办公室");
        Device.moveTo(app, 0);
        assertEquals(Device.OFFICE_LAT, prefs.getFloat(LocationGuardService.KEY_OFFICE_LAT, 0f), 1e-4f);
        Screen.type(root, "半径（米）", 0, "150");
        Screen.click(root, "保存半径");
        assertEquals(150f, prefs.getFloat(LocationGuardService.KEY_OFFICE_RADIUS, 0f), 0f);
        Device.moveTo(app, 20);
        assertTrue(StayStatsStore.recentDays(app, 1, System.currentTimeMillis()).get(0).currentlyInside);

        // A second click switches the guard off: it is inactive, has no alarms left, and today's
        // stay is no longer open.
        Screen.click(root, "在办公室里且在工作时间内关闭 Wi-Fi");
        assertFalse(prefs.getBoolean("active", false));
        assertEquals(0, alarms());
        assertFalse(StayStatsStore.recentDays(app, 1, System.currentTimeMillis()).get(0).currentlyInside);
    }
}
