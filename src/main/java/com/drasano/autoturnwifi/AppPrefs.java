/*
 * Gives every caller the same private app_settings preferences file, so the guard service and the
 * main screen share one store.
 */
package com.drasano.autoturnwifi;

import android.content.Context;
import android.content.SharedPreferences;

/** 应用自身的设置文件：门卫开关、办公室位置、工作时间与各区域的进出状态。 */
final class AppPrefs {
    private static final String FILE = "app_settings";

    private AppPrefs() {
    }

    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
