/*
 * Turns a named event into a JSON object with the event name, the current time and a fields
 * object, and appends it to DiagnosticsLogStore. It then lets DiagnosticsUploader decide whether
 * to send. recordException follows the same path, passing the throwable's class name and message
 * as fields.
 */
package com.drasano.autoturnwifi;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** 在本机记下诊断事件（时间、事件名、字段），再交给 DiagnosticsUploader 自己判断是否上传。 */
final class Diagnostics {
    private Diagnostics() {
    }

    /** Names and values in pairs, for example fields("reason", "intent_unreadable"). */
    static JSONObject fields(Object... namesAndValues) {
        JSONObject fields = new JSONObject();
        // The loop stops before a lone trailing name, so an odd count drops the last argument:
        // fields("a", 1, "b") gives {"a":1}.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            try {
                fields.put(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]);
            } catch (JSONException ignored) {
                // Only a non-finite number is refused; the pair is left out.
            }
        }
        return fields;
    }

    static void record(Context context, String event) {
        record(context, event, new JSONObject());
    }

    static void record(Context context, String event, JSONObject fields) {
        try {
            DiagnosticsLogStore.append(context, new JSONObject()
                    .put("event", event)
                    .put("at", System.currentTimeMillis())
                    .put("fields", fields));
        } catch (JSONException impossible) {
            // The keys are fixed strings and the values a long and a JSONObject, so no put here
            // can be refused.
            throw new AssertionError(impossible);
        }
        DiagnosticsUploader.maybeUpload(context);
    }

    static void recordException(Context context, String event, Throwable error) {
        record(context, event, fields(
                "exception", error.getClass().getName(),
                "message", String.valueOf(error.getMessage())));
    }
}
