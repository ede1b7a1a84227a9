/*
 * Keeps the night flag in the "theme" preferences file and passes it to AppCompatDelegate, which
 * applies it across activities. onActivityCreateSetTheme sets that mode and then the accent style,
 * so it must run before the views inflate. changeToTheme only recreates the activity.
 */
package com.dralenor.mytodos.helper

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.dralenor.mytodos.R

/**
 * Applies the stored accent (0 Default, 1 Red, 2 Green) and the day or night mode to the screens.
 */
class ThemeManager private constructor(private var context: Context) {

    /** Whether the dark colours are used; remembered across starts. */
    var nightMode: Boolean
        get() = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(NIGHT_MODE_KEY, false)
        set(value) {
            // apply() writes in the background, but the getter reads the preferences on every
            // call, so refreshTheme sees the new value at once.
            context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putBoolean(NIGHT_MODE_KEY, value).apply()
        }

    /** Called before super.onCreate, so the views inflate with the accent and night mode. */
    fun onActivityCreateSetTheme(activity: Activity, theme: Int) {
        refreshTheme()
        activity.setTheme(
            when (theme) {
                // 1 and 2 pick the accents; any other number, e.g. 0 or 7, falls to AppTheme.
                1 -> R.style.AppTheme_Red
                2 -> R.style.AppTheme_Green
                else -> R.style.AppTheme
            }
        )
    }

    /** Re-creates the activity so that a newly stored accent shows. */
    fun changeToTheme(activity: Activity) {
        activity.recreate()
    }

    /** Switches the running screens to the current night mode. */
    fun refreshTheme() {
        AppCompatDelegate.setDefaultNightMode(
            if (nightMode) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    companion object {
        private const val PREF_FILE = "theme"
        private const val NIGHT_MODE_KEY = "night_mode"
        private var instance: ThemeManager? = null

        fun getInstance(context: Context): ThemeManager? {
            // Always returns a manager, never null. The single instance is kept and handed the
            // application context on each call, so it holds no activity.
            val manager = instance ?: ThemeManager(context.applicationContext)
            manager.context = context.applicationContext
            instance = manager
            return manager
        }
    }
}
