/*
 * Reads and writes the privacy lock flag, which is false until first set; apply() saves it without
 * blocking the caller.
 */
package com.dralenor.mytodos.data

import android.content.Context

/**
 * Settings kept in the app's "prefs" SharedPreferences file.
 */
class Prefs(context: Context) {
    private val preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    var toggleOnOffPrivacyLock: Boolean
        get() = preferences.getBoolean("privacy_lock", false)
        set(value) = preferences.edit().putBoolean("privacy_lock", value).apply()
}
