/*
 * Arms two broadcast alarms to GeofenceReceiver from the stored preferences, one for the next
 * work-hours start and one for the next end. When the work_hours_enabled preference is off,
 * schedule cancels both instead. The alarms are told apart by request code and carry the boundary
 * name as an extra, and cancel rebuilds the same PendingIntents to remove them.
 */
package com.drasano.autoturnwifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class WorkHoursAlarms {
    static final String ACTION_WORK_HOURS = "com.drasano.autoturnwifi.WORK_HOURS";
    static final String EXTRA_BOUNDARY = "boundary";
    static final String BOUNDARY_START = "start";
    static final String BOUNDARY_END = "end";

    /**
     * Distinct request codes keep the start and end PendingIntents separate, even though both use
     * the same receiver and action.
     */
    private static final int START_REQUEST = 21;
    private static final int END_REQUEST = 22;
    /**
     * Ten-minute delivery window, used when exact alarms are refused.
     */
    private static final long INEXACT_WINDOW_MS = 10 * 60 * 1000L;

    private WorkHoursAlarms() {}

    static void schedule(Context context) {
        SharedPreferences prefs = AppPrefs.get(context);
        if (!prefs.getBoolean("work_hours_enabled", WorkHours.DEFAULT_ENABLED)) {
            cancel(context);
            return;
        }
        // Stored minutes outside 0..1439 fall back to 10:30 for the start and 18:00 for the end.
        scheduleOne(
                context,
                START_REQUEST,
                WorkHours.normalizeMinutes(
                        prefs.getLong("work_hours_start", WorkHours.DEFAULT_START),
                        WorkHours.DEFAULT_START
                ),
                BOUNDARY_START
        );
        scheduleOne(
                context,
                END_REQUEST,
                WorkHours.normalizeMinutes(
                        prefs.getLong("work_hours_end", WorkHours.DEFAULT_END),
                        WorkHours.DEFAULT_END
                ),
                BOUNDARY_END
        );
    }

    /**
     * Cancels by matching PendingIntents built the same way as when scheduling; a missing
     * AlarmManager makes this a no-op.
     */
    static void cancel(Context context) {
        AlarmManager manager = alarmManager(context);
        if (manager == null) return;
        manager.cancel(pendingIntent(context, START_REQUEST, BOUNDARY_START));
        manager.cancel(pendingIntent(context, END_REQUEST, BOUNDARY_END));
    }

    private static void scheduleOne(Context context, int requestCode, long minutes, String boundary) {
        long trigger = WorkHours.nextOccurrence(minutes, System.currentTimeMillis());
        // A non-positive trigger means nextOccurrence rejected the minute, so nothing is armed.
        if (trigger <= 0) return;
        AlarmManager manager = alarmManager(context);
        if (manager == null) return;
        PendingIntent pending = pendingIntent(context, requestCode, boundary);
        try {
            // Tries an exact alarm that fires even in idle first. The platform throws
            // SecurityException when exact alarms are not permitted, and then a window starting at
            // the trigger is used instead.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
        } catch (SecurityException ignored) {
            manager.setWindow(AlarmManager.RTC_WAKEUP, trigger, INEXACT_WINDOW_MS, pending);
        }
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context, int requestCode, String boundary) {
        Intent intent = new Intent(context, GeofenceReceiver.class)
                .setAction(ACTION_WORK_HOURS)
                .putExtra(EXTRA_BOUNDARY, boundary);
        // FLAG_UPDATE_CURRENT replaces the boundary extra on a matching existing PendingIntent,
        // and FLAG_IMMUTABLE keeps the intent from being filled in when it is sent.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
