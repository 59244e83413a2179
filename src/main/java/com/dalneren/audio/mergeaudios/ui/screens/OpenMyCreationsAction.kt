/*
 * Routes a tap toward the user's creations. With read/write storage permission, it calls
 * onMyCreations directly. Without it, it either launches the system permission request or raises
 * the showRequestPermissionDialog flag for the UI to react to.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.utils.PermissionUtils
import com.dalneren.audio.mergeaudios.utils.RequestPermissionManager

internal class OpenMyCreationsAction(
    private val context: Context,
    private val onMyCreations: () -> Unit,
    private val requestPermissionManager: RequestPermissionManager,
    private val launcherStoragePermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val accessRequest: MutableIntState,
    private val showRequestPermissionDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Remembers which destination asked for storage access
        accessRequest.intValue = OPTION_MY_CREATIONS
        // The destination callback runs only on this branch; the other two branches just ask for
        // access and return.
        if (PermissionUtils.hasReadWritePermission(context)) {
            onMyCreations.invoke()
        } else {
            // OpenAudioListAction passes the same key, so both actions read one shared answer
            // here.
            if (!requestPermissionManager.alreadyAskedPermission("denied_request_audio_count_key")) {
                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
            } else {
                showRequestPermissionDialog.value = true
            }
        }
    }
}
