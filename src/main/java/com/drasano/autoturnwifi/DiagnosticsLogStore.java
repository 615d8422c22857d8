/*
 * Keeps diagnostic events as one JSON array string in the private diagnostics_log preferences,
 * stamping each with an id from a stored counter that starts at 1. payload hands the whole array
 * to the uploader, and removeUploaded later drops only the ids that payload carried, so events
 * appended between the two calls survive. Every public method is synchronized on the class, so
 * within the process one read-modify-write of the array never interleaves with another. The same
 * file also holds a random installation id made on first request.
 */
package com.drasano.autoturnwifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 诊断事件的本机暂存；每个事件带一个递增编号，上传成功后只删除那次上传带走的编号。 */
final class DiagnosticsLogStore {
    private static final String FILE = "diagnostics_log";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_NEXT_ID = "next_id";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private DiagnosticsLogStore() {
    }

    static synchronized void append(Context context, JSONObject event) throws JSONException {
        SharedPreferences prefs = prefs(context);
        // The counter is read before the array and written back in the same edit, so ids keep
        // rising even after removeUploaded empties the array: after ids 1 to 3 are sent and
        // removed, the next event still gets 4.
        long id = prefs.getLong(KEY_NEXT_ID, 1L);
        JSONArray events = read(prefs);
        events.put(event.put("id", id));
        prefs.edit().putString(KEY_EVENTS, events.toString()).putLong(KEY_NEXT_ID, id + 1L).apply();
    }

    static synchronized int count(Context context) {
        return read(prefs(context)).length();
    }

    /** The report that DiagnosticsUploader sends: every stored event under "events". */
    static synchronized JSONObject payload(Context context) throws JSONException {
        return new JSONObject().put("events", read(prefs(context)));
    }

    /** Removes exactly the events of that payload; events recorded since then stay. */
    static synchronized void removeUploaded(Context context, JSONObject payload) {
        Set<Long> sent = new HashSet<>();
        JSONArray uploaded = payload.optJSONArray("events");
        // The null check sits in the loop condition, so a payload without an events array collects
        // no ids and keeps every stored event.
        for (int i = 0; uploaded != null && i < uploaded.length(); i++) {
            JSONObject event = uploaded.optJSONObject(i);
            if (event != null) sent.add(event.optLong("id", -1L));
        }
        SharedPreferences prefs = prefs(context);
        JSONArray events = read(prefs);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && !sent.contains(event.optLong("id", -1L))) kept.put(event);
        }
        prefs.edit().putString(KEY_EVENTS, kept.toString()).apply();
    }

    /** One random id, made on first use and kept from then on. */
    static synchronized String installationIdForRegistration(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_INSTALLATION_ID, "");
        // Only when nothing has been stored yet is a new UUID made and saved; every later call
        // returns that saved value.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static JSONArray read(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
        } catch (JSONException corrupt) {
            // 损坏的暂存按空记录处理。
            return new JSONArray();
        }
    }
}
