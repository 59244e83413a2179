/*
 * Shows a merged audio file and offers ways to share it. It observes the view model's
 * compressedAudio and asks the view model for that file's bit rate. It then draws a player, the
 * file's name and path, and four share buttons, with a native ad at the bottom unless ad-free
 * access is reported. Every intent the screen starts goes through one activity-result launcher,
 * whose callback sets the app-open-ad manager's configuring flag back to false. Two saveable flags
 * drive the dialogs drawn after the Scaffold: one asks for the write-settings permission for
 * ringtones, the other falls back to a generic share.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalneren.audio.mergeaudios.MergeAudiosApp
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.ui.components.AdmobNative
import com.dalneren.audio.mergeaudios.ui.components.AppDialog
import com.dalneren.audio.mergeaudios.ui.components.AudioPlayBox
import com.dalneren.audio.mergeaudios.ui.components.ScreensTopBar
import com.dalneren.audio.mergeaudios.ui.components.ShareButton
import com.dalneren.audio.mergeaudios.ui.theme.ringtone
import com.dalneren.audio.mergeaudios.ui.theme.whatsApp
import com.dalneren.audio.mergeaudios.ui.theme.telegram
import com.dalneren.audio.mergeaudios.ui.theme.others
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.CommonUtil

/**
 * Takes navigation callbacks instead of a controller: the folder icon calls onCompressedAudioList,
 * the home icon calls onHome, and the top bar's back arrow calls onBack.
 */
@Composable
fun MergedScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onCompressedAudioList: () -> Unit
){
    val context = LocalContext.current
    // observeAsState yields null until the LiveData holds a value, so every read below is
    // null-safe and falls back to the "unknown" string for the name and path.
    val compressedAudio by viewModel.compressedAudio.observeAsState()
    // One launcher serves the WhatsApp, Telegram and generic share intents and the write-settings
    // intent. Its callback ignores the result and runs on every return, so the configuring flag
    // set to true before opening settings is always cleared afterwards.
    val launcherIntent = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ){
        MergeAudiosApp.AppOpenAdManager.setConfiguringApp(false)
    }
    // Both dialog flags use rememberSaveable, so an open dialog stays open across configuration
    // changes.
    var showDialogAppNotInstalled by rememberSaveable { mutableStateOf(false) }
    var showDialogAskPermissionSetRingtone by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            ScreensTopBar(
                title = stringResource(id = R.string.merged_audios),
                actions = {
                    IconButton(onClick = onCompressedAudioList) {
                        Icon(
                            imageVector = Icons.Outlined.FolderOpen,
                            contentDescription = stringResource(id = R.string.open_compressed_audio_list)
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    IconButton(onClick = { onHome() }) {
                        Icon(
                            imageVector = Icons.Outlined.Home,
                            contentDescription = stringResource(id = R.string.go_to_home)
                        )
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                },
                onBackClicked = { onBack() }
            )
        }
    ) { innerPadding ->
        var audioBitrate by rememberSaveable { mutableIntStateOf(-1) }
        // Keyed on the uri, so the bit rate is fetched again only when a different file arrives;
        // while the uri is null nothing runs. A reply such as "128000" sets audioBitrate to
        // 128000. A reply that does not parse leaves the previous value in place, which is -1
        // until one has parsed.
        LaunchedEffect(key1 = compressedAudio?.uri){
            compressedAudio?.uri?.let {
                // A bit rate that does not fit an Int (libvorbis leaves 4294967295) is no bit rate.
                viewModel.getAudioBitRate(it){ bitRate ->
                    bitRate.toIntOrNull()?.let { audioBitrate = it }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.tertiary.copy(0.05f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Receives -1 as the bit rate until the asynchronous reply from getAudioBitRate
                // has been parsed.
                AudioPlayBox(
                    modifier = Modifier.fillMaxWidth(),
                    audio = compressedAudio,
                    bitrate = audioBitrate
                )
                Spacer(modifier = Modifier.size(16.dp))
                Text(
                    text = compressedAudio?.displayName ?: stringResource(id = R.string.unknown),
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                Row(
                    modifier = Modifier.padding(start = 16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.path),
                        style = MaterialTheme.typography.titleSmall.copy(
                            color = MaterialTheme.colorScheme.tertiary.copy(0.5f)
                        )
                    )
                    Spacer(modifier = Modifier.size(4.dp))
                    // Shows the absolute path of the audio's path object, or "unknown" when either
                    // the audio or its path is null.
                    Text(
                        text = compressedAudio?.path?.absolutePath ?: stringResource(R.string.unknown),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = MaterialTheme.colorScheme.tertiary.copy(0.5f)
                        )
                    )
                }
                Spacer(modifier = Modifier.size(16.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    ShareButton(
                        title = stringResource(R.string.set_as_ringtone),
                        icon = painterResource(R.drawable.round_notifications_active_24),
                        background = ringtone,
                        contentDescription = stringResource(R.string.set_as_ringtone)
                    ){
                        // The uri may be null here and is passed on as it is. The trailing lambda
                        // only raises the permission dialog; whether and when it is called is
                        // decided inside setAsRingtone.
                        CommonUtil.setAsRingtone(
                            context = context,
                            uri = compressedAudio?.uri
                        ){
                            showDialogAskPermissionSetRingtone = true
                        }
                    }
                    ShareButton(
                        title = stringResource(R.string.whatsapp),
                        icon = painterResource(R.drawable.ic_round_whatsapp_24),
                        background = whatsApp,
                        contentDescription = stringResource(R.string.share_with_whatsapp)
                    ){
                        // The install check runs before any intent is built, so a targeted share
                        // is never launched for a missing app. In that case the not-installed
                        // dialog further down offers an untargeted share instead.
                        if (!CommonUtil.isWhatsAppInstalled(context)){
                            showDialogAppNotInstalled = true
                        }
                        else{
                            // The package name targets the share at WhatsApp; also hands the
                            // returned intent straight to the shared launcher.
                            CommonUtil.shareFile(
                                context = context,
                                packageName = "com.whatsapp",
                                uri = compressedAudio?.uri
                            ).also{
                                    launcherIntent.launch(it)
                                }
                        }
                    }
                    ShareButton(
                        title = stringResource(R.string.telegram),
                        icon = painterResource(R.drawable.ic_telegram),
                        background = telegram,
                        contentDescription = stringResource(R.string.share_with_telegram)
                    ){
                        // Same flow as the WhatsApp button, with the Telegram install check and
                        // package name. A missing app raises the same not-installed dialog.
                        if (!CommonUtil.isTelegramInstalled(context)){
                            showDialogAppNotInstalled = true
                        }
                        else{
                            CommonUtil.shareFile(
                                context = context,
                                packageName = "org.telegram.messenger",
                                uri = compressedAudio?.uri
                            ).also{
                                    launcherIntent.launch(it)
                                }
                        }
                    }
                    ShareButton(
                        title = stringResource(R.string.others),
                        icon = painterResource(R.drawable.round_share_24),
                        background = others,
                        contentDescription = stringResource(R.string.share_with_others)
                    ){
                        // Without a package name the intent is not tied to one app, so the user
                        // picks the target.
                        CommonUtil.shareFile(
                            context = context,
                            uri = compressedAudio?.uri
                        ).also{
                                launcherIntent.launch(it)
                            }
                    }
                }
            }
            // Comparing with false means the ad block is composed only on an explicit false from
            // the ad-free check.
            if (PurchaseManager.isAccessAdFree(context) == false){
                // The weighted spacer takes all remaining height in the column, pushing the ad box
                // to the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 16.dp),
                    contentAlignment = Alignment.TopStart
                ){
                    // showAd is read from the view model at composition time, so the native ad is
                    // hidden while an app-open ad is showing and is re-evaluated on recomposition.
                    AdmobNative(
                        adUnitId = stringResource(R.string.ad_native_save),
                        showAd = !viewModel.isShowingOpenAd()
                    )
                }
            }
        }
    }
    // ACTION_MANAGE_WRITE_SETTINGS exists only from API 23 (M). On older versions the flag can
    // still become true, but no dialog is drawn and the flag stays set.
    if (showDialogAskPermissionSetRingtone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        AppDialog(
            modifier = Modifier.fillMaxWidth(),
            onDismiss = {showDialogAskPermissionSetRingtone = false},
            onAccept = {
                MergeAudiosApp.AppOpenAdManager.setConfiguringApp(true)
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                    // The "package:" plus package name data opens the write-settings page for this
                    // app. The intent is launched inside apply, after data is set. The configuring
                    // flag has already been set to true at this point, and the launcher's callback
                    // sets it back to false on return.
                    data = Uri.parse("package:" + context.packageName)
                    launcherIntent.launch(this)
                }
                showDialogAskPermissionSetRingtone = false

            },
            title = stringResource(id = R.string.permission_is_required),
            message = stringResource(id = R.string.setting_ringtone_permission),
            acceptButtonText = stringResource(id = R.string.grant)
        )
    }
    // Shared by the WhatsApp and Telegram buttons. Accepting builds an untargeted share for the
    // same uri, the same intent the "others" button uses.
    if (showDialogAppNotInstalled) {
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = { showDialogAppNotInstalled = false },
            onAccept = {
                CommonUtil.shareFile(context = context, uri = compressedAudio?.uri).also{
                    // The dialog flag is cleared after the share is launched, so the dialog closes
                    // whether or not the user completes the share.
                    launcherIntent.launch(it)
                }
                showDialogAppNotInstalled = false
            },
            title = stringResource(id = R.string.app_not_installed),
            message = stringResource(id = R.string.app_not_installed_message),
            acceptButtonText = stringResource(id = R.string.share_with_other)
        )
    }
}
