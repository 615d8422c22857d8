package com.drasano.autoturnwifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local, on-device record of when the phone entered and left the company tower zones.
 *
 * <p>Each session is a {@code [start, end]} pair of epoch-millis. An open session has
 * {@code end == 0}. Sessions whose end is older than {@link #RETENTION_DAYS} days are pruned
 * on every write.
 */
final class StayStatsStore {
    private static final String FILE = "company_stay_stats";
    private static final String KEY_SESSIONS = "sessions"; // JSONArray of {start, end}
    private static final int RETENTION_DAYS = 120;
    // Keep planned stays above one work day, while treating multi-day missing EXIT samples as stale.
    private static final long MAX_OPEN_SESSION_MS = 36L * 60L * 60L * 1000L;

    /**
     * A single company-tower stay. {@code end == 0} means the stay has not yet ended (open).
     */
    static final class Session {
        final long start;
        /**
         * Mutable because closing a session updates it in place before the list is written back.
         */
        long end;

        Session(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * One calendar day's summary.
     *
     * @param date             the local calendar date.
     * @param totalMillis      sum of all clipped stay durations within the day.
     * @param earliestPresence earliest in-zone stay start clipped to [startOfDay, startOfNextDay), or
     *                         null when the day has no in-zone presence.
     * @param latestExit       latest stay end strictly inside (startOfDay, startOfNextDay), or null.
     * @param currentlyInside  true when today's stay is still open.
     * @param periods          individual stay periods overlapping the day.
     */
    static final class DaySummary {
        final LocalDate date;
        final List<Period> periods;
        final long totalMillis;
        final Long earliestPresence;
        final Long latestExit;
        final boolean currentlyInside;
        final boolean continuedPastMidnight;

        DaySummary(LocalDate date,
                   List<Period> periods,
                   long totalMillis,
                   Long earliestPresence,
                   Long latestExit,
                   boolean currentlyInside,
                   boolean continuedPastMidnight) {
            this.date = date;
            this.periods = periods;
            this.totalMillis = totalMillis;
            this.earliestPresence = earliestPresence;
            this.latestExit = latestExit;
            this.currentlyInside = currentlyInside;
            this.continuedPastMidnight = continuedPastMidnight;
        }
    }

    /**
     * A single stay period clipped to a given calendar day.
     */
    static final class Period {
        final long start;
        final long end;
        final boolean continuedFromPreviousDay;
        final boolean continuesToNextDay;
        final boolean ongoing;

        Period(long start,
               long end,
               boolean continuedFromPreviousDay,
               boolean continuesToNextDay,
               boolean ongoing) {
            this.start = start;
            this.end = end;
            this.continuedFromPreviousDay = continuedFromPreviousDay;
            this.continuesToNextDay = continuesToNextDay;
            this.ongoing = ongoing;
        }
    }

    private StayStatsStore() {
    }

    /**
     * Record a zone-state observation.
     *
     * <ul>
     *   <li>{@code inZone=true}: if no open session exists, open one at {@code now}.</li>
     *   <li>{@code inZone=false}: if an open session exists, close it at {@code now}.</li>
     * </ul>
     * Always prunes old sessions afterwards.
     */
    static synchronized void recordZoneState(Context context, boolean inZone, long nowMillis) {
        // Every public reader and writer is synchronized on the class, so these read-modify-write
        // cycles do not interleave within the process.
        List<Session> sessions = readSessions(context);
        // Apply stale-open cleanup before mutating state.
        closeStaleOpenSessions(sessions, nowMillis);
        Session open = findOpenSession(sessions);

        if (inZone) {
            if (open == null) {
                sessions.add(new Session(nowMillis, 0L));
            }
            // Already open: stay open.
        } else {
            if (open != null) {
                // max keeps end ≥ start even if the clock moved backwards.
                open.end = Math.max(nowMillis, open.start);
            }
            // Already closed: no-op.
        }

        // Written even when nothing changed, so each observation also prunes the stored sessions.
        pruneAndWrite(context, sessions, nowMillis);
    }

    /** Close any currently-open stay session. */
    static synchronized boolean closeOpenSession(Context context, long nowMillis) {
        List<Session> sessions = readSessions(context);
        boolean closed = closeOpenSession(sessions, nowMillis);
        // With no open session nothing is written, and no pruning happens either.
        if (!closed) {
            return false;
        }
        pruneAndWrite(context, sessions, nowMillis);
        return true;
    }

    /**
     * Mutates the list in place; the caller is responsible for writing it.
     */
    static boolean closeOpenSession(List<Session> sessions, long nowMillis) {
        Session open = findOpenSession(sessions);
        if (open == null) {
            return false;
        }
        // A stale open session ends at the same cap as closeStaleOpenSessions, not at now.
        open.end = Math.max(Math.min(nowMillis, open.start + MAX_OPEN_SESSION_MS), open.start);
        return true;
    }

    /** Return up to {@code maxDays} daily summaries starting from today and walking backwards. */
    static synchronized List<DaySummary> recentDays(Context context, int maxDays, long nowMillis) {
        // Day boundaries follow the system zone at call time, so a zone change regroups stored
        // sessions.
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate();
        List<Session> sessions = readSessions(context);
        // Keep query results defensive even if callers render stats without a preceding write.
        closeStaleOpenSessions(sessions, nowMillis);
        List<DaySummary> result = new ArrayList<>();
        // Scans at most RETENTION_DAYS back. Empty days are skipped, so maxDays counts today plus
        // non-empty days.
        for (int i = 0; i < RETENTION_DAYS && result.size() < maxDays; i++) {
            LocalDate day = today.minusDays(i);
            DaySummary summary = summarize(sessions, day, zone, nowMillis);
            // Skip completely empty days (no stays), except today.
            if (i == 0 || !summary.periods.isEmpty()) {
                result.add(summary);
            }
        }
        return result;
    }

    /** Return the exported session log as a JSON array. */
    static synchronized JSONArray exportSessions(Context context, long nowMillis) {
        return sessionsToJson(exportedSessions(readSessions(context), nowMillis));
    }

    /** Returns retained sessions as they will be exported, including stale open normalization. */
    static List<Session> exportedSessions(List<Session> sessions, long nowMillis) {
        // Mutates the caller's session objects by closing stale ones.
        closeStaleOpenSessions(sessions, nowMillis);
        List<Session> result = new ArrayList<>(sessions.size());
        for (Session session : sessions) {
            // Treat still-open sessions like "now" only for export counting.
            long sessionEnd = session.end == 0L ? Math.max(nowMillis, session.start) : session.end;
            result.add(new Session(session.start, sessionEnd));
        }
        return result;
    }

    /** Replace the stored sessions with the given ones, pruned to the retention window. */
    static synchronized int importSessions(Context context, JSONArray array, long nowMillis)
            throws JSONException {
        // More than 5,000 entries are rejected before any entry is parsed.
        if (array.length() > 5000) {
            throw new JSONException("Too many sessions");
        }
        List<Session> incoming = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A non-object entry or a missing start throws. Nothing is written then, so an import
            // either replaces everything or changes nothing.
            JSONObject obj = array.getJSONObject(i);
            long start = obj.getLong("start");
            long end = obj.optLong("end", 0L);
            // Same validity rule as readSessions, but a bad entry throws here instead of being
            // skipped.
            if (start <= 0L || (end != 0L && end < start)) {
                throw new JSONException("Invalid session");
            }
            incoming.add(new Session(start, end));
        }
        // All stored sessions are replaced. The count returned includes sessions the retention
        // cutoff then drops.
        pruneAndWrite(context, incoming, nowMillis);
        return incoming.size();
    }

    // --- private helpers -----------------------------------------------------------------

    private static DaySummary summarize(List<Session> sessions,
                                        LocalDate day,
                                        ZoneId zone,
                                        long nowMillis) {
        // Using atStartOfDay on both ends gives 23- or 25-hour days on DST changes.
        long dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli();
        long nextDayStart = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        long total = 0L;
        Long earliestPresence = null;
        Long latestExit = null;
        boolean currentlyInside = false;
        boolean continuedPastMidnight = false;
        List<Period> periods = new ArrayList<>();

        for (Session s : sessions) {
            // Open sessions are measured up to now.
            long sEnd = s.end == 0L ? nowMillis : s.end;
            // Clip session to the day boundary.
            if (s.start >= nextDayStart || sEnd <= dayStart) {
                continue;
            }
            long pStart = Math.max(s.start, dayStart);
            long pEnd = Math.min(sEnd, nextDayStart);
            // A zero-length session (start == end) inside the day is still kept as a period of 0
            // ms.
            if (pEnd < pStart) {
                continue;
            }
            // True only on the day that contains now, because the days passed in are never after
            // today.
            boolean ongoing = s.end == 0L && nowMillis < nextDayStart;
            boolean continuesToNextDay = sEnd >= nextDayStart;
            periods.add(new Period(
                    pStart,
                    pEnd,
                    s.start < dayStart,
                    continuesToNextDay,
                    ongoing));
            total += Math.max(0L, pEnd - pStart);
            if (earliestPresence == null || pStart < earliestPresence) {
                earliestPresence = pStart;
            }
            // This uses s.end, not sEnd, so an open session never counts as an exit.
            if (s.end > dayStart && s.end < nextDayStart) {
                if (latestExit == null || s.end > latestExit) {
                    latestExit = s.end;
                }
            }
            currentlyInside |= ongoing;
            // An open session seen from an earlier day counts here too: it reaches the next day
            // but is not ongoing on that day.
            continuedPastMidnight |= continuesToNextDay && !ongoing;
        }

        return new DaySummary(
                day,
                Collections.unmodifiableList(periods),
                total,
                earliestPresence,
                latestExit,
                currentlyInside,
                continuedPastMidnight);
    }

    private static Session findOpenSession(List<Session> sessions) {
        // Search from the newest entry backwards.
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (s.end == 0L) {
                return s;
            }
        }
        return null;
    }

    static void closeStaleOpenSessions(List<Session> sessions, long nowMillis) {
        for (Session session : sessions) {
            // Example: a session opened 40 h ago is closed at start + 36 h, not at now.
            if (session.end == 0L && nowMillis - session.start > MAX_OPEN_SESSION_MS) {
                // Missing EXIT data should not continue accumulating stay time indefinitely.
                session.end = session.start + MAX_OPEN_SESSION_MS;
            }
        }
    }

    private static List<Session> readSessions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_SESSIONS, "[]");
        List<Session> list = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            // Skip persisted entries with an invalid start/end.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                long start = obj.optLong("start", 0L);
                long end = obj.optLong("end", 0L);
                // Entries with start ≤ 0 or end before start are dropped. A file that fails to
                // parse reads as no sessions.
                if (start > 0L && (end == 0L || end >= start)) {
                    list.add(new Session(start, end));
                }
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    private static void pruneAndWrite(Context context, List<Session> sessions, long nowMillis) {
        // 24L forces long arithmetic. 120 × 86,400,000 = 10,368,000,000 ms, which overflows an
        // int.
        long cutoff = nowMillis - (RETENTION_DAYS * 24L * 60L * 60L * 1000L);
        List<Session> kept = new ArrayList<>();
        for (Session s : sessions) {
            // Open sessions are measured at now, so they are always kept.
            long refTime = s.end == 0L ? nowMillis : s.end;
            if (refTime < cutoff) {
                continue;
            }
            kept.add(s);
        }
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_SESSIONS, sessionsToJson(kept).toString()).apply();
    }

    private static JSONArray sessionsToJson(List<Session> sessions) {
        JSONArray array = new JSONArray();
        try {
            for (Session s : sessions) {
                JSONObject obj = new JSONObject();
                obj.put("start", s.start);
                obj.put("end", s.end);
                array.put(obj);
            }
        } catch (JSONException e) {
            throw new AssertionError(e); // putting long values can't fail.
        }
        return array;
    }
}
