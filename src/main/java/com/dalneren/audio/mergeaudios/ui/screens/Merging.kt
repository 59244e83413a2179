package com.dalneren.audio.mergeaudios.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.util.UnstableApi
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.ads.InterstitialAdManager
import com.dalneren.audio.mergeaudios.data.AudioFormat
import com.dalneren.audio.mergeaudios.data.Response
import com.dalneren.audio.mergeaudios.review.InAppReview
import com.dalneren.audio.mergeaudios.ui.components.AdmobBanner
import com.dalneren.audio.mergeaudios.ui.components.AppDialog
import com.dalneren.audio.mergeaudios.ui.components.AppEditDialog
import com.dalneren.audio.mergeaudios.ui.components.AppModalBottomSheet
import com.dalneren.audio.mergeaudios.ui.components.AudioPlayBox
import com.dalneren.audio.mergeaudios.ui.components.LoadingDialog
import com.dalneren.audio.mergeaudios.ui.components.ScreensTopBar
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.CommonUtil
import com.dalneren.audio.mergeaudios.utils.FileUtils
import com.dalneren.audio.mergeaudios.utils.PreferencesManager
import com.valentinilk.shimmer.shimmer
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable
import timber.log.Timber

/**
 * MergingScreen es la pantalla donde los usuarios pueden combinar audios.
 * Permite seleccionar y organizar los audios a fusionar, elegir el formato de salida y guardar el resultado.
 *
 * @param onBack Función lambda para navegar hacia atrás.
 * @param onAddMoreAudios Función lambda para navegar a la pantalla de selección de más audios.
 * @param viewModel Instancia de [AppViewModel].
 * @param onCompressedAudio Función lambda invocada tras completar la fusión.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun MergingScreen(
    onBack: () -> Unit,
    onAddMoreAudios: () -> Unit,
    viewModel: AppViewModel,
    onCompressedAudio: () -> Unit,
) {
    val context = LocalContext.current
    // The flag starts from persisted preferences, so the tutorial is shown only until
    // setTutorialSeen has been stored once.
    var showTutorial by remember { mutableStateOf(!PreferencesManager.isTutorialSeen(context)) }
    // These values use rememberSaveable, so the loading dialog and its progress survive
    // recreation, such as rotation, while a merge is still running.
    val showLoadingDialogState = rememberSaveable { mutableStateOf(false) }
    var showLoadingDialog by showLoadingDialogState
    val loadingProgressState = rememberSaveable { mutableFloatStateOf(0f) }
    var loadingProgress by loadingProgressState
    var timeRemaining by rememberSaveable { mutableLongStateOf(0) }
    var showDescriptionDialog by rememberSaveable { mutableStateOf(false) }
    var showIncompatibleDialog by rememberSaveable { mutableStateOf(false) }
    // A default name is generated once for this composition and replaced when the save dialog is
    // dismissed. A user who cancels and then saves again gets a fresh default.
    var defaultFilename by remember { mutableStateOf(FileUtils.generateFileName) }
    // An empty value here means "use defaultFilename" when the merge starts.
    var fileOutputName by remember { mutableStateOf("") }
    // A non-null value both opens the file name dialog and carries the chosen output format to it.
    var openDialogSave by rememberSaveable { mutableStateOf<AudioFormat?>(null) }

    // Both helpers are remembered so that recomposition reuses one ad manager and one review
    // helper instead of creating new ones.
    val adsInterstitial = remember { InterstitialAdManager(context, R.string.ad_interticial) }
    val inAppReview = remember { InAppReview(CommonUtil.findActivity(context)) }

    /**
     * Efecto lanzado para observar el estado de la compresión/fusión desde el ViewModel.
     * Actualiza la UI en función del progreso, éxito, fracaso o cancelación.
     * Desencadena anuncios intersticiales y flujos de revisión.
     */
    LaunchedEffect(viewModel.uiCompressionState) {
        // The effect is keyed on the compression state, so it restarts for every new Response the
        // ViewModel publishes. Success, Failure and Cancel each set the state back to Idle so that
        // one result is handled once. Loading and Processing leave the state as it is and wait for
        // the next update.
        when (val state = viewModel.uiCompressionState) {
            is Response.Success -> {
                Timber.i("CONVERTION_STATE.success")
                // Muestra el anuncio intersticial (con el flujo de revisión si procede) antes de continuar
                adsInterstitial.showInterstitial(inAppReview.isShowReviewFlow()) {
                    // This runs only after the interstitial callback fires, so showing the merged
                    // result waits for the ad, and the review flow when it applies, to finish.
                    MergeCompleteAction(
                        interstitialAdManager = adsInterstitial,
                        inAppReview = inAppReview,
                        context = context,
                        state = state,
                        viewModel = viewModel,
                        onCompressedAudio = onCompressedAudio,
                        showLoadingDialog = showLoadingDialogState,
                        loadingProgress = loadingProgressState
                    ).invoke()
                }
                // Resetting to Idle right after asking for the interstitial, and not inside its
                // callback, is possible because the callback closes over the local `state`, which
                // still holds the Success value when the ad finishes. The reset also changes the
                // effect key, so the effect restarts, lands in the empty branch and does nothing
                // until the next state arrives.
                viewModel.uiCompressionState = Response.Idle // Resetea al estado inicial
            }
            is Response.Failure -> {
                Timber.i("CONVERTION_STATE.failure")
                // Oculta el diálogo de carga y muestra mensaje de error
                showLoadingDialog = false
                Toast.makeText(
                    context,
                    R.string.an_error_occurred_while_merging,
                    Toast.LENGTH_LONG
                ).show()
                // Progress goes back to zero so that the next merge does not briefly show the
                // progress left from the failed one.
                loadingProgress = 0f
                viewModel.uiCompressionState = Response.Idle // Resetea al estado inicial
            }
            is Response.Cancel -> {
                Timber.i("CONVERTION_STATE.cancel")
                // Cancela la operación y resetea progreso
                Toast.makeText(context, R.string.operation_canceled, Toast.LENGTH_LONG).show()
                loadingProgress = 0f
                showLoadingDialog = false
                viewModel.uiCompressionState = Response.Idle // Resetea al estado inicial
            }
            is Response.Loading -> {
                Timber.i("CONVERTION_STATE.loading")
                // Only Loading opens the dialog. Processing updates progress and remaining time
                // without changing whether the dialog is visible.
                showLoadingDialog = true
            }
            is Response.Processing -> {
                Timber.i("CONVERTION_STATE.processing")
                // These values keep updating even if the dialog has been hidden, because
                // Processing does not check showLoadingDialog.
                loadingProgress = state.progress
                timeRemaining = state.timeEstimated
            }
            else -> {}
        }
    }

    // Estructura principal de la pantalla
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { // Barra superior con el título de la pantalla
            ScreensTopBar(
                title = stringResource(R.string.merge_audios),
                onBackClicked = onBack,
            )
        },
        content = { paddingValues ->
            // Observa la lista de audios seleccionados. Muestra la pantalla de carga si está vacía.
            if (!viewModel.selectedAudios.observeAsState().value.isNullOrEmpty()) {
                // The Box lets the tutorial overlay share the screen area with the merge content.
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Contenido principal de la fusión (lista de audios a fusionar y opciones)
                    Conversion(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        viewModel = viewModel,
                        onAddMoreAudios = onAddMoreAudios,
                        onDescription = { showDescriptionDialog = true },
                        onError = { showIncompatibleDialog = true },
                        onBack = onBack,
                        onSave = { format -> openDialogSave = format }
                    )
                    // The tutorial is placed after Conversion in the same Box, so it is drawn on
                    // top. Its Surface takes clicks across the whole screen, which blocks dragging
                    // the list until the tutorial is dismissed and marked as seen.
                    if (showTutorial) {
                        TutorialContent(
                            onClick = {
                                PreferencesManager.setTutorialSeen(context)
                                showTutorial = false
                            }
                        )
                    }
                }
            } else {
                // A null or empty selection shows the shimmer placeholder instead of the merge
                // content.
                LoadScreen(modifier = Modifier.fillMaxSize().padding(paddingValues))
            }
        }
    )
    /**
     * Diálogo para introducir el nombre del archivo de salida.
     * Aparece después de que el usuario selecciona un formato de salida.
     */
    if (openDialogSave != null) {
        // The format is copied into a local value so the confirm lambda uses the format that
        // opened this dialog, even after openDialogSave changes.
        val format = openDialogSave // Captura el formato seleccionado
        AppEditDialog(
            value = fileOutputName,
            defaultText = defaultFilename,
            onValueChange = { fileOutputName = it },
            label = stringResource(R.string.enter_the_output_file_name),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            onDismissRequest = {
                // Al cerrar, resetea el formato y genera un nuevo nombre de archivo por defecto
                openDialogSave = null
                defaultFilename = FileUtils.generateFileName
            },
            onConfirm = {
                // Si se confirma, inicia el proceso de fusión en el ViewModel.
                // Usa el nombre de archivo introducido o el por defecto si está vacío.
                format?.let {
                    // A name that is empty or only whitespace falls back to the generated default.
                    // For example, "   " becomes defaultFilename. Any other name is passed
                    // untrimmed, so " song " keeps its spaces.
                    viewModel.merge(
                        audioFormat = it,
                        fileOutputName = fileOutputName.takeIf { name -> name.trim().isNotEmpty() }
                            ?: defaultFilename
                    )
                }
            },
        )
    }

    /**
     * Diálogo de información que aparece cuando se selecciona un formato de salida incompatible (AC3 en este caso).
     */
    if (showIncompatibleDialog) {
        AppDialog(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            onDismiss = { showIncompatibleDialog = false },
            title = stringResource(R.string.incompatible_format),
            message = stringResource(R.string.incompatible_error_message),
            acceptButtonText = stringResource(android.R.string.ok)
        )
    }

    /**
     * Diálogo de hoja inferior modal que muestra descripciones detalladas de los formatos de salida.
     */
    if (showDescriptionDialog) {
        AppModalBottomSheet(
            title = stringResource(R.string.formats),
            modifier = Modifier.fillMaxWidth(),
            onDismissRequest = { showDescriptionDialog = false },
            sheetMaxWidth = 1f,
            extraContent = {
                // Información de ayuda del formato AC3.
                AudioFormat.AC3.asHelpBox(
                    modifier = Modifier.fillMaxWidth(),
                    title = stringResource(R.string.format_ac3_name),
                    description = stringResource(R.string.format_ac3_description),
                    precondition = stringResource(R.string.format_ac3_precondition),
                    containerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f),
                    preconditionBoxColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f),
                    titleColor = MaterialTheme.colorScheme.tertiary,
                    contentColor = MaterialTheme.colorScheme.secondary,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    paddingValues = PaddingValues(8.dp),
                )
            }
        )
    }

    /**
     * Diálogo de carga que muestra el progreso de la fusión del audio.
     */
    if (showLoadingDialog) {
        // Cancelling hides the dialog at once. The Cancel response from the ViewModel later shows
        // the toast and resets progress.
        LoadingDialog(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            title = stringResource(R.string.merging_audio),
            text = stringResource(R.string.merging_the_audio_this_may_take_a_while_please_wait),
            progress = loadingProgress,
            remainingTime = timeRemaining,
            onCancelled = {
                viewModel.cancel() // Inicia el flujo de cancelación si el usuario lo pide
                showLoadingDialog = false
            }
        )
    }
}

/**
 * TutorialContent muestra una superposición semitransparente con un GIF tutorial sobre cómo
 * organizar los audios por arrastre.
 *
 * @param onClick Función invocada cuando el usuario pulsa sobre el tutorial para cerrarlo.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun TutorialContent(onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = .7f),
        onClick = onClick
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            GlideImage(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 120.dp, bottom = 16.dp)
                    .heightIn(min = 150.dp),
                model = Uri.parse("file:///android_asset/image/drag_tuto.gif"),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
            )
            Text(
                text = stringResource(R.string.tutorial_text),
                color = MaterialTheme.colorScheme.background
            )
            TextButton(
                onClick = onClick,
                modifier = Modifier.align(Alignment.End)
            ) {
                Text(text = stringResource(R.string.ok_i_get_it), color = MaterialTheme.colorScheme.background)
            }
        }
    }
}

/**
 * Muestra una pantalla de carga con efecto shimmer.
 * Se utiliza mientras se cargan los datos de los audios seleccionados.
 *
 * @param modifier El modificador Compose.
 */
@Composable
fun LoadScreen(modifier: Modifier) {
    // Color base para los elementos de carga, con transparencia
    val placeHolderColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f)
    // Shimmer is applied to the whole Column, so all placeholders animate together as one block.
    Column(
        modifier = modifier.shimmer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Banner de anuncio (cargando)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(placeHolderColor, RoundedCornerShape(5.dp))
                )
                Spacer(modifier = Modifier.size(12.dp))
                // The weighted line fills the space between the two fixed boxes, so the boxes stay
                // at the edges on any width.
                Spacer(modifier = Modifier.weight(1f).height(4.dp).background(placeHolderColor))
                Spacer(modifier = Modifier.size(12.dp))
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(placeHolderColor, RoundedCornerShape(5.dp))
                )
            }
        }
        Spacer(modifier = Modifier.size(16.dp))
        // Placeholder para el título
        Spacer(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .size(100.dp, 16.dp)
                .background(placeHolderColor, RoundedCornerShape(100))
        )
        Spacer(modifier = Modifier.size(8.dp))
        // Placeholders para las opciones (ej. formatos)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Four pill placeholders stand in for the format buttons.
            repeat(4) {
                Spacer(
                    modifier = Modifier
                        .size(70.dp, 38.dp)
                        .background(placeHolderColor, RoundedCornerShape(100))
                )
            }
        }
        // Placeholder para el botón de acción principal
        Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // The outer Box fills the remaining height, so this aligned placeholder sits at the
            // bottom, where the save button appears.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(placeHolderColor, RoundedCornerShape(100)),
            )
        }
    }
}

/**
 * Composable que gestiona la lista de audios a fusionar, las opciones de formato
 * y el botón de guardar.
 *
 * @param modifier El modificador Compose.
 * @param viewModel Instancia del ViewModel de la aplicación.
 * @param onAddMoreAudios Función lambda para navegar a la selección de más audios.
 * @param onDescription Función lambda para mostrar el diálogo de descripción de formatos.
 * @param onError Función lambda para mostrar un mensaje si el formato es incompatible.
 * @param onBack Función lambda para navegación hacia atrás (cuando no hay audios).
 * @param onSave Función lambda invocada al hacer clic en guardar, con el formato seleccionado.
 */
@OptIn(ExperimentalLayoutApi::class)
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun Conversion(
    modifier: Modifier, viewModel: AppViewModel,
    onAddMoreAudios: () -> Unit,
    onDescription: () -> Unit,
    onError: () -> Unit,
    onBack: () -> Unit,
    onSave: (AudioFormat) -> Unit
) {
    // observeAsState recomposes this screen whenever the LiveData list changes.
    val selectedAudioList by viewModel.selectedAudios.observeAsState()
    // Si la lista de audios seleccionados está vacía, vuelve a la pantalla anterior.
    if (selectedAudioList.isNullOrEmpty()) {
        // An empty or null list sends the user back. The early return skips every remember call
        // below, so no player or saved state is created for an empty selection.
        onBack()
        return // Sale del composable para evitar cualquier inicialización
    }
    // AC3 is selected by default, and it is the format that shows the error icon next to the
    // label.
    var formatCheckedItem by rememberSaveable { mutableStateOf(AudioFormat.AC3) }
    val selectedMediaItemState = rememberSaveable {
        // The first audio is the initial playback selection. getOrNull keeps this null-safe,
        // although the list is non-empty by this point.
        mutableStateOf(selectedAudioList?.getOrNull(0))
    }
    var selectedMediaItem by selectedMediaItemState

    val infiniteTransition = rememberInfiniteTransition(label = "")
    // This produces 0 to 360 degrees every 1000 ms at constant speed and restarts from 0, giving a
    // continuous rotation angle for the list items.
    val animatedDegrees = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = ""
    )
    // Playback state comes from AudioPlayBox through onIsPlaying and is passed to each list item.
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    // Almacena el índice del elemento seleccionado en la lista para la reproducción.
    val selectedMediaItemIndexState = remember(selectedAudioList, selectedMediaItem) {
        derivedStateOf {
            // The selection is matched by uri, not by object identity. indexOf returns -1 when the
            // selected uri is no longer in the list, for example after that audio is removed. The
            // 0 fallback covers only a null list. The derived value is re-created whenever the
            // list or the selected item changes.
            selectedAudioList?.map { it.uri }?.indexOf(selectedMediaItem?.uri) ?: 0
        }
    }
    val context = LocalContext.current

    // The player is remembered without keys, so it is built once from the list present on first
    // composition. Later changes in order reach it only through the rebuild in the reorder
    // callback.
    val exoPlayer = remember {
        // Crea una instancia de ExoPlayer con los audios seleccionados.
        CommonUtil.createExoPlayer(context, selectedAudioList?.toList())
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Anuncio Admob
        AdmobBanner(
            modifier = Modifier
                .defaultMinSize(minHeight = 60.dp)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
            adUnitId = stringResource(R.string.ad_banner_convertion),
            show = !viewModel.isShowingOpenAd(), // Oculta el banner si se está mostrando un anuncio de apertura.
        )
        // Componente de reproducción de audio
        AudioPlayBox(
            modifier = Modifier.fillMaxWidth(),
            mediaItems = selectedAudioList?.toList(),
            showSeekbar = true,
            exoPlayer = exoPlayer,
            mediaItemSelected = selectedMediaItemIndexState.value,
            onIsPlaying = {
                isPlaying = it
            },
            onChangeOfMusicBox = { newItem ->
                selectedMediaItem = newItem
            }
        )
        // Fila con la lista de audios arrastrables y el botón "Añadir más audios"
        Row(
            modifier = Modifier.fillMaxWidth().background(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Configura el estado para la lista reordenable
            val reorderLazyListState = rememberReorderableLazyListState(
                onMove = { from, to ->
                    // Actualiza la lista en el ViewModel al reordenar
                    viewModel.reorderList(to.index, from.index)
                    // Vuelve a cargar la lista en ExoPlayer para reflejar el nuevo orden
                    val currentRowId = exoPlayer.currentMediaItem?.mediaId?.toLong() ?: 0L
                    exoPlayer.removeMediaItems(0, exoPlayer.mediaItemCount)
                    val mediaItems = selectedAudioList?.map {
                        // The whole playlist is cleared and rebuilt from the selected list, not
                        // moved item by item. seekToDefaultPosition then returns to the item that
                        // was playing, at its default position, so the playback offset inside that
                        // item is not kept.
                        CommonUtil.buildMediaItem(it)
                    }
                    mediaItems?.let { exoPlayer.addMediaItems(it.toMutableList()) }
                    val findIndex = selectedAudioList?.map {
                        // The current item's mediaId is parsed as a Long and matched against
                        // rowId, so this depends on buildMediaItem using the rowId string as the
                        // media id. A non-numeric id makes toLong throw. indexOf gives -1 when no
                        // rowId matches. The fallback to currentMediaItemIndex applies only when
                        // the list itself is null.
                        it.rowId
                    }?.indexOf(currentRowId) ?: exoPlayer.currentMediaItemIndex
                    exoPlayer.seekToDefaultPosition(findIndex)
                }
            )
            LazyRow(
                modifier = Modifier.fillMaxWidth().weight(1f)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .reorderable(reorderLazyListState),
                state = reorderLazyListState.listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Lista de audios seleccionados para fusionar
                selectedAudioList?.let {
                    // rowId is the item key, so every selected audio must have a distinct rowId.
                    // Compose rejects duplicate keys in a lazy list, and the reorderable state
                    // uses the keys to follow an item while it is dragged.
                    items(it.size, key = { index -> it[index].rowId }) { index ->
                        ReorderableItemsContent(
                            audios = it,
                            selectedAudios = it,
                            state = reorderLazyListState,
                            selectedMediaItem = selectedMediaItemState,
                            selectedMediaItemIndex = selectedMediaItemIndexState,
                            isPlaying = isPlayingState,
                            degrees = animatedDegrees
                        ).invoke(this, index)
                    }
                }
            }
            // Botón para añadir más audios
            Button(
                modifier = Modifier.size(48.dp),
                contentPadding = PaddingValues(0.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                shape = RoundedCornerShape(5.dp),
                onClick = onAddMoreAudios
            ) {
                Icon(
                    modifier = Modifier.size(48.dp),
                    imageVector = ImageVector.vectorResource(id = R.drawable.ic_add_more_audios),
                    contentDescription = null,
                    tint = Color.White,
                )
            }
            Spacer(modifier = Modifier.size(16.dp))
        }
        Spacer(modifier = Modifier.size(16.dp))
        LabelOption(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = stringResource(R.string.formats),
            onDescription = onDescription,
            onError = if (formatCheckedItem == AudioFormat.AC3) onError else null
        )

        Spacer(modifier = Modifier.size(8.dp))
        // Sección para seleccionar el formato de salida
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Itera sobre la lista de formatos de audio disponibles para fusionar.
            AudioFormat.list.forEach { item ->
                Button(
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (formatCheckedItem == item) {
                            MaterialTheme.colorScheme.primary
                        } else MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f),
                        contentColor = if (formatCheckedItem == item) {
                            MaterialTheme.colorScheme.background
                        } else MaterialTheme.colorScheme.tertiary.copy(alpha = 0.9f),
                        disabledContainerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f),
                    ),
                    onClick = { formatCheckedItem = item },
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(
                        text = item.title,
                        modifier = Modifier.padding(horizontal = 12.dp),
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }
        }
        // The weighted spacer pushes the save button to the bottom of the column.
        Spacer(modifier = Modifier.weight(1f))
        Button(
            onClick = { onSave(formatCheckedItem) },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary
            )
        ) {
            Text(text = stringResource(R.string.save_merged_audio))
        }
    }
}

/**
 * LabelOption es un Composable que muestra una etiqueta con un ícono de descripción y un ícono de error opcional.
 *
 * @param modifier El modificador Compose.
 * @param text El texto de la etiqueta.
 * @param onDescription Función lambda para el clic en el ícono de descripción.
 * @param onError Función lambda opcional para el clic en el ícono de error.
 */
@Composable
fun LabelOption(
    modifier: Modifier,
    text: String,
    onDescription: () -> Unit,
    onError: (() -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(
            modifier = Modifier
                .height(24.dp)
                .width(4.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape)
        )
        Spacer(modifier = Modifier.size(12.dp))
        Text(text = text, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.size(4.dp))
        // Botón de ayuda/descripción
        IconButton(
            onClick = onDescription,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f),
            )
        ) {
            Icon(
                modifier = Modifier.size(20.dp),
                imageVector = ImageVector.vectorResource(id = R.drawable.ic_info),
                contentDescription = null
            )
        }
        // The error button exists only when a callback is provided. With no callback, the row ends
        // at the description icon.
        onError?.let {
            Spacer(modifier = Modifier.size(4.dp))
            // Botón de error (aparece si la opción AC3 está seleccionada)
            IconButton(
                onClick = it,
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    contentColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                )
            ) {
                Icon(
                    modifier = Modifier.size(20.dp),
                    imageVector = ImageVector.vectorResource(id = R.drawable.ic_error),
                    contentDescription = null
                )
            }
        }

    }
}

/**
 * Composable auxiliar para mostrar una fila de información estimada (etiqueta y valor).
 *
 * @param label La etiqueta de la información.
 * @param content El valor de la información (puede ser nulo).
 * @param isBold Indica si el texto del contenido debe estar en negrita.
 * @param contentColor El color del texto del contenido.
 */
@Composable
fun EstimateRow(
    label: String,
    content: String?,
    isBold: Boolean = false,
    contentColor: Color = MaterialTheme.colorScheme.tertiary,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.tertiary)
        )
        Spacer(modifier = Modifier.size(4.dp))
        // A null value shows the "unknown" string. contentColor affects only the bold style. The
        // regular style uses bodyMedium unchanged.
        Text(
            text = content ?: stringResource(R.string.unknown),
            style = if (isBold) {
                MaterialTheme.typography.titleMedium.copy(
                    color = contentColor,
                    fontWeight = FontWeight.Black
                )
            } else MaterialTheme.typography.bodyMedium,
        )
    }
}
