/*
 * Pure time-of-day helpers for a work-hours window measured in minutes after midnight, 0 to 1439.
 * parse turns user text into minutes, format turns minutes back into H:MM, and nextOccurrence
 * converts a minute into the next wall-clock instant. statusText and actionAllowed share the same
 * window test, which includes the start and excludes the end. shouldEvaluateService gates
 * evaluation by the elapsed-realtime clock.
 */
package com.drasano.autoturnwifi;

import java.util.Calendar;
import java.util.Locale;

final class WorkHours {
    static final boolean DEFAULT_ENABLED = false;
    /**
     * 630 minutes is 10:30; DEFAULT_END, 1080, is 18:00.
     */
    static final long DEFAULT_START = 10 * 60 + 30;
    static final long DEFAULT_END = 18 * 60;
    static final long MINUTES_PER_DAY = 24 * 60;

    private WorkHours() {
    }

    /**
     * Always true when the service is off. Otherwise floorMod keeps the remainder in 0..59_999
     * even for negative input: 90_500 ms gives 30_500 and false, while 125_000 ms gives 5_000 and
     * true.
     */
    static boolean shouldEvaluateService(boolean serviceEnabled, long elapsedRealtimeMillis) {
        if (!serviceEnabled) return true;
        // Only evaluate during the first half of each minute.
        return Math.floorMod(elapsedRealtimeMillis, 60_000L) < 30_000L;
    }

    static long parse(String value) { return parse(value, DEFAULT_START); }

    static long parse(String value, long fallback) {
        if (value == null) return fallback;
        // A full-width colon is accepted as the hour separator; blank or null input returns the
        // fallback.
        String text = value.trim().replace('\uFF1A', ':');
        if (text.isEmpty()) return fallback;
        boolean evening = false;
        boolean morning = false;
        String upper = text.toUpperCase(Locale.ROOT);
        // The suffix test ignores case, but the suffix is cut from the original text by length, so
        // "7:05 pm" becomes "7:05".
        if (upper.endsWith("AM")) {
            text = text.substring(0, text.length() - 2).trim();
            morning = true;
        } else if (upper.endsWith("PM")) {
            text = text.substring(0, text.length() - 2).trim();
            evening = true;
        }
        int colon = text.indexOf(':');
        try {
            int hour;
            int minute;
            // A bare hour such as "9" means minute 0, while "10:" fails parseInt on the empty part
            // and returns the fallback.
            if (colon < 0) {
                hour = Integer.parseInt(text);
                minute = 0;
            } else {
                hour = Integer.parseInt(text.substring(0, colon).trim());
                minute = Integer.parseInt(text.substring(colon + 1).trim());
            }
            if (minute < 0 || minute > 59) return fallback;
            // For 12-hour input, 12 AM becomes hour 0 and 12 PM becomes 0 + 12. 7:05 PM becomes 19
            // * 60 + 5 = 1145.
            if (morning || evening) {
                if (hour < 1 || hour > 12) return fallback;
                if (hour == 12) hour = 0;
                if (evening) hour += 12;
            } else if (hour < 0 || hour > 23) {
                return fallback;
            }
            return hour * 60L + minute;
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }

    static String format(long minutes) {
        // Out-of-range input prints as 0:00. Hours are not zero-padded, so 65 gives "1:05" and
        // 1080 gives "18:00".
        minutes = normalizeMinutes(minutes, 0);
        return (minutes / 60) + ":" + String.format(Locale.ROOT, "%02d", minutes % 60);
    }

    /**
     * Returns 0 for a minute outside 0..1439. Uses the default time zone, and a time equal to or
     * earlier than now moves to the next day: at exactly 18:00:00.000, asking for 1080 gives
     * tomorrow's 18:00.
     */
    static long nextOccurrence(long minutes, long nowMillis) {
        if (minutes < 0 || minutes >= MINUTES_PER_DAY) return 0;
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nowMillis);
        next.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60));
        next.set(Calendar.MINUTE, (int) (minutes % 60));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= nowMillis) next.add(Calendar.DAY_OF_YEAR, 1);
        return next.getTimeInMillis();
    }

    static String statusText(
            boolean enabled,
            long currentMinutes,
            long startMinutes,
            long endMinutes
    ) {
        // Returns null, meaning no message, when the feature is off, the current minute is out of
        // range, or the minute is inside the window. Otherwise it returns a message naming both
        // formatted boundaries.
        if (!enabled || currentMinutes < 0 || currentMinutes >= MINUTES_PER_DAY) return null;
        boolean inside = currentMinutes >= startMinutes && currentMinutes < endMinutes;
        if (inside) return null;
        return String.format(
                Locale.ROOT,
                "Wi-Fi 门卫只在工作时间 %s–%s 关闭 Wi-Fi；现在 Wi-Fi 保持开启",
                format(startMinutes),
                format(endMinutes)
        );
    }

    static boolean actionAllowed(
            boolean enabled,
            long currentMinutes,
            long startMinutes,
            long endMinutes
    ) {
        // An out-of-range current minute or a disabled window allows the action. Otherwise, with a
        // window of 630..1080, minutes 630 and 1079 are allowed and 1080 is not.
        if (currentMinutes < 0 || currentMinutes >= MINUTES_PER_DAY) return true;
        return !enabled || (currentMinutes >= startMinutes && currentMinutes < endMinutes);
    }

    static long normalizeMinutes(long value, long fallback) {
        // Keeps values in 0..1439, so -1 and 1440 both become the fallback.
        return value >= 0 && value < MINUTES_PER_DAY ? value : fallback;
    }
}
