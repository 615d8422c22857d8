/*
 * Builds the only screen in code and keeps it in step with stored state. Every control is created
 * once in onCreate, and render rewrites all of them from AppPrefs, PunchStore, StayStatsStore and
 * the diagnostics stores, both on resume and after each change. Switching the guard on walks
 * through the foreground and then the background location permission before saving active and
 * calling LocationGuardService.startGuard; switching it off saves inactive and calls stopGuard.
 * Office point, radius and work-hours edits are written to AppPrefs and re-register the fences or
 * alarms. Export and import go through the system document picker into onActivityResult.
 */
package com.drasano.autoturnwifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 唯一的界面：门卫、工作时间、打卡、停留统计、导出导入、诊断六个区块，全部在代码里搭建。 */
public final class MainActivity extends Activity {
    /**
     * Permission and picker results are told apart by these codes; REQUEST_OFFICE retries taking
     * the office point instead of enabling the guard.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_BACKGROUND = 2;
    private static final int REQUEST_EXPORT = 3;
    private static final int REQUEST_IMPORT = 4;
    private static final int REQUEST_OFFICE = 5;
    /**
     * Number of days listed in both the punch and the stay sections.
     */
    private static final int RECENT_DAYS = 7;

    /**
     * The device zone, read once when the activity is made, is used for every clock and date shown
     * or parsed on this screen.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    private SharedPreferences prefs;
    private RegistryCard registryCard;
    /** Set while render() fills the switches, so their listeners ignore it. */
    private boolean rendering;

    private int navy;
    private Switch guardSwitch;
    private TextView officeText;
    private EditText radiusField;
    private Switch workHoursSwitch;
    private EditText startField;
    private EditText endField;
    private TextView workHoursStatus;
    private TextView todayText;
    private LinearLayout punchDays;
    private LinearLayout stayDays;
    private Switch uploadSwitch;
    private TextView eventCount;
    private TextView uploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPrefs.get(this);
        // Read before any widget is built, since label, addSwitch and field all colour with it.
        navy = getColor(R.color.navy);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(8), dp(16), dp(24));

        heading(page, "门卫");
        guardSwitch = addSwitch(page, "在办公室里且在工作时间内关闭 Wi-Fi");
        // Turning the switch on does not save active; enableGuard does so only once permissions
        // are held, and a later render flips the switch back if they were refused.
        guardSwitch.setOnCheckedChangeListener((view, on) -> {
            if (rendering) return;
            if (on) {
                enableGuard();
            } else {
                // officeChanged reads this flag, so once it is off a new office point or radius no
                // longer re-registers fences.
                prefs.edit().putBoolean("active", false).apply();
                LocationGuardService.stopGuard(this);
                render();
            }
        });
        officeText = label(page, "");
        radiusField = field(page, "半径（米）", InputType.TYPE_CLASS_NUMBER);
        button(page, "保存半径", v -> saveRadius());
        button(page, "以当前位置为办公室", v -> takeOfficePoint());

        heading(page, "工作时间");
        workHoursSwitch = addSwitch(page, "只在工作时间内关闭 Wi-Fi");
        startField = field(page, "上班时间，如 10:30", InputType.TYPE_CLASS_TEXT);
        endField = field(page, "下班时间，如 18:00", InputType.TYPE_CLASS_TEXT);
        button(page, "保存工作时间", v -> saveWorkHours());
        workHoursStatus = label(page, "");

        heading(page, "打卡");
        todayText = label(page, "");
        button(page, "打卡", v -> {
            // punchNow reports whether the stored punch changed, and that choice picks the toast.
            boolean changed = PunchStore.punchNow(this, System.currentTimeMillis());
            toast(changed ? "已打卡" : "打卡时间没有变化");
            render();
        });
        punchDays = column(page);
        button(page, "清空全部打卡", v -> {
            // Removes every stored punch day; render then empties the lists.
            PunchStore.clear(this);
            render();
        });

        heading(page, "停留统计");
        stayDays = column(page);

        heading(page, "导出与导入");
        // The chosen document comes back in onActivityResult under REQUEST_EXPORT.
        button(page, "导出打卡与停留", v -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "wifi-guard-records.json"), REQUEST_EXPORT));
        button(page, "导入打卡与停留", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), REQUEST_IMPORT));

        heading(page, "诊断");
        uploadSwitch = addSwitch(page, "自动上传诊断日志");
        uploadSwitch.setOnCheckedChangeListener((view, on) -> {
            // Only user changes are saved; render's setChecked is ignored through the rendering
            // flag.
            if (!rendering) DiagnosticsPrefs.setUploadEnabled(this, on);
        });
        eventCount = label(page, "");
        // The upload result's message is shown, then the screen is redrawn so the stored event
        // count is current.
        button(page, "上传诊断日志", v -> DiagnosticsUploader.uploadNow(this, result -> {
            uploadMessage.setText(result.message);
            render();
        }));
        uploadMessage = label(page, "");
        registryCard = new RegistryCard(this);
        // The card's callback refreshes the card and the rest of the screen after a change it
        // makes.
        page.addView(registryCard.build(() -> {
            registryCard.refresh();
            render();
        }));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.paper));
        scroll.addView(page);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on resume picks up state changed elsewhere, such as punches and stays written
        // by the guard service or a permission granted in settings.
        registryCard.refresh();
        render();
    }

    @Override
    protected void onDestroy() {
        registryCard.detach();
        super.onDestroy();
    }

    private void render() {
        // Held for the whole method so the setChecked calls below do not reach the switch
        // listeners.
        rendering = true;
        long now = System.currentTimeMillis();
        guardSwitch.setChecked(prefs.getBoolean("active", false));
        officeText.setText(prefs.contains(LocationGuardService.KEY_OFFICE_LAT)
                ? String.format(Locale.ROOT, "办公室：%.5f, %.5f",
                        prefs.getFloat(LocationGuardService.KEY_OFFICE_LAT, 0f),
                        prefs.getFloat(LocationGuardService.KEY_OFFICE_LNG, 0f))
                : "办公室位置尚未设置");
        // Shown rounded to whole metres, e.g. a stored 150.6 shows as 151.
        radiusField.setText(String.valueOf(Math.round(
                prefs.getFloat(LocationGuardService.KEY_OFFICE_RADIUS, LocationGuardService.DEFAULT_RADIUS_M))));

        boolean enabled = prefs.getBoolean("work_hours_enabled", WorkHours.DEFAULT_ENABLED);
        // Start and end are normalized with the defaults as fallback, the same way
        // LocationGuardService.applyOffice reads them, so the screen and the service judge the
        // same hours.
        long start = WorkHours.normalizeMinutes(prefs.getLong("work_hours_start", WorkHours.DEFAULT_START), WorkHours.DEFAULT_START);
        long end = WorkHours.normalizeMinutes(prefs.getLong("work_hours_end", WorkHours.DEFAULT_END), WorkHours.DEFAULT_END);
        workHoursSwitch.setChecked(enabled);
        startField.setText(WorkHours.format(start));
        endField.setText(WorkHours.format(end));
        String status = WorkHours.statusText(enabled, PunchPolicy.minuteOfDay(now, zone), start, end);
        // A null status hides the line instead of leaving an empty row.
        workHoursStatus.setText(status == null ? "" : status);
        workHoursStatus.setVisibility(status == null ? View.GONE : View.VISIBLE);

        todayText.setText("今天：" + PunchPolicy.summary(PunchStore.today(this, now), zone));
        // The lists are rebuilt from scratch on every render, so each punch row's fields start
        // from the stored values.
        punchDays.removeAllViews();
        for (PunchStore.Entry entry : PunchStore.recentDays(this, RECENT_DAYS, now)) {
            punchRow(entry);
        }

        stayDays.removeAllViews();
        for (StayStatsStore.DaySummary day : StayStatsStore.recentDays(this, RECENT_DAYS, now)) {
            // A missing earliest presence or latest exit is passed to formatClock as 0.
            label(stayDays, dayLabel(day.date) + "  共 " + duration(day.totalMillis)
                    + " · 最早 " + PunchPolicy.formatClock(day.earliestPresence == null ? 0L : day.earliestPresence, zone)
                    + " · 最晚离开 " + PunchPolicy.formatClock(day.latestExit == null ? 0L : day.latestExit, zone)
                    + (day.currentlyInside ? " · 仍在公司" : "")
                    + (day.continuedPastMidnight ? " · 跨过午夜" : ""));
        }

        uploadSwitch.setChecked(DiagnosticsPrefs.uploadEnabled(this));
        eventCount.setText("已存诊断事件：" + DiagnosticsLogStore.count(this) + " 条");
        rendering = false;
    }

    private void punchRow(PunchStore.Entry entry) {
        // Each row's button closes over its own entry and the texts it first showed, so the
        // comparison below is against what this render displayed.
        label(punchDays, dayLabel(entry.date) + "  " + PunchPolicy.summary(entry.day, zone));
        LinearLayout row = new LinearLayout(this);
        String shownIn = entry.day.hasIn() ? PunchPolicy.formatClock(entry.day.in, zone) : "";
        String shownOut = entry.day.hasOut() ? PunchPolicy.formatClock(entry.day.out, zone) : "";
        EditText in = field(row, "上班", InputType.TYPE_CLASS_TEXT);
        EditText out = field(row, "下班", InputType.TYPE_CLASS_TEXT);
        in.setText(shownIn);
        out.setText(shownOut);
        in.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        out.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button(row, "校正", v -> {
            // Only a field that was changed is written, so the other keeps its time and its source.
            String typedIn = in.getText().toString().trim();
            String typedOut = out.getText().toString().trim();
            // Both fields are parsed before either is written, so one bad field aborts the whole
            // correction.
            long inAt = clockAt(entry.date, typedIn);
            long outAt = clockAt(entry.date, typedOut);
            if (inAt < 0L || outAt < 0L) {
                toast("时间格式不对，请写成 9:05 这样");
                return;
            }
            // The comparison is with the trimmed text shown at render, so retyping the same time
            // writes nothing.
            if (!typedIn.equals(shownIn)) PunchStore.setClockIn(this, entry.date, inAt);
            if (!typedOut.equals(shownOut)) PunchStore.setClockOut(this, entry.date, outAt);
            render();
        });
        punchDays.addView(row);
    }

    /** 0 for an empty field (clears the punch), -1 for text that is no time of day. */
    private long clockAt(LocalDate date, String typed) {
        if (typed.isEmpty()) return 0L;
        // Text WorkHours.parse cannot read falls back to -1; otherwise the minute of day is turned
        // into a time on that date in the device zone.
        return PunchPolicy.atMinuteOfDay(date, WorkHours.parse(typed, -1L), zone);
    }

    private void enableGuard() {
        // The first request also asks for notification permission, for the guard's foreground
        // notification; its result comes back under REQUEST_LOCATION and re-enters this method.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_LOCATION);
            return;
        }
        // Android asks for background location on its own, after the foreground one.
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND);
            return;
        }
        // Active is saved only here, after both location permissions are held.
        prefs.edit().putBoolean("active", true).apply();
        LocationGuardService.startGuard(this);
        // The guard starts even without an office point; the user is only reminded to set one.
        if (!prefs.contains(LocationGuardService.KEY_OFFICE_LAT)) toast("请再设置办公室位置");
        render();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The outcome is judged by checking the permission again, not by the results array, so
        // granting coarse location alone still counts as refused.
        String needed = requestCode == REQUEST_BACKGROUND
                ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
        boolean granted = checkSelfPermission(needed) == PackageManager.PERMISSION_GRANTED;
        // A refused office request ends silently, while a refused guard request explains why the
        // switch goes back off.
        if (requestCode == REQUEST_OFFICE) {
            if (granted) takeOfficePoint();
        } else if (granted) {
            enableGuard();
        } else {
            toast("没有“始终允许”的定位权限，门卫无法开启");
            render();
        }
    }

    private void saveRadius() {
        float radius;
        try {
            // Accepts text such as 150 or 150.5; anything else, an empty field included, shows a
            // hint and saves nothing.
            radius = Float.parseFloat(radiusField.getText().toString().trim());
        } catch (NumberFormatException notANumber) {
            toast("半径请填米数");
            return;
        }
        prefs.edit().putFloat(LocationGuardService.KEY_OFFICE_RADIUS, radius).apply();
        // officeChanged re-registers the rings with the new radius when the guard is on.
        officeChanged();
    }

    private void takeOfficePoint() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only foreground location is asked for, since a single current fix is all that is
            // needed; the result returns under REQUEST_OFFICE.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_OFFICE);
            return;
        }
        toast("正在定位…");
        // The callback runs on the main thread through getMainExecutor, so it can toast and render
        // directly.
        getSystemService(LocationManager.class).getCurrentLocation(LocationManager.GPS_PROVIDER, null,
                getMainExecutor(), fix -> {
                    if (fix == null) {
                        toast("没有取到当前位置");
                        return;
                    }
                    // Coordinates are narrowed to float, the type every reader of these keys uses.
                    prefs.edit()
                            .putFloat(LocationGuardService.KEY_OFFICE_LAT, (float) fix.getLatitude())
                            .putFloat(LocationGuardService.KEY_OFFICE_LNG, (float) fix.getLongitude())
                            .apply();
                    officeChanged();
                });
    }

    private void officeChanged() {
        // Fences are re-registered only while the guard is active; otherwise the new point takes
        // effect at the next startGuard.
        if (prefs.getBoolean("active", false)) LocationGuardService.startGuard(this);
        toast("办公室已保存");
        render();
    }

    private void saveWorkHours() {
        // Start or end text that WorkHours.parse cannot read is stored as the default instead of
        // failing; the switch is saved as currently shown.
        prefs.edit()
                .putBoolean("work_hours_enabled", workHoursSwitch.isChecked())
                .putLong("work_hours_start", WorkHours.parse(startField.getText().toString(), WorkHours.DEFAULT_START))
                .putLong("work_hours_end", WorkHours.parse(endField.getText().toString(), WorkHours.DEFAULT_END))
                .apply();
        // Alarms are rescheduled at once so the next boundary follows the new hours.
        WorkHoursAlarms.schedule(this);
        toast("工作时间已保存");
        render();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        // A cancelled picker or a missing URI ends here without a message.
        if (resultCode != RESULT_OK || uri == null) return;
        if (requestCode == REQUEST_EXPORT) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // The export holds two keys, punches and stays, the same keys import reads back.
                JSONObject document = new JSONObject()
                        .put("punches", PunchStore.exportDays(this))
                        .put("stays", StayStatsStore.exportSessions(this, System.currentTimeMillis()));
                out.write(document.toString().getBytes(StandardCharsets.UTF_8));
                toast("已导出");
            } catch (IOException | JSONException | RuntimeException failed) {
                toast("导出失败：" + failed.getMessage());
            }
        } else if (requestCode == REQUEST_IMPORT) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // The whole document is read into memory in 8192-byte chunks before parsing.
                for (int read; (read = in.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
                JSONObject document = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // Both arrays are read before anything is written; importSessions writes nothing when it refuses.
                JSONArray punches = document.getJSONArray("punches");
                // Stays are imported before punches, so if importSessions throws,
                // PunchStore.importDays is never reached.
                int stays = StayStatsStore.importSessions(this, document.getJSONArray("stays"), System.currentTimeMillis());
                PunchStore.importDays(this, punches);
                toast("已导入 " + punches.length() + " 天打卡、" + stays + " 段停留");
            } catch (IOException | JSONException | RuntimeException failed) {
                toast("导入失败，记录没有改动：" + failed.getMessage());
            }
            // Only imports redraw, since an export changes no stored data.
            render();
        }
    }

    private static String dayLabel(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("M月d日", Locale.CHINA));
    }

    private static String duration(long millis) {
        // Whole minutes, rounded down, split into hours and minutes: 5,430,000 ms is 90 minutes,
        // shown as 1小时30分.
        long minutes = millis / 60_000L;
        return (minutes / 60L) + "小时" + (minutes % 60L) + "分";
    }

    private void heading(LinearLayout parent, String text) {
        TextView heading = label(parent, text);
        heading.setTextSize(18);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setPadding(0, dp(20), 0, dp(6));
    }

    private TextView label(LinearLayout parent, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(navy);
        parent.addView(label);
        return label;
    }

    private LinearLayout column(LinearLayout parent) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        parent.addView(column);
        return column;
    }

    private Switch addSwitch(LinearLayout parent, String text) {
        Switch toggle = new Switch(this);
        toggle.setText(text);
        toggle.setTextColor(navy);
        parent.addView(toggle);
        return toggle;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setTextColor(navy);
        parent.addView(field);
        return field;
    }

    private void button(LinearLayout parent, String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(onClick);
        parent.addView(button);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density, e.g. 16 at density 2.5 gives 40.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
