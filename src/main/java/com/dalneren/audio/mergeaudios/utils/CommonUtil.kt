package com.dalneren.audio.mergeaudios.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.mergeaudios.MergeAudiosApp
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData

object CommonUtil {

    fun findActivity(context: Context): Activity {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        throw IllegalStateException("No activity in $context")
    }

    /**
     * A prepared player whose playlist is the given audios, in order.
     */
    fun createExoPlayer(context: Context, audios: List<MediaStoreData>?): ExoPlayer =
        ExoPlayer.Builder(context).build().apply {
            setMediaItems(audios.orEmpty().map { buildMediaItem(it) })
            prepare()
        }

    /**
     * The media id is the rowId as text, so the player's items can be matched back to the audios.
     */
    fun buildMediaItem(audio: MediaStoreData): MediaItem = MediaItem.Builder()
        .setMediaId(audio.rowId.toString())
        .setUri(audio.uri)
        .build()

    /**
     * Sets the audio as the default ringtone when the app may write the system settings;
     * otherwise onPermissionRequired is called so the screen can ask for that permission.
     */
    fun setAsRingtone(context: Context, uri: Uri?, onPermissionRequired: () -> Unit) {
        if (!Settings.System.canWrite(context)) {
            onPermissionRequired()
            return
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri)
        Toast.makeText(context, R.string.ringtone_set_successfully, Toast.LENGTH_SHORT).show()
    }

    fun isWhatsAppInstalled(context: Context) = isAppInstalled(context, "com.whatsapp")

    fun isTelegramInstalled(context: Context) = isAppInstalled(context, "org.telegram.messenger")

    private fun isAppInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The intent that shares the audio: straight to the given app, or through the system chooser.
     * The app is marked as configuring, so no app-open ad shows while the user is away.
     */
    fun shareFile(context: Context, packageName: String? = null, uri: Uri?): Intent {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            packageName?.let { setPackage(it) }
        }
        MergeAudiosApp.AppOpenAdManager.setConfiguringApp(true)
        return if (packageName != null) intent
        else Intent.createChooser(intent, context.getString(R.string.share_with))
    }
}

/**
 * True while the player plays or is about to, the moments a pause button belongs on screen.
 */
@androidx.annotation.OptIn(UnstableApi::class)
fun ExoPlayer.shouldShowPauseButton() = !Util.shouldShowPlayButton(this)
