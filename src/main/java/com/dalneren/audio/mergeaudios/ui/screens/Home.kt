/*
 * Builds the home screen, which sends the user either to the audio picker or to their saved
 * creations, and only after storage or audio permission is in place. Both buttons share one flow.
 * The click handler records the destination in accessRequest, then either navigates at once,
 * launches the system permission request, or shows a dialog that leads to the app's settings page,
 * and the result callbacks read accessRequest back to finish the trip. Files shared from other
 * apps arrive through the intent and take the same permission path. For users without ad-free
 * access, a section with an offerwall button, a remove-ads purchase button and a native ad is
 * added below.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.appbrain.AppBrain
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.ui.components.AdmobNative
import com.dalneren.audio.mergeaudios.ui.components.AppDialog
import com.dalneren.audio.mergeaudios.ui.components.MainGradientButton
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.ui.viewmodel.PurchaseViewModel
import com.dalneren.audio.mergeaudios.utils.FileUtils
import com.dalneren.audio.mergeaudios.utils.PermissionUtils
import com.dalneren.audio.mergeaudios.utils.RequestPermissionManager
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Values stored in accessRequest so that a permission or settings callback, which runs after the
 * click, knows which screen the user asked for.
 */
const val OPTION_CONVERSION = 0
const val OPTION_MY_CREATIONS = 1

/**
 * Hosts the home buttons and owns the dialog flags and permission launchers. The purchase flows
 * are collected as state, so a change in either one recomposes the screen and re-keys the purchase
 * effect below.
 */
@Composable
fun HomeScreen(
    intent: Intent,
    viewModel: AppViewModel,
    viewModelPurchase: PurchaseViewModel = viewModel(),
    onOpenAudioList: () -> Unit,
    onMyCreations: () -> Unit,
    onChooseAudio: () -> Unit,
    requestPermissionManager: RequestPermissionManager,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Used as a Boolean, because the purchase effect tests it with `!`.
    val newlyPurchasedToken by viewModelPurchase.isNewPurchaseAcknowledged().collectAsState()
    val alreadyBought by viewModelPurchase.alreadyBought.collectAsState(initial = false)
    val showPurchaseErrorDialog = remember { mutableStateOf(false) }
    val showPurchaseErrorInternetDialog = remember { mutableStateOf(false) }
    val buyButtonWasClicked = remember { mutableStateOf(false) }

    // Runs on first composition and again whenever either purchase value changes. The toast and
    // the error dialog need buyButtonWasClicked, so purchase state that is restored on startup
    // causes neither. For example, if the user clicked buy and both values are false, the error
    // flag is set and the click flag is cleared, so a later change doesn't reopen the error.
    LaunchedEffect(newlyPurchasedToken, alreadyBought) {
        if(alreadyBought && buyButtonWasClicked.value){
            Toast.makeText(
                context,
                R.string.congratulations,
                Toast.LENGTH_SHORT
            ).show()
        }
        if( buyButtonWasClicked.value ) {
            if (!newlyPurchasedToken && !alreadyBought) {
                showPurchaseErrorDialog.value = true
                buyButtonWasClicked.value = false
            }
        }
    }

    // Launcher to check permissions, show required Dialog and send intent
    val showRequestPermissionDialog = remember { mutableStateOf(false) }
    // Remembered guards that make each callback navigate at most once while this composition
    // lives. They are never reset here, so a second successful return from settings does nothing.
    var settingAlreadyOpen by remember { mutableStateOf(false) }
    var alreadyGoneAnotherScreen by remember { mutableStateOf(false) }
    val accessRequest = remember { mutableIntStateOf(OPTION_CONVERSION) }
    // Fires when the user comes back from the app-details settings page opened by the permission
    // dialog. It re-checks the read/write permission itself, because that page returns no useful
    // result code.
    val launcherStorageSettingPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = {
            if (!settingAlreadyOpen &&
                PermissionUtils.hasReadWritePermission(context)) {
                settingAlreadyOpen = true
                // The folder list is loaded before going to the audio list. My creations needs no
                // load.
                if(accessRequest.intValue == OPTION_CONVERSION){
                    viewModel.loadFolders()
                    onOpenAudioList()
                }else if(accessRequest.intValue == OPTION_MY_CREATIONS){
                    onMyCreations()
                }
            }
        }
    )

    // Permission results arrive as a map from permission to granted. If any entry that belongs to
    // READ_WRITE_FILES_PERMISSIONS is false, allGranted becomes false and stays false.
    val launcherStoragePermission =
        rememberLauncherForActivityResult(
            contract =
            ActivityResultContracts.RequestMultiplePermissions(),
            onResult = { permissions ->
                var allGranted = true
                permissions.forEach {
                    if (PermissionUtils.READ_WRITE_FILES_PERMISSIONS.contains(it.key) && !it.value) {
                        allGranted = false
                    }
                    // This check runs inside the loop for every entry, so the
                    // alreadyGoneAnotherScreen flag is what stops a second navigation. With two
                    // granted entries, the first pass loads folders and navigates, and the second
                    // pass is skipped. The separate READ_AUDIO check means navigation needs that
                    // permission even when every listed entry was granted.
                    if (allGranted && permissions.isNotEmpty() && !alreadyGoneAnotherScreen
                        && PermissionUtils.hasPermission(
                            context,
                            PermissionUtils.READ_AUDIO_PERMISSION
                        )
                    ) {
                        viewModel.loadFolders()
                        if(accessRequest.intValue == OPTION_CONVERSION) {
                            alreadyGoneAnotherScreen = true
                            onOpenAudioList()
                        }else if(accessRequest.intValue == OPTION_MY_CREATIONS){
                            alreadyGoneAnotherScreen = true
                            onMyCreations()
                        }
                    }
                }
                if (!allGranted) {
                    // Each denied request adds to a counter under this key. Once the manager
                    // reports that the permission has already been asked, the settings dialog is
                    // shown instead of the system prompt.
                    requestPermissionManager.increaseDenial(
                        "denied_request_audio_count_key"
                    )

                    if (requestPermissionManager.alreadyAskedPermission(
                            "denied_request_audio_count_key"
                        )
                    ) {
                        showRequestPermissionDialog.value = true
                    }
                }
            })

    // There are three outcomes. With audio permission it navigates directly, without calling
    // loadFolders. If the permission hasn't been asked under this key yet, it launches the system
    // request. Otherwise it sends the user to settings through the dialog.
    val selectAudioClick = {
        if (PermissionUtils.hasPermission(context, PermissionUtils.READ_AUDIO_PERMISSION)) {
            accessRequest.intValue = OPTION_CONVERSION
            onOpenAudioList()
        }else if(!requestPermissionManager.alreadyAskedPermission(
                "denied_request_audio_count_key")){
            // The destination must be set before the launch, because the launcher's callback reads
            // it later.
            accessRequest.intValue = OPTION_CONVERSION
            launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
        }else{
            showRequestPermissionDialog.value = true
        }
    }

    // Same three-way flow as selectAudioClick, but it targets OPTION_MY_CREATIONS.
    val myAudiosClick = {
        if (PermissionUtils.hasPermission(context, PermissionUtils.READ_AUDIO_PERMISSION)) {
            accessRequest.intValue = OPTION_MY_CREATIONS
            onMyCreations()
        }else if(!requestPermissionManager.alreadyAskedPermission(
                "denied_request_audio_count_key")){
            accessRequest.intValue = OPTION_MY_CREATIONS
            launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
        }else{
            showRequestPermissionDialog.value = true
        }
    }

    // An Unintialised account status only shows the no-connection dialog. The purchase is started
    // anyway.
    val removeAdsClick = {
        if(PurchaseManager.userAccountStatus == PurchaseManager.AccountStatus.Unintialised)
            showPurchaseErrorInternetDialog.value = true
        coroutineScope.launch {
            // The `as` cast throws unless the composition's context is an Activity, so this screen
            // must be hosted directly in one.
            viewModelPurchase.buy(context as Activity)
        }
    }

    // Replaces the shared selection with a fresh empty list when the screen first composes, so
    // audios from an earlier visit don't carry over.
    LaunchedEffect(Unit) {
        viewModel.selectedAudios.value = mutableListOf()
    }

    Scaffold(
        Modifier
            .fillMaxSize(),
        topBar = { }
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                MainGradientButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { selectAudioClick() },
                    buttonText = stringResource(R.string.select_audio).uppercase(),
                    iconButton = painterResource(R.drawable.ic_music)
                )

                Spacer(modifier = Modifier.size(16.dp))

                MainGradientButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { myAudiosClick() },
                    buttonText = stringResource(R.string.my_audios).uppercase(),
                    iconButton = painterResource(R.drawable.ic_my_converted_audios),
                    gradientColors = listOf(
                        MaterialTheme.colorScheme.tertiary
                    )
                )
            }

            // The explicit `== false` means the whole ad section appears only for a false result.
            // It is also hidden once the purchase flow reports alreadyBought.
            if(PurchaseManager.isAccessAdFree(context) == false && !alreadyBought) {
                Spacer(modifier = Modifier.size(16.dp))

                MoreOptions(Modifier.fillMaxWidth().padding(horizontal = 16.dp), onRemoveAds = { removeAdsClick() })

                Spacer(modifier = Modifier.size(50.dp))

                // The native ad is suppressed while the view model reports an open ad showing.
                // This is read at composition time.
                AdmobNative(
                    stringResource(R.string.ad_native_main),
                    Modifier.padding(horizontal = 16.dp),
                    showAd = !viewModel.isShowingOpenAd()
                )
            }
        }
    }

    // Accepting the dialog opens this package's app-details settings through
    // launcherStorageSettingPermission, so the return is handled by that launcher's callback.
    if (showRequestPermissionDialog.value) {
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = { showRequestPermissionDialog.value = false },
            onAccept = {
                showRequestPermissionDialog.value =
                    false
                val intent = Intent()
                intent.action =
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri: Uri = Uri.fromParts(
                    "package",
                    context.packageName,
                    null
                )
                intent.data = uri
                launcherStorageSettingPermission.launch(intent)
            },
            acceptButtonText = stringResource(R.string.open_settings),
            message = stringResource(
                if (PermissionUtils.READ_VIDEOS_PERMISSION == Manifest.permission.READ_MEDIA_VIDEO)
                    R.string.explanation_how_to_grant_permission_audio
                else R.string.explanation_how_to_grant_permission_files
            ),
        )
    }

    if (showPurchaseErrorInternetDialog.value) {
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = { showPurchaseErrorInternetDialog.value = false },
            acceptButtonText = stringResource(android.R.string.ok),
            title = stringResource(R.string.no_connection),
            message = stringResource(R.string.no_connection_message),
        )
    }

    // Keyed on the intent, so it runs again only when a different intent object is passed in.
    // Setting its action to null after handling makes a later run with the same object fall
    // through the when.
    LaunchedEffect(intent) {
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                Timber.i("ESTÁ AQUI")
                intent.let { intentValue ->
                    val uris = when {
                        // API 33 and above use the typed getter, and older releases use the
                        // deprecated untyped one. Both return null when EXTRA_STREAM is absent.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                            intentValue.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Parcelable::class.java)
                        }
                        else -> {
                            @Suppress("DEPRECATION")
                            intentValue.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)
                        }
                    }?.map { it as Uri }
                    if (uris != null) {
                        Timber.i("ESTÁ AQUI uris $uris")
                        // mapNotNull drops any uri that FileUtils cannot resolve. The action is
                        // cleared and navigation happens even when every uri was dropped.
                        if (PermissionUtils.hasReadWritePermission(context)) {
                            // Here we add the uri sent from another app
                            val newMediaStores = uris.mapNotNull { uri ->
                                FileUtils.getMediaStoreDataFromUri(context, uri)
                            }
                            viewModel.selectedAudios.value?.addAll(newMediaStores)
                            onChooseAudio()
                            intent.action = null
                        } else {
                            // Without permission, accessRequest is left as it is. A grant from
                            // this path therefore navigates by its current value
                            // (OPTION_CONVERSION at first) rather than to the chosen-audio screen.
                            if (!requestPermissionManager.alreadyAskedPermission(
                                    "denied_request_audio_count_key"
                                )
                            ) {
                                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
                            } else {
                                showRequestPermissionDialog.value = true
                            }
                        }
                    }
                }
            }
            Intent.ACTION_SEND -> {
                intent.let { intentValue ->
                    val parcelable = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                            intentValue.getParcelableExtra(Intent.EXTRA_STREAM, Parcelable::class.java)
                        }
                        else -> {
                            @Suppress("DEPRECATION")
                            intentValue.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
                        }
                    }
                    // A safe cast, so a stream that is not a Uri is ignored rather than throwing.
                    val uri = parcelable as? Uri
                    if(uri != null) {
                        if (PermissionUtils.hasReadWritePermission(context)) {
                            // Here we add the uri sent from another app
                            val newMediaStore = FileUtils.getMediaStoreDataFromUri(context, uri)
                            // Only a uri that resolves leads to navigation and clearing the
                            // action. An unresolved one leaves the intent's action in place.
                            newMediaStore?.let {
                                // The list is not replaced, so in-place changes to
                                // selectedAudios.value only reach observers that read it later.
                                viewModel.selectedAudios.value?.add(newMediaStore)
                                onChooseAudio()
                                intent.action = null
                            }
                        } else {
                            if (!requestPermissionManager.alreadyAskedPermission(
                                    "denied_request_audio_count_key"
                                )
                            ) {
                                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
                            } else {
                                showRequestPermissionDialog.value = true
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The modifier is applied to both the header row and the button row, so padding from the caller
 * indents both.
 */
@Composable
fun MoreOptions(modifier: Modifier, onRemoveAds: () -> Unit){
    Column {
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.more_options),
                style = MaterialTheme.typography.titleMedium.copy(
                    color = MaterialTheme.colorScheme.onBackground.copy(0.5f)
                )
            )

            Spacer(modifier = Modifier.size(8.dp))

            // The weighted spacer fills the rest of the header row with a 1 dp line whose right
            // end is rounded.
            Spacer(Modifier.weight(1f)
                .height(1.dp)
                .background(
                    MaterialTheme.colorScheme.onBackground.copy(0.1f),
                    RoundedCornerShape(topEndPercent = 100, bottomEndPercent = 100)
                )
            )
        }

        Spacer(modifier = Modifier.size(8.dp))

        Row(
            modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The two buttons have equal weight, so they split the width left over after the 12 dp
            // gap.
            OfferwallButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f))

            Spacer(modifier = Modifier.size(12.dp))

            MoreOptionButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                onClick = onRemoveAds,
                text = stringResource(R.string.remove_ads),
                iconPainter = painterResource(R.drawable.ic_adremoval)
            )
        }
    }
}

/**
 * Wraps an inflated CardView, because the offerwall click listener is attached to an Android View
 * rather than to a composable.
 */
@Composable
fun OfferwallButton(
    modifier: Modifier = Modifier
){
    // View layout params take pixels, so 106 dp is converted with the current density. For
    // example, at density 2.0 this gives 212 px.
    val height = with(LocalDensity.current) { 106.dp.roundToPx() }
    // Read during composition because the factory lambda is not composable and cannot read
    // MaterialTheme.
    val bgColor = MaterialTheme.colorScheme.tertiary
    AndroidView(
        modifier = modifier,
        factory = { context ->
            val cardView = LayoutInflater.from(context).inflate(R.layout.view_button, null, false) as CardView
            cardView.setCardBackgroundColor(bgColor.toArgb())
            cardView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            )

            try {
                // This runs only when the factory creates the view. Any exception is printed and
                // the card is still returned, so the button is shown even if setup fails.
                AppBrain.init(context)
                AppBrain.getAds().setOfferWallClickListener(context, cardView, OfferwallClickListener)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            cardView
        }
    )

}

@Composable
fun MoreOptionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    text: String = "",
    iconPainter: Painter,
    attributions : @Composable () -> Unit = {}
) {

    // The Surface is transparent and supplies only the click handling. The visible rounded
    // tertiary background comes from the Box inside it.
    Surface(
        onClick = onClick,
        modifier = modifier,
        color = Color.Transparent) {

        // A Box lets attributions draw over the icon and label.
        Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(10.dp))) {
            // The height is fixed at 100 dp and the icon and label are centered inside it.
            Column(
                modifier = Modifier
                    .height(100.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The label doubles as the icon's content description, so an empty text leaves the
                // icon without one.
                Icon(painter = iconPainter, contentDescription = text, tint = Color.White)
                Spacer(modifier = Modifier.size(4.dp))
                Text(text = text, color = Color.White)
            }
            attributions.invoke()
        }
    }
}
