/*
 * Checks the plain rules the jobs rest on, one group per test: parsing, formatting and the window
 * of work hours; the office zone and its geofence rings; freshness of location fixes; how punches
 * merge; how stays split at midnight and close when stale; how registry errors are mapped; and the
 * protocol and store helpers. Most cases call static functions with fixed numbers. The stay and
 * store cases use Robolectric's application for preferences.
 */
package com.drasano.autoturnwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, a group of cases each. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final ZoneId UTC = ZoneOffset.UTC;
    private static final long HOUR = 3_600_000L;

    @Test
    public void workHoursParseFormatAndWindow() {
        // "7:05 pm" is 19 × 60 + 5 = 1145. "12 AM" is 0 and "12:30 PM" is 750. A fullwidth colon
        // with surrounding spaces still parses, giving 9 × 60 + 5 = 545.
        assertEquals(1145L, WorkHours.parse("7:05 pm"));
        assertEquals(0L, WorkHours.parse("12 AM"));
        assertEquals(750L, WorkHours.parse("12:30 PM"));
        assertEquals(545L, WorkHours.parse(" 9：05 "));
        // The two-argument form returns its fallback for hour 24, for an hour of 13 with pm, and
        // for minute 60. The one-argument form falls back to DEFAULT_START for an empty string.
        assertEquals(-1L, WorkHours.parse("24:00", -1L));
        assertEquals(-1L, WorkHours.parse("13 pm", -1L));
        assertEquals(-1L, WorkHours.parse("9:60", -1L));
        assertEquals(WorkHours.DEFAULT_START, WorkHours.parse(""));
        assertEquals("9:05", WorkHours.format(545L));
        // A minute count beyond one day formats as "0:00", not as 2000 mod 1440 = 560 = "9:20".
        assertEquals("0:00", WorkHours.format(2000L));

        // The window 630–1080 (10:30 to 18:00) includes its start and excludes its end. A disabled
        // window allows every time, and a time of -1 is allowed as well.
        assertTrue(WorkHours.actionAllowed(true, 630L, 630L, 1080L));
        assertFalse(WorkHours.actionAllowed(true, 1080L, 630L, 1080L));
        assertTrue(WorkHours.actionAllowed(false, 1200L, 630L, 1080L));
        assertTrue(WorkHours.actionAllowed(true, -1L, 630L, 1080L));
        assertNull(WorkHours.statusText(true, 700L, 630L, 1080L));
        assertNull(WorkHours.statusText(false, 1200L, 630L, 1080L));

        // From 12:00 on 2026-03-02 in the default zone, 18:00 (minute 1080) is 6 hours ahead. Noon
        // itself is not taken as now, so it is 24 hours ahead. The out-of-range minute 1440 yields
        // 0.
        long noon = LocalDate.of(2026, 3, 2).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(noon + 6 * HOUR, WorkHours.nextOccurrence(1080L, noon));
        assertEquals(noon + 24 * HOUR, WorkHours.nextOccurrence(720L, noon));
        assertEquals(0L, WorkHours.nextOccurrence(1440L, noon));
    }

    @Test
    public void officeZoneRingsAndFixes() {
        // A distance exactly equal to the 200 m radius counts as inside, and 320 m counts as
        // outside even from inside. At 260 m the previous state is kept, and with no previous
        // state the result is AMBIGUOUS.
        assertEquals(OfficeZone.State.INSIDE, OfficeZone.decide(200f, 200f, null));
        assertEquals(OfficeZone.State.OUTSIDE, OfficeZone.decide(320f, 200f, "inside"));
        assertEquals(OfficeZone.State.INSIDE, OfficeZone.decide(260f, 200f, "inside"));
        assertEquals(OfficeZone.State.OUTSIDE, OfficeZone.decide(260f, 200f, "outside"));
        assertEquals(OfficeZone.State.AMBIGUOUS, OfficeZone.decide(260f, 200f, null));

        // Request ids join zone and ring with an underscore. Parsing returns the two parts, and
        // returns null for null, a missing part, an unknown zone or an unknown ring.
        assertEquals("office_inner", ZoneFence.requestId(ZoneFence.ZONE_OFFICE, ZoneFence.RING_INNER));
        assertEquals("outer", ZoneFence.parseRequestId("home_outer")[1]);
        for (String bad : new String[] {null, "office", "_inner", "office_", "work_inner", "office_middle"}) {
            assertNull(bad, ZoneFence.parseRequestId(bad));
        }
        // A NaN input gives an inner radius of 25 m, and an input of 10 gives an outer radius of
        // 145 m.
        assertEquals(25f, ZoneFence.innerRadius(Float.NaN), 0f);
        assertEquals(145f, ZoneFence.outerRadius(10f), 0f);
        assertEquals("inside", ZoneFence.nextState(null, true, true));
        assertNull(ZoneFence.nextState("inside", true, false));
        assertEquals("outside", ZoneFence.nextState("inside", false, false));
        assertNull(ZoneFence.nextState("outside", false, true));

        // A fix is fresh only while it is younger than 600 000 ms: 599 999 ms is fresh, 600 000 ms
        // is not, and a timestamp of 0 is never fresh.
        assertTrue(LocationDecisionPolicy.isFresh(1_000L, 1_000L + 599_999L));
        assertFalse(LocationDecisionPolicy.isFresh(1_000L, 1_000L + 600_000L));
        assertFalse(LocationDecisionPolicy.isFresh(0L, 1_000L));
        // With the flag false, a first value of 300 against 500 needs refinement, 299 does not,
        // and 401 against 100 does not. With the flag true, the switch happens when the last value
        // goes from 300 to 301.
        assertTrue(LocationDecisionPolicy.needsRefinement(300f, 500f, false, 0f));
        assertFalse(LocationDecisionPolicy.needsRefinement(299f, 500f, false, 0f));
        assertFalse(LocationDecisionPolicy.needsRefinement(49f, 100f, true, 300f));
        assertTrue(LocationDecisionPolicy.needsRefinement(49f, 100f, true, 301f));
        assertFalse(LocationDecisionPolicy.needsRefinement(401f, 100f, false, 0f));
    }

    @Test
    public void punchesKeepTheEarliestArrivalTheLatestDepartureAndManualTimes() {
        // Arrivals keep the earliest time and departures the latest. Arriving at 9:00 and leaving
        // at 19:30 gives 10 h 30 min in the office.
        PunchPolicy.Day day = new PunchPolicy.Day();
        PunchPolicy.applyArrival(day, 9 * HOUR);
        PunchPolicy.applyArrival(day, 10 * HOUR);
        assertEquals(9 * HOUR, day.in);
        PunchPolicy.applyDeparture(day, 18 * HOUR);
        PunchPolicy.applyDeparture(day, 17 * HOUR);
        assertEquals(18 * HOUR, day.out);
        PunchPolicy.applyDeparture(day, 19 * HOUR + 30 * 60_000L);
        assertEquals("上班 09:00 · 下班 19:30 · 在司 10小时30分", PunchPolicy.summary(day, UTC));

        // A manual clock-in at 8:00 is not replaced by an automatic arrival at 7:00. A manual
        // clock-out at 7:00, earlier than the clock-in, clears out to 0. Setting the clock-in to 0
        // drops the manual flag.
        PunchPolicy.setClockIn(day, 8 * HOUR);
        PunchPolicy.applyArrival(day, 7 * HOUR);
        assertEquals(8 * HOUR, day.in);
        PunchPolicy.setClockOut(day, 7 * HOUR);
        assertEquals(0L, day.out);
        PunchPolicy.setClockIn(day, 0L);
        assertFalse(day.inManual);

        PunchPolicy.Day punched = new PunchPolicy.Day();
        // Once out is 9:00, a punchNow at 8:00 does not move it earlier. A day that has only an
        // out time is summarised as an out-only day.
        PunchPolicy.punchNow(punched, 9 * HOUR);
        PunchPolicy.punchNow(punched, 8 * HOUR);
        assertEquals(9 * HOUR, punched.out);
        assertEquals("只打了下班卡 09:00", PunchPolicy.summary(outOnly(9 * HOUR), UTC));

        long noon = 12 * HOUR;
        // A punch 5 minutes old keeps its own time. A punch 15 minutes old, or one stamped in the
        // future, is stamped with now instead.
        assertEquals(noon - 5 * 60_000L, PunchPolicy.timestampFor(noon - 5 * 60_000L, noon));
        assertEquals(noon, PunchPolicy.timestampFor(noon - 15 * 60_000L, noon));
        assertEquals(noon, PunchPolicy.timestampFor(noon + 1L, noon));
        // Minute 1440 does not map to a time of day and gives -1. A day key with an unpadded month
        // is rejected.
        assertEquals(-1L, PunchPolicy.atMinuteOfDay(LocalDate.of(2026, 1, 1), 1440L, UTC));
        assertNull(PunchPolicy.parseDayKey("2026-1-01"));
    }

    private static PunchPolicy.Day outOnly(long out) {
        PunchPolicy.Day day = new PunchPolicy.Day();
        day.out = out;
        return day;
    }

    @Test
    public void staysAreSplitAtMidnightClosedWhenStaleAndImportedWhole() throws JSONException {
        Application app = RuntimeEnvironment.getApplication();
        ZoneId zone = ZoneId.systemDefault();
        long midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
        // The stay runs from 22:00 yesterday to 03:00 today. Today gets 3 h beginning at midnight.
        // Yesterday gets 2 h, marked as continuing past midnight and with no exit of its own.
        StayStatsStore.recordZoneState(app, true, midnight - 2 * HOUR);
        StayStatsStore.recordZoneState(app, false, midnight + 3 * HOUR);
        StayStatsStore.DaySummary today = StayStatsStore.recentDays(app, 2, midnight + 4 * HOUR).get(0);
        StayStatsStore.DaySummary yesterday = StayStatsStore.recentDays(app, 2, midnight + 4 * HOUR).get(1);
        assertEquals(3 * HOUR, today.totalMillis);
        assertEquals(midnight, (long) today.earliestPresence);
        assertEquals(midnight + 3 * HOUR, (long) today.latestExit);
        assertEquals(2 * HOUR, yesterday.totalMillis);
        assertTrue(yesterday.continuedPastMidnight);
        assertNull(yesterday.latestExit);

        // A session opened at +4 h is still open when exported at +44 h, and its end is reported
        // as +40 h, 36 hours after it began. Closing it at +44 h stores the same end.
        StayStatsStore.recordZoneState(app, true, midnight + 4 * HOUR);
        JSONArray stale = StayStatsStore.exportSessions(app, midnight + 44 * HOUR);
        assertEquals(midnight + 40 * HOUR, stale.getJSONObject(1).getLong("end"));
        StayStatsStore.closeOpenSession(app, midnight + 44 * HOUR);
        assertEquals(midnight + 40 * HOUR,
                StayStatsStore.exportSessions(app, midnight + 45 * HOUR).getJSONObject(1).getLong("end"));

        // A session whose end comes before its start is refused with JSONException. The import is
        // all or nothing, so the two earlier sessions remain and nothing is added.
        JSONArray refused = new JSONArray().put(new JSONObject().put("start", 5L).put("end", 1L));
        try {
            StayStatsStore.importSessions(app, refused, midnight);
            fail();
        } catch (JSONException expected) {
            assertEquals(2, StayStatsStore.exportSessions(app, midnight + 5 * HOUR).length());
        }
    }

    @Test
    public void registryErrorsMapCodesBeforeStatuses() {
        // An error code in the body decides the kind before the HTTP status does. Status 410 gives
        // DENIED with a code and EXPIRED without one, and an HTML 503 means the server is
        // misconfigured. Unmapped statuses get the generic HTTP message, an unknown code maps to
        // UNKNOWN, and not_approved can be retried.
        RegistryError denied = RegistryError.from(410, "{\"error\":{\"code\":\"denied\",\"message\":\"no\"}}");
        assertEquals(RegistryError.Kind.DENIED, denied.kind);
        assertEquals("这次注册已被拒绝。（no）", denied.message);
        assertEquals(RegistryError.Kind.EXPIRED, RegistryError.from(410, "").kind);
        assertEquals(RegistryError.Kind.MISCONFIGURED_SERVER, RegistryError.from(503, "<html>").kind);
        assertEquals("服务器返回 HTTP 404", RegistryError.from(404, "").message);
        RegistryError revoked = RegistryError.from(401, "{\"error\":{\"code\":\"revoked\",\"message\":\"revoked\"}}");
        assertTrue(revoked.invalidatesCredential());
        assertEquals("本机凭据已被吊销，需要重新注册。", revoked.message);
        assertEquals(RegistryError.Kind.UNKNOWN, RegistryError.from(413, "{\"error\":{\"code\":\"body_too_large\"}}").kind);
        assertTrue(RegistryError.from(409, "{\"error\":{\"code\":\"not_approved\"}}").isRetryable());
    }

    @Test
    public void registryProtocolAndStoreRules() throws JSONException {
        // The request id is percent-encoded: a space becomes %20 and a slash becomes %2F.
        assertEquals("s/api/register/status?requestId=a%20b%2F", RegistryProtocol.statusUrl("s", "a b/"));
        // An empty app version leaves the field out of the body altogether.
        assertFalse(RegistryProtocol.registerBody("", "i").has("appVersion"));
        try {
            RegistryProtocol.parseRegistration(new JSONObject().put("requestId", "r").put("deviceCode", "")
                    .put("pollSecret", "p"));
            fail();
        } catch (JSONException expected) {
            // an empty device code is a malformed answer
        }
        // A denied poll with no note gets an empty note rather than null, and empty capability
        // strings are dropped, leaving one capability.
        assertEquals("", RegistryProtocol.parsePoll(new JSONObject().put("status", "denied")).note);
        assertEquals(1, RegistryProtocol.parseCredential(new JSONObject().put("clientId", "c").put("apiSecret", "s")
                .put("capabilities", new JSONArray().put("").put("diagnostics:write"))).capabilities.size());

        Application app = RuntimeEnvironment.getApplication();
        // An expiry that cannot be parsed gives now plus 1 800 000 ms, which is 30 minutes.
        assertEquals(1_000L + 1_800_000L, RegistryStore.parseExpiry("soon", 1_000L));
        // Pending saved with an expiry of 5000 is returned at 4999 and gone at 5000; a now of 0
        // also returns null.
        RegistryStore.savePending(app, new RegistryProtocol.Registration("r", "CODE", "p", ""), 5_000L);
        assertEquals("CODE", RegistryStore.pending(app, 4_999L).deviceCode);
        assertNull(RegistryStore.pending(app, 5_000L));
        assertNull(RegistryStore.pending(app, 0L));
    }
}
