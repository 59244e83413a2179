package com.dalneren.audio.mergeaudios.utils

import android.content.Context

/**
 * Counts the user's denials of a permission request, kept in preferences under the caller's key.
 * From the second denial on, Android no longer shows its request, so the app sends the user to
 * its settings instead.
 */
class RequestPermissionManager(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun increaseDenial(key: String) {
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply()
    }

    fun alreadyAskedPermission(key: String) = preferences.getInt(key, 0) >= DENIALS_BEFORE_SETTINGS

    companion object {
        const val PREFERENCES_NAME = "request_permission_preferences"
        const val DENIALS_BEFORE_SETTINGS = 2
    }
}
