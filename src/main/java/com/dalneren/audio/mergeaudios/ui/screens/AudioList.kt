/*
 * Builds the screen where audios are browsed, previewed and picked for merging. Audios come from
 * the view model and are narrowed by a case-insensitive prefix search on display name before a
 * LazyColumn shows them. The selection lives in a local snapshot list that is seeded once from the
 * view model. One remembered ExoPlayer is shared by the list content, a listener attached for the
 * screen's lifetime, and a progress loop that restarts whenever the play state flips. The selected
 * audios appear in an animated bottom bar that scrolls itself, and a folders panel is drawn over
 * the list, with the back key closing it first.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.components.ScreensTopBar
import com.dalneren.audio.mergeaudios.ui.components.SearchTopBar
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The state created here is passed down by reference, so the list items, the selected bar, the
 * listener and the progress loop all read and write the same values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@UnstableApi
@Composable
fun AudioListScreen(
    onBack: () -> Unit,
    onChooseAudio: () -> Unit,
    viewModel: AppViewModel
) {

    // The same context feeds the data source factory, the player, the list content and the
    // listener.
    val context = LocalContext.current

    // This list is also a remember key for the filtered list, so a new list instance from the view
    // model rebuilds the search result.
    val audios = viewModel.audios

    //remember the selected audios from viewmodel
    val selectedAudioList = remember { mutableStateListOf<MediaStoreData>() }

    // The effect runs once when the screen enters composition, so the selection is copied from the
    // view model only then. If the value is null, the selection starts empty.
    LaunchedEffect(Unit) {
        viewModel.selectedAudios.value?.let {
            selectedAudioList.addAll(it)
        }
    }

    //search bar state
    val openSearchQuery = remember { mutableStateOf(false) }
    // An empty query means audioSearch returns the list unfiltered, so clearing the query on close
    // shows every audio again.
    var searchQuery: String by remember { mutableStateOf("") }

    //exoplayer
    val mediaDataSourceFactory = remember {
        // The player below reads this factory's value only once, when it is built. Putting a new
        // factory into this state later does not change the player's media source factory.
        mutableStateOf(
            DefaultDataSource.Factory(
                context
            )
        )
    }

    // Because of remember, recompositions reuse one player instead of building a new one each
    // time.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(mediaDataSourceFactory.value))
            .build()
    }

    //track played audio
    val audioPlaying = rememberSaveable { mutableStateOf<MediaStoreData?>(null) }
    // Written by the listener and the progress loop, and read by both the list items and the
    // selected bar to show playback position.
    val audioProgress = remember { mutableFloatStateOf(0f) }

    val isPlaying = remember { mutableStateOf(false) }

    // Shared with the list content and the listener, which both receive it.
    val errorMediaItem = remember { mutableStateOf<MediaStoreData?>(null) }

    //folders panel
    val showFolders = remember { mutableStateOf(false) }


    // The handler is enabled only while the panel is shown, so back hides the panel first.
    // Otherwise back goes to whatever handles it outside this screen.
    BackHandler(showFolders.value) {
        showFolders.value = false
    }

    // main layout
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {

            if (openSearchQuery.value) SearchTopBar(
                value = searchQuery,
                onValueChange = { query ->
                    searchQuery = query
                },
                onCloseClick = {
                    openSearchQuery.value = false
                    searchQuery = ""
                }
            ) else ScreensTopBar(
                title = {
                    FoldersTitle(
                        showFolders = showFolders,
                        viewModel = viewModel
                    )
                },
                actions = {
                    SearchAction(
                        showSearchBar = openSearchQuery,
                        showFolders = showFolders,
                    )
                },
                onBackClicked = { onBack() }
            )

        }
    ) { innerPadding ->

        val newAudioListState = remember(audios, searchQuery){
            // Keying on the query and the list builds a fresh derived state whenever either
            // changes. For example, query "rec" keeps "Recording 1" but drops "My rec", since only
            // prefixes match.
            derivedStateOf { audioSearch(
                audioList = audios,
                searchQuery = searchQuery
            ) }
        }
        // The delegate drives the arrangement choices below, while the state object itself goes to
        // the lazy content.
        val newAudioList by newAudioListState

        // In a Box, the folders panel is drawn on top of the column and covers the list when
        // shown.
        Box(
            modifier = Modifier.fillMaxSize()
        ){

            // The list takes all leftover height through weight(1f), and the selected bar keeps
            // its natural height underneath.
            Column(
                modifier = Modifier.fillMaxSize(),
            ){
                val audioListState = rememberLazyListState()

                //show audio list
                LazyColumn(
                    modifier = Modifier
                        .padding(innerPadding)
                        .weight(1f)
                        .fillMaxWidth(),
                    state = audioListState,
                    verticalArrangement = if(newAudioList.isEmpty()) Arrangement.Center else Arrangement.spacedBy(12.dp),
                    horizontalAlignment = if(newAudioList.isEmpty()) Alignment.CenterHorizontally else Alignment.Start,
                    userScrollEnabled = !viewModel.isAudiosLoading
                ){
                    // The helper returns a LazyListScope extension, which is invoked here with the
                    // column's scope as receiver.
                    AudioListLazyContent(
                        viewModel = viewModel,
                        newList = newAudioListState,
                        selectedAudioList = selectedAudioList,
                        audioProgress = audioProgress,
                        audioPlaying = audioPlaying,
                        isPlaying = isPlaying,
                        exoPlayer = player,
                        context = context,
                        mediaDataSourceFactory = mediaDataSourceFactory,
                        errorMediaItem = errorMediaItem
                    ).invoke(this)
                }

                //selected audios
                AnimatedComponent(
                    visible = selectedAudioList.isNotEmpty()
                ) {
                    // The same pattern as the list, applied to the AnimatedVisibilityScope.
                    AudioSelectedContent(
                        selectedAudioList = selectedAudioList,
                        audioPlaying = audioPlaying,
                        audioProgress = audioProgress,
                        viewModel = viewModel,
                        onChooseAudio = onChooseAudio
                    ).invoke(this)
                }
            }

            //folders panel
            AnimatedComponent(
                visible = showFolders.value
            ) { AudioFoldersContent(
                showFolders = showFolders,
                viewModel = viewModel,
                innerPadding = innerPadding
            ).invoke(this) }
        }
    }

    // The listener is attached once for the screen and detached on dispose, when the player is
    // released too, so a recomposition never adds a second listener.
    DisposableEffect(Unit) {
        val listener = AudioPlayerListener(
            exoPlayer = player,
            context = context,
            audioPlaying = audioPlaying,
            errorMediaItem = errorMediaItem,
            audioProgress = audioProgress,
            isPlaying = isPlaying
        )
        player.addListener(listener)

        // The value returned here becomes the effect's DisposableEffectResult, so this call
        // decides what happens on dispose.
        AudioPlayerDisposable(player, listener)
    }

    // Restarts whenever the play state flips. The tracking job is launched in this effect's scope
    // on the IO dispatcher, so a flip cancels the previous job.
    LaunchedEffect(isPlaying.value) {
        launch(Dispatchers.IO) {
            updateAudioProgress(isPlaying, player, audioProgress)
        }
    }
}



/**
 * Shows a count caption, then a horizontal row of the selected audios beside a fixed 48dp confirm
 * button. onClick goes to the button and onRemove goes to each item.
 */
@Composable
fun AudioSelectedComponent(
    modifier: Modifier,
    selectedAudios: SnapshotStateList<MediaStoreData>,
    audioPlaying: MediaStoreData?,
    audioProgress: Float,
    onClick: () -> Unit,
    onRemove: (MediaStoreData) -> Unit
){
    val lazyRowState = rememberLazyListState()
    // Density turns the per-item 100dp scroll step into pixels.
    val density = LocalDensity.current

    Box (
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .shadow(elevation = 1.dp, spotColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f))
    ) {
        Column (
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {

           // The count is converted to a string before it fills the resource placeholder.
           Text(
               text = stringResource(R.string.selected_audios, selectedAudios.size.toString()),
               style = MaterialTheme.typography.bodySmall.copy(
                   color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f),
                   fontSize = 10.sp,
                   fontWeight = FontWeight.Black
               )
           )

            Spacer(modifier = Modifier.size(12.dp))

          Row (
              modifier = Modifier.fillMaxWidth(),
              verticalAlignment = Alignment.CenterVertically
          ) {

              // weight(1f) gives the row the width left after the button, so a long selection
              // scrolls instead of pushing the button off screen.
              LazyRow(
                  modifier = Modifier
                      .weight(1f)
                      .padding(start = 0.dp, end = 8.dp, top = 0.dp, bottom = 0.dp),
                  state = lazyRowState,
                  horizontalArrangement = Arrangement.spacedBy(12.dp),
                  verticalAlignment = Alignment.CenterVertically
              ) {
                  // Items are laid out by index, and each item gets the whole list plus its index.
                  items(selectedAudios.size) { index ->
                      AudioSelectedItemContent(
                          selectedAudios = selectedAudios,
                          audioPlaying = audioPlaying,
                          audioProgress = audioProgress,
                          onRemove = onRemove
                      ).invoke(this, index)
                  }
              }
              Button(
                  onClick = onClick,
                  modifier = Modifier.size(48.dp),
                  shape = RoundedCornerShape(10.dp),
                  colors = ButtonDefaults.buttonColors(
                      containerColor = MaterialTheme.colorScheme.primary
                  ),
                  contentPadding = PaddingValues(0.dp)
              ) {
                  Icon(
                      imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
                      contentDescription = stringResource(R.string.confirm)
                  )
              }
          }

        }
    }

    // scroll to the end of the row whenever the selection changes
    LaunchedEffect(selectedAudios.size) {
        // animateScrollBy is relative to the current position and runs on every size change,
        // including removals. For 3 items at density 2, it scrolls by 100dp × 2 px/dp × lastIndex
        // 2 = 400px over 2000 ms. Scrolling stops at the row's bounds.
        if (selectedAudios.isNotEmpty()) {
            lazyRowState.animateScrollBy(
                value = with(density) { 100.dp.toPx() } * selectedAudios.lastIndex,
                animationSpec = tween(2000)
            )
        }
    }
}

@Composable
fun AnimatedComponent(
    modifier: Modifier = Modifier,
    visible: Boolean,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {

    val density = LocalDensity.current

    // On enter, content slides in from 40dp above, expands downward from its top edge and fades in
    // from 30% opacity. On exit, it uses the library's default slide, shrink and fade.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically { with(density) { -40.dp.roundToPx() } } +
                expandVertically(expandFrom = Alignment.Top) +
                fadeIn(initialAlpha = 0.3f),
        exit = slideOutVertically() +
                shrinkVertically() +
                fadeOut(),
        content = content
    )
}

/**
 * Returns the same list instance when the query is empty. Otherwise it keeps only audios whose
 * display name starts with the query, ignoring case. Query "ab" keeps "Abc.mp3" and "ABX" but not
 * "cab".
 */
fun audioSearch(
    audioList: List<MediaStoreData>,
    searchQuery: String
): List<MediaStoreData> {
    return if (searchQuery.isEmpty()) {
        audioList
    } else {
        audioList.filter {
            // Comparing with true treats a null display name as no match.
            it.displayName?.startsWith(searchQuery, true) == true
        }
    }
}
