/*
 * Stores per-day punch records in SharedPreferences as one JSON array string, keyed by ISO date.
 * Each write path reads the whole array fresh, applies a PunchPolicy change to one day and
 * normalizes it. It then prunes empty days and days older than the retention window, and writes
 * the array back. Every public method is synchronized on the class, so read-modify-write sequences
 * from different threads in this process don't interleave. Reads return Day objects not linked to
 * storage, so changing one has no effect until it goes through a write method. Export and import
 * use the same row format as the stored array.
 */
package com.drasano.autoturnwifi;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 公司打卡的本地事实源；所有读改写都从系统 SharedPreferences 重新读取。 */
final class PunchStore {

    /**
     * Preference file and key; the value is the JSON array of day rows.
     */
    private static final String FILE = "company_punch_clock";
    private static final String KEY_DAYS = "days";
    /**
     * Days older than this are dropped on every write, and recentDays looks back at most this many
     * days.
     */
    private static final int RETENTION_DAYS = 120;

    static final class Entry {
        final LocalDate date;
        final PunchPolicy.Day day;
        Entry(LocalDate date, PunchPolicy.Day day) {
            this.date = date;
            this.day = day;
        }
    }

    private PunchStore() {
    }

    synchronized static void recordArrival(Context context, long predictedArrivalMs,
            long observedAtMs) {
        // The record goes to the day of observedAtMs. The stored time comes from timestampFor,
        // which falls back to observedAtMs for stale or future event times.
        update(context, observedAtMs, day -> PunchPolicy.applyArrival(day, PunchPolicy.timestampFor(
                predictedArrivalMs, observedAtMs)));
    }

    synchronized static void recordDeparture(Context context, long predictedDepartureMs,
            long observedAtMs) {
        update(context, observedAtMs, day -> PunchPolicy.applyDeparture(day, PunchPolicy.timestampFor(
                predictedDepartureMs, observedAtMs)));
    }

    synchronized static boolean punchNow(Context context, long nowMs) {
        // A one-element array so the lambda can report the result back.
        boolean[] changed = {false};
        update(context, nowMs, day -> {
            PunchPolicy.Day before = day.copy();
            PunchPolicy.punchNow(day, nowMs);
            // Only the times count, so a punch that only sets the manual flag returns false.
            changed[0] = before.in != day.in || before.out != day.out;
        });
        return changed[0];
    }

    synchronized static void setClockIn(Context context, LocalDate date, long inMs) {
        applyToDate(context, date, day -> PunchPolicy.setClockIn(day, inMs));
    }

    synchronized static void setClockOut(Context context, LocalDate date, long outMs) {
        applyToDate(context, date, day -> PunchPolicy.setClockOut(day, outMs));
    }

    synchronized static PunchPolicy.Day today(Context context, long nowMs) {
        // Takes the current date from the system clock in the default zone.
        return day(context, LocalDate.now(), nowMs);
    }

    synchronized static PunchPolicy.Day day(Context context, LocalDate date, long nowMs) {
        Map<String, PunchPolicy.Day> days = readDays(context);
        // A missing date yields a new empty Day that is not stored.
        return days.getOrDefault(PunchPolicy.dayKey(date), new PunchPolicy.Day());
    }

    synchronized static List<Entry> recentDays(Context context, int limit, long nowMs) {
        Map<String, PunchPolicy.Day> days = readDays(context);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
        List<Entry> entries = new ArrayList<>();
        // Walks back from today one day at a time and stops at limit entries or at the end of the
        // window. Today is always listed, even when empty; other days only when they hold a time.
        // Example: limit 3 with records only on today−2 and today−5 gives today, today−2 and
        // today−5.
        for (int i = 0; i < RETENTION_DAYS && entries.size() < limit; i++) {
            LocalDate date = today.minusDays(i);
            PunchPolicy.Day day = days.get(PunchPolicy.dayKey(date));
            if (i == 0 || (day != null && !PunchPolicy.isEmpty(day))) {
                entries.add(new Entry(date, day == null ? new PunchPolicy.Day() : day));
            }
        }
        return entries;
    }

    synchronized static JSONArray exportDays(Context context) {
        JSONArray array = new JSONArray();
        // Rows follow the map's order, which is the order read from storage; manual flags are
        // written only when true.
        for (Map.Entry<String, PunchPolicy.Day> item : readDays(context).entrySet()) {
            try {
                JSONObject row = new JSONObject();
                row.put("date", item.getKey());
                row.put("in", item.getValue().in);
                row.put("out", item.getValue().out);
                if (item.getValue().inManual) row.put("inManual", true);
                if (item.getValue().outManual) row.put("outManual", true);
                array.put(row);
            } catch (JSONException impossible) {
                throw new AssertionError(impossible);
            }
        }
        return array;
    }

    private interface DayChange {
        void apply(PunchPolicy.Day day);
    }

    synchronized static void importDays(Context context, JSONArray array) {
        // Import replaces all stored days instead of merging. Unreadable rows, bad dates and empty
        // days are skipped, and a later row for the same date overrides an earlier one.
        Map<String, PunchPolicy.Day> next = new LinkedHashMap<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row == null) continue;
                LocalDate date = PunchPolicy.parseDayKey(row.optString("date", null));
                if (date == null) continue;
                PunchPolicy.Day day = new PunchPolicy.Day();
                day.inManual = row.optBoolean("inManual", false);
                day.outManual = row.optBoolean("outManual", false);
                day.in = validTimestamp(row.optLong("in", 0L));
                day.out = validTimestamp(row.optLong("out", 0L));
                PunchPolicy.normalize(day);
                if (!PunchPolicy.isEmpty(day)) next.put(PunchPolicy.dayKey(date), day);
            }
        }
        // Days older than the retention window are also dropped before writing.
        writeDays(context, prune(next, System.currentTimeMillis()));
    }

    synchronized static void clear(Context context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove(KEY_DAYS).apply();
    }

    private static void update(Context context, long timestampMs, DayChange change) {
        ZoneId zone = ZoneId.systemDefault();
        // The day is chosen in the system default zone, so a zone change can move the same
        // timestamp to another date.
        LocalDate date = Instant.ofEpochMilli(timestampMs).atZone(zone).toLocalDate();
        applyToDate(context, date, change);
    }

    private static void applyToDate(Context context, LocalDate date, DayChange change) {
        if (date == null) return;
        Map<String, PunchPolicy.Day> days = readDays(context);
        String key = PunchPolicy.dayKey(date);
        // normalize runs again after the change because a change passed in may not normalize the
        // day itself.
        PunchPolicy.Day day = days.getOrDefault(key, new PunchPolicy.Day());
        change.apply(day);
        PunchPolicy.normalize(day);
        // Stored even when empty; prune then drops it, so clearing both times deletes the row.
        days.put(key, day);
        writeDays(context, prune(days, System.currentTimeMillis()));
    }

    private static Map<String, PunchPolicy.Day> prune(Map<String, PunchPolicy.Day> days,
            long nowMs) {
        ZoneId zone = ZoneId.systemDefault();
        // With today as day D the cutoff is D−120: earlier dates are removed and D−120 itself is
        // kept.
        LocalDate cutoff = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                .minusDays(RETENTION_DAYS);
        Map<String, PunchPolicy.Day> kept = new LinkedHashMap<>();
        for (Map.Entry<String, PunchPolicy.Day> item : days.entrySet()) {
            LocalDate date = PunchPolicy.parseDayKey(item.getKey());
            // Rows whose keys don't parse as dates are dropped as well.
            if (date == null || date.isBefore(cutoff) || PunchPolicy.isEmpty(item.getValue())) {
                continue;
            }
            kept.put(item.getKey(), item.getValue());
        }
        return kept;
    }

    private static Map<String, PunchPolicy.Day> readDays(Context context) {
        Map<String, PunchPolicy.Day> days = new LinkedHashMap<>();
        String raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_DAYS, "[]");
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row == null) continue;
                LocalDate date = PunchPolicy.parseDayKey(row.optString("date", null));
                if (date == null) continue;
                PunchPolicy.Day day = new PunchPolicy.Day();
                day.inManual = row.optBoolean("inManual", false);
                day.outManual = row.optBoolean("outManual", false);
                day.in = validTimestamp(row.optLong("in", 0L));
                day.out = validTimestamp(row.optLong("out", 0L));
                PunchPolicy.normalize(day);
                // For duplicate dates the later row wins, and empty days are not loaded.
                if (!PunchPolicy.isEmpty(day)) days.put(PunchPolicy.dayKey(date), day);
            }
        } catch (JSONException ignored) {
            // 损坏的缓存按空记录处理。
        }
        return days;
    }

    private static void writeDays(Context context, Map<String, PunchPolicy.Day> days) {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, PunchPolicy.Day> item : days.entrySet()) {
                JSONObject row = new JSONObject();
                row.put("date", item.getKey());
                row.put("in", item.getValue().in);
                row.put("out", item.getValue().out);
                if (item.getValue().inManual) row.put("inManual", true);
                if (item.getValue().outManual) row.put("outManual", true);
                array.put(row);
            }
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit().putString(KEY_DAYS, array.toString()).apply();
    }

    private static long validTimestamp(long value) {
        // Values that are not positive or that exceed the fixed upper bound count as unset.
        return value > 0L && value <= 7_258_118_400_000L ? value : 0L;
    }
}
