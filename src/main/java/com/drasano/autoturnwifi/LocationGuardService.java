/*
 * Turns geofence events, work-hours alarms and the guard being switched on into an inside or
 * outside state per zone, kept under zone_state_ plus the zone in AppPrefs. From each office
 * change it records stay time, arrival or departure punches, and switches Wi-Fi. startGuard and
 * stopGuard run in the caller to register or remove the two office rings and the alarms;
 * startGuard then starts this service with the boundary action so the position is checked at once.
 * Each start shows the foreground notification, runs handle on one worker thread, and stops only
 * that start id, so overlapping starts run one after another.
 */
package com.drasano.autoturnwifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.time.ZoneId;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

/**
 * Wi-Fi 门卫的执行端：把围栏事件、工作时间边界和开启门卫变成办公室的进出状态，再据此记停留、打卡、开关 Wi-Fi。
 * 每次启动的工作都在后台线程完成（WifiController 最多等 15 秒），做完即停。
 */
public final class LocationGuardService extends Service {
    /**
     * Action of the starts that carry a zone, a ring and an entering flag as extras from
     * GeofenceReceiver.
     */
    static final String ACTION_GEOFENCE = "com.drasano.autoturnwifi.GEOFENCE";
    /** Also started without a boundary when the guard is switched on. */
    static final String ACTION_WORK_HOURS_BOUNDARY = "com.drasano.autoturnwifi.WORK_HOURS_BOUNDARY";

    /**
     * The office point and radius live in AppPrefs; the presence of the latitude key alone decides
     * whether an office is set.
     */
    static final String KEY_OFFICE_LAT = "office_lat";
    static final String KEY_OFFICE_LNG = "office_lng";
    static final String KEY_OFFICE_RADIUS = "office_radius";
    /**
     * Radius in metres used when none has been saved; the inner and outer rings are derived from
     * it through ZoneFence.
     */
    static final float DEFAULT_RADIUS_M = 200f;

    private static final String CHANNEL_ID = "guard";
    private static final int NOTIFICATION_ID = 1;
    private static final int FENCE_REQUEST = 20;
    private static final int SHIZUKU_REQUEST = 1;
    /**
     * How long currentFix blocks the worker thread waiting for a new fix before returning null.
     */
    private static final long FIX_TIMEOUT_SECONDS = 30L;

    /**
     * A single thread, so jobs from successive starts never overlap and each sees the zone state
     * the previous one wrote.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Registers the two office rings (when the office point is set) and the alarms, then checks a location fix. */
    static void startGuard(Context context) {
        SharedPreferences prefs = AppPrefs.get(context);
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        // Old fences are removed first with the same PendingIntent, so calling startGuard again
        // after the office or radius changes replaces the rings instead of adding more.
        client.removeGeofences(fencePendingIntent(context));
        // Without an office point no fence is added, but the alarms are still scheduled and the
        // service still starts.
        if (prefs.contains(KEY_OFFICE_LAT)) {
            float radius = prefs.getFloat(KEY_OFFICE_RADIUS, DEFAULT_RADIUS_M);
            client.addGeofences(new GeofencingRequest.Builder()
                    .addGeofence(officeFence(prefs, ZoneFence.RING_INNER, ZoneFence.innerRadius(radius)))
                    .addGeofence(officeFence(prefs, ZoneFence.RING_OUTER, ZoneFence.outerRadius(radius)))
                    .build(), fencePendingIntent(context));
        }
        WorkHoursAlarms.schedule(context);
        // Started with no boundary extra, so handle runs only checkOffice and touches Wi-Fi only
        // if applyOffice decides to.
        context.startService(new Intent(context, LocationGuardService.class)
                .setAction(ACTION_WORK_HOURS_BOUNDARY));
    }

    static void stopGuard(Context context) {
        LocationServices.getGeofencingClient(context).removeGeofences(fencePendingIntent(context));
        WorkHoursAlarms.cancel(context);
        // Closes any stay session still open at the moment the guard is stopped.
        StayStatsStore.closeOpenSession(context, System.currentTimeMillis());
    }

    private static Geofence officeFence(SharedPreferences prefs, String ring, float radius) {
        // Both rings share the office centre and differ only in ring name and radius; each reports
        // entering and leaving.
        return new Geofence.Builder()
                .setRequestId(ZoneFence.requestId(ZoneFence.ZONE_OFFICE, ring))
                .setCircularRegion(prefs.getFloat(KEY_OFFICE_LAT, 0f), prefs.getFloat(KEY_OFFICE_LNG, 0f), radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    private static PendingIntent fencePendingIntent(Context context) {
        // Mutable: Play services fills in the transition and the triggering fences.
        return PendingIntent.getBroadcast(context, FENCE_REQUEST, new Intent(context, GeofenceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService must show the notification at once.
        showNotification();
        worker.execute(() -> {
            try {
                handle(intent);
            } catch (RuntimeException error) {
                Diagnostics.recordException(this, "guard_job_error", error);
            } finally {
                // Stopping by startId ends the service only if no newer start has arrived, so a
                // job queued behind this one is not cut off.
                stopSelf(startId);
            }
        });
        // Not restarted if killed; a lost job waits for the next fence event or alarm.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Jobs already queued still run after shutdown; only new submissions are refused.
        worker.shutdown();
        super.onDestroy();
    }

    private void showNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates it, so doing this on every start is
        // harmless.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Wi-Fi 门卫", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Wi-Fi 门卫")
                .setContentText("正在按位置检查 Wi-Fi")
                .build());
    }

    private void handle(Intent intent) {
        // A null intent or an unknown action does nothing beyond the notification and the stop.
        String action = intent == null ? null : intent.getAction();
        long now = System.currentTimeMillis();
        if (ACTION_GEOFENCE.equals(action)) {
            String zone = intent.getStringExtra(GeofenceReceiver.EXTRA_ZONE);
            String previous = zoneState(zone);
            // ZoneFence.nextState combines the stored state with this event's ring and direction;
            // a null result leaves the stored state, punches and Wi-Fi untouched.
            String next = ZoneFence.nextState(previous,
                    ZoneFence.RING_INNER.equals(intent.getStringExtra(GeofenceReceiver.EXTRA_RING)),
                    intent.getBooleanExtra(GeofenceReceiver.EXTRA_ENTERING, false));
            if (next == null) return;
            // The new state is saved for any zone, but only the office zone leads to stay, punch
            // and Wi-Fi changes.
            AppPrefs.get(this).edit().putString(stateKey(zone), next).apply();
            if (ZoneFence.ZONE_OFFICE.equals(zone)) {
                // Both times are now here, whereas checkOffice passes the fix time as the event
                // time.
                applyOffice(ZoneFence.isInside(next), ZoneFence.isInside(previous), now, now);
            }
        } else if (ACTION_WORK_HOURS_BOUNDARY.equals(action)) {
            checkOffice(now);
            // At the end boundary Wi-Fi is turned on after the office check, so that call is the
            // last Wi-Fi change of the job whatever the check decided.
            if (WorkHoursAlarms.BOUNDARY_END.equals(intent.getStringExtra(WorkHoursAlarms.EXTRA_BOUNDARY))) {
                setWifi(true);
            }
        }
    }

    /** The office state from a location fix: the last known one when fresh and clear of the boundary, else a new one. */
    private void checkOffice(long now) {
        SharedPreferences prefs = AppPrefs.get(this);
        // Without an office point there is nothing to measure against.
        if (!prefs.contains(KEY_OFFICE_LAT)) return;
        Location office = new Location("office");
        office.setLatitude(prefs.getFloat(KEY_OFFICE_LAT, 0f));
        office.setLongitude(prefs.getFloat(KEY_OFFICE_LNG, 0f));
        // Distances are judged against the inner ring radius, not the saved radius itself.
        float radius = ZoneFence.innerRadius(prefs.getFloat(KEY_OFFICE_RADIUS, DEFAULT_RADIUS_M));
        LocationManager manager = getSystemService(LocationManager.class);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The last GPS fix is reused only when LocationDecisionPolicy finds it fresh relative to
        // now and in no need of refinement for its distance and accuracy; otherwise a new fix is
        // requested, which can block for up to 30 seconds.
        if (fix == null || !LocationDecisionPolicy.isFresh(fix.getTime(), now)
                || LocationDecisionPolicy.needsRefinement(fix.distanceTo(office), radius,
                        fix.hasAccuracy(), fix.getAccuracy())) {
            fix = currentFix(manager);
        }
        if (fix == null) {
            Diagnostics.record(this, "guard_fix_unavailable");
            return;
        }
        String previous = zoneState(ZoneFence.ZONE_OFFICE);
        OfficeZone.State state = OfficeZone.decide(fix.distanceTo(office), radius, previous);
        // An ambiguous reading stores nothing and changes nothing, so the previous state stands.
        if (state == OfficeZone.State.AMBIGUOUS) return;
        boolean inside = state == OfficeZone.State.INSIDE;
        // Written even when equal to the previous state; applyOffice uses previous to tell a real
        // departure from staying outside.
        prefs.edit().putString(stateKey(ZoneFence.ZONE_OFFICE),
                inside ? ZoneFence.STATE_INSIDE : ZoneFence.STATE_OUTSIDE).apply();
        // The fix time goes to the punch calls as the event time, and now as the recording time.
        applyOffice(inside, ZoneFence.isInside(previous), fix.getTime(), now);
    }

    /**
     * Bridges the asynchronous getCurrentLocation to this worker thread. The callback runs inline
     * through Runnable::run, stores the fix in a one-element array and releases the latch. If 30
     * seconds pass first, null is returned, and a later callback writes only into the abandoned
     * array.
     */
    private static Location currentFix(LocationManager manager) {
        CountDownLatch done = new CountDownLatch(1);
        Location[] fix = new Location[1];
        manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, Runnable::run, location -> {
            fix[0] = location;
            done.countDown();
        });
        try {
            done.await(FIX_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller; the method then returns whatever fix has
            // arrived, otherwise null.
            Thread.currentThread().interrupt();
        }
        return fix[0];
    }

    /** A departure is punched only on leaving: each punch moves clock-out later, and being outside again is no new exit. */
    private void applyOffice(boolean inside, boolean wasInside, long eventTime, long now) {
        // Stay statistics are updated on every call, whether inside or outside.
        StayStatsStore.recordZoneState(this, inside, now);
        if (!inside) {
            // Only a move from inside to outside punches a departure, but Wi-Fi is turned on every
            // time the result is outside.
            if (wasInside) PunchStore.recordDeparture(this, eventTime, now);
            setWifi(true);
            return;
        }
        // Arrival is passed to PunchStore on every inside result, even when already inside.
        PunchStore.recordArrival(this, eventTime, now);
        SharedPreferences prefs = AppPrefs.get(this);
        // Wi-Fi is turned off only when WorkHours.actionAllowed accepts the current minute of day
        // with the stored switch and the normalized start and end; otherwise Wi-Fi is left as it
        // is, not turned on.
        if (WorkHours.actionAllowed(
                prefs.getBoolean("work_hours_enabled", WorkHours.DEFAULT_ENABLED),
                PunchPolicy.minuteOfDay(now, ZoneId.systemDefault()),
                WorkHours.normalizeMinutes(prefs.getLong("work_hours_start", WorkHours.DEFAULT_START), WorkHours.DEFAULT_START),
                WorkHours.normalizeMinutes(prefs.getLong("work_hours_end", WorkHours.DEFAULT_END), WorkHours.DEFAULT_END))) {
            setWifi(false);
        }
    }

    private void setWifi(boolean enabled) {
        // Only a NEED_PERMISSION result leads to the Shizuku permission request; the Wi-Fi change
        // itself is not retried here.
        if (WifiController.setEnabled(this, enabled) == WifiController.Result.NEED_PERMISSION) {
            Shizuku.requestPermission(SHIZUKU_REQUEST);
        }
    }

    private String zoneState(String zone) {
        // Returns null for a zone never stored, and callers pass that null on to ZoneFence as is.
        return AppPrefs.get(this).getString(stateKey(zone), null);
    }

    private static String stateKey(String zone) {
        // One key per zone, so each zone keeps its own state.
        return "zone_state_" + zone;
    }
}
