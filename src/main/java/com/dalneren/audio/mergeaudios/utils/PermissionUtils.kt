/*
 * Chooses the permission names once, when the object is first used, from the running SDK level. It
 * checks whether they are granted through ContextCompat.
 */
package com.dalneren.audio.mergeaudios.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The storage permissions the app needs, per SDK level: the media permissions from Android 13,
 * the storage ones before it (writing only up to Android 9).
 */
object PermissionUtils {

    val READ_AUDIO_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    val READ_VIDEOS_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * From Android 10, only reading is requested. From Android 13 the set holds only the audio
     * media permission, so READ_VIDEOS_PERMISSION is never part of it.
     */
    val READ_WRITE_FILES_PERMISSIONS = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(READ_AUDIO_PERMISSION)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else -> arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Every entry must be granted. For example, on Android 9 both READ_EXTERNAL_STORAGE and
     * WRITE_EXTERNAL_STORAGE must be granted, and one missing grant gives false.
     */
    fun hasReadWritePermission(context: Context) =
        READ_WRITE_FILES_PERMISSIONS.all { hasPermission(context, it) }
}
