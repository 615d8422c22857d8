/*
 * Uploads stored diagnostic events in one batch on a background thread, either automatically with
 * a 15-minute cooldown or when the user asks. Both entry points run validationError first and then
 * call schedule, which takes a process-wide in-flight flag so only one upload runs at a time. The
 * worker reads the credential and payload again, checks the encoded size, and calls upload. On
 * success it removes exactly the events in that payload, and a credential the server rejects is
 * cleared. Results reach callers through deliver on the main thread, and automatic runs pass no
 * callback.
 */
package com.drasano.autoturnwifi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** 诊断日志的受约束上传；成功后只移除已上传事件，不覆写用户隐私开关。 */
final class DiagnosticsUploader {

    /**
     * A single worker thread runs every upload task in the order it was submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set by schedule before a task is queued and reset in that task's finally block, so a second
     * request while one is pending gets the busy message instead of queueing.
     */
    private static final AtomicBoolean UPLOAD_IN_FLIGHT = new AtomicBoolean(false);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Minimum gap between automatic attempts, measured from the attempt time that schedule
     * records.
     */
    private static final long AUTO_UPLOAD_COOLDOWN_MS = 15L * 60_000L;

    interface Callback {
        void onComplete(Result result);
    }

    static final class Result {
        final boolean success;
        final String message;
        /**
         * True when the server error invalidates the stored credential, in which case schedule
         * clears it.
         */
        final boolean credentialInvalid;

        Result(boolean success, String message) {
            this(success, message, false);
        }

        Result(boolean success, String message, boolean credentialInvalid) {
            this.success = success;
            this.message = message;
            this.credentialInvalid = credentialInvalid;
        }
    }

    /**
     * Returns a user-facing reason the upload cannot start, or null when uploads are enabled and a
     * credential exists.
     */
    static String validationError(Context context) {
        if (!DiagnosticsPrefs.uploadEnabled(context)) return "请先打开“自动上传诊断日志”";
        if (RegistryStore.credential(context) == null) return "尚未注册，请先在本页完成注册";
        return null;
    }

    /** 满足条件时批量上传；最小进程内锁避免多个事件同时发起上传。 */
    static void maybeUpload(Context context) {
        Context app = context.getApplicationContext();
        if (validationError(app) != null) return;
        // Skipped without recording anything while the cooldown runs, so repeated triggers don't
        // extend it.
        if (cooldownRemainingMs(app) > 0L) return;
        if (DiagnosticsLogStore.count(app) == 0) return;
        schedule(app, null, true);
    }

    /**
     * Returns how long automatic uploads must still wait. It is zero when no attempt is recorded
     * or the stored time lies in the future. Example: an attempt 5 minutes ago gives 15 − 5 = 10
     * minutes, 600000 ms. An attempt 20 minutes ago gives a negative value, which maybeUpload
     * treats as no wait.
     */
    private static long cooldownRemainingMs(Context context) {
        long last = DiagnosticsPrefs.lastAttemptAt(context);
        long now = System.currentTimeMillis();
        return last <= 0L || last > now ? 0L : AUTO_UPLOAD_COOLDOWN_MS - (now - last);
    }

    /** 用户手动触发；即使自动冷却期未结束，也必须如实反馈结果。 */
    static void uploadNow(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        String configError = validationError(app);
        if (configError != null) {
            deliver(callback, new Result(false, configError));
            return;
        }
        // The manual path ignores the cooldown and records no attempt, so it neither waits for nor
        // restarts the automatic timer.
        if (DiagnosticsLogStore.count(app) == 0) {
            deliver(callback, new Result(false, "暂无可上传的诊断日志"));
            return;
        }
        schedule(app, callback, false);
    }

    private static void schedule(Context context, Callback callback, boolean autoAttempt) {
        // Atomic check-and-set, so two threads calling at once cannot both start an upload.
        if (!UPLOAD_IN_FLIGHT.compareAndSet(false, true)) {
            deliver(callback, new Result(false, "已有上传任务进行中"));
            return;
        }
        // Recorded before the task runs, so the cooldown starts even if the upload later fails.
        if (autoAttempt) DiagnosticsPrefs.markAttempt(context, System.currentTimeMillis());
        EXECUTOR.execute(() -> {
            Result result;
            try {
                // The credential and events are read again on the worker because they may have
                // changed since the caller's checks.
                RegistryStore.Credential credential = RegistryStore.credential(context);
                if (credential == null) {
                    result = new Result(false, "尚未注册，请先在本页完成注册");
                } else {
                    JSONObject payload = DiagnosticsLogStore.payload(context);
                    JSONArray events = payload.optJSONArray("events");
                    if (events == null || events.length() == 0) {
                        result = new Result(false, "暂无可上传的诊断日志");
                    } else {
                        String sizeError = sizeProblem(payload);
                        if (sizeError != null) {
                            result = new Result(false, sizeError);
                        } else {
                            result = upload(context, credential, payload);
                            if (result.success) {
                                // Removes only the events contained in this payload, so events
                                // logged during the upload stay for the next batch.
                                DiagnosticsLogStore.removeUploaded(context, payload);
                            } else if (result.credentialInvalid) {
                                RegistryStore.clearCredential(context);
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                // Any failure, errors included, becomes a failed result that names only the
                // exception class.
                result = new Result(false, "上传失败：" + error.getClass().getSimpleName());
            } finally {
                // Released before delivering, so a callback may start a new upload right away.
                UPLOAD_IN_FLIGHT.set(false);
            }
            deliver(callback, result);
        });
    }

    private static String sizeProblem(JSONObject payload) {
        // Measures the UTF-8 size of the serialized JSON. The message shows whole kilobytes,
        // truncated: 300000 bytes shows as 292 KB.
        int bytes = payload.toString().getBytes(StandardCharsets.UTF_8).length;
        if (bytes <= RegistryProtocol.MAX_REPORT_BYTES) return null;
        return "日志过大（" + (bytes / 1024) + " KB，上限 256 KB），暂未上传";
    }

    private static Result upload(Context context, RegistryStore.Credential credential, JSONObject payload) {
        RegistryFlow.Result<String> result = new RegistryFlow(RegistryStore.site(context))
                .uploadDiagnostics(credential.apiSecret, payload);
        if (result.isSuccess()) return new Result(true, "诊断日志已上传");
        RegistryError error = result.error();
        // Carries the server's message and whether the error invalidates the credential.
        return new Result(false, error.message, error.invalidatesCredential());
    }

    private static void deliver(Callback callback, Result result) {
        if (callback == null) return;
        // Posted to the main looper so callbacks can touch the UI; automatic runs pass null and
        // get nothing.
        MAIN_HANDLER.post(() -> callback.onComplete(result));
    }

    private DiagnosticsUploader() {}
}
