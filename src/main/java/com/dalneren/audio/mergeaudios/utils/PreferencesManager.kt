package com.dalneren.audio.mergeaudios.utils

import android.content.Context

/**
 * The app's own settings: whether the drag tutorial of the merging screen was seen.
 */
object PreferencesManager {
    private const val PREFERENCES_NAME = "merge_audios_preferences"
    private const val KEY_TUTORIAL_SEEN = "tutorial_seen"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isTutorialSeen(context: Context) = preferences(context).getBoolean(KEY_TUTORIAL_SEEN, false)

    fun setTutorialSeen(context: Context, seen: Boolean = true) {
        preferences(context).edit().putBoolean(KEY_TUTORIAL_SEEN, seen).apply()
    }
}
