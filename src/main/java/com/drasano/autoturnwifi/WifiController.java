/*
 * Turns Wi-Fi on or off and reports whether the change was seen. setEnabled reads the current
 * state first. When the Shizuku binder answers and permission is granted, it tries shell commands
 * through Shizuku. If that does not confirm the change, it falls back to
 * WifiManager.setWifiEnabled. Both paths share one deadline set at the start and confirm success
 * by polling isWifiEnabled in awaitStateUntil. The private Command and Outcome values carry each
 * step's result upward, and setEnabled maps them to a public Result, sending attempt and result
 * fields to Diagnostics.
 */
package com.drasano.autoturnwifi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuRemoteProcess;

final class WifiController {
    /**
     * Upper bound in seconds for waiting on one Shizuku command; runShizukuCommands lowers it when
     * less time remains before the shared deadline.
     */
    private static final long COMMAND_TIMEOUT_SECONDS = 8L;
    /**
     * After a command exits with status 0, the state is polled for at most this long before the
     * next command is tried.
     */
    private static final long STATE_SETTLE_MS = 3_000L;
    /**
     * One deadline derived from this budget is shared by the Shizuku commands and the legacy call,
     * so polling in both paths stops at the same instant.
     */
    private static final long STATE_CONFIRM_TIMEOUT_MS = 15_000L;

    /**
     * CHANGED means the new state was observed. UNCONFIRMED means a path accepted the request but
     * the state was not seen in time. NEED_PERMISSION means Shizuku answered without granting
     * permission and the legacy call did not confirm either.
     */
    enum Result { CHANGED, ALREADY_SET, BLOCKED, NEED_PERMISSION, UNCONFIRMED }

    static Result setEnabled(Context context, boolean enabled) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            Diagnostics.record(context, "wifi_manager_missing");
            return Result.BLOCKED;
        }
        boolean before;
        // A throw while reading the state ends the attempt as BLOCKED, since there is no baseline
        // to compare against.
        try {
            before = manager.isWifiEnabled();
        } catch (Throwable error) {
            Diagnostics.recordException(context, "wifi_state_read_error", error);
            return Result.BLOCKED;
        }
        if (before == enabled) {
            recordResult(context, enabled, before, Result.ALREADY_SET);
            return Result.ALREADY_SET;
        }

        boolean alive = isShizukuAlive();
        // Permission is only queried when the binder answered. If Shizuku is dead, both flags are
        // false, which later rules out NEED_PERMISSION.
        boolean authorized = alive && hasShizukuPermission();
        Diagnostics.record(context, "wifi_controller_attempt", Diagnostics.fields(
                "wifiTargetEnabled", enabled,
                "wifiBeforeEnabled", before,
                "shizukuAlive", alive,
                "shizukuPermission", authorized));

        // Computed once so that time spent in the Shizuku path shortens the legacy path's wait.
        long deadline = SystemClock.elapsedRealtime() + STATE_CONFIRM_TIMEOUT_MS;
        Outcome shizukuOutcome = Outcome.REFUSED;
        if (authorized) {
            shizukuOutcome = runShizukuCommands(enabled, manager, deadline);
            if (shizukuOutcome == Outcome.CONFIRMED) {
                recordResult(context, enabled, before, Result.CHANGED);
                return Result.CHANGED;
            }
            // Only REFUSED is recorded as a Shizuku failure. ACCEPTED means a command ran without
            // the state being confirmed, and the legacy path still gets a try in both cases.
            if (shizukuOutcome == Outcome.REFUSED) {
                Diagnostics.record(context, "wifi_shizuku_failed");
            }
        }

        // Runs even when Shizuku was not authorized. If the deadline has already passed,
        // awaitStateUntil still checks the state once, so a late change is still confirmed.
        Outcome legacyOutcome = setLegacyEnabled(manager, enabled, deadline);
        if (legacyOutcome == Outcome.CONFIRMED) {
            recordResult(context, enabled, before, Result.CHANGED);
            return Result.CHANGED;
        }
        Result result;
        // A live but unauthorized Shizuku is reported first, even if the legacy call was accepted.
        // Otherwise any accepted request gives UNCONFIRMED, and nothing accepted gives BLOCKED.
        if (alive && !authorized) {
            result = Result.NEED_PERMISSION;
        } else if (shizukuOutcome == Outcome.ACCEPTED || legacyOutcome == Outcome.ACCEPTED) {
            result = Result.UNCONFIRMED;
        } else {
            result = Result.BLOCKED;
        }
        recordResult(context, enabled, before, result);
        return result;
    }

    /**
     * Sends the target, the prior state and the lowercase result name, such as "already_set";
     * Locale.ROOT keeps the lowercasing independent of the device language.
     */
    private static void recordResult(Context context, boolean target, boolean before, Result result) {
        Diagnostics.record(context, "wifi_controller_result", Diagnostics.fields(
                "wifiTargetEnabled", target,
                "wifiBeforeEnabled", before,
                "wifiResult", result.name().toLowerCase(Locale.ROOT)));
    }

    /**
     * True only when Shizuku.pingBinder succeeds; any throw counts as not alive.
     */
    private static boolean isShizukuAlive() {
        try {
            return Shizuku.pingBinder();
        } catch (Throwable ignored) {
        // Shizuku is optional at runtime; fall back to the legacy path when absent.
            return false;
        }
    }

    private static boolean hasShizukuPermission() {
        try {
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
        // Shizuku is optional at runtime; fall back to the legacy path when absent.
            return false;
        }
    }

    /**
     * Tries "cmd wifi set-wifi-enabled" and then "svc wifi" through Shizuku's newProcess, which is
     * found by reflection and made accessible. A command that cannot start or exits non-zero
     * leaves the outcome unchanged, and the next one is tried; any other result marks the request
     * ACCEPTED. Returns CONFIRMED as soon as the state is seen.
     */
    private static Outcome runShizukuCommands(boolean enabled, WifiManager manager, long deadlineMs) {
        Outcome outcome = Outcome.REFUSED;
        try {
            Method newProcess = Shizuku.class.getDeclaredMethod(
                    "newProcess", String[].class, String[].class, String.class);
            newProcess.setAccessible(true);
            String setting = enabled ? "enabled" : "disabled";
            String[][] commands = {
                    {"cmd", "wifi", "set-wifi-enabled", setting},
                    {"svc", "wifi", enabled ? "enable" : "disable"}
            };
            for (String[] command : commands) {
                long remainingMs = deadlineMs - SystemClock.elapsedRealtime();
                if (remainingMs <= 0L) {
                    break;
                }
                // Rounds the remaining time up to whole seconds, then clamps it to 1..8. With
                // 2_300 ms left, (2_300 + 999) / 1_000 = 3 s; with 12_001 ms left, 13 is capped to
                // 8.
                long timeoutSeconds = Math.max(1L,
                        Math.min(COMMAND_TIMEOUT_SECONDS, (remainingMs + 999L) / 1_000L));
                Command result = runCommand(newProcess, command, timeoutSeconds);
                if (result == Command.NOT_STARTED || result == Command.FAILED) {
                    continue;
                }
                outcome = Outcome.ACCEPTED;
                // Only a zero exit earns the short settle wait. A timed-out command counts as
                // accepted, but the loop moves on at once to the second command.
                if (result == Command.EXITED && awaitStateUntil(manager, enabled,
                        Math.min(deadlineMs, SystemClock.elapsedRealtime() + STATE_SETTLE_MS))) {
                    return Outcome.CONFIRMED;
                }
            }
            // If a command was accepted but neither settle wait saw the state, the rest of the
            // budget up to the deadline is spent polling.
            if (outcome == Outcome.ACCEPTED
                    && awaitStateUntil(manager, enabled, deadlineMs)) {
                return Outcome.CONFIRMED;
            }
        } catch (Throwable ignored) {
        // Shizuku is optional at runtime; fall back to the legacy path when absent.
        }
        // A throw after a command was accepted still returns ACCEPTED, because outcome was already
        // updated.
        return outcome;
    }

    /**
     * Starts one command with a null environment and working directory, waits up to timeoutSeconds
     * and maps the result. Once the remote process exists, it is destroyed on every path, success
     * included.
     */
    private static Command runCommand(
            Method newProcess, String[] command, long timeoutSeconds
    ) {
        ShizukuRemoteProcess process = null;
        try {
            process = (ShizukuRemoteProcess) newProcess.invoke(
                    null,
                    command,
                    null,
                    null);
            if (process == null) {
                return Command.NOT_STARTED;
            }
            if (!process.waitForTimeout(timeoutSeconds, TimeUnit.SECONDS)) {
                return Command.TIMED_OUT;
            }
            // exitValue is read only after waitForTimeout reported that the process ended.
            return process.exitValue() == 0 ? Command.EXITED : Command.FAILED;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, so a later Thread.sleep in awaitStateUntil throws at
            // once and that method returns false.
            Thread.currentThread().interrupt();
            return Command.TIMED_OUT;
        } catch (Throwable ignored) {
            // A process that never started is reported as such; any later failure
            // must never be counted as a successful toggle.
            return process == null ? Command.NOT_STARTED : Command.TIMED_OUT;
        } finally {
            // Destroy the remote process rather than leak it.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ignored) {
        // Already gone or the binder detached.
                }
            }
        }
    }

    /**
     * Polls isWifiEnabled every 200 ms until it equals expectedEnabled. The state is checked
     * before the deadline, so a state that already matches returns true even past the deadline. An
     * interrupt returns false and leaves the interrupt flag set.
     */
    private static boolean awaitStateUntil(
            WifiManager manager, boolean expectedEnabled, long deadlineMs
    ) {
        while (manager.isWifiEnabled() != expectedEnabled) {
            if (SystemClock.elapsedRealtime() >= deadlineMs) {
                return false;
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * A false return, SecurityException or UnsupportedOperationException from setWifiEnabled gives
     * REFUSED; other exceptions are not caught here. A true return stays ACCEPTED unless polling
     * up to the shared deadline sees the state, which makes it CONFIRMED.
     */
    @SuppressWarnings("deprecation")
    private static Outcome setLegacyEnabled(WifiManager manager, boolean enabled, long deadlineMs) {
        try {
            if (!manager.setWifiEnabled(enabled)) {
                return Outcome.REFUSED;
            }
        } catch (SecurityException | UnsupportedOperationException ignored) {
            // The platform may refuse to let the app change Wi-Fi directly.
            return Outcome.REFUSED;
        }
        return awaitStateUntil(manager, enabled, deadlineMs)
                ? Outcome.CONFIRMED : Outcome.ACCEPTED;
    }

    /**
     * TIMED_OUT also covers interrupts and errors after the process started, so runShizukuCommands
     * treats them as accepted, never as confirmed.
     */
    private enum Command { NOT_STARTED, EXITED, FAILED, TIMED_OUT }

    /**
     * CONFIRMED means the state was observed, ACCEPTED means the request went through without the
     * state being observed, and REFUSED means nothing was accepted.
     */
    private enum Outcome { CONFIRMED, ACCEPTED, REFUSED }

    private WifiController() {
    }
}
