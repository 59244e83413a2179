/*
 * Holds the screen state for browsing audio folders, choosing audios and merging them. Loading
 * starts in init when read permission is granted or the device runs API 22 or lower. It streams
 * folders from MediaStoreDataSource on the IO dispatcher and derives both the visible audio list
 * and the app's own output list from each emission. The selected audios and the merged result are
 * kept in SavedStateHandle under the companion keys. merge reads that selection and reports
 * through uiCompressionState; below Android Q a successful merge reloads the folders.
 */
package com.dalneren.audio.mergeaudios.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dalneren.audio.mergeaudios.MergeAudiosApp
import com.dalneren.audio.mergeaudios.data.AudioFormat
import com.dalneren.audio.mergeaudios.data.Folder
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.data.Response
import com.dalneren.audio.mergeaudios.ffmpeg.FFmpegManager
import com.dalneren.audio.mergeaudios.glide.MediaStoreDataSource
import com.dalneren.audio.mergeaudios.utils.FileUtils
import com.dalneren.audio.mergeaudios.utils.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import timber.log.Timber

class AppViewModel(
    private val app: Application,
    private val state: SavedStateHandle
) : AndroidViewModel(app) {
    /**
     * Lazy, so FFmpegManager is built on the first merge, bitrate or cancel call rather than with
     * the view model.
     */
    private val ffmpegManager by lazy { FFmpegManager(app.applicationContext) }
    private val mediaStoreDataSource = MediaStoreDataSource(app)

    var currentFolder by mutableStateOf<Folder?>(null)
    var audioFolders by mutableStateOf<List<Folder>>(listOf())
    var audios by mutableStateOf<List<MediaStoreData>>(listOf())
    var isAudiosLoading by mutableStateOf(false)
    var uiCompressionState by mutableStateOf<Response<Uri>>(Response.Idle)
    var compressedAudioList by mutableStateOf<List<MediaStoreData>>(listOf())

    /**
     * Each read returns the handle's live data for the key, and each assignment replaces the
     * stored list, which that live data then emits.
     */
    var selectedAudios: MutableLiveData<MutableList<MediaStoreData>>
        get() = state.getLiveData<MutableList<MediaStoreData>>(KEY_SELECTED_AUDIO_LIST)
        set(value) { state[KEY_SELECTED_AUDIO_LIST] = value }
    var compressedAudio
        get() = state.getLiveData<MediaStoreData?>(KEY_PROCESSED_AUDIO_RESULT)
        set(value) { state[KEY_PROCESSED_AUDIO_RESULT] = value }

    init {
        // Runtime permissions start at API 23, so older devices load without the check.
        if (PermissionUtils.hasPermission(app, PermissionUtils.READ_AUDIO_PERMISSION) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            loadFolders()
        }
    }

    fun isShowingOpenAd(): Boolean = (app as MergeAudiosApp).appOpenAdManager.isShowingAd()

    private var loadJob: Job? = null

    fun loadFolders(folder: Folder? = null) {
        isAudiosLoading = true
        currentFolder = folder
        // Clears the list only when it has items, which skips a state write when it is already
        // empty.
        if(audios.isNotEmpty()) audios = listOf()
        // A load still running read the storage before this one: its result would overwrite this one's.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            mediaStoreDataSource.loadFolders()
            .flowOn(Dispatchers.IO)
            .collect {folders ->
                audioFolders = folders
                // Only audios of the chosen folder when a named folder is given, otherwise all of them
                val auxAudios = folders.filter { it.name != null }.flatMap { it.audios }.filter {
                    if(folder == null || folder.name == null) true
                    else it.parent?.absolutePath == folder.path
                }
                Timber.i("LISTA SELECIONANDA ${auxAudios.size}")
                audios = auxAudios
                isAudiosLoading = false
                // Refreshes the app's output list from the same emission, so it follows every
                // folder update.
                loadConvertedAudios()
            }
        }
    }

    fun loadConvertedAudios() {
        // A folder counts when FOLDER_APP_NAME appears anywhere in its path; a null path gives
        // null, which fails the == true test.
        compressedAudioList = audioFolders.filter { folder -> folder.path?.contains(FileUtils.FOLDER_APP_NAME) == true }
            .flatMap { it.audios }
    }

    fun merge(
        audioFormat: AudioFormat,
        fileOutputName: String
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            ffmpegManager.merge(
                audios = selectedAudios.value.orEmpty(),
                audioFormat = audioFormat,
                fileOutputName = fileOutputName
            ) {
                // Every response passed to the callback replaces the UI state, so the screen
                // follows each step of the merge.
                uiCompressionState = it
                if(it is Response.Success) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                       loadFolders()
                    }
                }
            }
        }
    }

    fun getAudioBitRate(uri: Uri, onBitrate: (String) -> Unit) {
        viewModelScope.launch{
            // When the bitrate is null, onBitrate is never called.
            ffmpegManager.getAudioBitRate(uri)?.let(onBitrate)
        }
    }

    fun cancel() = ffmpegManager.cancel()

    /**
     * Example: for [A, B, C], reorderList(to = 0, from = 2) removes C to leave [A, B], then
     * inserts it to give [C, A, B]. Working on a copy assigns a new list, so the live data emits.
     * A null value stays null, and an out-of-range index throws.
     */
    fun reorderList(to: Int, from: Int) {
        selectedAudios.value = selectedAudios.value?.toMutableList()?.apply {
            add(to, removeAt(from))
        }
    }


    companion object {
        /**
         * Saved state is looked up by these strings, so changing them loses values saved under the
         * old keys.
         */
        const val KEY_SELECTED_AUDIO_LIST = "selected_video_list"
        const val KEY_PROCESSED_AUDIO_RESULT = "processed_video_result"
    }
}
