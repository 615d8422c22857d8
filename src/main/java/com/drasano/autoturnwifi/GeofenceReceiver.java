/*
 * Handles two kinds of broadcast, the work-hours alarm and geofence transitions from Play
 * Services, and turns each into a start request for LocationGuardService. The alarm is rescheduled
 * while the app is active and cancelled otherwise. Geofence events are checked for errors and
 * filtered to enter and exit. Each triggering fence with a parseable request id then becomes its
 * own service intent carrying zone, ring and direction. forward starts the service and falls back
 * to a foreground start, logging a diagnostic if both are refused.
 */
package com.drasano.autoturnwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * 接收 Play Services 的地理围栏投递与上班时段闹钟，并只把已验证事件转交服务；这里不发起网络或长任务。
 */
public final class GeofenceReceiver extends BroadcastReceiver {

    /**
     * Extra keys the service reads for the fence's zone, its ring and whether the transition was
     * an entry.
     */
    static final String EXTRA_ZONE = "zone";
    static final String EXTRA_RING = "ring";
    static final String EXTRA_ENTERING = "entering";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (WorkHoursAlarms.ACTION_WORK_HOURS.equals(action)) {
            // With the "active" preference off, the alarm chain stops and no event is forwarded.
            if (!AppPrefs.get(context).getBoolean("active", false)) {
                WorkHoursAlarms.cancel(context);
                return;
            }
            // Schedules the next boundary alarm before forwarding, so the chain continues each
            // time an alarm fires.
            WorkHoursAlarms.schedule(context);
            forward(context, LocationGuardService.ACTION_WORK_HOURS_BOUNDARY, intent);
            return;
        }

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Unreadable intents and delivery errors are logged with different reasons and then
        // dropped.
        if (event == null || event.hasError()) {
            if (event != null) {
                Diagnostics.record(
                        context,
                        "geofence_event_error",
                        Diagnostics.fields("reason", "delivery_error")
                );
            } else {
                Diagnostics.record(
                        context,
                        "geofence_event_error",
                        Diagnostics.fields("reason", "intent_unreadable")
                );
            }
            return;
        }
        int transition = event.getGeofenceTransition();
        boolean entering = transition == Geofence.GEOFENCE_TRANSITION_ENTER;
        // Dwell and any other transition types are ignored.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        List<Geofence> fences = event.getTriggeringGeofences();
        if (fences == null) return;

        for (Geofence fence : fences) {
            // The first and second parts of the parsed request id become the zone and ring extras;
            // ids that don't parse are skipped.
            String[] parsed = ZoneFence.parseRequestId(fence.getRequestId());
            if (parsed == null) continue;
            forward(context, LocationGuardService.ACTION_GEOFENCE,
                    new Intent()
                            .putExtra(EXTRA_ZONE, parsed[0])
                            .putExtra(EXTRA_RING, parsed[1])
                            .putExtra(EXTRA_ENTERING, entering));
        }
    }

    private static void forward(Context context, String action, Intent source) {
        Intent next = new Intent(context, LocationGuardService.class).setAction(action);
        // Copies every extra of the source, so the alarm's extras reach the service unchanged.
        if (source != null && source.getExtras() != null) next.putExtras(source.getExtras());
        try {
            context.startService(next);
        } catch (RuntimeException refused) {
            // 普通启动被拒时，退回前台服务方式启动。
            try {
                context.startForegroundService(next);
            } catch (RuntimeException foregroundRefused) {
                // When both starts are refused the event is lost, and only this diagnostic
                // remains.
                Diagnostics.record(
                        context,
                        "guard_event_forward_error",
                        Diagnostics.fields("reason", "service_start_refused")
                );
            }
        }
    }
}
