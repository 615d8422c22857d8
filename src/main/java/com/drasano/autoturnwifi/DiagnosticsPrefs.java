package com.drasano.autoturnwifi;

import android.content.Context;

/** 诊断上传的本机设置，与 RegistryStore 共用 diagnostics_settings 文件；用户开关默认关闭。 */
final class DiagnosticsPrefs {
    private static final String KEY_UPLOAD_ENABLED = "registry_upload_enabled";
    private static final String KEY_LAST_ATTEMPT_AT = "registry_last_attempt_at";
    /** An earlier upload setup kept one shared upload token and its address in this file. */
    private static final String LEGACY_UPLOAD_TOKEN = "upload_token";
    private static final String LEGACY_UPLOAD_URL = "upload_url";

    private DiagnosticsPrefs() {
    }

    static boolean uploadEnabled(Context context) {
        return RegistryStore.get(context).getBoolean(KEY_UPLOAD_ENABLED, false);
    }

    static void setUploadEnabled(Context context, boolean enabled) {
        RegistryStore.get(context).edit().putBoolean(KEY_UPLOAD_ENABLED, enabled).apply();
    }

    static long lastAttemptAt(Context context) {
        return RegistryStore.get(context).getLong(KEY_LAST_ATTEMPT_AT, 0L);
    }

    static void markAttempt(Context context, long atMillis) {
        RegistryStore.get(context).edit().putLong(KEY_LAST_ATTEMPT_AT, atMillis).apply();
    }

    /** Drops the shared token and its address; the user's switch stays. */
    static void removeLegacyUploadSettings(Context context) {
        RegistryStore.get(context).edit()
                .remove(LEGACY_UPLOAD_TOKEN)
                .remove(LEGACY_UPLOAD_URL)
                .apply();
    }
}
