/*
 * Rules for one day's clock-in and clock-out: automatic arrivals keep the earliest time, automatic
 * departures keep the latest, and manual values block automatic changes. Every change ends with
 * normalize, which drops a clock-out earlier than clock-in. The remaining methods format times in
 * a given zone, convert between timestamps and minutes of the day, build date keys and decide
 * whether an event timestamp can be used.
 */
package com.drasano.autoturnwifi;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/** 打卡口径的纯规则：到达保留最早、离开保留最晚，手动校正优先且不互相覆盖。 */
final class PunchPolicy {

    static final long MAX_BACKDATE_MS = 10L * 60_000L;

    /**
     * Timestamps are epoch milliseconds, and zero means not set. The manual flags mark values the
     * user set.
     */
    static final class Day {
        long in;
        long out;
        boolean inManual;
        boolean outManual;

        boolean hasIn() {
            return in > 0L;
        }

        boolean hasOut() {
            return out > 0L;
        }

        Day copy() {
            Day copy = new Day();
            copy.in = in;
            copy.out = out;
            copy.inManual = inManual;
            copy.outManual = outManual;
            return copy;
        }

    }

    private PunchPolicy() {
    }

    static void applyArrival(Day day, long predictedArrivalMs) {
        if (day.inManual) return;
        // Example: with 09:10 stored, an arrival at 08:55 replaces it and one at 09:20 is ignored.
        if (day.in == 0L || predictedArrivalMs < day.in) {
            day.in = predictedArrivalMs;
        }
    }

    static void applyDeparture(Day day, long predictedDepartureMs) {
        if (day.outManual) return;
        // Keeps the latest departure and ignores an earlier one.
        if (day.out == 0L || predictedDepartureMs > day.out) {
            day.out = predictedDepartureMs;
        }
        normalize(day);
    }

    /** The first punch sets clock-in; later punches set clock-out. */
    static void punchNow(Day day, long nowMs) {
        if (day.in == 0L) {
            day.in = nowMs;
            day.inManual = true;
        } else {
            // Clock-out is never before clock-in. Once clock-out is manual, only a later punch
            // moves it: a manual 18:00 stays when punching at 17:00, while an automatic 18:30 is
            // replaced by 17:00.
            long out = Math.max(nowMs, day.in);
            if (day.out == 0L) {
                day.out = out;
            } else if (!day.outManual || out > day.out) {
                day.out = out;
            }
            day.outManual = true;
        }
        normalize(day);
    }

    /** Manual correction. Zero clears only that manually corrected field. */
    static void setClockIn(Day day, long inMs) {
        day.in = inMs < 0L ? 0L : inMs;
        // Clearing with zero or a negative value also drops the manual flag, so automatic arrivals
        // can fill the field again.
        day.inManual = day.in > 0L;
        normalize(day);
    }

    static void setClockOut(Day day, long outMs) {
        day.out = outMs < 0L ? 0L : outMs;
        day.outManual = day.out > 0L;
        normalize(day);
    }

    static boolean isEmpty(Day day) {
        return day.in == 0L && day.out == 0L;
    }

    static void normalize(Day day) {
        // This also clears a manually set clock-out.
        if (day.in > 0L && day.out > 0L && day.out < day.in) {
            // A clock-out earlier than clock-in is inconsistent; clear it.
            day.out = 0L;
        }
    }

    static String summary(Day day, ZoneId zone) {
        if (isEmpty(day)) return "未打卡";
        if (day.in == 0L) return "只打了下班卡 " + formatClock(day.out, zone);
        if (day.out == 0L) return "上班 " + formatClock(day.in, zone) + " · 尚未打下班卡";
        // Minutes are truncated: 09:05 to 18:20 is 555 minutes, shown as 9 hours 15 minutes.
        long minutes = Math.max(0L, (day.out - day.in) / 60_000L);
        return String.format(Locale.CHINA,
                "上班 %s · 下班 %s · 在司 %d小时%d分",
                formatClock(day.in, zone),
                formatClock(day.out, zone),
                minutes / 60L,
                minutes % 60L);
    }

    static String formatClock(long timestampMs, ZoneId zone) {
        if (timestampMs <= 0L) return "--:--";
        return Instant.ofEpochMilli(timestampMs)
                .atZone(zone)
                .format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA));
    }

    /**
     * Returns minutes since local midnight, for example 825 for 13:45, or −1 for an unset
     * timestamp.
     */
    static long minuteOfDay(long timestampMs, ZoneId zone) {
        if (timestampMs <= 0L) return -1L;
        LocalTime time = Instant.ofEpochMilli(timestampMs).atZone(zone).toLocalTime();
        return time.getHour() * 60L + time.getMinute();
    }

    static long atMinuteOfDay(LocalDate date, long minuteOfDay, ZoneId zone) {
        // Null dates and minutes outside 0 up to MINUTES_PER_DAY return −1.
        if (date == null || minuteOfDay < 0L || minuteOfDay >= WorkHours.MINUTES_PER_DAY) return -1L;
        return date.atStartOfDay(zone).plusMinutes(minuteOfDay).toInstant().toEpochMilli();
    }

    static String dayKey(LocalDate date) {
        return date == null ? null : date.toString();
    }

    static LocalDate parseDayKey(String key) {
        // Only ten-character ISO dates, as dayKey produces, are parsed; anything else returns
        // null.
        if (key == null || key.length() != 10) return null;
        try {
            return LocalDate.parse(key);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /** An event stamp is trusted only when it is recent and not in the future. */
    static long timestampFor(long eventTimeMs, long observedAtMs) {
        // Example: an event 3 minutes before observation keeps its own time. One 12 minutes
        // before, or one later than the observation, uses the observation time.
        if (eventTimeMs <= 0L || eventTimeMs > observedAtMs) return observedAtMs;
        if (observedAtMs - eventTimeMs > MAX_BACKDATE_MS) return observedAtMs;
        return eventTimeMs;
    }
}
